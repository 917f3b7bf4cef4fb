package com.prilano.common.parseAuthCode.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses an authorization code. A code is signed with the vendor's key pair; the project holds no
 * key to verify it, so no code verifies and every code counts as expired (authCodeExpired = 1).
 */
public class AuthorizationCodeParse {

    public static Map<String, Object> authCodeIsExpired(String authCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("authCodeExpired", 1);
        map.put("productNameMap", "");
        return map;
    }
}
