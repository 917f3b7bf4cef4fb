/* Stand-in wiki host (not the real wiki server): met when the mail server manager has a default server. */
package standin.confluence.system;

import com.atlassian.confluence.admin.criteria.MailServerExistsCriteria;
import com.atlassian.mail.server.MailServerManager;
import org.springframework.stereotype.Component;

@Component
public class StandinMailServerExistsCriteria implements MailServerExistsCriteria {
    private final MailServerManager mailServerManager;

    public StandinMailServerExistsCriteria(MailServerManager mailServerManager) {
        this.mailServerManager = mailServerManager;
    }

    @Override
    public boolean isMet() {
        return mailServerManager.getDefaultSMTPMailServer() != null;
    }
}
