/*
 * Follows one ordered ride on the ride screen while standins.backend changes its status, the
 * driver's position or whether the ride exists. openRide reaches the screen the way a user does:
 * through the drawer's reservations entry, then a tap on the ride in the expandable list. It sets
 * the fields main and active, which the helpers use to read the title, text views and map. Time
 * moves by idling the main looper, and polls counts the active-data requests the backend has
 * logged. With these the tests check when polling happens, when it stops and how it slows after a
 * failure.
 */
package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.RideDataFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 33 and 34: track a ride, and cancel it while it is not yet driving.
 */
public class ActiveRideTest extends AppTestBase {

    private MainActivity main;
    private ActiveRideFragment active;

    /**
     * Opens the ride from the overview, as the user does.
     */
    private void openRide(String rideId, int group) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen(main, MainFragment.class);
        ((NavigationView) view(main, R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_reservations, 0);
        screen(main, OrdersOverviewFragment.class);
        ExpandableListView list = (ExpandableListView) view(main, R.id.orders_overview_list);
        // The packed position encodes the group and child 0. Mapping it to a flat position and
        // back gives the same value only once that child row is in the list, which is what the
        // wait checks.
        long child = ExpandableListView.getPackedPositionForChild(group, 0);
        await("the ride in the list", () -> list.getExpandableListAdapter() != null
                && list.getExpandableListPosition(list.getFlatListPosition(child)) == child);
        RidesAdapter rides = (RidesAdapter) list.getExpandableListAdapter();
        // The group index is chosen by the caller, and the row under it must be the ride just
        // ordered before it is tapped.
        assertEquals(rideId, rides.getChild(group, 0).getId());
        list.performItemClick(null, list.getFlatListPosition(child), 0);
        active = screen(main, ActiveRideFragment.class);
        await("the ride's data", () -> active.getChildFragmentManager().findFragmentById(R.id.data_container) instanceof RideDataFragment
                && active.getChildFragmentManager().findFragmentById(R.id.data_container).getView() != null);
        // The first poll has finished once the loader named loading is hidden, so tests start
        // counting from a settled state.
        await("the first poll", () -> !main.getLoaderView().isShowing("loading"));
    }

    private String title() {
        return ((TextView) active.getView().findViewById(R.id.toolbar_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) active.getView().findViewById(id)).getText().toString();
    }

    /**
     * Lets the time of one poll interval pass.
     */
    private static void nextPoll(int seconds) {
        // Robolectric runs every main-looper task that falls due within the given seconds. The
        // tests pass 31 and expect one new poll per step in the normal case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        await("the poll", () -> true);
    }

    private long polls(String rideId) {
        return standins.backend.requests().stream().filter(r -> r.equals("GET /rides/" + rideId + "/activeData")).count();
    }

    private GoogleMap map() {
        MapFragment map = (MapFragment) active.getChildFragmentManager().findFragmentById(R.id.map_container);
        // mMap is private to MapFragment, so it is read by reflection; if the field is missing,
        // the error is rethrown as an IllegalStateException.
        try {
            Field field = MapFragment.class.getDeclaredField("mMap");
            field.setAccessible(true);
            return (GoogleMap) field.get(map);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void tracksTheRide() throws Exception {
        signIn("anna@example.com", true);
        String ride = placeOrder(45);
        // The ride is accepted before the screen opens, so the first poll already brings the
        // driver and vehicle.
        standins.backend.dispatch(ride, "accepted");
        openRide(ride, 1);
        await("the reserved title", () -> title().equals(main.getString(R.string.title_reservation)));
        await("the driver", () -> text(R.id.ride_data_driver).equals("Johan de Vries"));
        assertEquals("Toyota Prius - 12-TX-34", text(R.id.ride_data_vehicle));
        assertEquals(main.getString(R.string.ride_accepted), text(R.id.ride_data_status));

        standins.backend.dispatch(ride, "active");
        // The new position reaches the app only on the next poll, so the check waits for a marker
        // at exactly these coordinates.
        standins.backend.moveTaxi(ride, 52.3650, 4.9000);
        nextPoll(31);
        await("the underway title", () -> title().equals(main.getString(R.string.title_underway)));
        await("the taxi on the map", () -> map().getMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(52.3650, 4.9000))));
    }

    @Test
    public void titleFollowsTheStatusAndPollingEndsWithTheRide() throws Exception {
        signIn("anna@example.com", true);
        String ride = placeOrder(45);
        openRide(ride, 1);
        await("the pending title", () -> title().equals(main.getString(R.string.title_pending)));
        standins.backend.dispatch(ride, "started");
        nextPoll(31);
        await("the started title", () -> title().equals(main.getString(R.string.title_to_destination)));
        standins.backend.dispatch(ride, "canceled_driver");
        nextPoll(31);
        await("the canceled title", () -> title().equals(main.getString(R.string.title_canceled)));
        // After the canceled status, two more 31 s steps add no activeData requests, which shows
        // that polling has stopped.
        long polled = polls(ride);
        nextPoll(31);
        nextPoll(31);
        assertEquals(polled, polls(ride));
    }

    @Test
    public void failingPollsWaitLonger() throws Exception {
        signIn("anna@example.com", true);
        String ride = placeOrder(45);
        openRide(ride, 1);
        await("the first poll", () -> polls(ride) == 1);
        // Deleting the ride makes the next poll fail. Its error dialog must be dismissed before
        // the longer wait is checked.
        standins.backend.deleteRide(ride);
        nextPoll(31);
        await("a failing poll", () -> polls(ride) == 2);
        assertNotNull(dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Trace: one 31 s step after the failure gives 31 s, short of 60, so there are still 2
        // polls. The next step reaches 62 s and brings poll 3.
        nextPoll(31);
        assertEquals(2, polls(ride));
        nextPoll(31);
        await("the poll after 60 s", () -> polls(ride) == 3);
    }

    @Test
    public void cancelsTheRide() throws Exception {
        signIn("anna@example.com", true);
        String ride = placeOrder(45);
        standins.backend.dispatch(ride, "accepted");
        openRide(ride, 1);
        await("the cancel button", () -> active.getView().findViewById(R.id.ride_data_cancel).getVisibility() == View.VISIBLE);
        click(active.getView().findViewById(R.id.ride_data_cancel));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        await("the canceled title", () -> title().equals(main.getString(R.string.title_canceled)));
        // Only one ride was ordered, so the backend's first ride is this one, and it must now
        // carry the passenger-cancel status.
        assertEquals("canceled_passenger", standins.backend.rides().get(0).getString("status"));
        assertEquals(View.GONE, active.getView().findViewById(R.id.ride_data_cancel).getVisibility());
    }

    @Test
    public void startedRideCannotBeCanceled() throws Exception {
        signIn("anna@example.com", true);
        String ride = placeOrder(45);
        standins.backend.dispatch(ride, "accepted");
        openRide(ride, 1);
        await("the cancel button", () -> active.getView().findViewById(R.id.ride_data_cancel).getVisibility() == View.VISIBLE);
        // The status moves to started after the button shows and before the tap, so the app still
        // offers cancel and must show the backend's refusal text.
        standins.backend.dispatch(ride, "started");
        click(active.getView().findViewById(R.id.ride_data_cancel));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A ride that is started cannot be canceled", dialogMessage());
        await("the started title", () -> title().equals(main.getString(R.string.title_to_destination)));
        // Once the started status is shown, the cancel button must be hidden.
        assertEquals(View.GONE, active.getView().findViewById(R.id.ride_data_cancel).getVisibility());
        assertEquals("started", standins.backend.rides().get(0).getString("status"));
    }
}
