/* Stand-in wiki host (not the real wiki server): global settings. */
package standin.confluence.core;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import org.springframework.stereotype.Component;
import standin.common.HostSettings;

@Component
public class CoreSettingsManager implements SettingsManager {
    private final Settings settings = new Settings();

    public CoreSettingsManager(HostSettings host) {
        // Only the base URL is filled in, unlike the wiki's stored global settings.
        settings.setBaseUrl(host.getBaseUrl());
    }

    @Override
    public Settings getGlobalSettings() {
        return settings;
    }
}
