// Stand-in for the Braintree v1 client SDK (a billing service; no registry serves v1): only the
// members this project calls. It refuses cards and PayPal unless a test's own call accepts them.
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PayPalAccount;
import com.braintreepayments.api.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Braintree {

    public interface Listener {
    }

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage,
                                      Exception exception);
    }

    public interface PaymentMethodNonceListener extends Listener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    public interface PaymentMethodCreatedListener extends Listener {
        void onPaymentMethodCreated(PaymentMethod paymentMethod);
    }

    private static final String TAG = "Braintree";
    private static boolean acceptCards;
    private static String payPalAccount;

    private final List<Listener> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Test hook: whether cards are accepted, and the PayPal account that logs in (null: none).
     */
    public static synchronized void accept(boolean cards, String payPalEmail) {
        acceptCards = cards;
        payPalAccount = payPalEmail;
    }

    /**
     * Set up with the client token the merchant's server issued; a missing token fails.
     */
    public static void setup(Context context, final String clientToken, final BraintreeSetupFinishedListener listener) {
        final Braintree braintree = clientToken == null || clientToken.isEmpty() ? null : new Braintree();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (braintree == null) {
                    listener.onBraintreeSetupFinished(false, null, "Invalid client token", new IllegalArgumentException());
                } else {
                    listener.onBraintreeSetupFinished(true, braintree, null, null);
                }
            }
        });
    }

    public synchronized <T extends Listener> void addListener(T listener) {
        listeners.add(listener);
    }

    /**
     * Tokenizes a complete card when cards are accepted: the nonce listeners get its nonce.
     */
    public void tokenize(CardBuilder card) {
        synchronized (Braintree.class) {
            if (!acceptCards || !card.isComplete()) {
                Log.w(TAG, "Card refused");
                return;
            }
        }
        final String nonce = UUID.randomUUID().toString();
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : snapshot()) {
                    if (listener instanceof PaymentMethodNonceListener) {
                        ((PaymentMethodNonceListener) listener).onPaymentMethodNonce(nonce);
                    }
                }
            }
        });
    }

    /**
     * Switches to the PayPal app for a result.
     */
    public void startPayWithPayPal(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent("com.paypal.android.sdk.payments.PayPalFuturePaymentActivity"), requestCode);
    }

    /**
     * The PayPal app's answer: with OK and an account, the created listeners get the account.
     */
    public void finishPayWithPayPal(Activity activity, int resultCode, Intent data) {
        String email;
        synchronized (Braintree.class) {
            email = payPalAccount;
        }
        if (resultCode != Activity.RESULT_OK || email == null) {
            Log.w(TAG, "PayPal refused");
            return;
        }
        PayPalAccount account = new PayPalAccount(UUID.randomUUID().toString(), email);
        for (Listener listener : snapshot()) {
            if (listener instanceof PaymentMethodCreatedListener) {
                ((PaymentMethodCreatedListener) listener).onPaymentMethodCreated(account);
            }
        }
    }

    private synchronized List<Listener> snapshot() {
        return new ArrayList<>(listeners);
    }
}
