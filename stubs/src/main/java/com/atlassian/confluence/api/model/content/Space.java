/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.reference.Reference;
import com.atlassian.confluence.api.model.web.Icon;

/** A space as the REST/search API returns it. */
public class Space {
    private final String key;
    private final String name;
    private final Icon icon;

    public Space(String key, String name, Icon icon) {
        this.key = key;
        this.name = name;
        this.icon = icon;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Reference<Icon> getIconRef() {
        return Reference.to(icon);
    }
}
