/* Stand-in host (not the real wiki or tracker server): the plug-ins the host runs. */
package standin.common;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import org.springframework.stereotype.Component;

import java.util.List;

/** The plug-in loaded in this run (and the stand-ins of other plug-ins the host serves). */
@Component
public class StandinPluginAccessor implements PluginAccessor {
    private final List<Plugin> plugins;

    public StandinPluginAccessor(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }
}
