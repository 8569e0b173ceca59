package com.peldafen.passenger.events;

import android.net.Uri;

/**
 * The payment provider redirected back into the app with this URI.
 */
public class PaymentSetupCallbackEvent {

    /**
     * Fixed at construction; null if the caller passes null.
     */
    private Uri mUri;

    public PaymentSetupCallbackEvent(Uri uri) {
        this.mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
