/*
 * Robolectric tests of choosing the pickup on the main screen's map, and of what the app does when
 * location is off or its permission is denied. The first two tests open the main screen at a
 * position, queue a geocoder answer, then use the my-location button or a map drag. The chosen
 * address is read from the search field, which shows street, number and city but no postcode. The
 * last two tests prepare the device before signIn, build MainActivity themselves and feed the
 * system's answer back by hand.
 */
package com.peldafen.passenger.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15 on the map: the pickup where the device is, or where the map is dragged to; job 42:
 * location turned off, or its permission refused.
 */
public class PickupOnMapTest extends OrderTestBase {

    private String searchText() {
        return ((TextView) view(main, R.id.search_location)).getText().toString();
    }

    @Test
    public void myLocationButtonPicksUpWhereTheDeviceIs() throws Exception {
        openMainScreen(52.3731, 4.8926);
        geocoderAnswers("Damrak 1", "1012 LG", "Amsterdam", 52.3744, 4.8950);
        click(main, R.id.my_location_button);
        // After confirm and timeDialog, the ride's departure must split "Damrak 1" into streetName
        // "Damrak" and houseNumber "1".
        await("the pickup address", () -> searchText().equals("Damrak 1, Amsterdam"));
        confirm();
        timeDialog();
        assertEquals("Damrak", ride().getJSONObject("departure").getString("streetName"));
        assertEquals("1", ride().getJSONObject("departure").getString("houseNumber"));
    }

    @Test
    public void draggingTheMapPicksUpAtItsCentre() throws Exception {
        openMainScreen(52.3731, 4.8926);
        // The drag waits until the search field is empty and the map view has a width, so it acts
        // on a laid-out map.
        await("the map on the device's location", () -> searchText().isEmpty() && map.getView().getWidth() > 0);
        geocoderAnswers("Rokin 10", "1012 KR", "Amsterdam", 52.3705, 4.8925);
        dragMap();
        await("the pickup address", () -> searchText().equals("Rokin 10, Amsterdam"));
    }

    @Test
    public void locationTurnedOffAsksToTurnItOn() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off before the activity is built.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        signIn("anna@example.com", true);
        main = org.robolectric.Robolectric.buildActivity(com.peldafen.passenger.MainActivity.class).setup().get();
        await("the location settings", () -> shadowOf(main).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest settings = shadowOf(main).getLastIntentSenderRequest();
        // The activity's last intent-sender request is answered as cancelled through its request
        // code, and the location_service_needed dialog must follow.
        shadowOf(main).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.location_service_needed), dialogMessage());
    }

    @Test
    public void refusedLocationPermissionIsNotAskedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("anna@example.com", true);
        main = org.robolectric.Robolectric.buildActivity(com.peldafen.passenger.MainActivity.class).setup().get();
        MainFragment screen = screen(main, MainFragment.class);
        await("the permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The denial (-1, PERMISSION_DENIED) goes straight to the "map" child fragment, with the
        // activity's recorded request code masked to its low byte. The location preference, read
        // with default true, must then be false.
        screen.getChildFragmentManager().findFragmentByTag("map").onRequestPermissionsResult(
                shadowOf(main).getLastRequestedPermission().requestCode & 0xff, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertFalse(Application.getPrefBool(R.string.shared_pref_location, true));
    }
}
