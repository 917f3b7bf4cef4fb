/*
 * Base for exceptions whose error data lives in a CommonError that the subclass supplies through
 * getError. Every other CommonError method reads or changes that object, so getError must not
 * return null. setErrMsg changes the supplied error and returns the exception.
 */
package com.prilano.jira.plugin.common.error;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * 异常基类, 错误信息都来自 {@link #getError()}
 */
public abstract class DsdBaseException extends Exception implements CommonError {

    @Override
    public abstract CommonError getError();

    @Override
    public Response.Status getErrStatus() {
        return getError().getErrStatus();
    }

    @Override
    public int getErrCode() {
        return getError().getErrCode();
    }

    @Override
    public String getErrMsg() {
        return getError().getErrMsg();
    }

    @Override
    public CommonError setErrMsg(String errMsg) {
        getError().setErrMsg(errMsg);
        return this;
    }

    @Override
    public Map getErrorMap() {
        return getError().getErrorMap();
    }
}
