package com.peldafen.passenger;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.facebook.login.LoginManager;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.google.android.gms.auth.api.GoogleSignInApi;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.managers.NavigationManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import standin.HttpStandin;
import standin.Standins;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against fresh stand-in servers, with the app's process-wide state cleared, as
 * after a new start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Fresh for each test: made in startStandins after the app restart, stopped in stopStandins.
     */
    protected Standins standins;

    /**
     * Shown dialogs up to this one were read by dialogMessage.
     */
    private static int dialogsRead;

    /**
     * The device starts with no Facebook or Google account; an app restart keeps them.
     */
    @Before
    public void startStandins() throws Exception {
        LoginManager.getInstance().setAccount(null, null, null);
        GoogleSignInApi.signIn(null);
        // Each test counts only the dialogs shown within it.
        dialogsRead = 0;
        restartApp();
        standins = new Standins(RuntimeEnvironment.getApplication());
    }

    /**
     * Clears what the app holds in memory, as a new start of its process does; what it stored
     * on the device stays.
     */
    protected static void restartApp() throws ReflectiveOperationException {
        // These static fields hold process-wide state. Reflection lets private ones be cleared
        // too.
        reset(EventBus.class, "defaultInstance", null);
        reset(NavigationManager.class, "sInstance", null);
        reset(BackgroundExecutor.class, "sScheduler", null);
        for (String field : new String[]{"sharedPref", "mAllPaymentMethods", "mAllPaymentData", "mBanks"}) {
            reset(Application.class, field, null);
        }
        Braintree.accept(false, null);
        // setAccessible allows the constructor to be called even if it is not public. The new
        // instance replaces DEFAULT.
        Constructor<Backend> backend = Backend.class.getDeclaredConstructor(String.class, String.class);
        backend.setAccessible(true);
        reset(Backend.class, "DEFAULT", backend.newInstance("YOUR_API_KEY", "YOUR_COMPANY_ID"));
    }

    @After
    public void stopStandins() {
        standins.stop();
    }

    /**
     * Sets a static field whatever its access, so a null value clears it. A wrong name throws
     * NoSuchFieldException.
     */
    private static void reset(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, while the servers and background threads
     * work: each pass moves its clock 10 ms and sleeps 10 ms. It gives up after 1000 passes, 10 s
     * of the app's clock and at least as much real time, so a step due within 10 s comes however
     * slow the machine is.
     */
    public static void await(String what, BooleanSupplier condition) {
        // The condition is checked after each idle, so one already true passes on the first check.
        // Pass 0 through pass 1000 make 1001 checks, about 10 s of clock, before the failure.
        for (int pass = 0; true; pass++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (pass == 1000) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The result of a callback-style call of the app.
     */
    public static class Result<T> implements ObjectCallback<T>, VoidCallback {
        /**
         * Holds a one-element array on success and the Throwable on error. A successful null
         * result therefore differs from no outcome yet.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override
        public void onSuccess(T object) {
            outcome.set(new Object[]{object});
        }

        @Override
        public void onSuccess() {
            outcome.set(new Object[]{null});
        }

        @Override
        public void onError(Throwable t) {
            outcome.set(t);
        }

        @SuppressWarnings("unchecked")
        public T get() {
            // Waits for any outcome; an error becomes an AssertionError with the error as its
            // cause.
            await("a result", () -> outcome.get() != null);
            if (outcome.get() instanceof Throwable) {
                throw new AssertionError("Failed", (Throwable) outcome.get());
            }
            // Unwraps the one-element array, so a successful null comes back as null.
            return (T) ((Object[]) outcome.get())[0];
        }

        public Throwable error() {
            await("an error", () -> outcome.get() != null);
            if (!(outcome.get() instanceof Throwable)) {
                fail("Succeeded where an error was expected");
            }
            return (Throwable) outcome.get();
        }
    }

    /**
     * Registers a password user through the app's user manager, which logs it in; with
     * verified, the phone is verified with the code the backend sent.
     */
    protected User signIn(String email, boolean verified) {
        // Every user gets the same name, password and phone; only the email tells them apart.
        Result<User> registered = new Result<>();
        Backend.getDefault().getUserManager().registerUser("Anna", "de Wit", email, "secret123", "+31612345678", registered);
        User user = registered.get();
        if (verified) {
            Result<User> verify = new Result<>();
            user.verifyPhone(standins.backend.phoneCode(email), verify);
            verify.get();
        }
        return user;
    }

    /**
     * An account with a verified phone that this device is not logged in with.
     */
    protected void existingAccount(String email) throws Exception {
        // Logging out and then restarting drops the user that the app still holds in memory.
        signIn(email, true);
        Result<Void> out = new Result<>();
        Backend.getDefault().getUserManager().logout(out);
        out.get();
        restartApp();
    }

    /**
     * Orders a ride paid in cash through the app's order manager, for a pickup at Dam Square the
     * given minutes from now, with a coupon if one is given; returns the ride's id.
     */
    protected String placeOrder(int minutesFromNow) throws Exception {
        return placeOrder(minutesFromNow, null);
    }

    protected String placeOrder(int minutesFromNow, String couponId) throws Exception {
        Result<Ride> newRide = new Result<>();
        Backend.getDefault().getOrderManager().newRide(newRide, true);
        Ride ride = newRide.get();
        ride.setDeparture(new Address(52.3731, 4.8926, "ChIJ-amsterdam-dam", "Dam 1, 1012 JS Amsterdam"));
        // Written in the same yyyy-MM-dd HH:mm form as PickTimeDialog's requestedDate.
        ride.setRequestedDate(DateTime.now(DateTimeZone.forID("Europe/Belgrade")).plusMinutes(minutesFromNow).toString("yyyy-MM-dd HH:mm"));
        ride.setVehicleType("car");
        ride.setCouponId(couponId);
        Result<Void> saved = new Result<>();
        ride.save(saved);
        saved.get();
        Payment payment = Backend.getDefault().getPaymentManager().newPayment("5a1c0e2f9b8d4c0012000101", null, ride.getOrderId(), "0");
        Result<Payment> posted = new Result<>();
        Backend.getDefault().getOrderManager().getOrderRepository().postPayment(ride.getOrderId(), payment, posted);
        Result<Payment> paid = new Result<>();
        // Processed by the id of the payment that the server returned on posting.
        posted.get().process(posted.get().getId(), paid);
        paid.get();
        Result<Order> processed = new Result<>();
        Backend.getDefault().getOrderManager().getCurrentOrder().process(ride.getOrderId(), processed);
        processed.get();
        return ride.getId();
    }

    // ---------------------------------------------------------------- the screen

    public static void click(View view) {
        // performClick returns false when no click listener is set; without this check the click
        // would do nothing and the test would go on.
        if (!view.performClick()) {
            throw new AssertionError("Nothing handles a click on " + view);
        }
        // The condition holds at once, so this idles one 10 ms step and runs the work the click
        // posted.
        await("the click", () -> true);
    }

    public static void click(FragmentActivity activity, int id) {
        click(view(activity, id));
    }

    /**
     * Taps and goes back at once, so the screen is gone when the server's answer to the given
     * request comes; the app then handles that answer.
     */
    public static void tapAndLeave(FragmentActivity activity, Runnable tap, HttpStandin server, String request) {
        // Counted before the tap, so matching requests sent earlier do not end the wait.
        int before = java.util.Collections.frequency(server.requests(), request);
        tap.run();
        // Leaves the screen before the request's answer can arrive.
        activity.getSupportFragmentManager().popBackStackImmediate();
        await("the request " + request, () -> java.util.Collections.frequency(server.requests(), request) > before);
        int[] passes = {0};
        // Nothing visible marks the answer as handled, so this waits 51 passes, 510 ms of clock,
        // for it.
        await("the answer", () -> ++passes[0] > 50);
    }

    public static Runnable tap(FragmentActivity activity, int id) {
        // Unlike click, this neither checks the click's result nor waits afterwards.
        return () -> view(activity, id).performClick();
    }

    public static void type(FragmentActivity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
        await("the typing", () -> true);
    }

    /**
     * Types into a field as the user does: the field gets the focus, then hands it on.
     */
    public static void typeAndLeave(FragmentActivity activity, int id, String text) {
        View field = view(activity, id);
        // Taking and then clearing the focus fires the field's focus-change listeners, as when a
        // user leaves it.
        field.requestFocus();
        ((TextView) field).setText(text);
        field.clearFocus();
        await("the typing", () -> true);
    }

    public static View view(FragmentActivity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + activity.getResources().getResourceEntryName(id));
        }
        return view;
    }

    /**
     * The screen in the activity's container, once it is one of the given kind.
     */
    public static <F extends Fragment> F screen(FragmentActivity activity, Class<F> kind) {
        // Waits for the fragment's view too, so a screen that is added but not yet created is not
        // returned.
        await(kind.getSimpleName(), () -> kind.isInstance(activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)) && activity.getSupportFragmentManager()
                .findFragmentById(R.id.container).getView() != null);
        return kind.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /**
     * The message of the newest alert dialog, no progress dialog, once one that this has not
     * read shows.
     */
    public static String dialogMessage() {
        Dialog[] alert = new Dialog[1];
        await("a new dialog", () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searches newest first, and only among unread dialogs. For example, with 3 shown and
            // dialogsRead at 1, index 2 is checked, then index 1. Reading one marks every earlier
            // dialog as read.
            for (int i = shown.size() - 1; i >= dialogsRead; i--) {
                Dialog dialog = shown.get(i);
                if ((dialog instanceof android.support.v7.app.AlertDialog || dialog instanceof android.app.AlertDialog)
                        && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                    alert[0] = dialog;
                    dialogsRead = i + 1;
                    return true;
                }
            }
            return false;
        });
        // Null when the dialog has no message view.
        TextView message = alert[0].findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * No alert dialog shows.
     */
    public static void assertNoAlert() {
        // Checks every dialog shown in this test, whether dialogMessage read it or not.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ((dialog instanceof android.support.v7.app.AlertDialog || dialog instanceof android.app.AlertDialog)
                    && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                fail("An alert shows");
            }
        }
    }

    /**
     * Taps a button of the dialog on top and closes it.
     */
    public static void dialogButton(int which) {
        // The newest dialog must be an alert dialog; anything else fails the cast. which takes a
        // DialogInterface button constant.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        click(button);
    }
}
