/* Stand-in wiki host (not the real wiki server): spaces kept in memory; each new space gets a home page. */
package standin.confluence.content;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceLogo;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import org.springframework.stereotype.Component;
import standin.common.UserStore;
import standin.confluence.core.CoreConfluenceUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

@Component
public class StandinSpaceManager implements SpaceManager {
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(32768);
    private final StandinPageManager pageManager;
    private final UserStore users;

    public StandinSpaceManager(StandinPageManager pageManager, UserStore users) {
        this.pageManager = pageManager;
        this.users = users;
    }

    @Override
    public Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces.get(spaceKey);
    }

    @Override
    public List<Space> getAllSpaces() {
        List<Space> list = new ArrayList<>(spaces.values());
        list.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        return list;
    }

    @Override
    public List<Space> getAllSpaces(SpacesQuery query) {
        // Only the space keys of the query are used; its other criteria, such as space type or
        // status, are ignored here.
        if (query.getSpaceKeys().isEmpty()) {
            return getAllSpaces();
        }
        return getAllSpaces().stream().filter(s -> query.getSpaceKeys().contains(s.getKey())).collect(Collectors.toList());
    }

    @Override
    public SpaceLogo getLogoForSpace(String spaceKey) {
        // Every space gets the same default logo, whereas the wiki returns a space's own logo when
        // one was uploaded.
        return new SpaceLogo("/images/logo/default-space-logo.svg");
    }

    /** The space's creator and the wiki administrators. */
    @Override
    public List<User> getSpaceAdmins(Space space) {
        List<User> admins = new ArrayList<>();
        if (space.getCreator() != null) {
            admins.add(space.getCreator());
        }
        users.membersOf("confluence-administrators").stream().map(CoreConfluenceUser::of)
                .filter(u -> admins.stream().noneMatch(a -> a.getName().equals(u.getName()))).forEach(admins::add);
        return admins;
    }

    @Override
    public void saveSpace(Space space) {
        if (space.getId() == 0) {
            space.setId(ids.incrementAndGet());
        }
        spaces.put(space.getKey(), space);
    }

    @Override
    public Space createSpace(String spaceKey, String name, String description, ConfluenceUser creator) {
        if (spaces.containsKey(spaceKey)) {
            throw new IllegalArgumentException("a space with key " + spaceKey + " exists");
        }
        // The description argument is never stored, unlike the wiki.
        Space space = new Space();
        space.setKey(spaceKey);
        space.setName(name);
        space.setCreator(creator);
        saveSpace(space);
        space.setHomePage(pageManager.createPage(space, name + " Home", "", creator));
        return space;
    }

    /** Removes the space and its pages; null when there is no such space. */
    public Space removeSpace(String spaceKey) {
        Space space = spaces.remove(spaceKey);
        if (space != null) {
            pageManager.removePages(spaceKey);
        }
        return space;
    }
}
