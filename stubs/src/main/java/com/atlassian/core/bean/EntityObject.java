/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.core.bean;

/** A stored object with a numeric id. */
public abstract class EntityObject {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
