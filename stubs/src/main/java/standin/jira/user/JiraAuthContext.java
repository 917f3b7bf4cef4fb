/* Stand-in tracker host (not the real product): the logged-in user of the request, from the host's user store. */
package standin.jira.user;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;
import standin.common.UserStore;

@Component
public class JiraAuthContext implements JiraAuthenticationContext {
    @Override
    public ApplicationUser getLoggedInUser() {
        return JiraUser.of(UserStore.current());
    }
}
