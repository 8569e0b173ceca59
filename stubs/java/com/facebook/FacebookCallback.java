// Stand-in for the Facebook SDK (a sign-in service this machine cannot reach): only the members
// this project calls. Nobody is logged in unless a test's own call sets an account.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
