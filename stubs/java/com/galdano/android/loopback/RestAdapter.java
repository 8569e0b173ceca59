// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdano.android.remoting.Repository;

/**
 * Adds the access token, kept across restarts, and the creation of repositories.
 */
public class RestAdapter extends com.galdano.android.remoting.adapters.RestAdapter {

    static final String PREFERENCES = "RestAdapter";
    private static final String ACCESS_TOKEN = "accessToken";

    private final SharedPreferences preferences;

    public RestAdapter(Context context, String url) {
        super(context, url);
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        if (accessToken != null) {
            setAccessToken(accessToken);
        }
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString(ACCESS_TOKEN, accessToken).commit();
        addHeader("Authorization", accessToken);
    }

    public void clearAccessToken() {
        preferences.edit().remove(ACCESS_TOKEN).commit();
        addHeader("Authorization", null);
    }

    /**
     * A repository of the given class bound to this adapter, its routes added to the contract.
     */
    public <U extends Repository<?>> U createRepository(Class<U> repositoryClass) {
        try {
            U repository = repositoryClass.getDeclaredConstructor().newInstance();
            repository.setAdapter(this);
            getContract().addItems(repository.createContract());
            return repository;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + repositoryClass.getName(), e);
        }
    }
}
