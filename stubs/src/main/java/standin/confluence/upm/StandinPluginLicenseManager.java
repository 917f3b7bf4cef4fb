/* Stand-in wiki host (not the real marketplace licensing): the plug-in has no licence. Only a test's own call
   (setLicense) gives it one. */
package standin.confluence.upm;

import com.atlassian.plugin.osgi.factory.OsgiPluginXmlDescriptorParser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;

@Component
public class StandinPluginLicenseManager implements PluginLicenseManager {
    private static volatile PluginLicense license;

    /** For tests only: the licence the plug-in has from now on (null: none). */
    public static void setLicense(PluginLicense pluginLicense) {
        license = pluginLicense;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    /** The key of the plug-in whose descriptor is on the class path. */
    @Override
    public String getPluginKey() {
        try (InputStream in = OsgiPluginXmlDescriptorParser.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            return root.getAttribute("key");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the plug-in descriptor", e);
        }
    }

}
