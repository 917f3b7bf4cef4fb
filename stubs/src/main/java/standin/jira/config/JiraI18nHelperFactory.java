/* Stand-in tracker host (not the real product): texts from the plug-in's i18n resources, in the host's default locale. */
package standin.jira.config;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import org.springframework.stereotype.Component;
import standin.common.I18nTexts;

import java.util.Locale;

@Component
public class JiraI18nHelperFactory implements I18nHelper.BeanFactory {
    private final I18nTexts texts;

    public JiraI18nHelperFactory(I18nTexts texts) {
        this.texts = texts;
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        Locale locale = Locale.getDefault();
        return new I18nHelper() {
            @Override
            public String getText(String key) {
                return texts.getText(locale, key);
            }

            /** An array gives the parameters {0}, {1}, ...; any other value is {0}. */
            @Override
            public String getText(String key, Object parameters) {
                return texts.getText(locale, key, parameters instanceof Object[] ? (Object[]) parameters : new Object[]{parameters});
            }
        };
    }
}
