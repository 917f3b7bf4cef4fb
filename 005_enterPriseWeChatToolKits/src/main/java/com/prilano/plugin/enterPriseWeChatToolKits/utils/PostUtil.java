/*
 * Sends a form-encoded POST with UTF-8 parameters and returns the response body as text, or null
 * on an I/O error.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 表单 POST
 */
public class PostUtil {

    private static final Logger log = Logger.getLogger(PostUtil.class);

    public static String sentPost(String url, Map<?, ?> params) {
        List<NameValuePair> pairs = new ArrayList<>();
        // Keys and values go through String.valueOf and a null value becomes empty, so {"a": null}
        // posts "a="; params itself must not be null.
        params.forEach((k, v) -> pairs.add(new BasicNameValuePair(String.valueOf(k), v == null ? "" : String.valueOf(v))));
        // A new client is built per call and closed with the response when the call ends.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(post)) {
                // The body is decoded with the charset the response declares, falling back to
                // UTF-8; non-2xx statuses still return their body.
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error("sentPost failed: " + url, e);
            return null;
        }
    }
}
