package com.peldafen.passenger.jobs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.VehicleFragment;
import com.peldafen.passenger.views.PickTimeDialog;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen of a signed-in user, with the device at Dam Square in Amsterdam.
 */
public abstract class OrderTestBase extends AppTestBase {

    /**
     * Set by openMainScreen and null until it has run, so helpers that use these fields need it
     * called first.
     */
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;
    protected OrderFragment order;
    protected MapFragment map;

    /**
     * Starts as the app does for a user who logged in before: through the launcher, which also
     * stores the user's company.
     */
    protected void openMainScreen(double latitude, double longitude) throws Exception {
        // Signs in only when no user is stored, so a test that signed in first keeps its own
        // session.
        if (Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId() == null) {
            signIn("anna@example.com", true);
        }
        restartApp();
        // Location permissions, an enabled GPS provider and a last known fix stamped with the
        // current time let the app read the device position at the given coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // LoginActivity acts as the launcher for a stored user. The test waits for the intent it
        // starts and for the company preference it saves, then builds MainActivity from that same
        // intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] started = new Intent[1];
        await("MainActivity", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        await("the company", () -> !Application.getPrefString(R.string.shared_pref_company, "").isEmpty());
        mainController = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        main = mainController.get();
        MainFragment screen = screen(main, MainFragment.class);
        // The order panel is awaited by its tag in MainFragment's child manager, and the map
        // fragment is read from the same manager.
        await("the order panel", () -> screen.getChildFragmentManager().findFragmentByTag("order") != null);
        order = (OrderFragment) screen.getChildFragmentManager().findFragmentByTag("order");
        map = (MapFragment) screen.getChildFragmentManager().findFragmentByTag("map");
        await("a new ride", () -> standins.backend.rides().size() == 1);
    }

    /**
     * What the device's geocoder answers for any point.
     */
    protected void geocoderAnswers(String line, String postalCode, String city, double latitude, double longitude) throws Exception {
        // Builds one Dutch-locale address. Injected into the shadow of MapFragment's private
        // geocoder, it becomes the answer for every point looked up.
        android.location.Address address = new android.location.Address(new Locale("nl", "NL"));
        address.setAddressLine(0, line);
        address.setPostalCode(postalCode);
        address.setLocality(city);
        address.setCountryCode("NL");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        // Reads the geocoder from map, so openMainScreen must have run first; with map null, the
        // field read throws NullPointerException.
        Field geocoder = MapFragment.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(map)).setFromLocation(Collections.singletonList(address));
    }

    /**
     * Searches the place and picks the suggestion whose text starts with the given one.
     */
    protected void pickSuggestion(String query, String suggestion) {
        AutoCompleteTextView search = (AutoCompleteTextView) view(main, R.id.search_location);
        await("the search", () -> search.getAdapter() != null);
        search.requestFocus();
        search.setText(query);
        // position is an array so that the wait lambda can record the matching index.
        int[] position = {-1};
        await("the suggestion " + suggestion, () -> {
            ListAdapter adapter = search.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Matches on the filter's string form of each item, which is also the text the
                // field writes into the box on completion. For example, suggestion Dam Square
                // matches a row Dam Square, Amsterdam.
                if (((android.widget.Filterable) adapter).getFilter().convertResultToString(adapter.getItem(i)).toString().startsWith(suggestion)) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        PlaceFound place = new PlaceFound();
        // An AutocompletePrediction is resolved by a lookup that posts OrderAddressEvent; for any
        // other row there is no event to wait for.
        boolean lookedUp = search.getAdapter().getItem(position[0]) instanceof AutocompletePrediction;
        // Registered before the completion, so an event posted during it is not missed.
        EventBus.getDefault().register(place);
        search.showDropDown();
        search.setListSelection(position[0]);
        search.performCompletion();
        // Done once the box text differs from the query and, for predictions, the address event
        // has arrived.
        await("the picked place", () -> !search.getText().toString().equals(query) && (place.found || !lookedUp));
        // Unregistered so later events do not reach this listener.
        EventBus.getDefault().unregister(place);
        await("the place taken", () -> true);
    }

    /**
     * Hears when a place the app looked up has its address.
     */
    public static class PlaceFound {
        boolean found;

        @Subscribe(threadMode = ThreadMode.MainThread)
        public void onEvent(OrderAddressEvent event) {
            found = true;
        }
    }

    /**
     * Orders up to the summary with the vehicle type at the position.
     */
    protected void openOrderSummary(int vehicle) throws Exception {
        openMainScreen(52.3731, 4.8926);
        orderUpToVehicle();
        confirm();
        visible(main, VehicleFragment.class);
        ListView vehicles = (ListView) view(main, R.id.vehicle_list);
        await("the vehicle types", () -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() >= 2);
        // vehicle is the zero-based row position and is also passed as the id; no row view is
        // given to the click.
        vehicles.performItemClick(null, vehicle, vehicle);
        visible(main, OrderSummaryFragment.class);
    }

    /**
     * Orders up to the summary with the vehicle type at the position, and opens its payment
     * methods.
     */
    protected void openOrderPayments(int vehicle) throws Exception {
        openOrderSummary(vehicle);
        click(main, R.id.summary_payment_methode_container);
        visible(main, PaymentSettingsFragment.class);
    }

    /**
     * Drags the map down from its centre.
     */
    protected void dragMap() {
        View root = map.getView();
        // Presses at the centre, moves 60 and then 120 pixels down over 150 ms and releases there.
        // For a 400 by 800 view, the drag goes from (200, 400) to (200, 520).
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y + 60, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y + 120, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x, y + 120, 0));
    }

    /**
     * Waits until the newest dialog is a PickTimeDialog that is showing; an older or dismissed
     * dialog does not count.
     */
    protected PickTimeDialog timeDialog() {
        await("the time dialog", () -> ShadowDialog.getLatestDialog() instanceof PickTimeDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (PickTimeDialog) ShadowDialog.getLatestDialog();
    }

    protected JSONObject ride() {
        return standins.backend.rides().get(standins.backend.rides().size() - 1);
    }

    protected void confirm() {
        click(main, R.id.confirm_button);
    }

    /**
     * Pickup at Dam Square, a time in the dialog, destination Amsterdam Centraal.
     */
    protected void orderUpToVehicle() throws Exception {
        // Needs openMainScreen first. Each step waits for the screen the next step acts on, such
        // as the confirm caption turning to the destination text before the destination search.
        pickSuggestion("Dam", "Dam Square");
        confirm();
        PickTimeDialog dialog = timeDialog();
        click(dialog.findViewById(R.id.pick_time_confirm));
        await("the destination step", () -> ((android.widget.TextView) view(main, R.id.confirm_button)).getText()
                .toString().equals(main.getString(R.string.button_confirm_destination)));
        pickSuggestion("Centraal", "Amsterdam Centraal");
        confirm();
        // Returns only once the ride holds a destination, so the next confirm moves on from the
        // destination step.
        await("the destination saved", () -> ride().has("destination"));
    }

    /**
     * Finds the fragment as screen() does and also asserts that its root view is visible.
     */
    protected static <F extends Fragment> F visible(MainActivity activity, Class<F> kind) {
        F fragment = screen(activity, kind);
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
        return fragment;
    }
}
