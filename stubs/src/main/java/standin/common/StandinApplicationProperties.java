/* Stand-in host (not the real wiki or tracker server): SAL application properties. */
package standin.common;

import com.atlassian.sal.api.ApplicationProperties;
import org.springframework.stereotype.Component;

import java.io.File;

@Component
public class StandinApplicationProperties implements ApplicationProperties {
    private final HostSettings settings;

    public StandinApplicationProperties(HostSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getBaseUrl() {
        return settings.getBaseUrl();
    }

    @Override
    public File getHomeDirectory() {
        return settings.getHome();
    }
}
