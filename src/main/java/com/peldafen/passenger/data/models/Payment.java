/*
 * Carries a payment's ids, amount and status, along with the payment method that came with it;
 * authorize and process hand the work to the payment repository this object was created by.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.managers.PaymentManager;

import java.util.HashMap;

/**
 * Payment of an order. The amount is in cents, as a string.
 */
public class Payment extends Model {

    private String paymentMethodId;
    private String paymentDataId;
    private String orderId;
    private String amount;
    private String userId;
    private String status;
    private PaymentMethod paymentMethod;

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getPaymentDataId() {
        return paymentDataId;
    }

    public void setPaymentDataId(String paymentDataId) {
        this.paymentDataId = paymentDataId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Transient
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * The setter takes a raw map and converts it with BeanUtil into a PaymentMethod, so the setter
     * and getter types differ.
     */
    public void setPaymentMethod(HashMap<String, Object> paymentMethod) {
        this.paymentMethod = BeanUtil.objectFromMap(paymentMethod, PaymentMethod.class);
    }

    @Transient
    public void authorize(String id, ObjectCallback<Payment> callback) {
        // The id is passed in by the caller and is not read from this payment.
        getPaymentRepository().authorize(id, callback);
    }

    @Transient
    public void process(String id, ObjectCallback<Payment> callback) {
        getPaymentRepository().process(id, callback);
    }

    /**
     * Throws when the payment was not created by a PaymentRepository, such as one built with new;
     * payments from OrderRepository's payment calls are built by that repository, so they pass.
     */
    private PaymentManager.PaymentRepository getPaymentRepository() {
        if (getRepository() == null ||
                !(getRepository() instanceof PaymentManager.PaymentRepository))
            throw new IllegalStateException("getRepository() is null or not an instance of "
                    + "PaymentManager.PaymentRepository");
        return (PaymentManager.PaymentRepository) getRepository();
    }
}
