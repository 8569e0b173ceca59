// Stand-in for the Facebook SDK (a sign-in service this machine cannot reach): only the members
// this project calls. Nobody is logged in unless a test's own call sets an account.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{" + errorMessage + "}";
    }
}
