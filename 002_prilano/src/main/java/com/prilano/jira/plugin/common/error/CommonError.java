/*
 * Contract for an error that carries an HTTP status, a numeric code and a replaceable message, and
 * that renders itself as a map.
 */
package com.prilano.jira.plugin.common.error;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * 通用错误信息: 状态, 错误码和错误描述
 */
public interface CommonError {

    Response.Status getErrStatus();

    int getErrCode();

    String getErrMsg();

    CommonError setErrMsg(String errMsg);

    CommonError getError();

    Map getErrorMap();
}
