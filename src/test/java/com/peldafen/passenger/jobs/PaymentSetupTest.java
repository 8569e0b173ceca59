package com.peldafen.passenger.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.braintreepayments.api.Braintree;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.PaymentWebviewActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OnAccountRequestFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.PaypalSetupFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 27 to 30: iDEAL, PayPal, on account and the bank account set up with their providers.
 */
public class PaymentSetupTest extends PaymentTestBase {

    /**
     * Selects the iDEAL issuer by the "issuer_id" value of each row, and every row must be a
     * HashMap. Each row whose id matches is clicked; when none matches, no click happens.
     */
    private static void pickBank(android.support.v4.app.FragmentActivity activity, String issuer) {
        screen(activity, IdealBankSelectFragment.class);
        ListView banks = (ListView) view(activity, R.id.ideal_banks_list);
        for (int i = 0; i < banks.getAdapter().getCount(); i++) {
            if (issuer.equals(((HashMap<?, ?>) banks.getAdapter().getItem(i)).get("issuer_id"))) {
                banks.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void idealIsAuthorisedOnTheHostedPage() throws Exception {
        openOnboardingPayments();
        standins.adyen.setAccept(true);
        add(login, R.id.ideal_container);
        pickBank(login, "0721");
        screen(login, IdealSetupFragment.class);
        browse((WebView) view(login, R.id.webview));
        screen(login, PaymentSettingsFragment.class);
        // The list fills in asynchronously, so the row count is awaited before the first row is
        // read.
        await("the bank listed", () -> rows(awaitList(login)).size() == 1);
        PaymentData bank = (PaymentData) rows(awaitList(login)).get(0);
        assertEquals("ING", bank.getBrand());
        assertEquals("completed", stored(bank.getId()).getString("status"));
    }

    @Test
    public void refusedIdealLeavesNoMethod() throws Exception {
        openOnboardingPayments();
        add(login, R.id.ideal_container);
        pickBank(login, "0021");
        screen(login, IdealSetupFragment.class);
        browse((WebView) view(login, R.id.webview));
        screen(login, PaymentSettingsFragment.class);
        assertTrue(standins.backend.paymentData().isEmpty());
        assertEquals(0, rows(awaitList(login)).size());
    }

    /**
     * ABN AMRO's page opens in the browser, which hands the result back to the running app.
     */
    @Test
    public void idealInTheBrowserComesBackToTheApp() throws Exception {
        openOrderPayments();
        standins.adyen.setAccept(true);
        add(main, R.id.ideal_container);
        pickBank(main, "0031");
        screen(main, IdealSetupFragment.class);
        // A one-element array lets the await lambda keep the intent it pops from the started
        // activities.
        Intent[] browser = new Intent[1];
        await("the browser", () -> (browser[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("com.android.chrome", browser[0].getComponent().getPackageName());
        // fetch loads the browser's URL with a GET and returns the target of its meta refresh.
        // That target is then delivered to the running activity as a VIEW intent through the
        // controller.
        String redirect = fetch(browser[0].getData().toString(), null);
        mainController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        screen(main, PaymentSettingsFragment.class);
        // Other rows may sit in this list, so the check looks for a PaymentData branded ABN AMRO
        // rather than counting rows.
        await("the bank listed", () -> {
            for (Object row : rows(awaitList(main))) {
                if (row instanceof PaymentData && "ABN AMRO".equals(((PaymentData) row).getBrand())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void paypalIsLinkedThroughAdyen() throws Exception {
        openOnboardingPayments();
        standins.adyen.setAccept(true);
        add(login, R.id.paypal_adyen_container);
        screen(login, PaypalSetupFragment.class);
        browse((WebView) view(login, R.id.webview));
        screen(login, PaymentSettingsFragment.class);
        await("PayPal listed", () -> rows(awaitList(login)).size() == 1);
        // The holder name expected is the signed-in user's email.
        assertEquals("anna@example.com", ((PaymentData) rows(awaitList(login)).get(0)).getHolderName());
    }

    @Test
    public void paypalIsLinkedThroughBraintree() throws Exception {
        openOrderPayments();
        Braintree.accept(false, "anna@paypal.example");
        add(main, R.id.paypal_braintree_container);
        // Popping started activities until one carries PAYPAL_REQUEST_CODE skips any other
        // activity started for a result. The matching one is answered with RESULT_OK and an empty
        // Intent.
        ShadowActivity.IntentForResult[] paypal = new ShadowActivity.IntentForResult[1];
        await("the PayPal app", () -> (paypal[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && paypal[0].requestCode == AddPaymentDataFragment.PAYPAL_REQUEST_CODE);
        shadowOf(main).receiveResult(paypal[0].intent, Activity.RESULT_OK, new Intent());
        // The record is awaited on the backend, and the "loading" overlay awaited gone, before the
        // saved JSON is read.
        await("PayPal stored", () -> standins.backend.paymentData().size() == 1);
        await("the loader gone", () -> !main.getLoaderView().isShowing("loading"));
        JSONObject data = standins.backend.paymentData().get(0).getJSONObject("data");
        // The email sits under data.paypal.paypalEmail in the stored record.
        assertEquals("anna@paypal.example", data.getJSONObject("paypal").getString("paypalEmail"));
    }

    /**
     * A known debtor code gives the method; an unknown one offers to call the company.
     */
    @Test
    public void onAccountIsRequestedWithTheDebtorCode() throws Exception {
        openOnboardingPayments();
        add(login, R.id.on_account_container);
        screen(login, OnAccountRequestFragment.class);
        // An unknown code must show the no_debtor_found dialog. Its positive button starts a tel:
        // intent, which is read from the application's shadow.
        type(login, R.id.debtor_name, "NOPE-404");
        click(login, R.id.request_button);
        assertEquals(login.getString(R.string.no_debtor_found), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("tel:+31201234567"), dial.getData());

        // The known code is typed with surrounding spaces, and the request must still succeed and
        // list one row named after the debtor's company.
        type(login, R.id.debtor_name, " ACME-001 ");
        click(login, R.id.request_button);
        screen(login, PaymentSettingsFragment.class);
        await("the debtor listed", () -> rows(awaitList(login)).size() == 1);
        assertEquals("Acme Trading B.V.", ((PaymentData) rows(awaitList(login)).get(0)).getHolderName());
    }

    @Test
    public void bankAccountIsSetUpOnTheBackendsPage() throws Exception {
        openOnboardingPayments();
        standins.backend.setAccept(true);
        add(login, R.id.sign2pay_container);
        // Adding this method starts PaymentWebviewActivity for a result rather than opening a
        // fragment.
        ShadowActivity.IntentForResult setup = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(PaymentWebviewActivity.class.getName(), setup.intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the page is built from the captured
        // intent, browsed and awaited finishing. Its result code and intent are then handed back
        // to the login activity as the answer to the original request.
        PaymentWebviewActivity page = Robolectric.buildActivity(PaymentWebviewActivity.class, setup.intent).setup().get();
        browse((WebView) page.findViewById(R.id.webview));
        await("the page closed", page::isFinishing);
        shadowOf(login).receiveResult(setup.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Intent[] started = new Intent[1];
        // After that result the login activity must start MainActivity, and the backend must hold
        // a completed record for the SIGN2PAY method.
        await("MainActivity", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(SIGN2PAY, standins.backend.paymentData().get(0).getString("paymentMethodId"));
        assertEquals("completed", standins.backend.paymentData().get(0).getString("status"));
    }

    /**
     * Answers to requests the user went back from do not stop the app; a found debtor is stored.
     */
    @Test
    public void answersAfterLeavingAreDropped() throws Exception {
        openOnboardingPayments();
        add(login, R.id.on_account_container);
        screen(login, OnAccountRequestFragment.class);
        type(login, R.id.debtor_name, "NOPE-404");
        tapAndLeave(login, tap(login, R.id.request_button), standins.backend, "POST /paymentMethods/on_account/setup");
        // Popping the back stack right after the refused request must still land on the settings
        // screen.
        login.getSupportFragmentManager().popBackStackImmediate();
        screen(login, PaymentSettingsFragment.class);
        add(login, R.id.on_account_container);
        screen(login, OnAccountRequestFragment.class);
        type(login, R.id.debtor_name, "ACME-001");
        tapAndLeave(login, tap(login, R.id.request_button), standins.backend, "POST /paymentMethods/on_account/setup");
        // The refused code stores nothing and the found one stores a single record.
        assertEquals(1, standins.backend.paymentData().size());

        login.getSupportFragmentManager().popBackStackImmediate();
        screen(login, PaymentSettingsFragment.class);
        add(login, R.id.ideal_container);
        // The same pattern runs for the payment data POST made when a bank is picked, and the add
        // screen must still be showing afterwards.
        tapAndLeave(login, () -> pickBank(login, "0031"), standins.backend, "POST /paymentData");
        screen(login, AddPaymentDataFragment.class);
    }
}
