package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.VehicleFragment;
import com.peldafen.passenger.views.PickTimeDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;

import java.time.OffsetDateTime;

import static org.junit.Assert.*;

/**
 * Jobs 15 to 20: choosing pickup, time, destination and vehicle on the main screen.
 */
public class OrderTest extends OrderTestBase {

    @Test
    public void choosesThePickupBySearch() throws Exception {
        openMainScreen(52.3731, 4.8926);
        pickSuggestion("Dam", "Dam Square");
        // Waiting for the arrival time first means the pickup has been resolved before it is
        // confirmed.
        await("the taxi's arrival time", () -> view(main, R.id.arrival_container).getVisibility() == View.VISIBLE);
        confirm();
        timeDialog();
        // The ride stores the picked place: its latitude to within 1e-6 and the place id the
        // suggestion carried.
        JSONObject departure = ride().getJSONObject("departure");
        assertEquals(52.3731, departure.getDouble("latitude"), 1e-6);
        assertEquals("ChIJ-amsterdam-dam", departure.getString("placesId"));
    }

    @Test
    public void noTaxiOnlineHidesTheArrivalTime() throws Exception {
        openMainScreen(52.3731, 4.8926);
        // Switched off after the screen opened but before the pick, so the lookup for the picked
        // place sees no taxis.
        standins.backend.setTaxisOnline(false);
        pickSuggestion("Dam", "Dam Square");
        // Waits for the search field to show the resolved address, then checks that the arrival
        // panel stayed hidden.
        await("the search text", () -> ((TextView) view(main, R.id.search_location)).getText().toString().startsWith("Dam 1"));
        assertEquals(View.GONE, view(main, R.id.arrival_container).getVisibility());
    }

    @Test
    public void choosesThePickupTime() throws Exception {
        openMainScreen(52.3731, 4.8926);
        pickSuggestion("Dam", "Dam Square");
        confirm();
        PickTimeDialog dialog = timeDialog();
        // Two hours ahead in the Belgrade zone. DatePicker months start at zero and Joda's start
        // at one, so March (3) is passed as 2.
        DateTime later = DateTime.now(DateTimeZone.forID("Europe/Belgrade")).plusHours(2);
        ((android.widget.DatePicker) dialog.findViewById(R.id.pick_time_date)).updateDate(later.getYear(), later.getMonthOfYear() - 1, later.getDayOfMonth());
        ((android.widget.TimePicker) dialog.findViewById(R.id.pick_time_time)).setHour(later.getHourOfDay());
        ((android.widget.TimePicker) dialog.findViewById(R.id.pick_time_time)).setMinute(later.getMinuteOfHour());
        click(dialog.findViewById(R.id.pick_time_confirm));
        await("the time saved", () -> ride().has("requestedDate"));
        // The saved date has milliseconds and a numeric offset such as +0100 (pattern XX).
        OffsetDateTime saved = OffsetDateTime.parse(ride().getString("requestedDate"), java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXX"));
        // Compared in whole minutes, because the pickers set only the hour and minute: 10:15:42
        // and 10:15:00 give the same quotient when the millis are divided by 60000.
        assertEquals(later.getMillis() / 60000, saved.toInstant().toEpochMilli() / 60000);
        assertEquals(later.toString("dd MMMM yyyy - HH:mm"), ((TextView) view(main, R.id.loc_time_content)).getText().toString());
    }

    @Test
    public void timeTooEarlyShowsTheNextPossibility() throws Exception {
        openMainScreen(52.3731, 4.8926);
        pickSuggestion("Dam", "Dam Square");
        confirm();
        PickTimeDialog dialog = timeDialog();
        // Raised to 90 minutes after the dialog opened, so confirming the time as shown is
        // refused.
        standins.backend.setMinimalLeadMinutes(90);
        click(dialog.findViewById(R.id.pick_time_confirm));
        String message = dialogMessage();
        // The error starts with the next-possibility text and a space. Nothing is saved, and OK
        // brings the time dialog back.
        assertTrue(message, message.startsWith(main.getString(R.string.error_next_possibility) + " "));
        assertFalse(ride().has("requestedDate"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        timeDialog();
    }

    @Test
    public void ordersNowWithoutADestination() throws Exception {
        openMainScreen(52.3731, 4.8926);
        pickSuggestion("Dam", "Dam Square");
        confirm();
        click(timeDialog().findViewById(R.id.pick_time_now));
        OrderSummaryFragment summary = visible(main, OrderSummaryFragment.class);
        // Ordering now skips the destination and vehicle steps. The summary is flagged instant,
        // and its vehicle maximum is the max_people resource.
        assertTrue(summary.getArguments().getBoolean(main.getString(R.string.isinstant_order)));
        assertEquals(main.getResources().getInteger(R.integer.max_people), summary.getArguments().getInt(main.getString(R.string.vehicle_max)));
        assertTrue(ride().has("requestedDate"));
        assertTrue(ride().isNull("destination"));
    }

    @Test
    public void choosesTheDestinationAndDrawsTheRoute() throws Exception {
        openMainScreen(52.3731, 4.8926);
        orderUpToVehicle();
        assertEquals("ASD", ride().getJSONObject("destination").getString("poiCode"));
        // The route is drawn later, so the test waits for it; the first polyline has exactly two
        // points.
        await("the route", () -> !mapPolylines().isEmpty());
        assertEquals(2, mapPolylines().get(0).getPoints().size());
    }

    /**
     * Reads the polylines from MapFragment's private mMap by reflection. A reflection failure
     * becomes an unchecked exception, so callers need no throws clause.
     */
    private java.util.List<com.google.android.gms.maps.model.Polyline> mapPolylines() {
        try {
            java.lang.reflect.Field field = com.peldafen.passenger.fragments.MapFragment.class.getDeclaredField("mMap");
            field.setAccessible(true);
            return ((com.google.android.gms.maps.GoogleMap) field.get(map)).getPolylines();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void editsThePickupBeforeConfirming() throws Exception {
        openMainScreen(52.3731, 4.8926);
        orderUpToVehicle();
        click(main, R.id.loc_pickup_button);
        // The confirm button's caption changing back to the location text shows that the pickup is
        // being edited again.
        await("the pickup edit", () -> ((TextView) view(main, R.id.confirm_button)).getText()
                .toString().equals(main.getString(R.string.button_confirm_location)));
        pickSuggestion("Rijks", "Rijksmuseum");
        confirm();
        await("the new pickup", () -> "ChIJ-rijksmuseum".equals(ride().optJSONObject("departure").optString("placesId")));
        // Changing the pickup keeps the destination chosen before.
        assertEquals("ASD", ride().getJSONObject("destination").getString("poiCode"));
    }

    @Test
    public void choosesAVehicleType() throws Exception {
        openMainScreen(52.3731, 4.8926);
        orderUpToVehicle();
        confirm();
        VehicleFragment vehicles = visible(main, VehicleFragment.class);
        ListView list = (ListView) view(main, R.id.vehicle_list);
        await("the vehicle types", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // Builds row 1 straight from the adapter. It must read as the van type before it is
        // clicked with position 1 and id 1.
        View van = list.getAdapter().getView(1, null, list);
        assertEquals(main.getString(R.string.van), ((TextView) van.findViewById(R.id.vehicle_type)).getText().toString());
        list.performItemClick(van, 1, 1);
        OrderSummaryFragment summary = visible(main, OrderSummaryFragment.class);
        assertEquals("van", summary.getArguments().getString(main.getString(R.string.bundle_vehicle_type)));
        await("the vehicle type saved", () -> "van".equals(ride().optString("vehicleType")));
        assertNotNull(vehicles);
    }

    @Test
    public void withOneVehicleTypeTheSummaryFollows() throws Exception {
        // Coordinates served with a single vehicle type. After the destination is confirmed, one
        // more confirm leads straight to the summary, and the ride gets type car.
        openMainScreen(52.0894, 5.1100);
        pickSuggestion("Utrecht", "Utrecht Centraal");
        confirm();
        click(timeDialog().findViewById(R.id.pick_time_confirm));
        await("the destination step", () -> ((TextView) view(main, R.id.confirm_button)).getText()
                .toString().equals(main.getString(R.string.button_confirm_destination)));
        pickSuggestion("Rotterdam", "Rotterdam The Hague Airport");
        confirm();
        await("the destination saved", () -> ride().has("destination"));
        confirm();
        visible(main, OrderSummaryFragment.class);
        await("the vehicle type saved", () -> "car".equals(ride().optString("vehicleType")));
    }
}
