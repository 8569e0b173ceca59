// Stand-in for the Braintree v1 client SDK (a billing service; no registry serves v1): only the
// members this project calls. It refuses cards and PayPal unless a test's own call accepts them.
package com.braintreepayments.api.models;

public class PaymentMethod {
    private final String nonce;

    public PaymentMethod(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
