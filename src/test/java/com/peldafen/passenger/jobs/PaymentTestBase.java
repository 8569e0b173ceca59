package com.peldafen.passenger.jobs;

import android.webkit.WebView;
import android.widget.ListView;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.views.DialogAddPayment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * The payment screens of a signed-in user, with a WebView that loads its pages from the
 * stand-in servers as a browser would.
 */
@Config(shadows = PaymentTestBase.PageWebView.class)
public abstract class PaymentTestBase extends OrderTestBase {

    protected static final String ADYEN_CARD = "5a1c0e2f9b8d4c0012000104";
    protected static final String IDEAL = "5a1c0e2f9b8d4c0012000106";
    protected static final String PAYPAL_ADYEN = "5a1c0e2f9b8d4c0012000107";
    protected static final String ON_ACCOUNT = "5a1c0e2f9b8d4c0012000109";
    protected static final String SIGN2PAY = "5a1c0e2f9b8d4c0012000110";

    protected LoginActivity login;

    /**
     * A WebView whose posted form is kept, since Robolectric's WebView keeps only loaded URLs.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Set only by postUrl; browse() prefers it over the last loaded URL.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Keeps the form instead of loading anything, so browse() is the one that sends it.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * Onboarding: a user who registered leaves phone verification for the payment settings.
     */
    protected PaymentSettingsFragment openOnboardingPayments() throws Exception {
        // Signs in only when no user is current, so a test may sign in first without being signed
        // in twice.
        if (Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId() == null) {
            signIn("anna@example.com", false);
        }
        restartApp();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen(login, ValidatePhoneNumberFragment.class);
        // The CancelEvent moves from phone verification on to the payment settings.
        EventBus.getDefault().post(new CancelEvent());
        PaymentSettingsFragment settings = screen(login, PaymentSettingsFragment.class);
        // Returns only once the list has rows, so callers may read or click it at once.
        awaitList(login);
        return settings;
    }

    /**
     * Ordering: the payment method of the order summary, for a ride by van at its fixed price.
     */
    protected void openOrderPayments() throws Exception {
        openOrderPayments(1);
        awaitList(main);
    }

    protected static ListView awaitList(android.support.v4.app.FragmentActivity activity) {
        ListView list = (ListView) view(activity, R.id.payment_mothodlist);
        // The list only counts as ready when it has at least one item, which may be the footer
        // alone.
        await("the payment list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * The list's rows, without its footer.
     */
    protected static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        // Only footer views are subtracted, on the basis that they come last in the adapter.
        // Example: 3 items with 1 footer give 2 rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * The list's footer opens the screen to add a method; the one for the method's container
     * goes on past the explainer when there is one.
     */
    protected static void add(android.support.v4.app.FragmentActivity activity, int container) {
        click(activity, R.id.payment_add);
        AddPaymentDataFragment screen = screen(activity, AddPaymentDataFragment.class);
        await("the methods", () -> screen.getView().findViewById(container).getVisibility() == android.view.View.VISIBLE);
        click(activity, container);
        // Some containers open an explainer dialog first. Its yes button is pressed only when that
        // dialog is showing and has one.
        if (ShadowDialog.getLatestDialog() instanceof DialogAddPayment && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.yes) != null) {
            click(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
        }
    }

    /**
     * Stores payment data for the signed-in user through the app's data layer.
     */
    protected static PaymentData store(String methodId, String status, Map<String, Object> data) {
        PaymentData paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository()
                .createObject(new HashMap<String, Object>());
        paymentData.setPaymentMethodId(methodId);
        paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
        paymentData.setStatus(status);
        // The data map is copied, so later changes to the caller's map are not saved.
        paymentData.setData(new HashMap<>(data));
        Result<Void> saved = new Result<>();
        paymentData.save(saved);
        // Reads the save's outcome before the record is returned.
        saved.get();
        return paymentData;
    }

    /**
     * Takes alternating keys and values. Keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its last value.
     */
    protected static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    protected JSONObject stored(String id) {
        for (JSONObject record : standins.backend.paymentData()) {
            if (record.optString("id").equals(id)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Browses as the WebView would: sends its form or loads its page, follows the pages'
     * redirects, and hands each link the app may take over to its WebViewClient.
     */
    protected static void browse(WebView webView) throws Exception {
        PageWebView page = (PageWebView) shadowOf(webView);
        // Waits for the WebView to post a form or load a URL, whichever it does.
        await("a page", () -> page.postedUrl != null || page.getLastLoadedUrl() != null);
        String url = page.postedUrl != null ? page.postedUrl : page.getLastLoadedUrl();
        byte[] form = page.postedData;
        while (true) {
            String next = fetch(url, form);
            // Only the first request carries the form; every redirect after it is a GET.
            form = null;
            if (next == null) {
                return;
            }
            // If the client takes over the link, the page is not fetched, just as in a real
            // WebView.
            if (page.getWebViewClient().shouldOverrideUrlLoading(webView, next)) {
                await("the link handled", () -> true);
                return;
            }
            url = next;
        }
    }

    /**
     * Loads the page and answers the address it redirects to, if any.
     */
    protected static String fetch(String url, byte[] form) throws Exception {
        // The connection follows ordinary HTTP redirects itself; fetch() only reports redirects
        // made by a meta refresh.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
        }
        // Status codes of 400 and up are read from the error stream, so a refusal page is still
        // checked for its redirect.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        // Matches only a zero-delay refresh, and only its first occurrence is used.
        Matcher refresh = Pattern.compile("content=\"0;url=([^\"]+)\"").matcher(body.toString(StandardCharsets.UTF_8.name()));
        // The address sits in an HTML attribute, so "&amp;" is turned back into "&". Example:
        // "?a=1&amp;b=2" becomes "?a=1&b=2".
        return refresh.find() ? refresh.group(1).replace("&amp;", "&") : null;
    }
}
