/*
 * Shows a payment page in a WebView and turns the page's return to the backend's callback path
 * into an activity result. onCreate picks a URL from the launching intent, either a given "url"
 * extra or a setup URL built for a payment method, and finishes at once if neither is present. The
 * WebView client spots navigation to the callback and fetches that same URL through the backend's
 * REST adapter. It hands the response back both as the activity result and as a sticky
 * FinishSetupEvent, then finishes. A chrome client mirrors page-load progress into a progress HUD
 * and into the window's progress bar.
 */
package com.peldafen.passenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.FinishSetupEvent;

import de.greenrobot.event.EventBus;

public class PaymentWebviewActivity extends BaseActivity {

    private WebView mWebView;
    private WebViewClient mWebviewClient;
    private WebChromeClient mChromeClient;
    /**
     * Created on demand during a page load and set back to null at 100 percent, so each load below
     * 98 percent on its first report gets a fresh HUD.
     */
    private KProgressHUD mHud;


    /**
     * Base API URL captured in onCreate; a navigated URL counts as the callback only if it starts
     * with this prefix.
     */
    private String mAPIURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this has to stay ahead
        // of setContentView.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_bankacc);
        mWebView = (WebView)findViewById(R.id.webview);

        String finalURL = null;
        mAPIURL = Backend.getApiUrl();
        if(getIntent() != null) {
            // The "url" extra takes precedence; "action" is read only when no "url" is given.
            if (getIntent().getExtras().getString("url") != null) {         //Manual custom url
                finalURL = getIntent().getExtras().getString("url");
            } else if (getIntent().getExtras().getString("action") != null) {       //At least wea re doing something
                String paymentMethodId = getIntent().getExtras().getString("paymentId");
                String paymentMethod = getIntent().getExtras().getString("paymentMethod");

                // Only the "setup" action builds a URL; any other action leaves finalURL null and
                // the activity finishes.
                if ("setup".equals(getIntent().getExtras().getString("action"))) {       //Setup!
                    StringBuilder sb = new StringBuilder(Backend.getApiUrl());
                    // With paymentMethod "card", the result is the API URL followed by
                    // /paymentMethods/card/setup, with the access token, company id and API key as
                    // query parameters.
                    sb.append("/paymentMethods/").append(paymentMethod).append("/").append("setup")
                            .append("?access_token=").append(Backend.getDefault().getRestAdapter().getAccessToken())
                            .append("&company_id=").append("YOUR_COMPANY_ID").append("&api_key=").append("YOUR_API_KEY");
                    finalURL = sb.toString();
                }
            }

        }

        // Without a given or built setup URL there is nothing to load and the activity closes at
        // once.
        if (finalURL == null) {
            finish();
        } else {


            // Both shouldOverrideUrlLoading overloads carry the same logic: the String form is
            // used on older platforms and the WebResourceRequest form on API 24 and later. Change
            // both together so the behaviour matches across versions.
            mWebviewClient = new WebViewClient() {

                @Override

                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Uri uri = Uri.parse(url);

                    boolean handled = false;

                    // Both tests must pass: the URL starts with the API prefix, and its last path
                    // segment is "callback" in any letter case, such as "Callback".
                    if (url.startsWith(mAPIURL) && "callback".equalsIgnoreCase(uri.getLastPathSegment())) {


                        String code = uri.getQueryParameter("code");

                        final Intent intentdata = new Intent();

                        intentdata.putExtra("callback", url);

                        // The "callback" loader stays visible until either adapter callback hides
                        // it with the same tag.
                        getLoaderView().show("callback",null);

                        // The callback URL is requested through the REST adapter instead of being
                        // loaded in the page, so its response body reaches the app as a string.
                        Backend.getDefault().getRestAdapter().callCustomUrl(url, new Adapter.Callback() {
                            @Override
                            public void onSuccess(String content) {
                                intentdata.putExtra("json",content);
                                // Callers using startActivityForResult get RESULT_OK with
                                // "callback" and "json" extras. The sticky event also reaches
                                // subscribers that register after the activity is gone.
                                setResult(RESULT_OK,intentdata);
                                EventBus.getDefault().postSticky(new FinishSetupEvent(true,content));
                                getLoaderView().hide("callback");
                                finish();
                            }

                            @Override
                            public void onError(Throwable t) {
                                // On failure the result carries only the "callback" extra, and the
                                // event holds the Throwable instead of the content.
                                setResult(RESULT_FIRST_USER,intentdata);
                                EventBus.getDefault().postSticky(new FinishSetupEvent(false,t));
                                getLoaderView().hide("callback");
                                finish();
                            }
                        });

                        handled = true;

                    }

                    // Returning true stops the WebView from loading the callback itself; returning
                    // false lets every other URL load normally inside the WebView.
                    return handled;

                }

                @SuppressWarnings("deprecation")

                @Override

                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    Uri u = request.getUrl();
                    boolean handled = false;
                    if (u.toString().startsWith(mAPIURL) && "callback".equalsIgnoreCase(u.getLastPathSegment())) {

                        String code = u.getQueryParameter("code");
                        final Intent intentdata = new Intent();
                        intentdata.putExtra("callback", u.toString());
                        getLoaderView().show("callback",null);
                        Backend.getDefault().getRestAdapter().callCustomUrl(u.toString(), new Adapter.Callback() {
                            @Override
                            public void onSuccess(String content) {
                                intentdata.putExtra("json", content);
                                setResult(RESULT_OK,intentdata);
                                EventBus.getDefault().postSticky(new FinishSetupEvent(true, content));
                                getLoaderView().hide("callback");

                                finish();
                            }

                            @Override
                            public void onError(Throwable t) {
                                setResult(RESULT_FIRST_USER,intentdata);
                                EventBus.getDefault().postSticky(new FinishSetupEvent(false,t));
                                getLoaderView().hide("callback");
                                finish();
                            }
                        });

                        handled = true;

                    }

                    return handled;

                }
            };

            mChromeClient = new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    // Trace: with no HUD, a report of 10 creates one, a later report of 50 updates
                    // it, and 100 dismisses it and clears the field. A load whose first report is
                    // already 98 or above never shows a HUD.
                    if(mHud != null){
                        mHud.setProgress(newProgress);
                    }else if(newProgress < 98) {
                        // getLoaderView() must return a LoaderViewManager here, or this cast
                        // throws.
                        mHud = KProgressHUD.create(PaymentWebviewActivity.this,KProgressHUD.Style.ANNULAR_DETERMINATE)
                                .setWindowColor(((LoaderViewManager)getLoaderView()).getWindowColor())
                                .setMaxProgress(100)
                                .show();
                    }

                    if(newProgress >=100 && mHud != null){
                        if(mHud.isShowing()){
                            mHud.dismiss();
                        }
                        mHud = null;
                    }
                    // Activity.setProgress takes 0 to 10000, so a percentage is scaled by 100: 42
                    // becomes 4200, and 100 becomes 10000, a full bar.
                    PaymentWebviewActivity.this.setProgress(newProgress * 100);
                    super.onProgressChanged(view, newProgress);
                }
            };

            // Both clients are attached before loadUrl, so the first navigation already passes
            // through the callback check and the progress handler.
            mWebView.setWebViewClient(mWebviewClient);
            mWebView.setWebChromeClient(mChromeClient);

            mWebView.getSettings().setJavaScriptEnabled(true);
            // CookieManager is process-wide, so accepting cookies here applies to every WebView in
            // the app, not just this one.
            CookieManager.getInstance().setAcceptCookie(true);

            mWebView.loadUrl(finalURL);

        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
