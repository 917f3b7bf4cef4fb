/* Stand-in wiki host (not the real wiki server): the base URL (from the global settings) and the server time zone. */
package standin.confluence.system;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.confluence.status.service.systeminfo.SystemProperties;
import org.springframework.stereotype.Component;

import java.util.TimeZone;

@Component
public class StandinSystemInformationService implements SystemInformationService {
    private final SettingsManager settingsManager;

    public StandinSystemInformationService(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    @Override
    public ConfluenceInfo getConfluenceInfo() {
        return () -> settingsManager.getGlobalSettings().getBaseUrl();
    }

    @Override
    public SystemProperties getSystemProperties() {
        return () -> TimeZone.getDefault().getID();
    }
}
