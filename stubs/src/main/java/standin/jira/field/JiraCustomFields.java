/* Stand-in tracker host (not the real product): the tracker's custom fields, kept in memory. */
package standin.jira.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Custom fields; ids start at customfield_10000. Several fields may share a name. */
@Component
public class JiraCustomFields implements CustomFieldManager {
    private final List<JiraCustomField> fields = new ArrayList<>();

    public synchronized JiraCustomField add(String name, String type, List<String> options) {
        JiraCustomField field = new JiraCustomField("customfield_" + (10000 + fields.size()), name, type, options);
        fields.add(field);
        return field;
    }

    public synchronized List<JiraCustomField> all() {
        return new ArrayList<>(fields);
    }

    @Override
    public synchronized Collection<CustomField> getCustomFieldObjectsByName(String customFieldName) {
        return fields.stream().filter(f -> f.getFieldName().equals(customFieldName)).collect(Collectors.toList());
    }
}
