// Starts the stand-in servers on loopback and points the app's base-URL settings at them; the
// tests and the start use it. Not part of the app.
package standin;

import android.content.Context;

import com.peldafen.passenger.R;

public class Standins {

    public final BackendServer backend = new BackendServer();
    public final GoogleServer google = new GoogleServer();
    public final AdyenServer adyen;

    /**
     * The Adyen stand-in knows the merchant account the app is configured with.
     */
    public Standins(Context context) throws Exception {
        AdyenServer.Merchant merchant = new AdyenServer.Merchant();
        merchant.cseToken = context.getString(R.string.adyen_webservice_user_token_live);
        merchant.account = context.getString(R.string.adyen_account_name);
        merchant.wsUser = context.getString(R.string.adyen_api_user_live);
        merchant.wsPassword = context.getString(R.string.adyen_api_pw_live);
        merchant.hmacKeyHex = context.getString(R.string.adyen_ideal_hmac_live);
        merchant.resultScheme = context.getString(R.string.adyen_callback_scheme);
        adyen = new AdyenServer(merchant);
        backend.start();
        google.start();
        adyen.start();
        merchant.notificationUrl = backend.url() + "/adyen/notification";
        System.setProperty("passenger.backend.url", backend.url());
        System.setProperty("google.maps.url", google.url());
        System.setProperty("adyen.url", adyen.url());
        System.setProperty("adyen.pal.url", adyen.url());
    }

    public void stop() {
        backend.stop();
        google.stop();
        adyen.stop();
    }
}
