// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
package adyen.com.adyenuisdk.listener;

import adyen.com.adyenpaysdk.pojo.CheckoutResponse;

public interface AdyenCheckoutListener {
    void checkoutAuthorizedPayment(CheckoutResponse checkoutResponse);

    void checkoutFailedWithError(String errorMessage);
}
