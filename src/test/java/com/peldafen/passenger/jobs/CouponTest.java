/*
 * Drives CouponFragment inside MainActivity. openCoupon waits for the main screen to settle, then
 * pushes the coupon screen over it on the back stack with a price argument. validate types a code,
 * taps validate and waits for the answer. An accepted code shows the discounted price and, on use,
 * posts one CouponEvent, which the Coupons subscriber collects from the EventBus before the main
 * screen returns. Refused codes are reported in the field's hint. The last test checks that an
 * answer arriving after the screen is left is dropped.
 */
package com.peldafen.passenger.jobs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.fragments.CouponFragment;
import com.peldafen.passenger.fragments.MainFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import static org.junit.Assert.*;

/**
 * Job 23: the coupon screen, opened with the price of the ride as the order summary would.
 */
public class CouponTest extends AppTestBase {

    private MainActivity main;

    /**
     * Registered on the default EventBus only by the test that needs it; used keeps each
     * CouponEvent in the order it arrived.
     */
    public static class Coupons {
        final List<CouponEvent> used = new ArrayList<>();

        @Subscribe
        public void onEvent(CouponEvent event) {
            used.add(event);
        }
    }

    /**
     * Opens the screen in touch mode, a finger user's normal state.
     */
    private CouponFragment openCoupon(String price) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment screen = screen(main, MainFragment.class);
        // The order panel shows its loader until it has a new ride; hidden later, it would hide
        // the coupon's loader, which has the same name.
        await("the order panel's ride", () -> screen.getChildFragmentManager().findFragmentByTag("order") != null
                && !main.getLoaderView().isShowing("loading"));
        CouponFragment coupon = new CouponFragment();
        Bundle args = new Bundle();
        args.putString(main.getString(R.string.bundle_price), price);
        coupon.setArguments(args);
        // Adding to the back stack means leaving the coupon screen returns to MainFragment, which
        // the tests check.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, coupon).addToBackStack(null).commit();
        return screen(main, CouponFragment.class);
    }

    private TextView validate(String code) {
        TextView field = (TextView) view(main, R.id.code);
        field.requestFocus();
        field.setText(code);
        // The validate button is awaited because it is expected to appear only after a code has
        // been typed.
        await("the validate button", () -> view(main, R.id.button_validate).getVisibility() == View.VISIBLE);
        click(main, R.id.button_validate);
        await("the answer", () -> !main.getLoaderView().isShowing("loading"));
        return field;
    }

    @Test
    public void validCodeGivesTheDiscountedPrice() throws Exception {
        signIn("anna@example.com", true);
        Coupons coupons = new Coupons();
        EventBus.getDefault().register(coupons);
        openCoupon("2000");
        // The code has spaces around it and is in lower case, and it must still be accepted.
        validate(" welcome15 ");
        assertEquals(View.VISIBLE, view(main, R.id.bottom_container).getVisibility());
        // Trace: the price 2000 becomes 1700, shown with two decimals as 17.00 after the currency
        // sign, while the event carries 1700 as is.
        assertEquals(main.getString(R.string.currency) + " 17.00", ((TextView) view(main, R.id.discounted_price)).getText().toString());
        click(main, R.id.button_use);
        assertEquals(1, coupons.used.size());
        assertEquals(1700f, coupons.used.get(0).getDiscountedPrice(), 0.001f);
        assertEquals("5a1c0e2f9b8d4c0012000301", coupons.used.get(0).getCouponId());
        screen(main, MainFragment.class);
    }

    /**
     * Unknown, depleted, expired and already used codes each say so in the field.
     */
    @Test
    public void refusedCodesSayWhy() throws Exception {
        signIn("anna@example.com", true);
        // An order carrying a coupon id is placed first; the FIVEOFF case expects the already-used
        // message.
        placeOrder(60, "5a1c0e2f9b8d4c0012000302");
        openCoupon("2000");
        String[][] cases = {{"NOSUCHCODE", main.getString(R.string.coupon_unavailable)},
                {"LAUNCH", main.getString(R.string.coupon_depleted)},
                {"SUMMER2015", main.getString(R.string.coupon_expired)},
                {"FIVEOFF", main.getString(R.string.coupon_already_used)}};
        for (String[] refused : cases) {
            TextView field = validate(refused[0]);
            // The code is the assertion message, so a failure names its case. Each refused code
            // must clear the text, show its reason as the hint and keep the bottom panel hidden.
            assertEquals(refused[0], refused[1], field.getHint().toString());
            assertEquals("", field.getText().toString());
            assertEquals(View.GONE, view(main, R.id.bottom_container).getVisibility());
        }
    }

    /**
     * A coupon answered after the user went back does not stop the app.
     */
    @Test
    public void answerAfterLeavingIsDropped() throws Exception {
        signIn("anna@example.com", true);
        openCoupon("2000");
        TextView field = (TextView) view(main, R.id.code);
        field.requestFocus();
        field.setText("WELCOME15");
        await("the validate button", () -> view(main, R.id.button_validate).getVisibility() == View.VISIBLE);
        // The request GET /coupon ties the tap to the coupon check. The test passes if the app
        // returns to MainFragment without stopping.
        tapAndLeave(main, tap(main, R.id.button_validate), standins.backend, "GET /coupon");
        screen(main, MainFragment.class);
    }
}
