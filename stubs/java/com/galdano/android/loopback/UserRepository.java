// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;

/**
 * Users: the login and logout routes, and the current user, whose id is kept across restarts.
 */
public class UserRepository<U extends User> extends ModelRepository<U> {

    private static final String CURRENT_USER_ID = "currentUserId";

    protected U cachedCurrentUser;

    public interface LoginCallback<U> {
        void onSuccess(AccessToken token, U currentUser);

        void onError(Throwable t);
    }

    public UserRepository(String className, String nameForRestUrl, Class<U> userClass) {
        super(className, nameForRestUrl, userClass);
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/login", "POST"), getClassName() + ".login");
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/logout", "POST"), getClassName() + ".logout");
        return contract;
    }

    public Object getCurrentUserId() {
        return getRestAdapter().getPreferences().getString(CURRENT_USER_ID, null);
    }

    public void setCurrentUserId(Object currentUserId) {
        cachedCurrentUser = null;
        if (currentUserId == null) {
            getRestAdapter().getPreferences().edit().remove(CURRENT_USER_ID).commit();
        } else {
            getRestAdapter().getPreferences().edit().putString(CURRENT_USER_ID, String.valueOf(currentUserId)).commit();
        }
    }

    public U getCachedCurrentUser() {
        return cachedCurrentUser;
    }

    /**
     * The current user from the server, kept as the cached one; null when nobody is logged in.
     */
    public void findCurrentUser(final ObjectCallback<U> callback) {
        Object id = getCurrentUserId();
        if (id == null) {
            callback.onSuccess(null);
            return;
        }
        findById(id, new ObjectCallback<U>() {
            @Override
            public void onSuccess(U user) {
                cachedCurrentUser = user;
                callback.onSuccess(user);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Ends the session on the server, then forgets the current user and the access token.
     */
    public void logout(final VoidCallback callback) {
        invokeStaticMethod("logout", null, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                cachedCurrentUser = null;
                setCurrentUserId(null);
                getRestAdapter().clearAccessToken();
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
