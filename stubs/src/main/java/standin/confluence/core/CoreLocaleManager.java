/* Stand-in wiki host (not the real wiki server): every user has the site locale (the JVM default). */
package standin.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.user.User;
import org.springframework.stereotype.Component;

import java.util.Locale;

@Component
public class CoreLocaleManager implements LocaleManager {
    @Override
    public Locale getSiteDefaultLocale() {
        return Locale.getDefault();
    }

    @Override
    public Locale getLocale(User user) {
        return getSiteDefaultLocale();
    }
}
