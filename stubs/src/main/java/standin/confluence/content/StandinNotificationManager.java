/* Stand-in wiki host (not the real wiki server): users watching pages and spaces, kept in memory. */
package standin.confluence.content;

import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import org.springframework.stereotype.Component;
import standin.common.UserStore;
import standin.confluence.core.CoreConfluenceUser;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

@Component
public class StandinNotificationManager implements NotificationManager {
    private final Map<String, Set<String>> watchers = new ConcurrentHashMap<>();
    private final UserStore users;

    public StandinNotificationManager(UserStore users) {
        this.users = users;
    }

    /** The user (by name) watches the page. */
    public void watchPage(long pageId, String userName) {
        watchers.computeIfAbsent("page:" + pageId, k -> new CopyOnWriteArraySet<>()).add(userName);
    }

    /** The user (by name) watches the space. */
    public void watchSpace(String spaceKey, String userName) {
        watchers.computeIfAbsent("space:" + spaceKey, k -> new CopyOnWriteArraySet<>()).add(userName);
    }

    @Override
    public List<Notification> getNotificationsByContent(AbstractPage content) {
        return notifications("page:" + content.getId());
    }

    @Override
    public List<Notification> getNotificationsBySpaceAndType(Space space, String contentType) {
        // The content type is ignored, so every watcher of the space is returned; the wiki returns
        // only the watches for that type of content.
        return notifications("space:" + space.getKey());
    }

    private List<Notification> notifications(String key) {
        return watchers.getOrDefault(key, new CopyOnWriteArraySet<>()).stream()
                .map(name -> CoreConfluenceUser.of(users.get(name))).filter(Objects::nonNull)
                .map(Notification::new).collect(Collectors.toList());
    }
}
