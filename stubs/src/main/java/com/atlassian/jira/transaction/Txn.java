/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.transaction;

/**
 * Begins a host database transaction. The stand-in host keeps its own data in memory and the plug-in's
 * tables commit each statement, so the transaction only records whether it was committed.
 */
public final class Txn {
    private Txn() {
    }

    public static Transaction begin() {
        return new Transaction() {
            private boolean committed;

            @Override
            public void commit() {
                committed = true;
            }

            @Override
            public void finallyRollbackIfNotCommitted() {
                if (!committed) {
                    org.slf4j.LoggerFactory.getLogger(Txn.class).warn("transaction not committed; its statements are already stored");
                }
            }
        };
    }
}
