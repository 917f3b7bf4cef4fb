package com.prilano.plugin.enterPriseWeChatToolKits.oauth;

/**
 * OAuth request token, its secret and the verifier.
 */
public class TokenSecretVerifierHolder {
    public String token;
    public String secret;
    public String verifier;
}
