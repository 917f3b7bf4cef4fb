/*
 * Wraps a CommonError in a checked exception, taking status, code and error map from it, while a
 * message given to this exception replaces the wrapped one.
 */
package com.prilano.jira.plugin.common.error;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * 业务异常
 */
public class DsdException extends Exception implements CommonError {

    private CommonError commonError;

    private String errMsg;

    public DsdException(CommonError commonError) {
        this.commonError = commonError;
    }

    /**
     * The message is kept on this exception; the shared CommonError keeps its own.
     */
    public DsdException(CommonError commonError, String errMsg) {
        this(commonError);
        this.errMsg = errMsg;
    }

    public DsdException() {
        // Falls back to UNKNOW_ERROR so the delegating getters have an error to use.
        this.commonError = EnumBusinessError.UNKNOW_ERROR;
    }


    @Override
    public Response.Status getErrStatus() {
        return this.commonError.getErrStatus();
    }

    @Override
    public int getErrCode() {
        return this.commonError.getErrCode();
    }

    @Override
    public String getErrMsg() {
        // Falls back to the wrapped error's message only when no message was given here.
        return this.errMsg != null ? this.errMsg : this.commonError.getErrMsg();
    }

    @Override
    public CommonError setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }


    @Override
    public CommonError getError() {
        return this.commonError;
    }

    @Override
    public Map getErrorMap() {
        Map errorMap = this.commonError.getErrorMap();
        // Adds whichever message getErrMsg resolves, so an overriding message shows in the map.
        errorMap.put("errMsg", getErrMsg());
        return errorMap;
    }
}
