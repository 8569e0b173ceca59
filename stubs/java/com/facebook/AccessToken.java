// Stand-in for the Facebook SDK (a sign-in service this machine cannot reach): only the members
// this project calls. Nobody is logged in unless a test's own call sets an account.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
