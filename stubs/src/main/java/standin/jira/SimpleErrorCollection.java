/* Stand-in tracker host (not the real product): error messages and field errors of a host service call. */
package standin.jira;

import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only messages and field errors are kept; the reasons the tracker's error collection also carries
 * are not.
 */
public class SimpleErrorCollection implements ErrorCollection {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();

    public SimpleErrorCollection addErrorMessage(String message) {
        messages.add(message);
        return this;
    }

    public SimpleErrorCollection addError(String field, String message) {
        errors.put(field, message);
        return this;
    }

    @Override
    public boolean hasAnyErrors() {
        return !messages.isEmpty() || !errors.isEmpty();
    }

    @Override
    public Collection<String> getErrorMessages() {
        return messages;
    }

    @Override
    public Map<String, String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "Errors: " + errors + "\nError Messages: " + messages;
    }
}
