/* Stand-in wiki host (not the real wiki server): every active user may view every existing page. */
package standin.confluence.users;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionHelper;
import com.atlassian.user.User;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;

@Component
public class StandinPermissionHelper implements PermissionHelper {
    private final UserStore users;
    private final PageManager pageManager;

    public StandinPermissionHelper(UserStore users, PageManager pageManager) {
        this.users = users;
        this.pageManager = pageManager;
    }

    @Override
    public boolean canViewPage(User user, long pageId) {
        StandinUser u = user == null ? null : users.get(user.getName());
        // This stub checks only that the user is active and that the page exists. Unlike the real
        // helper, it applies no page restrictions and no space permissions.
        return u != null && u.isActive() && pageManager.getPage(pageId) != null;
    }
}
