/* Stand-in host (not the real wiki or tracker server): plug-in settings, kept in memory. */
package standin.common;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class StandinPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, PluginSettings> settings = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return createSettingsForKey("");
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(key == null ? "" : key, k -> new MapSettings());
    }

    private static class MapSettings implements PluginSettings {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            // This stub stores any value object as given, unlike SAL's PluginSettings, which
            // accepts only String, List, Properties or Map values and throws
            // IllegalArgumentException for other types.
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    }
}
