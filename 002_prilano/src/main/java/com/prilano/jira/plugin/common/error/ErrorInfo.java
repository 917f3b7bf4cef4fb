/*
 * Holds an error code, message and HTTP status as a CommonError. The constructor is
 * package-private, so code outside this package creates instances only through ErrorInfoBuilder.
 * getError returns the object itself, and setErrMsg returns it too so calls can be chained.
 */
package com.prilano.jira.plugin.common.error;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

public class ErrorInfo implements CommonError {

    private int errCode;

    private String errMsg;

    private Response.Status errStatus;

    @Override
    public CommonError getError() {
        return this;
    }

    @Override
    public Map getErrorMap() {
        // The map holds only code and message and leaves the status out: an error built with
        // errCode 404 and errMsg "x" yields a map with those two entries and no status entry.
        Map errorData = new HashMap();
        errorData.put("errCode", this.getErrCode());
        errorData.put("errMsg", this.getErrMsg());
        return errorData;
    }

    @Override
    public CommonError setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }

    ErrorInfo(int errCode, String errMsg, Response.Status errStatus) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.errStatus = errStatus;
    }

    public static ErrorInfoBuilder builder() {
        return new ErrorInfoBuilder();
    }

    public int getErrCode() {
        return this.errCode;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public Response.Status getErrStatus() {
        return this.errStatus;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public void setErrStatus(Response.Status errStatus) {
        this.errStatus = errStatus;
    }

    public static class ErrorInfoBuilder {
        private int errCode;
        private String errMsg;
        private Response.Status errStatus;

        /**
         * Fields left unset build as 0 for the code and null for message and status, as
         * CustomException's builder call shows when it sets only a message.
         */
        ErrorInfoBuilder() {
        }

        public ErrorInfoBuilder errCode(int errCode) {
            this.errCode = errCode;
            return this;
        }

        public ErrorInfoBuilder errMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        public ErrorInfoBuilder errStatus(Response.Status errStatus) {
            this.errStatus = errStatus;
            return this;
        }

        public ErrorInfo build() {
            return new ErrorInfo(errCode, errMsg, errStatus);
        }

        public String toString() {
            return "ErrorInfo.ErrorInfoBuilder(errCode=" + this.errCode + ", errMsg=" + this.errMsg + ", errStatus=" + this.errStatus + ")";
        }
    }
}
