// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
package adyen.com.adyenpaysdk.pojo;

import adyen.com.adyenpaysdk.util.Currency;

public class CheckoutResponse {
    private String paymentData;
    private float amount;
    private Currency currency;

    public String getPaymentData() {
        return paymentData;
    }

    public void setPaymentData(String paymentData) {
        this.paymentData = paymentData;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
