package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.IdealDetailFragment;
import com.peldafen.passenger.fragments.OnAccountDetailsFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.PaypalDetailFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13, 22, 24, 25 and 31: the payment settings in onboarding and when ordering, the screen
 * to add a method, and the screens of stored methods.
 */
public class PaymentSettingsTest extends PaymentTestBase {

    /**
     * Card data whose number shows masked as **** **** **** 1111; its label, Private card, is the
     * description the rename test starts from.
     */
    private static final Map<String, Object> CARD = map("card", map("number", "1111", "expiryMonth", "08", "expiryYear", "2031",
            "holderName", "A de Wit"), "brand", "visa", "label", "Private card");

    @Test
    public void onboardingPaymentSetupCanBeSkipped() throws Exception {
        openOnboardingPayments();
        // With nothing stored, the list is empty and the bottom button offers to skip, which goes
        // straight to MainActivity.
        assertEquals(0, rows(awaitList(login)).size());
        assertEquals(login.getString(R.string.skip), ((TextView) view(login, R.id.payment_skip)).getText().toString());
        click(login, R.id.payment_skip);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listsStoredMethodsPollsPendingOnesAndRemovesBrokenOnes() throws Exception {
        signIn("anna@example.com", false);
        // Three entries: a completed card, a card with no status and no data, and a pending IDEAL
        // setup.
        PaymentData card = store(ADYEN_CARD, "completed", CARD);
        PaymentData broken = store(ADYEN_CARD, null, map());
        PaymentData pending = store(IDEAL, "pending", map());
        openOnboardingPayments();
        ListView list = awaitList(login);
        // Loading the list deletes the card without a status. The completed card comes first, and
        // the button now reads continue.
        await("the broken entry deleted", () -> stored(broken.getId()) == null);
        assertEquals(2, rows(list).size());
        assertEquals(card.getId(), ((PaymentData) rows(list).get(0)).getId());
        assertEquals(login.getString(R.string.button_continue), ((TextView) view(login, R.id.payment_skip)).getText().toString());

        // The notification fills the pending entry, which stays in the second row while the list
        // keeps two rows.
        notifyAdyen(pending.getId());
        await("the pending entry filled", () -> {
            PaymentData shown = (PaymentData) rows(list).get(1);
            return shown.getId().equals(pending.getId()) && !shown.getData().isEmpty();
        });
        assertEquals(2, rows(list).size());
        assertEquals("Anna de Wit", ((PaymentData) rows(list).get(1)).getHolderName());
    }

    @Test
    public void tapOpensTheScreenOfTheMethodsKind() throws Exception {
        signIn("anna@example.com", false);
        store(ADYEN_CARD, "completed", CARD);
        store(IDEAL, "completed", map("bank", map("iban", "NL91ABNA0417164300", "ownerName", "A de Wit", "bankName", "ABN AMRO")));
        store(PAYPAL_ADYEN, "completed", map("paypal", map("paypalEmail", "anna@paypal.example")));
        store(ON_ACCOUNT, "completed", map("debtor", map("holderName", "Acme Trading B.V.")));
        openOnboardingPayments();
        ListView list = awaitList(login);
        assertEquals(4, rows(list).size());
        // Parallel arrays by index: the detail screen each method opens, the view holding its key
        // text, and that text. The Paypal detail screen also shows its email in the debtor_name
        // view.
        Class<?>[] screens = {CreditcardDetailFragment.class, IdealDetailFragment.class, PaypalDetailFragment.class, OnAccountDetailsFragment.class};
        int[] shown = {R.id.creditcard_card_number, R.id.bank_number, R.id.debtor_name, R.id.debtor_name};
        String[] texts = {"**** **** **** 1111", "**************4300", "anna@paypal.example", "Acme Trading B.V."};
        for (int i = 0; i < 4; i++) {
            String[] id = {null};
            for (int j = 0; j < rows(list).size(); j++) {
                PaymentData item = (PaymentData) rows(list).get(j);
                // A row matches when either its card number or its holder name equals the expected
                // text, for example the IBAN masked down to 4300.
                if (texts[i].equals(item.getCardNumber()) || texts[i].equals(item.getHolderName())) {
                    id[0] = item.getId();
                    list.performItemClick(null, j, j);
                }
            }
            assertNotNull(texts[i], id[0]);
            View detail = screen(login, screens[i].asSubclass(android.support.v4.app.Fragment.class)).getView();
            assertEquals(texts[i], ((TextView) detail.findViewById(shown[i])).getText().toString());
            if (screens[i] == PaypalDetailFragment.class) {
                assertEquals(login.getString(R.string.title_paypal_details), ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());
            }
            // Back returns to the settings list, which is awaited again before the next row is
            // clicked.
            login.onBackPressed();
            screen(login, PaymentSettingsFragment.class);
            awaitList(login);
        }
    }

    @Test
    public void storedCardIsRenamedMadeDefaultAndDeleted() throws Exception {
        signIn("anna@example.com", false);
        PaymentData card = store(ADYEN_CARD, "completed", CARD);
        openOnboardingPayments();
        ListView list = awaitList(login);
        list.performItemClick(null, 0, 0);
        screen(login, CreditcardDetailFragment.class);
        assertEquals("Private card", ((TextView) view(login, R.id.card_description)).getText().toString());
        type(login, R.id.description, "Work card");
        // Saving the new description writes it into the stored entry's data label.
        click(login, R.id.button2);
        screen(login, PaymentSettingsFragment.class);
        assertEquals("Work card", stored(card.getId()).getJSONObject("data").getString("label"));

        awaitList(login).performItemClick(null, 0, 0);
        screen(login, CreditcardDetailFragment.class);
        ((Switch) view(login, R.id.is_default_switch)).setChecked(true);
        // Turning the switch on stores the card id as the default at once, without a save.
        assertEquals(card.getId(), Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
        // Deleting asks first. After OK the entry is gone, and the default preference falls back
        // to empty.
        click(login, R.id.remove_container);
        assertEquals(login.getString(R.string.delete_paymentdata), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        screen(login, PaymentSettingsFragment.class);
        assertNull(stored(card.getId()));
        assertEquals("", Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
    }

    /**
     * Answers to a save or a delete the user went back from do not stop the app.
     */
    @Test
    public void cardAnswersAfterLeavingAreDropped() throws Exception {
        signIn("anna@example.com", false);
        PaymentData card = store(ADYEN_CARD, "completed", CARD);
        openOnboardingPayments();
        awaitList(login).performItemClick(null, 0, 0);
        screen(login, CreditcardDetailFragment.class);
        type(login, R.id.description, "Work card");
        // The user leaves right after tapping save, and the request still reaches the backend, so
        // the label is stored.
        tapAndLeave(login, tap(login, R.id.button2), standins.backend, "PUT /paymentData/" + card.getId());
        assertEquals("Work card", stored(card.getId()).getJSONObject("data").getString("label"));
        screen(login, PaymentSettingsFragment.class);
        awaitList(login).performItemClick(null, 0, 0);
        screen(login, CreditcardDetailFragment.class);
        click(login, R.id.remove_container);
        dialogMessage();
        tapAndLeave(login, () -> ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick(), standins.backend, "DELETE /paymentData/" + card.getId());
        // The delete confirmed in the dialog also reaches the backend after the user has gone
        // back.
        assertNull(stored(card.getId()));
    }

    @Test
    public void addScreenOffersOneChoicePerMethodBehindAnExplainer() throws Exception {
        openOnboardingPayments();
        click(login, R.id.payment_add);
        AddPaymentDataFragment add = screen(login, AddPaymentDataFragment.class);
        int[] containers = {R.id.creditcard_container_adyen, R.id.creditcard_container_braintree, R.id.ideal_container,
                R.id.paypal_adyen_container, R.id.paypal_braintree_container, R.id.on_account_container, R.id.sign2pay_container};
        // Waits for the last container, then checks that all seven are shown, one for each method
        // kind.
        await("the methods", () -> add.getView().findViewById(R.id.sign2pay_container).getVisibility() == View.VISIBLE);
        for (int container : containers) {
            assertEquals(View.VISIBLE, view(login, container).getVisibility());
        }
        click(login, R.id.on_account_container);
        // On account opens an explainer dialog, and answering no keeps the same add screen
        // instance.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.no));
        assertSame(add, screen(login, AddPaymentDataFragment.class));
    }

    /**
     * Ordering lists the stored methods that are complete and the ones paid in the taxi; a
     * stored card pays the order once the billing service authorises it.
     */
    @Test
    public void orderIsPaidWithAStoredCard() throws Exception {
        signIn("anna@example.com", true);
        PaymentData card = store(ADYEN_CARD, "completed", CARD);
        // Here the bank-account entry without a status is kept, and the unfinished IDEAL entry is
        // the one deleted, as the single DELETE request shows.
        PaymentData bankAccount = store(SIGN2PAY, null, map());
        PaymentData unfinished = store(IDEAL, null, map());
        openOrderPayments();
        ListView list = awaitList(main);
        await("the unfinished entry deleted", () -> stored(unfinished.getId()) == null);
        assertNotNull(stored(bankAccount.getId()));
        assertEquals(1, standins.backend.requests().stream().filter(r -> r.startsWith("DELETE /paymentData/")).count());
        // The two stored entries left plus three further rows; any PaymentMethod row among them
        // must use the simple-payment library.
        assertEquals(2 + 3, rows(list).size());
        int position = -1;
        for (int i = 0; i < rows(list).size(); i++) {
            Object item = rows(list).get(i);
            // position ends as the card's row, or stays -1 if the card is missing.
            if (item instanceof PaymentData && card.getId().equals(((PaymentData) item).getId())) {
                position = i;
            }
            assertFalse(item instanceof PaymentMethod && !"simple-payment".equals(((PaymentMethod) item).getLibrary()));
        }
        list.performItemClick(null, position, position);
        visible(main, OrderSummaryFragment.class);
        await("the chosen card", () -> "**** **** **** 1111".equals(((TextView) view(main, R.id.creditcard_card_number)).getText().toString()));
        click(main, R.id.confirm_button);
        assertEquals("The payment was refused", dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(ride().has("status"));
        standins.backend.setAccept(true);
        click(main, R.id.confirm_button);
        await("the order placed", () -> "processing".equals(ride().optString("status")));
    }

    /**
     * Adyen tells the backend that the bank step of a setup ended well.
     */
    private void notifyAdyen(String paymentDataId) throws Exception {
        // Posts the JSON notification for a completed bank step. merchantReference names the
        // payment data entry to fill, and a 200 answer is required.
        HttpURLConnection connection = (HttpURLConnection) new URL(standins.backend.url() + "/adyen/notification").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // try-with-resources closes the body stream before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("merchantReference", paymentDataId).put("pspReference", "8815")
                    .put("success", true).put("paymentMethod", "ideal").put("iban", "NL20INGB0001234567")
                    .put("bankName", "ING").toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
