/* Stand-in wiki host (not the real wiki server): a plain view renderer of storage-format bodies. User mentions
   become user links with data-username, dates get their text; everything else is kept as written. */
package standin.confluence.content;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DeviceTypeAwareRenderer;
import com.atlassian.confluence.pages.AbstractPage;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.springframework.stereotype.Component;
import standin.common.StandinUser;
import standin.common.UserStore;

@Component("viewRenderer")
public class StandinViewRenderer implements DeviceTypeAwareRenderer {
    private final UserStore users;

    public StandinViewRenderer(UserStore users) {
        this.users = users;
    }

    @Override
    public String render(AbstractPage entity, ConversionContext conversionContext) {
        Document document = Jsoup.parse(entity.getBodyAsString() == null ? "" : entity.getBodyAsString(), "", Parser.htmlParser());
        for (Element link : document.getElementsByTag("ac:link")) {
            Element user = link.getElementsByTag("ri:user").first();
            if (user == null) {
                continue;
            }
            StandinUser u = users.get(user.hasAttr("ri:username") ? user.attr("ri:username") : user.attr("ri:userkey"));
            Element a = new Element("a").addClass("confluence-userlink").addClass("user-mention");
            if (u != null) {
                a.attr("data-username", u.getName()).attr("href", "/display/~" + u.getName()).text(u.getDisplayName());
            }
            link.replaceWith(a);
        }
        for (Element time : document.getElementsByTag("time")) {
            if (time.text().isEmpty()) {
                // An empty date shows its datetime attribute unchanged, while the wiki formats the
                // date for display.
                time.text(time.attr("datetime"));
            }
        }
        return document.body().html();
    }

}
