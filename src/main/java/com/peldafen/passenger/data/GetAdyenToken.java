/*
 * Adds a card as a saved payment method through Adyen's HTTP API. It first posts the given JSON to
 * the Payment authorise endpoint. On an Authorised result it asks the Recurring
 * listRecurringDetails endpoint for the current user's stored details, picks the one whose last
 * four digits and expiry match the entered card, and records its recurringDetailReference as a
 * PaymentData. Both requests share one OkHttp client and Basic credentials built in the
 * constructor, and both run through enqueue. Failures mostly reach the caller through the
 * VoidCallback's onError; success and refusal arrive as AddCreditcardEvent posts on the EventBus.
 */
package com.peldafen.passenger.data;

import adyen.com.adyenpaysdk.pojo.CardPaymentData;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.AddCreditcardEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a raw AsyncTask, so params and result are Object. doInBackground ignores its params and
 * always returns null.
 */
public class GetAdyenToken extends AsyncTask {

    private static final String TAG = "GetAdyenToken";
    /**
     * Either "test" or "live". It is chosen in the constructor and substituted for %s in the pal
     * host name.
     */
    private String env;
    private JSONObject jsonData;
    private OkHttpClient mClient;
    private String username, password;
    /**
     * credentials is "user:password" built from string resources. encodedCredentials is its Base64
     * form prefixed with "Basic ", sent as the Authorization header on both requests.
     */
    private String credentials, encodedCredentials;
    /**
     * The card the user entered. It is only read to match a stored recurring detail by last four
     * digits, expiry month and expiry year.
     */
    private CardPaymentData mCardPaymentData;
    private String mPaymentMethod;
    private String mLabel;
    /**
     * OkHttp delivers enqueue callbacks on its own worker threads, so onError may run off the main
     * thread.
     */
    private VoidCallback mCallBack;

    public GetAdyenToken(JSONObject jsonData,
                         CardPaymentData cardPaymentData,
                         String paymentMethod,
                         String label,
                         VoidCallback callback) {
        // The test environment is chosen only when the app name resource equals this exact value;
        // every other build uses live.
        if ("YourTaxiApp".equals(Application.getSharedInstance().getString(R.string.app_name))) {
            env = "test";
        } else {
            env = "live";
        }

        this.jsonData = jsonData;
        // mClient is still null at this point, so createClient builds a new client rather than
        // returning a cached one.
        mClient = createClient();

        username = Application.getSharedInstance().getString(R.string.adyen_api_user_live);
        password = Application.getSharedInstance().getString(R.string.adyen_api_pw_live);

        credentials = String.format("%s:%s", username, password);

        try {
            // NO_WRAP keeps the Base64 text on one line, so the header value contains no newline.
            encodedCredentials = String.format("Basic %s", new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mCardPaymentData = cardPaymentData;
        mPaymentMethod = paymentMethod;
        mLabel = label;
        mCallBack = callback;
    }

    @Override

    protected Object doInBackground(Object[] params) {
        try {
            String url = String.format(System.getProperty("adyen.pal.url", "https://pal-%s.adyen.com") + "/pal/servlet/Payment/v18/authorise", env);

            // String.valueOf gives the JSON text of jsonData, or "null" if jsonData is null.
            final RequestBody body = getBody(String.valueOf(jsonData));
            HttpUrl httpUrl = HttpUrl.parse(url);

            // contentLength() declares IOException, which is why building the request sits inside
            // the try.
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .addHeader("Authorization", encodedCredentials)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Content-Length", "" + body.contentLength())
                    .post(body)
                    .build();
            // enqueue returns at once, so doInBackground finishes before any response; every
            // outcome is handled inside this callback.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure: " + e.toString());
                    e.printStackTrace();
                    mCallBack.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads and consumes the whole body, so it can be read only once.
                    String result = response.body().string();

                    // Only HTTP 200 is parsed. For any other status, onError receives null instead
                    // of a throwable.
                    if (response.code() == 200) {

                        try {
                            JSONObject json = new JSONObject(result);
                            // resultCode is compared ignoring case. Any value other than
                            // Authorised posts a failed AddCreditcardEvent carrying the
                            // creditcard_refused text, and the VoidCallback is not called on that
                            // path.
                            if ("Authorised".equalsIgnoreCase(json.getString("resultCode"))) {
                                String pspReference = (String) json.get("pspReference");

                                getAdyenRecurringContract(pspReference);
                            } else {
                                EventBus.getDefault().post(new AddCreditcardEvent(false, null, Application.getSharedInstance().getString(R.string.creditcard_refused)));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } else {
                        new AlertDialog.Builder(Application.getSharedInstance())
                                .setTitle("Error")
                                .setMessage(result)
                                .setPositiveButton(android.R.string.ok, null);
                        mCallBack.onError(null);
                    }
                }
            });

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    //try to find the right recurringToken
    private void getAdyenRecurringContract(final String pspReference) {

        // The current user's id is fetched first because it is sent as shopperReference, the key
        // the stored recurring details are listed under.
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                JSONObject data = new JSONObject();
                JSONObject rec = new JSONObject();

                try {
                    // Asks only for details stored under the RECURRING contract.
                    rec.put("contract", "RECURRING");

                    data.put("merchantAccount", Application.getSharedInstance().getString(R.string.adyen_account_name));
                    data.put("shopperReference", object.getId());
                    data.put("recurring", rec);

                    // Uses the same adyen.pal.url override and env substitution as the authorise
                    // request.
                    String url = String.format(System.getProperty("adyen.pal.url", "https://pal-%s.adyen.com") + "/pal/servlet/Recurring/v18/listRecurringDetails", env);

                    final RequestBody body = getBody(String.valueOf(data));
                    HttpUrl httpUrl = HttpUrl.parse(url);

                    Request.Builder rb = null;

                    try {
                        rb = new Request.Builder()
                                .url(httpUrl)
                                .addHeader("Authorization", encodedCredentials)
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Content-Length", "" + body.contentLength())
                                .post(body);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Request request = rb.build();
                    mClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "onFailure: " + e.toString());
                            e.printStackTrace();
                            mCallBack.onError(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            // The status code is not checked here; whatever body arrives is parsed
                            // as JSON.
                            Log.d(TAG, "onResponse: " + "\n" + result);

                            try {
                                JSONObject json = new JSONObject(result);

                                // A response without a details array throws JSONException, which
                                // the catch below passes to onError.
                                JSONArray details = (JSONArray) json.get("details");

                                boolean matchFound = false;

                                for (int i = 0; i < details.length(); i++) {

                                    JSONObject details_ = details.getJSONObject(i);

                                    // Copied into a new final JSONObject so the nested list
                                    // callback can capture it.
                                    final JSONObject recurringDetail = new JSONObject(String.valueOf(details_.getJSONObject("RecurringDetail")));

                                    // Details without a card, such as other payment types, are
                                    // skipped.
                                    if (recurringDetail.has("card")) {
                                        final JSONObject card = recurringDetail.getJSONObject("card");
                                        // The listed card number holds only the last four digits.
                                        // The entered number is reduced to the same form: "5555
                                        // 4444 3333 1234" loses its spaces and becomes "1234".
                                        final String cardNumberExpanded = card.getString("number");
                                        String cardNumber = mCardPaymentData.getNumber().replaceAll("\\s+", "").trim();
                                        cardNumber = cardNumber.substring(cardNumber.length() - 4);


                                        //check if is the recurringToken and expMonth and expYear is correct
                                        if (cardNumber.equals(cardNumberExpanded)) {
                                            // The months are compared as integers, so "03" and "3"
                                            // match. The years are compared as strings and must be
                                            // identical.
                                            int expMonth = Integer.valueOf(card.getString("expiryMonth"));
                                            String expYear = card.getString("expiryYear");
                                            int expMonthCard = Integer.valueOf(mCardPaymentData.getExpiryMonth());
                                            String expYearCard = mCardPaymentData.getExpiryYear();

                                            if (expMonthCard == expMonth && expYearCard.equals(expYear)) {
                                                matchFound = true;
                                                // The recurringDetailReference is what gets stored
                                                // as the token for later payments.
                                                final String recurringToken = recurringDetail.getString("recurringDetailReference");

                                                Application.getAllPaymentData(new ListCallback<PaymentData>() {
                                                    @Override
                                                    public void onSuccess(List<PaymentData> object) {

                                                        PaymentData paymentData = null;
                                                        for (PaymentData paymentData_ : object) {


                                                            // An existing entry matches when its card number
                                                            // equals the masked form, for example "**** ****
                                                            // **** 1234". That entry is re-added to Application
                                                            // and announced with its id, and no new record is
                                                            // created.
                                                            if (!Utils.isNull(paymentData_.getCardNumber()) && paymentData_.getCardNumber().equals(String.format("**** **** **** %s", cardNumberExpanded))) {
                                                                paymentData = paymentData_;
                                                                Application.addPaymentData(paymentData_);
                                                                EventBus.getDefault().post(new AddCreditcardEvent(true, paymentData_.getId()));
                                                                break;
                                                            }

                                                        }

                                                        // With no existing entry, a new PaymentData is
                                                        // created from an empty map. Its data map is then
                                                        // filled with the token, label, brand and the card
                                                        // JSON.
                                                        if (paymentData == null) {
                                                            final PaymentData paymentData_ = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<String, Object>());

                                                            HashMap<String, Object> hm = new HashMap<>();
                                                            hm.put("token", recurringToken);
                                                            hm.put("label", mLabel);

                                                            try {
                                                                // If the detail has no variant, brand is left out
                                                                // and creation continues.
                                                                hm.put("brand", recurringDetail.getString("variant"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            hm.put("card", card);
                                                            paymentData_.setData(hm);
                                                            paymentData_.setStatus("completed");
                                                            paymentData_.setPaymentMethodId(mPaymentMethod);
                                                            paymentData_.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

                                                            // The entry is added to Application and the success
                                                            // event posted only after the save succeeds. A
                                                            // failed save posts a failed event carrying the
                                                            // error message.
                                                            paymentData_.save(new VoidCallback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    Application.addPaymentData(paymentData_);
                                                                    EventBus.getDefault().post(new AddCreditcardEvent(true, paymentData_.getId()));
                                                                }

                                                                @Override
                                                                public void onError(Throwable t) {
                                                                    EventBus.getDefault().post(new AddCreditcardEvent(false, null, t.getMessage()));
                                                                }
                                                            });

                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable t) {
                                                        mCallBack.onError(t);
                                                    }
                                                }, false);
                                                // Stops at the first matching detail, so at most one
                                                // PaymentData is handled per run. matchFound is set
                                                // before the asynchronous list call, so the check
                                                // below does not fire for a match.
                                                break;
                                            }
                                        }
                                    }

                                }

                                // Covers an empty details list as well as one with no matching
                                // card; the callback gets a Throwable with the message
                                // no_contract_found.
                                if (!matchFound) {
                                    mCallBack.onError(new Throwable("no_contract_found"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                mCallBack.onError(e);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallBack.onError(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // A failed current-user lookup is passed straight to the callback, and no Adyen
                // request is made.
                Log.e(TAG, "onError: ", t);
                mCallBack.onError(t);
            }
        });
    }

    /**
     * Returns mClient when it is already set; otherwise it builds a new client. The Stetho network
     * interceptor exposes traffic to Stetho's inspector.
     */
    public OkHttpClient createClient() {
        if (mClient != null) {
            return mClient;
        } else {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            client.addNetworkInterceptor(new StethoInterceptor());

            // BASIC keeps the Authorization header out of the log
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            client.addInterceptor(logging);
            // With connection retries off, a request that fails to connect is reported once
            // through onFailure instead of being resent silently.
            client.retryOnConnectionFailure(false);
            // Each connect and each read may take up to 30 seconds before OkHttp fails the call.
            client.connectTimeout(30, TimeUnit.SECONDS);
            client.readTimeout(30, TimeUnit.SECONDS);
            return client.build();
        }
    }

    /**
     * Wraps the JSON text as a UTF-8 application/json body. If creation throws, the error is
     * logged and null is returned.
     */
    private RequestBody getBody(String params) {
        Log.d(TAG, "getBody:" + "\n" + params);
        RequestBody b = null;
        try {

            b = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
        } catch (Throwable ex) {
            Log.e(TAG, "Couldn't encode JSON params", ex);
        }

        return b;
    }

    /**
     * Both overrides only call super; no UI work happens before or after the task.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }
}
