/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SaveContext;

public interface PageManager {
    /** The page of that id, or null. */
    AbstractPage getAbstractPage(long id);

    Page getPage(long id);

    void saveContentEntity(AbstractPage object, SaveContext saveContext);

    void saveContentEntity(AbstractPage object, AbstractPage originalObject, SaveContext saveContext);
}
