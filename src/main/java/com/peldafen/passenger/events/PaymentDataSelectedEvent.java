/*
 * Announces a chosen payment data entry together with the id of its payment method.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.PaymentData;

public class PaymentDataSelectedEvent {

    private PaymentData mPaymentData;
    private String mPaymentmethodId;

    public PaymentDataSelectedEvent(PaymentData paymentData, String paymentMethodId) {
        this.mPaymentData = paymentData;
        mPaymentmethodId = paymentMethodId;
    }

    public PaymentData getPaymentData() {
        return mPaymentData;
    }

    public String getPaymentmethodId() {
        return mPaymentmethodId;
    }
}
