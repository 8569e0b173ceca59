/*
 * Shows the active ride's details and lets the user cancel it. The first data comes from the
 * fragment arguments in onActivityCreated; later data arrives as RideDataEvent while the fragment
 * is resumed, because it registers on the EventBus in onResume and unregisters in onPause. Both
 * paths go through show, which also stores the ride that cancelRide later uses. Cancelling posts
 * CancelPollerEvent and cancels the ride through an Order built from the ride's order id. Whether
 * that succeeds or fails, it then asks the parent ActiveRideFragment to refresh.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.RideDataEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Data panel of the active ride: status, addresses, driver and taxi, kept up to date by the
 * RideDataEvent of every poll. A ride that is not yet driving can be cancelled here.
 */
public class RideDataFragment extends BaseFragment {

    private TextView mStatus;
    private TextView mPickup;
    private TextView mDestination;
    private TextView mDriver;
    private TextView mVehicle;
    private View mCancel;

    /**
     * Holds the last ride passed to show, and cancelRide reads its order id. A null ride leaves
     * the status null, which hides the cancel button, so the button only shows while this is set.
     */
    private Ride mRide;

    public static RideDataFragment getInstance() {
        return new RideDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ride_data, container, false);
        mStatus = (TextView) root.findViewById(R.id.ride_data_status);
        mPickup = (TextView) root.findViewById(R.id.ride_data_pickup);
        mDestination = (TextView) root.findViewById(R.id.ride_data_destination);
        mDriver = (TextView) root.findViewById(R.id.ride_data_driver);
        mVehicle = (TextView) root.findViewById(R.id.ride_data_vehicle);
        mCancel = root.findViewById(R.id.ride_data_cancel);
        // The cancel goes ahead only after a yes in the confirmation dialog; no closes the dialog
        // and does nothing.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.cancel_ride_question)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelRide();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing arguments become an empty bundle, so every value reads as null and show blanks
        // the fields instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        show((Ride) args.getSerializable(getString(R.string.bundle_ride)),
                (Driver) args.getSerializable(getString(R.string.bundle_driver)),
                (Vehicle) args.getSerializable(getString(R.string.bundle_vehicle)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered checks keep register and unregister balanced across repeated resume and
        // pause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(RideDataEvent event) {
        // Skips the update when the view is gone, because show writes to the view's text fields.
        if (getView() != null) {
            show(event.mRide, event.mDriver, event.mVehicle);
        }
    }

    private void show(Ride ride, Driver driver, Vehicle vehicle) {
        mRide = ride;
        String status = ride == null ? null : ride.getStatus();
        mStatus.setText(statusText(status));
        mPickup.setText(ride == null ? null : addressText(ride.getDeparture()));
        mDestination.setText(ride == null ? null : addressText(ride.getDestination()));
        // trim drops the edge space when a name part is empty; for example, first name Anna and an
        // empty last name give "Anna " and then "Anna".
        mDriver.setText(driver == null ? null : String.format("%s %s", driver.getFirstName(), driver.getLastName()).trim());
        mVehicle.setText(vehicle == null ? null : String.format("%s %s - %s", vehicle.getBrand(), vehicle.getModel(), vehicle.getLicensePlate()));
        // Cancelling is offered only in the processing, matching and accepted statuses; any other
        // status, null included, hides the button.
        mCancel.setVisibility("processing".equals(status) || "matching".equals(status) || "accepted".equals(status)
                ? View.VISIBLE : View.GONE);
    }

    private static String addressText(Address address) {
        if (address == null) {
            return null;
        }
        // The street form needs both street and city, and a missing house number leaves an empty
        // slot: street Dam and city Amsterdam with no number give "Dam , Amsterdam". Otherwise the
        // international alias is shown.
        if (address.getStreetName() != null && address.getCity() != null) {
            return String.format("%s %s, %s", address.getStreetName(),
                    address.getHouseNumber() != null ? address.getHouseNumber() : "", address.getCity());
        }
        return address.getInternationalAlias();
    }

    private int statusText(String status) {
        if ("accepted".equals(status)) return R.string.ride_accepted;
        if ("active".equals(status)) return R.string.ride_active;
        if ("started".equals(status)) return R.string.ride_started;
        if ("completed".equals(status)) return R.string.ride_completed;
        // Every status that starts with canceled maps to the same text.
        if (status != null && status.startsWith("canceled")) return R.string.ride_canceled;
        // Null, processing, matching and any unknown status all fall through to the matching text.
        return R.string.ride_matching;
    }

    /**
     * Polling stops while the order cancels the ride; then the ride screen polls again at once,
     * so it shows the ride's new status.
     */
    private void cancelRide() {
        EventBus.getDefault().post(new CancelPollerEvent());
        showLoader("loading");
        Map<String, Object> order = new HashMap<>();
        // Only the id is set on the order object, which is all cancelRides is given to identify
        // the order.
        order.put("id", mRide.getOrderId());
        Order rideOrder = Backend.getDefault().getOrderManager().getOrderRepository().createObject(order);
        rideOrder.cancelRides(new ArrayList<>(Collections.singletonList(mRide)), new VoidCallback() {
            @Override
            public void onSuccess() {
                hideLoader("loading");
                refreshRide();
            }

            // The error path also closes the loader and refreshes the ride, so the panel does not
            // stay on the loader after a failure.
            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                showError(t);
                refreshRide();
            }
        });
    }

    private void refreshRide() {
        // Does nothing unless the parent is an ActiveRideFragment; under any other parent, nothing
        // refreshes the ride after a cancel.
        if (getParentFragment() instanceof ActiveRideFragment) {
            ((ActiveRideFragment) getParentFragment()).updateData();
        }
    }
}
