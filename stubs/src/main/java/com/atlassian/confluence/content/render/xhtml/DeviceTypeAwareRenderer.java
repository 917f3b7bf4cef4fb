/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.pages.AbstractPage;

/** Renders a page's storage-format body to view HTML (container bean "viewRenderer"). */
public interface DeviceTypeAwareRenderer {
    String render(AbstractPage entity, ConversionContext conversionContext);
}
