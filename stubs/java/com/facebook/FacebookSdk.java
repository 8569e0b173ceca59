// Stand-in for the Facebook SDK (a sign-in service this machine cannot reach): only the members
// this project calls. Nobody is logged in unless a test's own call sets an account.
package com.facebook;

import android.content.Context;

/**
 * Unlike the real SDK, calls here never fail when sdkInitialize was not called first.
 */
public final class FacebookSdk {
    /**
     * The stand-in needs no set-up: its state lives in LoginManager.
     */
    public static void sdkInitialize(Context context) {
    }
}
