/* Stand-in wiki host (not the real wiki server): the page and space services, locating content by id or key. */
package standin.confluence.content;

import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import org.springframework.stereotype.Component;

@Component
public class StandinPageService implements PageService {
    private final StandinPageManager pageManager;

    public StandinPageService(StandinPageManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public PageLocator getIdPageLocator(long pageId) {
        return () -> pageManager.getPage(pageId);
    }
}
