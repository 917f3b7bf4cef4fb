/* Stand-in host (not the real wiki server): the host's mail server settings; the default server is the outbox. */
package standin.confluence.mail;

import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import org.springframework.stereotype.Component;

@Component
public class StandinMailServerManager implements MailServerManager {
    private final MailOutbox outbox;

    public StandinMailServerManager(MailOutbox outbox) {
        this.outbox = outbox;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return outbox;
    }
}
