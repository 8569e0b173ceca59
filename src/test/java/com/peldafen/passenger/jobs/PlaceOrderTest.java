package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: review and place the order, paid in the taxi; job 36: call the taxi company.
 */
public class PlaceOrderTest extends OrderTestBase {

    @Test
    public void placesTheOrderPaidWithCashInTheTaxi() throws Exception {
        openOrderPayments(0);
        chooseCash();
        type(main, R.id.summary_driver_note, "Two suitcases");
        click(main, R.id.confirm_button);

        // After confirming, the active ride screen must show, and the backend's first ride must be
        // processing, for a car, with the typed note.
        ActiveRideFragment active = visible(main, ActiveRideFragment.class);
        JSONObject ride = standins.backend.rides().get(0);
        assertEquals("processing", ride.getString("status"));
        assertEquals("car", ride.getString("vehicleType"));
        assertEquals("Two suitcases", ride.getString("note"));
        assertNotNull(active);
    }

    /**
     * A confirm with no method asks for one and sends no payment; the method chosen next pays.
     */
    @Test
    public void confirmWithoutMethodIsRefusedThenCashPlacesTheOrder() throws Exception {
        openOrderSummary(0);
        click(main, R.id.confirm_button);
        assertEquals(main.getString(R.string.error_no_payment_method), dialogMessage());
        // No request path may contain "/payments" while no method is chosen.
        assertFalse(standins.backend.requests().stream().anyMatch(r -> r.contains("/payments")));
        // The neutral button closes the dialog, and the payment container then opens the settings
        // list where cash is chosen.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        click(main, R.id.summary_payment_methode_container);
        visible(main, PaymentSettingsFragment.class);
        chooseCash();
        click(main, R.id.confirm_button);
        visible(main, ActiveRideFragment.class);
        assertEquals("processing", standins.backend.rides().get(0).getString("status"));
    }

    private void chooseCash() {
        ListView methods = (ListView) view(main, R.id.payment_mothodlist);
        await("the payment methods", () -> methods.getAdapter() != null && methods.getAdapter().getCount() > 0);
        // Scans every row and keeps the index of the last PaymentMethod tagged cash_in_cab; rows
        // of other types are skipped.
        int cash = -1;
        for (int i = 0; i < methods.getAdapter().getCount(); i++) {
            Object item = methods.getAdapter().getItem(i);
            if (item instanceof PaymentMethod && "cash_in_cab".equals(((PaymentMethod) item).getTag())) {
                cash = i;
            }
        }
        methods.performItemClick(null, cash, cash);
        visible(main, OrderSummaryFragment.class);
        // The summary's card number field must show "Cash in the taxi" once the choice has come
        // back.
        await("the chosen method", () -> "Cash in the taxi".equals(((TextView) view(main, R.id.creditcard_card_number)).getText().toString()));
    }

    @Test
    public void callsTheTaxiCompany() throws Exception {
        openMainScreen(52.3731, 4.8926);
        // The call button is awaited visible first. The dial intent is read from the application
        // and must use ACTION_DIAL with a tel: URI.
        await("the call button", () -> view(main, R.id.toolbar_call).getVisibility() == android.view.View.VISIBLE);
        click(main, R.id.toolbar_call);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+31201234567"), dial.getData());
    }
}
