/* Stand-in host (not the real tracker server): user keys; the plug-in only has it injected, and keys equal lower-case names here. */
package standin.jira.perm;

import com.atlassian.jira.user.UserKeyService;
import org.springframework.stereotype.Component;

@Component
public class StandinUserKeyService implements UserKeyService {
}
