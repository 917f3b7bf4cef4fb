package com.prilano.confluence.plugin.common.error;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * An error with a code, a message and the HTTP status it answers with.
 */
public interface CommonError {

    int getErrCode();

    String getErrMsg();

    Response.Status getErrStatus();

    CommonError setErrMsg(String errMsg);

    CommonError getError();

    Map getErrorMap();
}
