/*
 * Drives the credit card form inside the onboarding payment screens set up by PaymentTestBase,
 * with login as the activity under test. fillIn types the holder, number, expiry and CVC in that
 * order, each with typeAndLeave. Each test then taps add and reads the outcome either as a dialog
 * message or as the card listed and stored by standins.backend. Card answers come from
 * standins.adyen, which is set to accept or left as it is, and from Braintree.accept. Request logs
 * on both sides show whether invalid input ever left the form.
 */
package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.widget.Switch;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.fragments.CreditcardFormFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.*;

/**
 * Job 26: add a credit card, through Adyen or through Braintree.
 */
public class CreditcardTest extends PaymentTestBase {

    /**
     * A card's expiry five years from now, as typed.
     */
    private static final YearMonth VALID = YearMonth.now().plusYears(5);
    /**
     * Formatted as a two-digit month, slash and two-digit year, the way a user types it; one test
     * cuts it to four characters for a partial entry.
     */
    private static final String EXPIRY = VALID.format(DateTimeFormatter.ofPattern("MM/yy"));

    private void fillIn(String number, String expiry, String cvc) {
        typeAndLeave(login, R.id.edit_text_card_holder, "A de Wit");
        typeAndLeave(login, R.id.edit_text_card_number, number);
        typeAndLeave(login, R.id.edit_text_expire_date, expiry);
        typeAndLeave(login, R.id.edit_text_cvc, cvc);
    }

    /**
     * Adding the same card again finds the one stored.
     */
    @Test
    public void acceptedAdyenCardIsStoredAndMadeDefault() throws Exception {
        standins.adyen.setAccept(true);
        openOnboardingPayments();
        add(login, R.id.creditcard_container_adyen);
        screen(login, CreditcardFormFragment.class);
        // The same card number is entered twice in this test, and the backend must still hold one
        // card at the end.
        fillIn("4111 1111 1111 1111", EXPIRY, "737");
        type(login, R.id.description, "Work card");
        ((Switch) view(login, R.id.is_default_switch)).setChecked(true);
        click(login, R.id.add_creditcard);

        screen(login, PaymentSettingsFragment.class);
        await("the card listed", () -> rows(awaitList(login)).size() == 1);
        PaymentData card = (PaymentData) rows(awaitList(login)).get(0);
        // Only the last four digits come back, with the rest masked in groups of four.
        assertEquals("**** **** **** 1111", card.getCardNumber());
        JSONObject stored = stored(card.getId());
        assertEquals("completed", stored.getString("status"));
        assertEquals("Work card", stored.getJSONObject("data").getString("label"));
        assertEquals("visa", stored.getJSONObject("data").getString("brand"));
        // The default switch was on, so the card's id is saved as the default payment method
        // preference.
        assertEquals(card.getId(), Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));

        add(login, R.id.creditcard_container_adyen);
        screen(login, CreditcardFormFragment.class);
        fillIn("4111 1111 1111 1111", EXPIRY, "737");
        click(login, R.id.add_creditcard);
        screen(login, PaymentSettingsFragment.class);
        assertEquals(1, standins.backend.paymentData().size());
    }

    @Test
    public void refusedAdyenCardShowsTheRefusal() throws Exception {
        // standins.adyen is not told to accept here. The test expects the refusal dialog, the form
        // still open and nothing stored.
        openOnboardingPayments();
        add(login, R.id.creditcard_container_adyen);
        screen(login, CreditcardFormFragment.class);
        fillIn("4111 1111 1111 1111", EXPIRY, "737");
        click(login, R.id.add_creditcard);
        assertEquals(login.getString(R.string.creditcard_refused), dialogMessage());
        screen(login, CreditcardFormFragment.class);
        assertTrue(standins.backend.paymentData().isEmpty());
    }

    /**
     * The number must pass the Luhn check, the CVC have three digits and the card not be
     * expired; a month past 12 is wiped.
     */
    @Test
    public void numberCvcAndExpiryAreChecked() throws Exception {
        openOnboardingPayments();
        add(login, R.id.creditcard_container_adyen);
        screen(login, CreditcardFormFragment.class);
        // Trace of the Luhn sum for 4111 1111 1111 1111: the leading 4 doubled gives 8, the seven
        // other doubled 1s give 14 and the eight undoubled 1s give 8, which makes 30, a multiple
        // of 10. Ending the number in 2 makes 31, so this number fails.
        fillIn("4111 1111 1111 1112", EXPIRY, "737");
        click(login, R.id.add_creditcard);
        assertEquals(login.getString(R.string.creditcard_invalid_card), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Only the CVC is wrong now: two digits instead of three.
        fillIn("4111 1111 1111 1111", EXPIRY, "73");
        click(login, R.id.add_creditcard);
        assertEquals(login.getString(R.string.creditcard_invalid_cvc), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // A fixed month in the past, so only the expiry check can refuse it.
        fillIn("4111 1111 1111 1111", "01/20", "737");
        click(login, R.id.add_creditcard);
        assertEquals(login.getString(R.string.creditcard_invalid_exp_date), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        type(login, R.id.edit_text_expire_date, "");
        // The field is cleared first so that 13 is typed alone, as a month, which the form must
        // wipe.
        type(login, R.id.edit_text_expire_date, "13");
        assertEquals("", ((TextView) view(login, R.id.edit_text_expire_date)).getText().toString());
        // None of the invalid attempts may have reached standins.adyen.
        assertTrue(standins.adyen.requests().isEmpty());
    }

    @Test
    public void braintreeCardIsStoredWithItsNonce() throws Exception {
        openOnboardingPayments();
        Braintree.accept(true, null);
        add(login, R.id.creditcard_container_braintree);
        screen(login, CreditcardFormFragment.class);
        // The form is filled only after the app has fetched the Braintree setup from the backend.
        await("Braintree set up", () -> standins.backend.requests().contains("GET /paymentMethods/braintree_creditcard/setup"));
        fillIn("5555 5555 5555 4444", EXPIRY, "123");
        click(login, R.id.add_creditcard);
        await("the card stored", () -> standins.backend.paymentData().size() == 1);
        JSONObject data = standins.backend.paymentData().get(0).getJSONObject("data");
        assertEquals("4444", data.getJSONObject("card").getString("number"));
        // The typed expiry has a two-digit year, yet the stored expiryYear must be the full
        // four-digit year.
        assertEquals(String.valueOf(VALID.getYear()), data.getJSONObject("card").getString("expiryYear"));
        assertEquals("ady_card_mastercard", data.getString("brand"));
        assertFalse(data.getString("token").isEmpty());
    }

    /**
     * American Express takes a four-digit code. A new form starts invalid, and each field is
     * judged as it stands when add is tapped, whether it has the focus or not.
     */
    @Test
    public void fieldsAreJudgedAsTheyStand() throws Exception {
        standins.adyen.setAccept(true);
        openOnboardingPayments();
        add(login, R.id.creditcard_container_adyen);
        screen(login, CreditcardFormFragment.class);
        // A 15-digit number with a four-digit CVC; the CVC field must keep all four digits.
        fillIn("3782 8224 6310 005", EXPIRY, "1234");
        assertEquals("1234", ((TextView) view(login, R.id.edit_text_cvc)).getText().toString());
        click(login, R.id.add_creditcard);
        screen(login, PaymentSettingsFragment.class);
        await("the card stored", () -> standins.backend.paymentData().size() == 1);

        add(login, R.id.creditcard_container_adyen);
        screen(login, CreditcardFormFragment.class);
        // A fresh form tapped with nothing typed is refused at the card number.
        click(login, R.id.add_creditcard);
        assertEquals(login.getString(R.string.creditcard_invalid_card), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        fillIn("4111 1111 1111 1111", EXPIRY, "737");
        view(login, R.id.edit_text_card_number).requestFocus();
        // The number field keeps the focus while the bad number is typed, so the number is judged
        // without the field losing focus first.
        type(login, R.id.edit_text_card_number, "4111 1111 1111 1112");
        click(login, R.id.add_creditcard);
        assertEquals(login.getString(R.string.creditcard_invalid_card), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        typeAndLeave(login, R.id.edit_text_card_number, "4111 1111 1111 1111");
        // Trace: an expiry cut to its first four characters, as in MM/y, lacks the last year digit
        // and must be refused.
        type(login, R.id.edit_text_expire_date, EXPIRY.substring(0, 4));
        click(login, R.id.add_creditcard);
        assertEquals(login.getString(R.string.creditcard_invalid_exp_date), dialogMessage());
        // Still only one stored card: the one added at the start of this test.
        assertEquals(1, standins.backend.paymentData().size());
    }
}
