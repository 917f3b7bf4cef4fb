/* Stand-in wiki host (not the real wiki server): pages kept in memory, with storage-format bodies. */
package standin.confluence.content;

import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

@Component
public class StandinPageManager implements PageManager {
    private final Map<Long, Page> pages = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(65536);

    /** A new page in the space (under its home page when it has one), saved as the given user. */
    public Page createPage(Space space, String title, String body, ConfluenceUser creator) {
        Page page = new Page();
        page.setTitle(title);
        page.setSpace(space);
        page.setBodyAsString(body == null ? "" : body);
        page.setCreator(creator);
        if (space.getHomePage() != null) {
            space.getHomePage().addChild(page);
            page.setParentPage(space.getHomePage());
        }
        save(page, creator);
        return page;
    }

    @Override
    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    @Override
    public Page getPage(long id) {
        return pages.get(id);
    }

    @Override
    public void saveContentEntity(AbstractPage object, SaveContext saveContext) {
        save(object, AuthenticatedUserThreadLocal.get());
    }

    @Override
    public void saveContentEntity(AbstractPage object, AbstractPage originalObject, SaveContext saveContext) {
        // The original object is ignored, so no older version of the page is kept, unlike the
        // wiki, which stores it as page history.
        save(object, AuthenticatedUserThreadLocal.get());
    }

    private void save(AbstractPage object, ConfluenceUser user) {
        // Only pages are kept, so a blog post fails here, although the wiki's page manager stores
        // blog posts too.
        if (!(object instanceof Page)) {
            throw new IllegalArgumentException("only pages are kept: " + object);
        }
        if (object.getId() == 0) {
            object.setId(ids.incrementAndGet());
        }
        if (object.getCreator() == null) {
            object.setCreator(user);
        }
        object.setLastModifier(user != null ? user : object.getCreator());
        pages.put(object.getId(), (Page) object);
    }

    /** The pages of a space, by id. */
    public List<Page> getPages(String spaceKey) {
        return pages.values().stream().filter(p -> spaceKey.equals(p.getSpaceKey()))
                .sorted((a, b) -> Long.compare(a.getId(), b.getId())).collect(Collectors.toList());
    }

    public List<Page> getAllPages() {
        List<Page> list = new ArrayList<>(pages.values());
        list.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        return list;
    }

    /** Removes the pages of a space. */
    public void removePages(String spaceKey) {
        pages.values().removeIf(p -> spaceKey.equals(p.getSpaceKey()));
    }
}
