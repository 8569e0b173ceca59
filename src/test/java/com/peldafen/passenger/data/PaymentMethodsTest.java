/*
 * Checks which payment methods Application.getPaymentMethods returns with and without a fixed
 * price, for a signed-in account. The helper methods wraps the list callback in a Result and
 * returns its value. The helper tags reduces a list to its tag strings, so a whole list can be
 * compared in one assertion.
 */
package com.peldafen.passenger.data;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.PaymentMethod;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class PaymentMethodsTest extends AppTestBase {

    private static List<PaymentMethod> methods(boolean fixedPrice) {
        Result<List<PaymentMethod>> result = new Result<>();
        // Both callback paths go to the same Result, so a failed fetch reaches get() instead of
        // leaving it without an answer.
        Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> methods) {
                result.onSuccess(methods);
            }

            @Override
            public void onError(Throwable t) {
                result.onError(t);
            }
        }, fixedPrice);
        return result.get();
    }

    private static List<String> tags(List<PaymentMethod> methods) {
        List<String> tags = new ArrayList<>();
        for (PaymentMethod method : methods) {
            tags.add(method.getTag());
        }
        return tags;
    }

    /**
     * The backend's methods get their costs from payment_methods.json; an estimated price offers
     * only those it allows, from the network and from the cache alike.
     */
    @Test
    public void backendMethodsGetTheirCostsAndEstimatedPricesFewerMethods() {
        signIn("anna@example.com", true);
        List<String> estimated = Arrays.asList("cash_in_cab", "creditcard_in_cab", "debitcard_in_cab", "on_account");
        assertEquals(estimated, tags(methods(false)));
        // Index 3 of the fixed-price list must be the adyen_cc method, with costs 25 and
        // percentage 3.
        List<PaymentMethod> all = methods(true);
        assertEquals(10, all.size());
        assertEquals("adyen_cc", all.get(3).getTag());
        assertEquals(Long.valueOf(25), all.get(3).getTransactionCosts());
        assertEquals(Long.valueOf(3), all.get(3).getTransactionPercentage());
        // The full fetch in between must not widen a later estimated-price list.
        assertEquals(estimated, tags(methods(false)));
    }
}
