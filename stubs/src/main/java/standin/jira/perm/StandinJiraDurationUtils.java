/* Stand-in host (not the real tracker server): reads durations such as "1w 2d 3h 30m" into seconds. */
package standin.jira.perm;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.JiraDurationUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A day has {@code jira.timetracking.hours.per.day} hours, a week five days; a bare number is minutes. */
@Component
public class StandinJiraDurationUtils implements JiraDurationUtils {
    private static final Pattern PART = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([wdhm]?)\\s*");

    private final ApplicationProperties applicationProperties;

    public StandinJiraDurationUtils(@Lazy ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public Long parseDuration(String duration, Locale locale) throws InvalidDurationException {
        String text = duration == null ? "" : duration.trim().toLowerCase(Locale.ENGLISH);
        Matcher m = PART.matcher(text);
        double hoursPerDay = Double.parseDouble(applicationProperties.getDefaultBackedString("jira.timetracking.hours.per.day"));
        double seconds = 0;
        int end = 0;
        while (m.lookingAt() && m.end() > end) {
            double n = Double.parseDouble(m.group(1));
            switch (m.group(2)) {
                // A week is fixed at five days and a bare number is always minutes, whereas the
                // real utility reads days per week and the default unit from the time-tracking
                // settings.
                case "w": seconds += n * 5 * hoursPerDay * 3600; break;
                case "d": seconds += n * hoursPerDay * 3600; break;
                case "h": seconds += n * 3600; break;
                default: seconds += n * 60; break;
            }
            end = m.end();
            m.region(end, text.length());
        }
        if (text.isEmpty() || end != text.length()) {
            throw new InvalidDurationException("invalid duration: " + duration);
        }
        return Math.round(seconds);
    }
}
