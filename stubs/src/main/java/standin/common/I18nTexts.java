/* Stand-in host (not the real wiki or tracker server): the texts of the plug-in's i18n resources. */
package standin.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts from the plug-in's {@code <resource type="i18n" location="...">} bundles (base file, then
 * {@code _<lang>} and {@code _<lang>_<COUNTRY>} files for a locale). An unknown key answers the key itself.
 */
public class I18nTexts {
    private final ClassLoader loader;
    private final List<String> locations;
    private final Map<Locale, Properties> cache = new ConcurrentHashMap<>();

    public I18nTexts(ClassLoader loader, List<String> locations) {
        this.loader = loader;
        this.locations = new ArrayList<>(locations);
    }

    public String getText(Locale locale, String key, Object... args) {
        String text = texts(locale == null ? Locale.getDefault() : locale).getProperty(key);
        if (text == null) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    private Properties texts(Locale locale) {
        return cache.computeIfAbsent(locale, l -> {
            Properties props = new Properties();
            for (String location : locations) {
                String base = location.replace('.', '/');
                load(props, base + ".properties");
                if (!l.getLanguage().isEmpty()) {
                    load(props, base + "_" + l.getLanguage() + ".properties");
                }
                if (!l.getCountry().isEmpty()) {
                    load(props, base + "_" + l.getLanguage() + "_" + l.getCountry() + ".properties");
                }
            }
            return props;
        });
    }

    private void load(Properties props, String path) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
