/*
 * Wraps a CommonError in a checked exception so the REST layer can answer with the wrapped error's
 * status, code and map. A message set through the second constructor or setErrMsg overrides the
 * wrapped error's text in getErrMsg and in the "errMsg" entry of getErrorMap.
 */
package com.prilano.confluence.plugin.common.error;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * A business error thrown to the REST layer, which answers it with {@link #getErrorMap()}.
 */
public class DsdException extends Exception implements CommonError {

    private CommonError commonError;

    private String errMsg;

    public DsdException(CommonError commonError) {
        // The Throwable message is always the wrapped error's text, even when a custom message is
        // passed later, and a null commonError fails here.
        super(commonError.getErrMsg());
        this.commonError = commonError;
    }

    public DsdException(CommonError commonError, String errMsg) {
        this(commonError);
        this.errMsg = errMsg;
    }

    public DsdException() {
        this(EnumBusinessError.UNKNOW_ERROR);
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
        // The wrapped error's text is used only while no message is set, so setErrMsg(null) brings
        // it back.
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
        errorMap.put("errMsg", getErrMsg());
        return errorMap;
    }
}
