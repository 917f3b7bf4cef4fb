/* Stand-in wiki host (not the real wiki server): the site is read-write. */
package standin.confluence.system;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import org.springframework.stereotype.Component;

@Component
public class StandinAccessModeService implements AccessModeService {
    @Override
    public AccessMode getAccessMode() {
        return AccessMode.READ_WRITE;
    }
}
