package standin.servers.tracker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in tracker: reads the file parts (file name, content type, bytes) of a multipart/form-data body.
 */
public class Multipart {

    public final String fileName;
    public final String contentType;
    public final byte[] content;

    private Multipart(String fileName, String contentType, byte[] content) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.content = content;
    }

    public static List<Multipart> files(String contentTypeHeader, byte[] body) {
        List<Multipart> files = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentTypeHeader.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.contains("filename=\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = new String(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String type = headers.toLowerCase().contains("content-type:") ? headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "application/octet-stream";
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            files.add(new Multipart(name, type, content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return files;
    }
}
