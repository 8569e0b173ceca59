/*
 * Application-wide state for a passenger app: a process singleton, helpers for one
 * SharedPreferences file, and static caches of payment methods, saved payment data and banks.
 * onCreate must run first, because every static helper reaches resources and preferences through
 * the stored instance. Payment methods come from the backend once, then are filtered and enriched
 * with cost fields from a bundled JSON resource on every request. Payment data is fetched through
 * the backend and kept in memory, where add, delete and lookup calls edit it. Banks are parsed
 * from another bundled JSON resource.
 */
package com.peldafen.passenger.base;

import adyen.com.adyenpaysdk.controllers.NetworkController;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Application extends NetworkController {

    /**
     * Assigned in onCreate; until then every static helper that calls getSharedInstance() fails on
     * null.
     */
    static Application sSharedInstance = null;
    /**
     * Backend list kept after the first successful fetch; later calls to getPaymentMethods reuse
     * these same objects and overwrite their cost fields.
     */
    private static List<PaymentMethod> mAllPaymentMethods = null;
    public static int SIGN_2_PAY_SETUP = 6006;
    private static SharedPreferences sharedPref = null;
    /**
     * In-memory copy of the saved payment data; null means not fetched yet, and it is replaced
     * whole on each fetch.
     */
    private static ArrayList<PaymentData> mAllPaymentData = null;
    private static ArrayList<HashMap<String, String>> mBanks = null;

    public static Application getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * Each preference helper opens the preferences file named by R.string.shared_preferences_key
     * on first use and keeps it in sharedPref. Keys are given as string resource ids and resolved
     * to their text before use.
     */
    public static String getPrefString(int keyId, String defaultVal) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }
        return sharedPref.getString(getSharedInstance().getString(keyId), defaultVal);
    }

    public static void removePref(int keyId) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }
        // commit() writes to disk synchronously, so the removal is stored before this returns.
        sharedPref.edit().remove(getSharedInstance().getString(keyId)).commit();
    }


    public static void setPrefString(int keyId, String val) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }
        sharedPref.edit().putString(getSharedInstance().getString(keyId), val).commit();
    }

    public static void setPrefBoolean(int keyId, boolean val) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }
        sharedPref.edit().putBoolean(getSharedInstance().getString(keyId), val).commit();
    }

    public static boolean getPrefBool(int keyId, boolean defaultVal) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }
        return sharedPref.getBoolean(getSharedInstance().getString(keyId), defaultVal);
    }

    @Override
    public void onCreate() {
        // The instance is stored before super.onCreate() so that code run during start-up can
        // already use the static helpers.
        Application.sSharedInstance = this;
        mAllPaymentMethods = null;

        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    public static void clearPrefs() {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }
        // Unlike the other writers, apply() stores the change asynchronously; the in-memory
        // preferences are cleared at once.
        sharedPref.edit().clear().apply();
    }


    /**
     * Returns the payment methods offered for a ride. isFixed true keeps every method named in the
     * bundled resource; false keeps only entries with allow_estimated equal to 1. Each kept method
     * gets that entry's transaction_costs and transaction_percentage; missing fields read as 0
     * through optInt/optLong. Methods the backend sends without a matching resource key are left
     * out. The result follows the resource's key order.
     */
    public static void getPaymentMethods(final ListCallback<PaymentMethod> callback,boolean isFixed) {
        if(mAllPaymentMethods==null){
        // First call only: fetch from the backend and cache the result before filtering, so a
        // later failure while reading the resource still leaves the cache filled.
        Backend.getDefault().getPaymentManager().getAllPaymentMethods(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> paymentMethods) {
                mAllPaymentMethods = paymentMethods;
                List<PaymentMethod> retval = null;
                if (callback != null) {
                    InputStream inputStream = null;
                    retval = new ArrayList<>();
                    try {
                        inputStream = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);
                        char[] buffer = new char[4096];
                        StringBuilder sb = new StringBuilder();
                        Reader reader = new InputStreamReader(inputStream, "UTF-8");
                        int n;
                        // read() returns -1 at end of stream, which ends the loop; a 0-length read
                        // only appends nothing.
                        while ((n = reader.read(buffer, 0, buffer.length)) >= 0) {
                            sb.append(buffer, 0, n);
                        }
                        String jsonString = sb.toString();
                        Log.d("JSON", jsonString);
                        JSONTokener jsonTokener = new JSONTokener(jsonString);
                        Object jsonObject = jsonTokener.nextValue();
                        // The resource must hold a JSON object keyed by method tag; any other
                        // top-level value makes this cast throw, which goes to callback.onError.
                        JSONObject tempObject = (JSONObject) jsonObject;
                        JSONArray jArray = tempObject.names();
                        for (int i = 0; i < jArray.length(); i++) {
                            String name = jArray.getString(i);
                            JSONObject method = tempObject.getJSONObject(name);
                            boolean allow_estimated = method.optInt("allow_estimated") == 1;
                            // Example: an entry with allow_estimated 0 is skipped when isFixed is
                            // false and kept when isFixed is true.
                            if((!isFixed&&allow_estimated)||isFixed){
                                for (PaymentMethod inMethod:paymentMethods
                                     ) {
                                    if(name.equals(inMethod.getTag())) {
                                        inMethod.setTransactionCosts(method.optLong("transaction_costs"));
                                        inMethod.setTransactionPercentage(method.optLong("transaction_percentage"));
                                        retval.add(inMethod);
                                    }

                                }
                            }
                        }
                        inputStream.close();
                    }
                    catch (Exception e) {
                        // Returning here keeps onSuccess from also running after an error; the
                        // finally block still closes the stream.
                        callback.onError(e);
                        return;
                    }
                    finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    callback.onSuccess(retval);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
        }else{
            // Cached path: the same filtering as above, run synchronously against
            // mAllPaymentMethods, so the callback fires before this method returns.
            List<PaymentMethod> retval = new ArrayList<>();
            InputStream inputStream = null;
            try {
                inputStream = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);
                char[] buffer = new char[4096];
                StringBuilder sb = new StringBuilder();
                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                int n;
                while ((n = reader.read(buffer, 0, buffer.length)) >= 0) {
                    sb.append(buffer, 0, n);
                }
                String jsonString = sb.toString();
                Log.d("JSON", jsonString);
                JSONTokener jsonTokener = new JSONTokener(jsonString);
                Object jsonObject = jsonTokener.nextValue();
                JSONObject tempObject = (JSONObject) jsonObject;
                JSONArray jArray = tempObject.names();
                for (int i = 0; i < jArray.length(); i++) {
                    String name = jArray.getString(i);
                    JSONObject method = tempObject.getJSONObject(name);
                    boolean allow_estimated = method.optInt("allow_estimated") == 1;
                    if((!isFixed&&allow_estimated)||isFixed){
                        for (PaymentMethod inMethod:mAllPaymentMethods
                                ) {
                            if(name.equals(inMethod.getTag())) {
                                inMethod.setTransactionCosts(method.optLong("transaction_costs"));
                                inMethod.setTransactionPercentage(method.optLong("transaction_percentage"));
                                retval.add(inMethod);
                            }

                        }
                    }
                }
                inputStream.close();
            }
            catch (Exception e) {
                callback.onError(e);
                return;
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            callback.onSuccess(retval);
        }
    }

    /**
     * Delivers the saved payment data. It fetches from the backend when nothing is cached or when
     * forcefull is true; otherwise it hands back the cached list at once without a network call.
     */
    public static void getAllPaymentData(final ListCallback<PaymentData> callback, boolean forcefull) {
        if (mAllPaymentData == null) {
            Backend.getDefault().getPaymentManager().getAllPaymentData(new ListCallback<PaymentData>() {
                @Override
                public void onSuccess(List<PaymentData> paymentData) {
                    // The cast assumes the backend delivers an ArrayList; the cached list itself
                    // is passed on, so callers that change it change the cache.
                    mAllPaymentData = (ArrayList<PaymentData>) paymentData;
                    callback.onSuccess(mAllPaymentData);
                }

                @Override
                public void onError(Throwable e) {
                    callback.onError(e);
                }
            });
        } else {
            if (forcefull) {
                Backend.getDefault().getPaymentManager().getAllPaymentData(new ListCallback<PaymentData>() {
                    @Override
                    public void onSuccess(List<PaymentData> paymentData) {
                        mAllPaymentData = (ArrayList<PaymentData>) paymentData;
                        callback.onSuccess(mAllPaymentData);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }
                });
            } else {
                callback.onSuccess(mAllPaymentData);
            }
        }
    }

    public PaymentMethod getCouponPaymentMethod() {
        return null;
    }

    /**
     * Linear search of the cache by id; null when nothing is cached or no entry has that id.
     */
    public static PaymentData getPaymentData(String method) {
        if (mAllPaymentData != null) {
            for (PaymentData data : mAllPaymentData) {
                if (data.getId().equals(method)) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Adds or refreshes an entry. An entry already present, judged by PaymentData.equals, is
     * removed and appended again, so it moves to the end. The first entry ever added while no
     * default is stored becomes the default payment method.
     */
    public static void addPaymentData(PaymentData paymentData) {
        if (mAllPaymentData != null && !mAllPaymentData.contains(paymentData)) {
            mAllPaymentData.add(paymentData);
        } else if (mAllPaymentData != null && mAllPaymentData.contains(paymentData)) {
            mAllPaymentData.remove(paymentData);
            mAllPaymentData.add(paymentData);
        } else {
            mAllPaymentData = new ArrayList<>();
            mAllPaymentData.add(paymentData);
        }
        // An empty string here means no default has been chosen yet.
        if (getPrefString(R.string.shared_pref_default_paymentmethod, "").isEmpty()) {
            setPrefString(R.string.shared_pref_default_paymentmethod, paymentData.getId());
        }
    }

    /**
     * Looks up a resource id by name and type, lower-casing the name first. Mipmap names also go
     * through checkName. Android returns 0 when no such resource exists; the type-based fallbacks
     * below apply only when the lookup throws.
     */
    public int getResId(String resName, String resType) {
        try {
            String returnName = resName != null ? resName.toLowerCase() : null;
            if ("mipmap".equals(resType)) {
                returnName = checkName(returnName);
            }
            return this.getResources().getIdentifier(returnName,
                    resType,
                    this.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            if ("drawable".equalsIgnoreCase(resType)) {
                Log.d("APPLICATION", "getResId: default car");
                return R.drawable.car;
            }
            if ("string".equalsIgnoreCase(resType)) {
                Log.d("APPLICATION", "getResId: default error title");
                return R.string.error_title;
            }
            // The mipmap fallback returns a drawable id, not a mipmap one.
            if ("mipmap".equalsIgnoreCase(resType)) {
                Log.d("APPLICATION", "getResId: default creditcard");
                return R.drawable.creditcard;
            }
            // Types without a fallback pass the exception on to the caller.
            throw e;
        }
    }

    /**
     * Maps card names with no icon of their own to one that exists. Both "ady_card_mc" and
     * "ady_card_bijcard" become "ady_card_mastercard". The other listed names, and any unlisted
     * name, are returned unchanged.
     */
    private String checkName(String resName) {
        String retName = resName;
        if ("ady_card_mc".equals(retName)) {
            retName = "ady_card_mastercard";
        }
        else if ("ady_card_bijcard".equals(retName)) {
            retName = "ady_card_mastercard";
        }
        else if ("ady_card_jcb".equals(retName)) {
            retName = "ady_card_jcb";
        }
        else if ("ady_card_amex".equals(retName)) {
            retName = "ady_card_amex";
        }
        else if ("ady_card_diners".equals(retName)) {
            retName = "ady_card_diners";
        }
        else if("ady_card_discover".equals(retName)) {
            retName = "ady_card_discover";
        }
        return retName;
    }

    /**
     * Removes one entry with the same id, searching from the end, so only the last match goes. It
     * expects the payment data to have been loaded.
     */
    public void deletePaymentData(PaymentData pdata) {
        for (int i = mAllPaymentData.size() - 1; i >= 0; i--) {
            if (mAllPaymentData.get(i).getId().equals(pdata.getId())) {
                mAllPaymentData.remove(i);
                break;
            }
        }
    }

    /**
     * Maps a payment method id to its tag using the cached backend list; null before the first
     * fetch or when the id is unknown.
     */
    public String getPaymentMethodTag(String id) {
        if(mAllPaymentMethods!=null){
            for (PaymentMethod item: mAllPaymentMethods
                    ) {
                if(item.getId().equals(id))return item.getTag();
            }
        }
        return null;
    }

    /**
     * Returns the bank list from the bundled resource, parsing it on the first call or whenever
     * first is true. Each bank is a map with "issuer_id" and "issuer_name" keys; a bank object
     * missing either key throws and makes this return null.
     */
    public static ArrayList<HashMap<String, String>> getBanks(boolean first) {
        if (mBanks == null || first) {
            if (mBanks == null) {
                mBanks = new ArrayList<>();
            }
            // The existing list is refilled, so calling with first=true again keeps one copy of
            // every bank.
            mBanks.clear();
            InputStream inputStream = null;
            try {
                inputStream = getSharedInstance().getResources().openRawResource(R.raw.banks);
                char[] buffer = new char[4096];
                StringBuilder sb = new StringBuilder();
                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                int n;
                while ((n = reader.read(buffer, 0, buffer.length)) >= 0) {
                    sb.append(buffer, 0, n);
                }
                String jsonString = sb.toString();
                Log.d("JSON", jsonString);

                JSONTokener jsonTokener = new JSONTokener(jsonString);
                Object jsonObject = jsonTokener.nextValue();
                // The banks resource must be a top-level JSON array.
                JSONArray array = (JSONArray) jsonObject;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject bankObject = array.getJSONObject(i);
                    HashMap<String, String> tempMap = new HashMap<>();
                    tempMap.put("issuer_id", bankObject.getString("issuer_id"));
                    tempMap.put("issuer_name", bankObject.getString("issuer_name"));
                    mBanks.add(tempMap);
                }
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mBanks;
    }

}
