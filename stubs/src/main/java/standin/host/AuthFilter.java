/* Stand-in host (not the real wiki or tracker server): who is logged in for a request. */
package standin.host;

import standin.common.StandinUser;
import standin.common.UserStore;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP basic auth against the user store (wrong credentials: 401; right ones also log the session in), else the session attribute
 * {@code seraph_defaultauthenticator_user} (any object with {@code getName()}), else anonymous.
 * The user is {@link UserStore#current()} while the request runs.
 */
public class AuthFilter implements Filter {
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final UserStore users;

    public AuthFilter(UserStore users) {
        this.users = users;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        StandinUser user = null;
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            user = colon < 0 ? null : users.authenticate(pair.substring(0, colon), pair.substring(colon + 1));
            if (user == null) {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"standin\"");
                ((HttpServletResponse) response).sendError(401);
                return;
            }
            // as the host's login does: the session keeps the user, so the page's own script calls run as that user
            req.getSession().setAttribute(SESSION_USER, user);
        } else {
            HttpSession session = req.getSession(false);
            Object sessionUser = session == null ? null : session.getAttribute(SESSION_USER);
            if (sessionUser != null) {
                try {
                    Method getName = sessionUser.getClass().getMethod("getName");
                    getName.setAccessible(true);
                    user = users.get((String) getName.invoke(sessionUser));
                } catch (ReflectiveOperationException e) {
                    throw new ServletException(e);
                }
            }
        }
        UserStore.setCurrent(user);
        try {
            chain.doFilter(request, response);
        } finally {
            UserStore.setCurrent(null);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
