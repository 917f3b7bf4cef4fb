/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.spaces;

public class SpaceLogo {
    private final String downloadPath;

    public SpaceLogo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
