package standin.servers.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.servers.LoopbackServer;

/**
 * Stand-in for the chat service calling the app's call-back URL: POST /standin/callback/message {url, userid,
 * content} posts the user's text message encrypted and signed, as the chat service does, and answers the app's reply
 * decrypted; GET /standin/callback/verify?url= runs the URL check with an encrypted echostr.
 */
public class CallbackApi implements LoopbackServer.Api {

    @Override
    public void register(LoopbackServer server) {
        ChatDirectory directory = server.state(ChatDirectory.class);
        server.route("POST", "/standin/callback/message", call -> {
            JSONObject request = JSON.parseObject(call.body());
            CallbackCrypto crypto = crypto(directory);
            String corpId = directory.data.getString("corpid");
            String message = "<xml><ToUserName><![CDATA[" + corpId + "]]></ToUserName><FromUserName><![CDATA[" + request.getString("userid")
                    + "]]></FromUserName><CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime><MsgType><![CDATA[text]]></MsgType><Content><![CDATA["
                    + request.getString("content") + "]]></Content><MsgId>" + System.nanoTime() + "</MsgId><AgentID>" + directory.data.getString("agentid") + "</AgentID></xml>";
            String encrypted = crypto.encrypt(message);
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);
            String nonce = UUID.randomUUID().toString().substring(0, 8);
            String body = "<xml><ToUserName><![CDATA[" + corpId + "]]></ToUserName><Encrypt><![CDATA[" + encrypted + "]]></Encrypt><AgentID><![CDATA["
                    + directory.data.getString("agentid") + "]]></AgentID></xml>";
            // The message is posted once, and the call waits with no timeout. The chat service
            // drops the connection when no reply comes within five seconds and retries up to three
            // times.
            String reply = http("POST", request.getString("url") + query(crypto.sign(timestamp, nonce, encrypted), timestamp, nonce), body);
            JSONObject result = new JSONObject(true);
            String replyEncrypted = between(reply, "<Encrypt><![CDATA[", "]]></Encrypt>");
            if (replyEncrypted != null && crypto.sign(between(reply, "<TimeStamp>", "</TimeStamp>"), between(reply, "<Nonce><![CDATA[", "]]></Nonce>"), replyEncrypted)
                    .equals(between(reply, "<MsgSignature><![CDATA[", "]]></MsgSignature>"))) {
                String plain = crypto.decrypt(replyEncrypted);
                result.put("reply", plain);
                result.put("content", between(plain, "<Content><![CDATA[", "]]></Content>"));
            } else {
                result.put("unreadableReply", reply);
            }
            call.json(result);
        });
        server.route("GET", "/standin/callback/verify", call -> {
            CallbackCrypto crypto = crypto(directory);
            String echo = UUID.randomUUID().toString();
            String encrypted = crypto.encrypt(echo);
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);
            String nonce = UUID.randomUUID().toString().substring(0, 8);
            String reply = http("GET", call.param("url") + query(crypto.sign(timestamp, nonce, encrypted), timestamp, nonce)
                    + "&echostr=" + URLEncoder.encode(encrypted, "UTF-8"), null);
            call.json("{\"verified\":" + echo.equals(reply) + "}");
        });
    }

    private static CallbackCrypto crypto(ChatDirectory directory) {
        return new CallbackCrypto(directory.data.getString("callbackToken"), directory.data.getString("encodingAESKey"), directory.data.getString("corpid"));
    }

    private static String query(String signature, String timestamp, String nonce) {
        return "?msg_signature=" + signature + "&timestamp=" + timestamp + "&nonce=" + nonce;
    }

    private static String between(String text, String open, String close) {
        int start = text.indexOf(open);
        int end = start < 0 ? -1 : text.indexOf(close, start + open.length());
        return end < 0 ? null : text.substring(start + open.length(), end);
    }

    private static String http(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
