/* Stand-in host (not the real wiki server): the host's task manager with named queues. A task added to a queue
 * is run at once (the real host flushes its mail queue on a timer); a mail task hands its mail to the MailOutbox. */
package standin.confluence.mail;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.core.task.TaskQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class StandinTaskManager implements MultiQueueTaskManager {
    private static final Logger LOG = LoggerFactory.getLogger(StandinTaskManager.class);

    private final Map<String, Queue> queues = new ConcurrentHashMap<>();

    @Override
    public TaskQueue getTaskQueue(String queueName) {
        return queues.computeIfAbsent(queueName, Queue::new);
    }

    @Override
    public void addTask(String queueName, Task task) {
        Queue queue = (Queue) getTaskQueue(queueName);
        queue.add(task);
        queue.flush();
    }

    private static final class Queue implements TaskQueue {
        private final String name;
        private final List<Task> tasks = new ArrayList<>();

        Queue(String name) {
            this.name = name;
        }

        synchronized void add(Task task) {
            tasks.add(task);
        }

        @Override
        public synchronized Collection<Task> getTasks() {
            return new ArrayList<>(tasks);
        }

        synchronized void flush() {
            while (!tasks.isEmpty()) {
                Task task = tasks.remove(0);
                try {
                    task.execute();
                } catch (Exception e) {
                    LOG.error("Queue {}: task failed", name, e);
                }
            }
        }
    }
}
