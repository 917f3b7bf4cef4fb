/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
