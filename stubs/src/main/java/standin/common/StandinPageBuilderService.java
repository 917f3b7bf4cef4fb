/* Stand-in host (not the real wiki or tracker server): the web resources that a page requires while it is made. */
package standin.common;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Keeps the keys required on the current request's thread; the host writes them into the page it renders. */
@Component
public class StandinPageBuilderService implements PageBuilderService, WebResourceAssembler, RequiredResources {
    private static final ThreadLocal<Set<String>> REQUIRED = ThreadLocal.withInitial(LinkedHashSet::new);

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    public RequiredResources requireWebResource(String moduleCompleteKey) {
        REQUIRED.get().add(moduleCompleteKey);
        return this;
    }

    /** The keys required on this thread since the last call, in order; the list starts empty again. */
    public static List<String> drain() {
        List<String> keys = new ArrayList<>(REQUIRED.get());
        REQUIRED.remove();
        return keys;
    }
}
