/* Stand-in host (not the real tracker server): user avatar addresses (the host serves no images). */
package standin.jira.perm;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import java.net.URI;

@Component
public class StandinAvatarService implements AvatarService {
    private final ApplicationProperties applicationProperties;

    public StandinAvatarService(@Lazy ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size) {
        String base = applicationProperties.getString(APKeys.JIRA_BASEURL);
        String owner = user == null ? "" : "&ownerId=" + user.getKey();
        // No avatar is looked up, so the address has no avatar id, which the real service adds.
        return URI.create(base + "/secure/useravatar?size=" + size.name().toLowerCase() + owner);
    }
}
