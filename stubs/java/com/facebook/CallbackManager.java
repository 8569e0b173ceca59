// Stand-in for the Facebook SDK (a sign-in service this machine cannot reach): only the members
// this project calls. Nobody is logged in unless a test's own call sets an account.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return requestCode == LoginManager.REQUEST_CODE && LoginManager.getInstance().finishLogin(this, resultCode);
                }
            };
        }
    }
}
