/*
 * Its getError builds a fresh ErrorInfo with message "custom exception", code 0 and null status.
 */
package com.prilano.jira.plugin.common.error;

@Deprecated
public class CustomException extends DsdBaseException {
    @Override
    public CommonError getError() {
        return ErrorInfo.builder().errMsg("custom exception").build();
    }
}
