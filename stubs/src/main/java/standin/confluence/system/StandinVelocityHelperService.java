/* Stand-in wiki host (not the real wiki server): renders Velocity template text (Velocity 1.7). */
package standin.confluence.system;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import org.springframework.stereotype.Component;

import java.util.Map;

@Component
public class StandinVelocityHelperService implements VelocityHelperService {
    @Override
    public String getRenderedContent(String templateContent, Map<String, Object> context) {
        return VelocityUtils.getRenderedContent(templateContent, context);
    }
}
