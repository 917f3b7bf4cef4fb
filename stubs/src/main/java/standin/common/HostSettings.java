/* Stand-in host (not the real wiki or tracker server): the settings of this run. */
package standin.common;

import java.io.File;

/** Mode ({@code wiki} or {@code tracker}), port, base URL and home folder of the running stand-in host. */
public class HostSettings {
    private final String mode;
    private final int port;
    private final String baseUrl;
    private final File home;

    public HostSettings(String mode, int port, String baseUrl, File home) {
        this.mode = mode;
        this.port = port;
        this.baseUrl = baseUrl;
        this.home = home;
    }

    public String getMode() {
        return mode;
    }

    public boolean isWiki() {
        return "wiki".equals(mode);
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public File getHome() {
        return home;
    }
}
