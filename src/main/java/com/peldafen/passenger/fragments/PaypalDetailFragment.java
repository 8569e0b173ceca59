package com.peldafen.passenger.fragments;

import android.os.Bundle;

import com.peldafen.passenger.R;
import com.peldafen.passenger.views.MenuToolbar;

/**
 * Shows one PayPal account, its email as the holder, and lets the user edit its label, mark it as
 * the default, or delete it, as OnAccountDetailsFragment does for an on-account method.
 */
public class PaypalDetailFragment extends OnAccountDetailsFragment {

    public static PaypalDetailFragment getInstance() {
        return new PaypalDetailFragment();
    }

    /**
     * The title is set after the parent's setup, so whatever that setup wrote to the toolbar's
     * title is replaced.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MenuToolbar) getView().findViewById(R.id.menu_toolbar)).setTitle(R.string.title_paypal_details);
    }
}
