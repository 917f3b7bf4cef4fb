/* Stand-in host (not the real wiki server): the outbox that stands for the host's SMTP server.
 * Each sent mail becomes a log line and two files in the outbox folder: <n>.eml (headers + body) and <n>.html. */
package standin.confluence.mail;

import com.atlassian.mail.server.SMTPMailServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.common.HostSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Folder: system property {@code standin.mail.outbox}, else {@code outbox} in the host's home folder.
 */
@Component
public class MailOutbox implements SMTPMailServer {
    private static final Logger LOG = LoggerFactory.getLogger(MailOutbox.class);

    private final File folder;
    private final AtomicInteger counter = new AtomicInteger();
    private final List<SentMail> sent = new CopyOnWriteArrayList<>();

    public MailOutbox(HostSettings settings) {
        String dir = System.getProperty("standin.mail.outbox");
        folder = dir != null ? new File(dir) : new File(settings.getHome(), "outbox");
    }

    public File getFolder() {
        return folder;
    }

    /** The mails sent since the host started, oldest first. */
    public List<SentMail> getSent() {
        return new ArrayList<>(sent);
    }

    /**
     * Unlike a real SMTP server, this opens no network connection: each mail becomes two files in
     * the outbox folder and an entry in the in-memory list. A failed write is only logged and the
     * mail is still recorded as sent.
     */
    public void deliver(String to, String subject, String body, String mimeType) {
        String name = System.currentTimeMillis() + "-" + counter.incrementAndGet();
        boolean html = mimeType == null || mimeType.contains("html");
        File eml = new File(folder, name + ".eml");
        File page = new File(folder, name + ".html");
        try {
            Files.createDirectories(folder.toPath());
            String encodedSubject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(
                    (subject == null ? "" : subject).getBytes(StandardCharsets.UTF_8)) + "?=";
            String headers = "To: " + to + "\r\nSubject: " + encodedSubject + "\r\nMIME-Version: 1.0\r\n"
                    + "Content-Type: " + (html ? "text/html" : "text/plain") + "; charset=UTF-8\r\n"
                    + "Content-Transfer-Encoding: 8bit\r\n\r\n";
            Files.write(eml.toPath(), (headers + body).getBytes(StandardCharsets.UTF_8));
            String shown = html ? body : "<pre>" + body.replace("&", "&amp;").replace("<", "&lt;") + "</pre>";
            Files.write(page.toPath(), shown.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.error("Outbox: could not write {}", eml, e);
        }
        sent.add(new SentMail(to, subject, body, mimeType, eml));
        LOG.info("Outbox: mail to {} subject '{}' written to {}", to, subject, eml.getAbsolutePath());
    }

    /** One sent mail. */
    public static final class SentMail {
        public final String to;
        public final String subject;
        public final String body;
        public final String mimeType;
        public final File file;

        SentMail(String to, String subject, String body, String mimeType, File file) {
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.mimeType = mimeType;
            this.file = file;
        }
    }
}
