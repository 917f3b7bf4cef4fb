/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.user.security.password;

/** A password handed to the user accessor. */
public final class Credential {
    private final String password;

    private Credential(String password) {
        this.password = password;
    }

    public static Credential unencrypted(String password) {
        return new Credential(password);
    }

    public String getCredential() {
        return password;
    }
}
