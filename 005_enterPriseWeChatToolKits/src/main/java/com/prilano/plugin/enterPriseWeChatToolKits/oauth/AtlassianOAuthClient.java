package com.prilano.plugin.enterPriseWeChatToolKits.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.ParameterStyle;
import net.oauth.client.OAuthClient;
import net.oauth.client.OAuthResponseMessage;
import net.oauth.client.httpclient4.HttpClient4;
import net.oauth.signature.RSA_SHA1;

/**
 * OAuth 1.0a (RSA-SHA1) client for the tracker's and the wiki's REST: every call is signed with the consumer key and
 * private key and carries the given access token. A reply outside 2xx throws net.oauth's OAuthProblemException.
 * baseUrl is only used for the OAuth token endpoints under {baseUrl}/plugins/servlet/oauth/.
 */
public class AtlassianOAuthClient {

    private static final String SERVLET_BASE_URL = "/plugins/servlet";

    private static final String MULTIPART_BOUNDARY = "-----------------------------264141203718551";

    private final OAuthAccessor accessor;

    public AtlassianOAuthClient(String consumerKey, String privateKey, String baseUrl, String callback) {
        OAuthServiceProvider serviceProvider = new OAuthServiceProvider(baseUrl + SERVLET_BASE_URL + "/oauth/request-token",
                baseUrl + SERVLET_BASE_URL + "/oauth/authorize", baseUrl + SERVLET_BASE_URL + "/oauth/access-token");
        OAuthConsumer consumer = new OAuthConsumer(callback, consumerKey, null, serviceProvider);
        consumer.setProperty(RSA_SHA1.PRIVATE_KEY, toPrivateKey(privateKey));
        consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.RSA_SHA1);
        accessor = new OAuthAccessor(consumer);
    }

    /**
     * The private key as base64 PKCS#8, with or without PEM lines; kept as text when it does not decode.
     */
    private static Object toPrivateKey(String privateKey) {
        try {
            String der = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(der)));
        } catch (Exception e) {
            return privateKey;
        }
    }

    public TokenSecretVerifierHolder getRequestToken() throws IOException, OAuthException, URISyntaxException {
        List<OAuth.Parameter> params = new ArrayList<>();
        if (accessor.consumer.callbackURL != null) {
            params.add(new OAuth.Parameter(OAuth.OAUTH_CALLBACK, accessor.consumer.callbackURL));
        }
        client().getRequestTokenResponse(accessor, OAuthMessage.POST, params);
        TokenSecretVerifierHolder holder = new TokenSecretVerifierHolder();
        holder.token = accessor.requestToken;
        holder.secret = accessor.tokenSecret;
        return holder;
    }

    public String getAuthorizeUrlForToken(String token) {
        return accessor.consumer.serviceProvider.userAuthorizationURL + "?" + OAuth.OAUTH_TOKEN + "=" + OAuth.percentEncode(token);
    }

    public String swapRequestTokenForAccessToken(String requestToken, String secret, String verifier) throws IOException, OAuthException, URISyntaxException {
        accessor.requestToken = requestToken;
        accessor.tokenSecret = secret;
        OAuthMessage message = client().getAccessToken(accessor, OAuthMessage.POST,
                Collections.singletonList(new OAuth.Parameter(OAuth.OAUTH_VERIFIER, verifier)));
        return message.getToken();
    }

    public String doGet(String url, String token) throws IOException, OAuthException, URISyntaxException {
        return invoke(OAuthMessage.GET, url, token, null, null, null, null).readBodyAsString();
    }

    public String doGetToJson(String url, String token) throws IOException, OAuthException, URISyntaxException {
        return doGetToJson(url, token, null);
    }

    public String doGetToJson(String url, String token, Map<String, Object> params) throws IOException, OAuthException, URISyntaxException {
        return invoke(OAuthMessage.GET, url, token, params, "application/json", null, null).readBodyAsString();
    }

    public OAuthMessage doGetOAuthMessage(String url, String token) throws IOException, OAuthException, URISyntaxException {
        return invoke(OAuthMessage.GET, url, token, null, null, null, null);
    }

    public String doPostNew(String url, String token, InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        return doPostToJson(url, token, body, contentLength);
    }

    public String doPostToJson(String url, String token, InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        return invoke(OAuthMessage.POST, url, token, null, "application/json", body, contentLength).readBodyAsString();
    }

    public int doPost_onlyReturnResponseCode(String url, String token, InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        return status(request(OAuthMessage.POST, url, token, null, "application/json", body, contentLength));
    }

    public String doPut(String url, String token, InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        return invoke(OAuthMessage.PUT, url, token, null, "application/json", body, contentLength).readBodyAsString();
    }

    public String doUpload(String url, String token, InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        return invoke(OAuthMessage.POST, url, token, null, "multipart/form-data; boundary=" + MULTIPART_BOUNDARY, body, contentLength).readBodyAsString();
    }

    public String doUploadToJson(String url, String token, InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        return doUpload(url, token, body, contentLength);
    }

    public int doDelete(String url, String token) throws IOException, OAuthException, URISyntaxException {
        return status(request(OAuthMessage.DELETE, url, token, null, null, null, null));
    }

    /** The reply's status; a body is dropped so that the connection goes back to the pool. */
    private static int status(OAuthMessage request) throws IOException {
        OAuthResponseMessage response = client().access(request, ParameterStyle.AUTHORIZATION_HEADER);
        int status = response.getHttpResponse().getStatusCode();
        if (status != 204) {
            response.getBodyAsStream().close();
        }
        return status;
    }

    private OAuthMessage invoke(String method, String url, String token, Map<String, Object> params, String contentType,
                                InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        return client().invoke(request(method, url, token, params, contentType, body, contentLength), ParameterStyle.AUTHORIZATION_HEADER);
    }

    private OAuthMessage request(String method, String url, String token, Map<String, Object> params, String contentType,
                                 InputStream body, String contentLength) throws IOException, OAuthException, URISyntaxException {
        accessor.accessToken = token;
        List<OAuth.Parameter> parameters = new ArrayList<>();
        if (params != null) {
            params.forEach((k, v) -> {
                if (v != null) {
                    parameters.add(new OAuth.Parameter(k, String.valueOf(v)));
                }
            });
        }
        OAuthMessage request = accessor.newRequestMessage(method, url, parameters, body);
        if (contentType != null) {
            request.getHeaders().add(new OAuth.Parameter("Content-Type", contentType));
            request.getHeaders().add(new OAuth.Parameter("Accept", "application/json"));
        }
        if (body != null) {
            request.getHeaders().add(new OAuth.Parameter("Content-Length", contentLength));
            request.getHeaders().add(new OAuth.Parameter("X-Atlassian-Token", "no-check"));
        }
        return request;
    }

    private static OAuthClient client() {
        return new OAuthClient(new HttpClient4());
    }
}
