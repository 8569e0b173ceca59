/*
 * Reports the outcome of adding a credit card: a success flag, the id of the payment data involved
 * and an optional message.
 */
package com.peldafen.passenger.events;

public class AddCreditcardEvent {

    private boolean mSuccess;
    private String mPaymentDataId;
    private String mMessage;

    /**
     * Leaves the message null.
     */
    public AddCreditcardEvent(boolean success, String paymentDataId){
        mSuccess = success;
        mPaymentDataId = paymentDataId;
    }

    public AddCreditcardEvent(boolean success, String paymentDataId, String message){
        mSuccess = success;
        mPaymentDataId = paymentDataId;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getPaymentDataId() {
        return mPaymentDataId;
    }

    public String getMessage() {
        return mMessage;
    }
}
