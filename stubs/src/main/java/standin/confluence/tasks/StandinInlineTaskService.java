/* Stand-in wiki host (not the real wiki server): the inline tasks of pages, kept in memory, and their search. */
package standin.confluence.tasks;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.plugins.tasklist.search.SearchTaskParameters;
import com.atlassian.confluence.plugins.tasklist.search.SortColumn;
import com.atlassian.confluence.plugins.tasklist.search.SortOrder;
import com.atlassian.confluence.plugins.tasklist.service.InlineTaskService;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

@Component
public class StandinInlineTaskService implements InlineTaskService {
    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final PageManager pageManager;

    public StandinInlineTaskService(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /** Adds the task (new id, created now) to its page. */
    public Task addTask(Task task) {
        if (pageManager.getPage(task.getContentId()) == null) {
            throw new IllegalArgumentException("no page " + task.getContentId());
        }
        task.setId(ids.incrementAndGet());
        if (task.getCreateDate() == null) {
            task.setCreateDate(new Date());
        }
        tasks.put(task.getId(), task);
        return task;
    }

    public Task getTask(long id) {
        return tasks.get(id);
    }

    public List<Task> getTasks() {
        return tasks.values().stream().sorted(Comparator.comparingLong(Task::getId)).collect(Collectors.toList());
    }

    @Override
    public PageResponse<Task> searchTasks(SearchTaskParameters parameters) {
        List<Task> found = new ArrayList<>();
        for (Task task : getTasks()) {
            Page page = pageManager.getPage(task.getContentId());
            if (page == null) {
                continue;
            }
            // Only page ids, space ids, status and the earliest create date filter this stub's
            // search. Any other criteria the parameters can carry, such as end dates or assignees,
            // are not applied.
            if (!parameters.getPageIds().isEmpty() && !parameters.getPageIds().contains(task.getContentId())) {
                continue;
            }
            if (!parameters.getSpaceIds().isEmpty()
                    && (page.getSpace() == null || !parameters.getSpaceIds().contains(page.getSpace().getId()))) {
                continue;
            }
            if (parameters.getStatus() != null && parameters.getStatus() != task.getStatus()) {
                continue;
            }
            if (parameters.getStartCreatedDate() != null && task.getCreateDate().before(parameters.getStartCreatedDate())) {
                continue;
            }
            found.add(task);
        }
        if (parameters.getSortParameters() != null) {
            Comparator<Date> dates = Comparator.nullsLast(Comparator.naturalOrder());
            Comparator<Task> order = parameters.getSortParameters().getSortColumn() == SortColumn.CREATE_DATE
                    ? Comparator.comparing(Task::getCreateDate, dates) : Comparator.comparing(Task::getDueDate, dates);
            found.sort(parameters.getSortParameters().getSortOrder() == SortOrder.DESCENDING ? order.reversed() : order);
        }
        int from = Math.min(found.size(), parameters.getPageIndex() * parameters.getPageSize());
        int to = Math.min(found.size(), from + parameters.getPageSize());
        return new PageResponse<>(found.subList(from, to));
    }
}
