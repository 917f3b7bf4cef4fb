/* Stand-in tracker host (not the real product): a custom field with one configuration and its options. */
package standin.jira.field;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The field is its own (only) configuration scheme and configuration. */
public class JiraCustomField implements CustomField, FieldConfigScheme, FieldConfig, Options {
    private final String id;
    private final String name;
    private final String type;
    private final List<Option> options = new ArrayList<>();

    public JiraCustomField(String id, String name, String type, List<String> optionValues) {
        this.id = id;
        this.name = name;
        this.type = type;
        optionValues.forEach(v -> options.add(new JiraOption(v)));
    }

    /** Like {@code customfield_10000}. */
    public String getId() {
        return id;
    }

    /** text, textarea, select or datetime. */
    public String getType() {
        return type;
    }

    @Override
    public String getFieldName() {
        return name;
    }

    @Override
    public List<FieldConfigScheme> getConfigurationSchemes() {
        return Collections.singletonList(this);
    }

    @Override
    public Map<FieldConfig, ?> getConfigsByConfig() {
        return Collections.singletonMap(this, this);
    }

    @Override
    public List<Option> getRootOptions() {
        return Collections.unmodifiableList(options);
    }

    @Override
    public String toString() {
        return name;
    }

    /** An option of a select field; shown by its value. */
    public static class JiraOption implements Option {
        private final String value;

        JiraOption(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
