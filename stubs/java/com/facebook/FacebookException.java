// Stand-in for the Facebook SDK (a sign-in service this machine cannot reach): only the members
// this project calls. Nobody is logged in unless a test's own call sets an account.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
