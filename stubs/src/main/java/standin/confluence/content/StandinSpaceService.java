/* Stand-in wiki host (not the real wiki server): the space service, locating a space by key. */
package standin.confluence.content;

import com.atlassian.confluence.content.service.SpaceService;
import com.atlassian.confluence.content.service.space.SpaceLocator;
import org.springframework.stereotype.Component;

@Component
public class StandinSpaceService implements SpaceService {
    private final StandinSpaceManager spaceManager;

    public StandinSpaceService(StandinSpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    public SpaceLocator getKeySpaceLocator(String spaceKey) {
        return () -> spaceManager.getSpace(spaceKey);
    }
}
