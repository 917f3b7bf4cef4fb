/* Stand-in wiki host (not the real wiki server): space search with a small part of the wiki's query language:
   type = "space", title ~ "text" (contains, a trailing * ignored), space [not] in ('A',"B"), space = "A",
   joined by AND, OR and parentheses. */
package standin.confluence.content;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.web.Icon;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@Component
public class StandinCqlSearchService implements CQLSearchService {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|,|!=|=|~|\"(?:\\\\.|[^\"\\\\])*\"|'(?:''|[^'])*'|[A-Za-z_][A-Za-z_0-9.]*)");

    private final StandinSpaceManager spaceManager;

    public StandinCqlSearchService(StandinSpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    public PageResponse<Space> searchSpaces(String cql) {
        // Every matching space goes into one response with no paging limit, while the wiki's
        // search service returns results a page at a time.
        Predicate<com.atlassian.confluence.spaces.Space> filter = new Parser(tokens(cql)).parse();
        List<Space> result = spaceManager.getAllSpaces().stream().filter(filter)
                .map(s -> new Space(s.getKey(), s.getName(), new Icon(spaceManager.getLogoForSpace(s.getKey()).getDownloadPath())))
                .collect(Collectors.toList());
        return new PageResponse<>(result);
    }

    private static List<String> tokens(String cql) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(cql);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, cql.length());
        }
        if (!cql.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read CQL at: " + cql.substring(end));
        }
        return tokens;
    }

    private static String unquote(String token) {
        if (token.startsWith("\"")) {
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        return token;
    }

    private static final class Parser {
        private final List<String> tokens;
        private int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        Predicate<com.atlassian.confluence.spaces.Space> parse() {
            Predicate<com.atlassian.confluence.spaces.Space> p = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("unexpected CQL token: " + tokens.get(pos));
            }
            return p;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("CQL ends too early");
            }
            return tokens.get(pos++);
        }

        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private Predicate<com.atlassian.confluence.spaces.Space> or() {
            Predicate<com.atlassian.confluence.spaces.Space> p = and();
            while (accept("OR")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<com.atlassian.confluence.spaces.Space> and() {
            Predicate<com.atlassian.confluence.spaces.Space> p = term();
            while (accept("AND")) {
                p = p.and(term());
            }
            return p;
        }

        private Predicate<com.atlassian.confluence.spaces.Space> term() {
            if (accept("(")) {
                Predicate<com.atlassian.confluence.spaces.Space> p = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("missing ) in CQL");
                }
                return p;
            }
            String field = next().toLowerCase();
            boolean not = accept("NOT");
            String op = next();
            if ("in".equalsIgnoreCase(op)) {
                List<String> values = new ArrayList<>();
                if (!accept("(")) {
                    throw new IllegalArgumentException("missing ( after in");
                }
                if (!accept(")")) {
                    do {
                        values.add(unquote(next()));
                    } while (accept(","));
                    if (!accept(")")) {
                        throw new IllegalArgumentException("missing ) after in");
                    }
                }
                Predicate<com.atlassian.confluence.spaces.Space> p = s -> values.contains(value(field, s));
                return not ? p.negate() : p;
            }
            String value = unquote(next());
            Predicate<com.atlassian.confluence.spaces.Space> p;
            if ("~".equals(op)) {
                // Every * is removed wherever it stands, and the rest is a case-insensitive
                // substring test, whereas the wiki's ~ is a text search that supports wildcards.
                String text = value.replace("*", "").toLowerCase();
                p = s -> value(field, s) != null && value(field, s).toLowerCase().contains(text);
            } else if ("=".equals(op) || "!=".equals(op)) {
                p = s -> value.equalsIgnoreCase(String.valueOf(value(field, s)));
                if ("!=".equals(op)) {
                    p = p.negate();
                }
            } else {
                throw new IllegalArgumentException("unknown CQL operator: " + op);
            }
            return not ? p.negate() : p;
        }

        private static String value(String field, com.atlassian.confluence.spaces.Space space) {
            switch (field) {
                case "type":
                    return "space";
                case "title":
                    return space.getName();
                case "space":
                case "space.key":
                    return space.getKey();
                default:
                    throw new IllegalArgumentException("unknown CQL field: " + field);
            }
        }
    }
}
