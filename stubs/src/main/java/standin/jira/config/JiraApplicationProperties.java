/* Stand-in tracker host (not the real product): the tracker's application properties: its base URL and defaults. */
package standin.jira.config;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import org.springframework.stereotype.Component;
import standin.common.HostSettings;

import java.util.HashMap;
import java.util.Map;

@Component
public class JiraApplicationProperties implements ApplicationProperties {
    private final Map<String, String> properties = new HashMap<>();

    public JiraApplicationProperties(HostSettings settings) {
        properties.put(APKeys.JIRA_BASEURL, settings.getBaseUrl());
        properties.put("jira.timetracking.hours.per.day", "8");
    }

    @Override
    public String getString(String key) {
        return properties.get(key);
    }

    @Override
    public String getDefaultBackedString(String key) {
        // Unlike the tracker, no shipped defaults back this: keys not set above give null.
        return properties.get(key);
    }
}
