/* Stand-in host (not the real wiki or tracker server): the loaded plug-in as the host's plug-in API shows it. */
package standin.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;

public class StandinPlugin implements Plugin {
    private final String key;
    private final String name;
    private final PluginInformation information = new PluginInformation();
    private final String artifactName;
    private volatile PluginState state = PluginState.INSTALLED;

    public StandinPlugin(String key, String name, String version, String artifactName) {
        this.key = key;
        this.name = name;
        this.artifactName = artifactName;
        information.setVersion(version);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    @Override
    public PluginArtifact getPluginArtifact() {
        // The artifact only gives a name, with no file behind it, unlike the real plug-in
        // artifact, which can also be opened.
        return () -> artifactName;
    }

    @Override
    public PluginState getPluginState() {
        return state;
    }

    public void setPluginState(PluginState state) {
        this.state = state;
    }
}
