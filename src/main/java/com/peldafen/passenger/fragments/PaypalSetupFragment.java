package com.peldafen.passenger.fragments;

import android.os.Bundle;

/**
 * Links a PayPal account through the Adyen hosted payment page, as IdealSetupFragment does for a
 * bank, without a bank selection screen.
 */
public class PaypalSetupFragment extends IdealSetupFragment {

    public static PaypalSetupFragment getInstance() {
        return new PaypalSetupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are assigned after the parent's onCreate, so they replace whatever it gave these
        // fields.
        brandCode = "paypal";
        issuerId = "";
        mSetupScreens = 2;
    }
}
