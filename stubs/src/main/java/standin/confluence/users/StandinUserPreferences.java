/* Stand-in wiki host (not the real wiki server): each user's property set (preferences such as locale and time
   zone), kept in memory. */
package standin.confluence.users;

import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import org.springframework.stereotype.Component;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class StandinUserPreferences {
    private final Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();

    /** The property set of the user (by key). */
    public PropertySet getPropertySet(String userKey) {
        return propertySets.computeIfAbsent(userKey.toLowerCase(), k -> {
            MemoryPropertySet set = new MemoryPropertySet();
            set.init(new HashMap<>(), new HashMap<>());
            return set;
        });
    }

    /** Sets the user's time zone id and/or locale (e.g. "zh_CN"); a null value is left as it is. */
    public void setPreferences(String userKey, String timeZone, String locale) {
        PropertySet set = getPropertySet(userKey);
        if (timeZone != null) {
            set.setString(ConfluenceUserPreferences.TIME_ZONE, timeZone);
        }
        if (locale != null) {
            set.setString(ConfluenceUserPreferences.LOCALE, locale);
        }
    }
}
