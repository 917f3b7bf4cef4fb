/*
 * A checked exception that wraps a CommonError and forwards each CommonError call to it. It can be
 * thrown while still reporting that error's status, code, message and map.
 */
package com.prilano.jira.plugin.common.error;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * 业务异常
 */
public class DsdException extends Exception implements CommonError {

    private CommonError commonError;

    public DsdException(CommonError commonError) {
        this.commonError = commonError;
    }

    /**
     * The message goes to the wrapped object's setErrMsg, and the exception keeps that same object
     * rather than a new one.
     */
    public DsdException(CommonError commonError, String errMsg) {
        this(commonError);
        this.commonError.setErrMsg(errMsg);
    }

    /**
     * The no-argument form falls back to EnumBusinessError.UNKNOW_ERROR.
     */
    public DsdException() {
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
        return this.commonError.getErrMsg();
    }

    @Override
    public CommonError setErrMsg(String errMsg) {
        this.commonError.setErrMsg(errMsg);
        return this;
    }


    @Override
    public CommonError getError() {
        return this.commonError;
    }

    @Override
    public Map getErrorMap() {
        return this.commonError.getErrorMap();
    }
}
