// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
// Google sign-in is a service this machine cannot reach: nobody is signed in unless a test's own
// call to signIn puts an account on the device.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount account;

    /**
     * Test hook: the account the device is signed in with, or null.
     */
    public static void signIn(GoogleSignInAccount deviceAccount) {
        account = deviceAccount;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName());
    }

    /**
     * The sign-in activity's answer: none when it was cancelled, else the device's account.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        // Ignores what data holds, unlike Play services, which reads the result from it: the
        // account comes from signIn.
        if (account == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED, "No Google account on this device"));
        }
        return new GoogleSignInResult(account, Status.SUCCESS);
    }
}
