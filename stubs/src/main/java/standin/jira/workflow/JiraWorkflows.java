/* Stand-in tracker host (not the real product): the tracker's statuses and its one workflow, kept in memory. */
package standin.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import org.springframework.stereotype.Component;
import standin.jira.config.JiraConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One workflow for all projects: a step per status and named actions from one status to another.
 * New issues start in the first status added.
 */
@Component
public class JiraWorkflows implements WorkflowManager, JiraWorkflow {
    private final List<JiraConstant> statuses = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();

    public synchronized JiraConstant addStatus(String name) {
        JiraConstant existing = status(name);
        if (existing != null) {
            return existing;
        }
        JiraConstant status = new JiraConstant(String.valueOf(statuses.size() + 1), name);
        statuses.add(status);
        return status;
    }

    /** An action named {@code name} from status {@code from} to status {@code to}; ids start at 11. */
    public synchronized Action addAction(String from, String name, String to) {
        JiraConstant fromStatus = status(from);
        JiraConstant toStatus = status(to);
        if (fromStatus == null || toStatus == null) {
            throw new IllegalArgumentException("Unknown status: " + (fromStatus == null ? from : to));
        }
        Action action = new Action(11 + actions.size(), name, fromStatus, toStatus);
        actions.add(action);
        return action;
    }

    public synchronized JiraConstant status(String idOrName) {
        return statuses.stream().filter(s -> s.getId().equals(idOrName) || s.getName().equals(idOrName)).findFirst().orElse(null);
    }

    public synchronized List<JiraConstant> statuses() {
        return new ArrayList<>(statuses);
    }

    public synchronized List<Action> actions() {
        return new ArrayList<>(actions);
    }

    /** The status new issues start in, or null while there is none. */
    public synchronized JiraConstant initialStatus() {
        return statuses.isEmpty() ? null : statuses.get(0);
    }

    /** The action of the id that leaves the status, or null. */
    public synchronized Action action(Status from, int actionId) {
        return actions.stream().filter(a -> a.id == actionId && a.from.equals(from)).findFirst().orElse(null);
    }

    @Override
    public JiraWorkflow getWorkflow(Issue issue) {
        return this;
    }

    @Override
    public synchronized StepDescriptor getLinkedStep(Status status) {
        if (!statuses.contains(status)) {
            return null;
        }
        List<ActionDescriptor> stepActions = actions.stream().filter(a -> a.from.equals(status)).collect(Collectors.toList());
        return () -> stepActions;
    }

    /** A workflow action leading from one status to another. */
    public static class Action implements ActionDescriptor {
        private final int id;
        private final String name;
        private final JiraConstant from;
        private final JiraConstant to;

        Action(int id, String name, JiraConstant from, JiraConstant to) {
            this.id = id;
            this.name = name;
            this.from = from;
            this.to = to;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        public JiraConstant getFrom() {
            return from;
        }

        public JiraConstant getTo() {
            return to;
        }
    }
}
