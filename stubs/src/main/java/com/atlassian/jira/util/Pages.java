/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Pages {
    private Pages() {
    }

    /** A page holding the given values (already cut to the request) and the total count. */
    public static <T> Page<T> page(Iterable<T> values, long total, PageRequest request) {
        List<T> list = new ArrayList<>();
        values.forEach(list::add);
        List<T> fixed = Collections.unmodifiableList(list);
        return new Page<T>() {
            @Override
            public List<T> getValues() {
                return fixed;
            }

            @Override
            public Long getTotal() {
                return total;
            }
        };
    }
}
