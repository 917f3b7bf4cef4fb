/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();
}
