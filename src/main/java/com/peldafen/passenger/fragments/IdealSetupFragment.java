/*
 * Runs the online bank authorisation for a new payment record in a WebView: it builds a signed
 * form for a hosted payment page, submits it and waits for a redirect to the app's callback
 * scheme. onCreate fixes the form fields and starts fetching the current user; loadURL needs that
 * user's email, so it runs from whichever of onActivityCreated or the user callback finishes
 * second. The result comes either as a WebView redirect or as a sticky PaymentSetupCallbackEvent.
 * Both go to handleOverride, which keeps or deletes the record and then pops the setup screens.
 */
package com.peldafen.passenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.common.io.BaseEncoding;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class IdealSetupFragment extends BaseFragment {

    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;

    private WebView mWebView;
    private ViewGroup mRootView;
    private ProgressBar mProgressBar;

    /**
     * Bank issuer chosen on the previous screen; sent as a form field and also used in loadURL to
     * choose between the WebView and an external app.
     */
    protected String issuerId;
    /**
     * Id of the record saved by the previous screen; it is also sent as the merchant reference,
     * and the record is deleted if authorisation does not succeed.
     */
    private String mPaymentDataId;


    protected String brandCode;
    private String currencyCode;
    private String merchantAccount;
    private String merchantReference;
    private String paymentAmount;
    private String recurringContract;
    private String sessionValidity;
    private String shipBeforeDate;
    private String shopperEmail;
    private String shopperLocale;
    private String shopperReference;
    private String skinCode;
    private String merchantSig;
    private String mUrl;

    /**
     * Set when the view is ready before the user has loaded, so that the user callback calls
     * loadURL itself.
     */
    private boolean needLoad;
    // Screens of this setup on the back stack, popped when it ends: bank selection and this one,
    // plus the add-payment screen.
    protected int mSetupScreens = 3;
    public static IdealSetupFragment getInstance(){
        return new IdealSetupFragment();
    }

    public IdealSetupFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            issuerId = getArguments().getString(getString(R.string.bundle_issuer_id));
            mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
        }


        brandCode = "ideal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);
        // These fixed values, including an amount of 1 in EUR, go into both the signature and the
        // submitted form, so a change here affects both.
        paymentAmount = "1";
        recurringContract = "RECURRING";
        skinCode = getString(R.string.adyen_ideal_skincode);
        // Session validity is two hours after now in UTC; shipBeforeDate uses the same moment with
        // unpadded numbers, so month 3 and day 5 give year-3-5.
        MutableDateTime mdt = MutableDateTime.now(DateTimeZone.UTC);
        Log.e("test", "onCreate: " + mdt.toString() );
        mdt.addHours(2);
        Log.e("test", "onCreate: " + mdt.toString() );
        sessionValidity = mdt.toString();
        shipBeforeDate = String.format("%s-%s-%s", mdt.getYear(), mdt.getMonthOfYear(),mdt.getDayOfMonth());
        merchantReference = mPaymentDataId;

        showLoader("loader");
        // Runs asynchronously; the email, language and user id set here are read by loadURL, which
        // cannot sign the form before they exist.
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                hideLoader("loader");
                shopperEmail = object.getEmail();
                shopperLocale = Locale.getDefault().getLanguage();
                shopperReference = (String)object.getId();

                // If the view was ready first, needLoad is set and the load happens here;
                // otherwise onActivityCreated does it.
                if(needLoad){
                    loadURL();
                }
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loader");
                showError(t);
            }
        });

        // The host can be overridden through a JVM system property and falls back to the live host
        // otherwise.
        mUrl = System.getProperty("adyen.url", "https://live.adyen.com") + "/hpp/skipDetails.shtml";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (WebView)mRootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar)mRootView.findViewById(R.id.progress_bar);

        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here, so a sticky callback event posted earlier is delivered at once;
        // onResume registers again only if onPause had unregistered.
        EventBus.getDefault().register(this);

        mWebViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                Uri redirect;
                // Redirects to the app's callback scheme end the flow and are never loaded. Other
                // non-web URLs are handed to whatever app can view them, and nothing happens if
                // none can. http and https pages load in the WebView because false is returned.
                if(url.startsWith(getString(R.string.adyen_callback_scheme))){
                    redirect = Uri.parse(url);
                    override = handleOverride(redirect);
                }else {
                    if(!url.startsWith("http")) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        override = true;
                        try {
                            startActivity(viewIntent);
                        }catch (ActivityNotFoundException e){

                        }
                    }
                }
                return override;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean override = false;
                // Same routing as the String overload, but it matches the scheme exactly instead
                // of a URL prefix.
                if(getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme())){
                    override = handleOverride(request.getUrl());
                } else {
                    if(!request.getUrl().toString().startsWith("http")) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        override = true;
                        try {
                            startActivity(viewIntent);
                        }catch (ActivityNotFoundException e){

                        }
                    }
                }

                return override;
            }
        };

        mChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows while progress is below 99 and hides at 99 or 100, so e.g. 45 sets
                // it to 45 and makes it visible, and 100 hides it.
                if(newProgress < 99) {
                    mProgressBar.setProgress(newProgress);
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                super.onProgressChanged(view, newProgress);
            }
        };

        // Loads now only if the user callback has already filled in the email; otherwise the load
        // is deferred to that callback through needLoad.
        if(!Utils.isNull(shopperEmail)) {
            loadURL();
        }else{
            needLoad = true;
        }
    }

    public void loadURL(){
        // The signing string is the field names, then the values in the same order, all joined by
        // colons; colons inside sessionValidity are escaped as \: so they cannot be read as
        // separators. The names are in alphabetical order, and each value must sit at its name's
        // position.
        String signSrc = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s", "brandCode:currencyCode:issuerId:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode",
                brandCode,currencyCode,issuerId,merchantAccount,merchantReference,paymentAmount,recurringContract,sessionValidity.replace(":", "\\:"),shipBeforeDate,shopperEmail,shopperLocale,shopperReference,skinCode);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            String  hmacKey = getString(R.string.adyen_ideal_hmac_live);

            // The key resource is hex text decoded to raw bytes; the signature is the Base64 of
            // the HMAC-SHA256 over the signing string, trimmed of the newline that Base64.DEFAULT
            // appends.
            mac.init(new SecretKeySpec( BaseEncoding.base16().decode(hmacKey),"HmacSHA256"));
            merchantSig = Base64.encodeToString(mac.doFinal(signSrc.getBytes()), Base64.DEFAULT).trim();
            Log.e("merchsig", "loadURL: \n" + signSrc);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // The clients and JavaScript are set on each load, just before the form goes out, so
        // redirect handling is in place when the first page arrives.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);


        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        try {
            // Only the signature is URL-encoded, since its Base64 may contain +, / and =; the
            // other values go into the form as they are.
            String postData = String.format("brandCode=%s&currencyCode=%s&issuerId=%s&merchantAccount=%s&merchantReference=%s&paymentAmount=%s&recurringContract=%s&sessionValidity=%s&shipBeforeDate=%s&shopperEmail=%s&shopperLocale=%s&shopperReference=%s&skinCode=%s&merchantSig=%s",
                    brandCode,currencyCode,issuerId,merchantAccount,merchantReference,paymentAmount,recurringContract,sessionValidity,shipBeforeDate,shopperEmail,shopperLocale,shopperReference,skinCode,
                    URLEncoder.encode(merchantSig,"UTF-8")
            );
            Log.d("test", "loadURL: \n"+ postData);
            // For this one issuer id the form is opened as a GET URL outside the app, first in a
            // named browser component and, if that activity is missing, in any app that can view
            // the URL; every other issuer is posted inside the WebView.
            if("0031".equals(issuerId)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setData(Uri.parse(mUrl+"?"+postData));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Chrome is not installed
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl+"?"+postData)));
                }
            }else {
                mWebView.postUrl(mUrl, postData.getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registering after onPause lets a callback event posted while paused, kept sticky, be
        // delivered on return.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sticky delivery on the main thread means an event posted before registration still arrives;
     * it is removed first, so a later registration does not handle it again.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onEvent(PaymentSetupCallbackEvent event){
        EventBus.getDefault().removeStickyEvent(event);

        handleOverride(event.getUri());
    }


    /**
     * Only an authResult query parameter exactly equal to AUTHORISED counts as success, and a
     * missing parameter counts as failure. It always returns true, so the WebView never loads a
     * callback URL itself.
     */
    private boolean handleOverride(Uri redirect){
        showLoader("loader");

        boolean success = "AUTHORISED".equals(redirect.getQueryParameter("authResult"));

        if(success) {
            // On success the record is fetched again after a 2000 ms delay on the main thread and
            // is passed to Application.addPaymentData only if its data map is not empty.
            BackgroundExecutor.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Backend.getDefault().getPaymentManager().getPaymentDataRepository().findById(mPaymentDataId, new ObjectCallback<PaymentData>() {
                        @Override
                        public void onSuccess(PaymentData object) {
                            hideLoader("loader");
                            if (!object.getData().isEmpty()) {
                                Application.addPaymentData(object);
                            }
                            // Passes the back stack entry count minus mSetupScreens as the id to
                            // pop to, inclusive; e.g. with 5 entries the id passed is 2.
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount()-mSetupScreens, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loader");
                            showError(t);
                        }
                    });
                }
            }, 2000L);
        }else{

                // On any other result the record is deleted without delay, and the setup screens
                // are popped whether the delete succeeds or fails.
                BackgroundExecutor.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        Backend.getDefault().getPaymentManager().getPaymentDataRepository().delete(mPaymentDataId, new VoidCallback(){

                            @Override
                            public void onSuccess() {
                                Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                                hideLoader("loader");
                                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount()-mSetupScreens, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loader");
                                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount()-mSetupScreens, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        });
                    }
                });
        }
        return true;
    }
}
