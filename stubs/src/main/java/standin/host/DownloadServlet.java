/* Stand-in host (not the real wiki or tracker server): serves the download resources of a plug-in's web resources. */
package standin.host;

import org.springframework.util.StreamUtils;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** {@code /download/resources/<plugin key>:<web-resource key>/<name>}: the file at the resource's classpath location. */
class DownloadServlet extends HttpServlet {
    static final String PATH = "/download/resources";
    private final Map<String, Map<String, String>> downloads;
    private final ClassLoader loader;

    DownloadServlet(PluginDescriptor d, ClassLoader loader) {
        this.downloads = d.downloads;
        this.loader = loader;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        int slash = path.indexOf('/');
        Map<String, String> files = slash < 0 ? null : downloads.get(path.substring(0, slash));
        String location = files == null ? null : files.get(path.substring(slash + 1));
        InputStream in = location == null ? null : loader.getResourceAsStream(location);
        if (in == null) {
            resp.sendError(404);
            return;
        }
        try (InputStream file = in) {
            // Any file not ending in .css is sent as JavaScript, unlike the real host, which types
            // images and other downloads by their extension.
            resp.setContentType((location.endsWith(".css") ? "text/css" : "application/javascript") + ";charset=UTF-8");
            StreamUtils.copy(file, resp.getOutputStream());
        }
    }
}
