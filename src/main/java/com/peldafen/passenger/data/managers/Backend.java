package com.peldafen.passenger.data.managers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.RestAdapter;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.APIError;

import java.io.IOException;

public class Backend {

    /**
     * Process-wide instance returned by getDefault; every manager built from it shares one rest
     * adapter and one bind count.
     */
    static Backend DEFAULT = new Backend("YOUR_API_KEY", "YOUR_COMPANY_ID");

    private final String apiKey;
    private final String companyId;
    DispatchApiRestAdapter mRestAdapter;

    OrderManager mOrderManager;
    UserManager mUserManager;
    PaymentManager mPaymentManager;
    CompanyManager mCompanyManager;
    ETAManager mEtaManager;
    CouponManager mCouponManager;


    // Bind counter

    private int mBindCount = 0;

    private DB db;

    /**
     * Get the default backend.
     */
    public static Backend getDefault() {
        return DEFAULT;
    }


   Backend(String apiKey, String companyId) {
       this.apiKey = apiKey;
       this.companyId = companyId;
    }

    /**
     * Created lazily on first use and then reused, so the key and company headers are fixed for
     * the life of this Backend. Not synchronized: concurrent first calls could build two adapters.
     */
    public DispatchApiRestAdapter getRestAdapter() {
        if (mRestAdapter == null) {
            mRestAdapter = new DispatchApiRestAdapter(Application.getSharedInstance(), getApiUrl(), apiKey, companyId);
            Log.d("API", "API URL " + getApiUrl());

        }
        return mRestAdapter;
    }

    /**
     * Base URL of the backend: the setting passenger.backend.url, by default the live backend.
     */
    public static String getApiUrl() {
        return System.getProperty("passenger.backend.url", "https://passenger.backend.example/v2/api");
    }

    /**
     * Each manager getter below creates its manager once and returns the same instance afterwards;
     * each manager builds its repositories from getRestAdapter.
     */
    public OrderManager getOrderManager() {
        if (mOrderManager == null) {
            mOrderManager = new OrderManager(this);
        }
        return mOrderManager;
    }

    public UserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = new UserManager(this);
        }
        return mUserManager;
    }

    public PaymentManager getPaymentManager() {
        if (mPaymentManager == null) {
            mPaymentManager = new PaymentManager(this);
        }
        return mPaymentManager;
    }


    public CompanyManager getCompanyManager () {
        if (mCompanyManager == null) {
            mCompanyManager = new CompanyManager(this);
        }
        return mCompanyManager;
    }

    public ETAManager getEtaManager () {
        if (mEtaManager == null) {
            mEtaManager = new ETAManager(this);
        }
        return mEtaManager;
    }

    public CouponManager getCouponManager() {
        if (mCouponManager == null) {
            mCouponManager = new CouponManager(this);
        }
        return mCouponManager;
    }
    /**
     * Opens the "persistence" DB and binds it to the repositories on the
     * first call; later calls only increase the bind count.
     */
    public void bind(Context context) {
        mBindCount++;
        // Only bind it the first time.
        if (mBindCount == 1) {
            // If opening fails the count is still incremented, so db stays null and later calls do
            // not retry the open.
            try {
                db = DBFactory.open(context, "persistence");
                PersistedModelRepository.bindPersistency(db);
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases one binding made by <code>bind</code>; the DB is unbound and
     * closed when the last binding is released.
     */
    public void unbind(Context context) {
        // Each unbind must pair with an earlier bind; an extra call drives the count below zero
        // and the next bind will not reach one, so the DB is never opened again. A DB that failed
        // to open has nothing to close.
        if (--mBindCount == 0 && db != null) {
            try {
                PersistedModelRepository.unbindPersistency(db);
                db.close();
                // Cleared so a later first bind opens a fresh DB instead of reusing the closed
                // handle.
                db = null;
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rest adapter that sends the company and API key headers on every request and carries the
     * access token in its own headers.
     */
    public static class DispatchApiRestAdapter extends RestAdapter {

        private final String apiKey;
        private final String companyId;
        private String mAccessToken;


        public DispatchApiRestAdapter(Context context, String url, String apiKey, String companyId) {
            super(context, url);
            this.setLoggingEnabled(false);
            this.apiKey = apiKey;
            this.companyId = companyId;
            this.addHeader("X-Company-Id", this.companyId);
            this.addHeader("X-Api-Key", this.apiKey);
            // Error responses are decoded into APIError instances.
            this.registerErrorClass( APIError.class );
        }

        @Override
        public OkHttpClient createClient(Context context) {
            // Starts from the client the base adapter builds and adds a 10 MiB (10 * 1024 * 1024 =
            // 10485760 bytes) cache in the app cache directory.
            OkHttpClient.Builder builder = super.createClient(context).newBuilder();
            builder.cache(new Cache(context.getCacheDir(), 10 * 1024 * 1024));
            return builder.build();
        }

        /**
         * Routes to the Callback overload, since a JsonCallback is also a Callback.
         */
        public void callCustomUrl(String url, final Adapter.JsonCallback callback) {
            callCustomUrl( url, (Adapter.Callback) callback );
        }

        /**
         * Issues a GET request to the given URL.
         */
        public void callCustomUrl(String url, final Adapter.Callback callback) {
            request(
                    Uri.parse(url),
                    "GET",
                    null,
                    com.galdano.android.remoting.adapters.RestAdapter.ParameterEncoding.JSON,
                    new com.galdano.android.remoting.adapters.RestAdapter.CallbackHandler(callback) {

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            super.onResponse(call, response);
                        }
                    }
            );
        }


        @Override
        public void clearAccessToken() {
            // Both token headers are reset to null as well, so the old token is no longer sent.
            super.clearAccessToken();
            mAccessToken = null;
            this.addHeader("X-AUTH-TOKEN", null);
            this.addHeader("X-Access-Token", null);
        }

        public String getAccessToken( ) {
            return mAccessToken;
        }

        @Override
        public void setAccessToken(String accessToken) {
            // Stored locally because getAccessToken reads this field rather than the base class.
            // Sent under both X-AUTH-TOKEN and X-Access-Token; clearAccessToken resets both.
            mAccessToken = accessToken;
            super.setAccessToken(accessToken);
            this.addHeader("X-AUTH-TOKEN", accessToken);
            this.addHeader("X-Access-Token", accessToken);
        }
    }
}
