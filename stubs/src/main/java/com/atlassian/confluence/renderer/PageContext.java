/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.pages.AbstractPage;

/** The render context of a page. */
public class PageContext {
    private final AbstractPage entity;

    public PageContext(AbstractPage entity) {
        this.entity = entity;
    }

    public AbstractPage getEntity() {
        return entity;
    }
}
