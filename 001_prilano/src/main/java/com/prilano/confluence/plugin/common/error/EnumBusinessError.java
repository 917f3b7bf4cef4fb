/*
 * Fixed business errors, each holding a code, a message and an HTTP status; getErrorMap turns one
 * into the body that Resp.err sends with that status. Each constant exists once, so a message set
 * on it stays for every later use until it is set again.
 */
package com.prilano.confluence.plugin.common.error;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * The business errors. setErrMsg changes the message of the shared constant.
 */
public enum EnumBusinessError implements CommonError {

    PARAMETER_VALLIDATION_ERROR(10001, "参数不合法", Response.Status.BAD_REQUEST),

    UNKNOW_ERROR(10002, "未知错误", Response.Status.INTERNAL_SERVER_ERROR);

    private final int errCode;

    /**
     * Not final, so setErrMsg can change it, and the change is seen by every thread that uses the
     * constant.
     */
    private String errMsg;

    private final Response.Status errStatus;

    EnumBusinessError(int errCode, String errMsg, Response.Status errStatus) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.errStatus = errStatus;
    }

    @Override
    public int getErrCode() {
        return errCode;
    }

    @Override
    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public Response.Status getErrStatus() {
        return errStatus;
    }

    @Override
    public CommonError setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }

    @Override
    public CommonError getError() {
        return this;
    }

    @Override
    public Map getErrorMap() {
        // A new map on each call: PARAMETER_VALLIDATION_ERROR, for example, gives errCode 10001
        // with its current message, which Resp.err sends with status 400.
        Map errorData = new HashMap();
        errorData.put("errCode", this.getErrCode());
        errorData.put("errMsg", this.getErrMsg());
        return errorData;
    }
}
