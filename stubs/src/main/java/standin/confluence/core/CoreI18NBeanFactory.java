/* Stand-in wiki host (not the real wiki server): texts from the plug-in's i18n resources. */
package standin.confluence.core;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import org.springframework.stereotype.Component;
import standin.common.I18nTexts;

import java.util.Locale;

@Component
public class CoreI18NBeanFactory implements I18NBeanFactory {
    private final I18nTexts texts;

    public CoreI18NBeanFactory(I18nTexts texts) {
        this.texts = texts;
    }

    @Override
    public I18NBean getI18NBean(Locale locale) {
        return new I18NBean() {
            @Override
            public String getText(String key) {
                return texts.getText(locale, key);
            }

            @Override
            public String getText(String key, Object[] args) {
                return texts.getText(locale, key, args);
            }
        };
    }
}
