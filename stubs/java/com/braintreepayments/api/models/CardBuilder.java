// Stand-in for the Braintree v1 client SDK (a billing service; no registry serves v1): only the
// members this project calls. It refuses cards and PayPal unless a test's own call accepts them.
package com.braintreepayments.api.models;

public class CardBuilder {
    private String cardholderName;
    private String expirationYear;
    private String expirationMonth;
    private String cardNumber;
    private String cvv;

    public CardBuilder cardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
        return this;
    }

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    /**
     * Whether the card's fields are complete: a number, a CVV, an expiry and a holder.
     */
    public boolean isComplete() {
        return cardNumber != null && cardNumber.replace(" ", "").matches("\\d{12,19}") && cvv != null
                && cvv.matches("\\d{3,4}") && expirationMonth != null && expirationMonth.matches("\\d{1,2}")
                && expirationYear != null && expirationYear.matches("\\d{4}") && cardholderName != null
                && !cardholderName.isEmpty();
    }
}
