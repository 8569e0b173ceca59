// Stand-in for the Braintree v1 client SDK (a billing service; no registry serves v1): only the
// members this project calls. It refuses cards and PayPal unless a test's own call accepts them.
package com.braintreepayments.api.models;

public class PayPalAccount extends PaymentMethod {
    private final String email;

    public PayPalAccount(String nonce, String email) {
        super(nonce);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
