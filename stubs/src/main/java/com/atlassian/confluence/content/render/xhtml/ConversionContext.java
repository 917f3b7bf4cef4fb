/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.pages.AbstractPage;

public interface ConversionContext {
    AbstractPage getEntity();
}
