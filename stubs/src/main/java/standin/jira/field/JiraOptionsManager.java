/* Stand-in tracker host (not the real product): the options of the tracker's select fields. */
package standin.jira.field;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import org.springframework.stereotype.Component;

/** A field's configuration is the field itself, which holds its options. */
@Component
public class JiraOptionsManager implements OptionsManager {
    @Override
    public Options getOptions(FieldConfig fieldConfig) {
        return (JiraCustomField) fieldConfig;
    }
}
