// Stand-in for the Facebook SDK (a sign-in service this machine cannot reach): only the members
// this project calls. Nobody is logged in unless a test's own call sets an account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Logging in starts the Facebook login activity for a result; its answer, handed to the callback
 * manager, logs in the device's account, or cancels when there is none.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private JSONObject account;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test hook: the Facebook account on this device (id, name, email), or null for none.
     */
    public synchronized void setAccount(String id, String name, String email) {
        try {
            account = id == null ? null : new JSONObject().put("id", id).put("name", name).put("email", email);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /**
     * The permissions are ignored here, unlike the real LoginManager, which asks the user to grant
     * them.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(new Intent("com.facebook.FacebookActivity")
                .setPackage(fragment.getActivity().getPackageName()), REQUEST_CODE);
    }

    /**
     * Ends the login that the login activity's result of resultCode answers.
     */
    public synchronized boolean finishLogin(CallbackManager callbackManager, int resultCode) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || account == null) {
            callback.onCancel();
            return true;
        }
        String token = UUID.randomUUID().toString();
        profiles.put(token, account);
        callback.onSuccess(new LoginResult(new AccessToken(token)));
        return true;
    }

    /**
     * The profile of the account a token was given to, or null for an unknown token.
     */
    public synchronized JSONObject profileOf(AccessToken token) {
        return token == null ? null : profiles.get(token.getToken());
    }
}
