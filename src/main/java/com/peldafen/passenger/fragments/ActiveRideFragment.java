package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.RideDataEvent;
import com.peldafen.passenger.views.MenuToolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/**
 *
 * Fragment that handles and shows the current status of the passenger.
 * Shows data from rides that are active.
 *
 */
public class ActiveRideFragment extends BaseFragment {

    // Root layout
    private ViewGroup mRootView;
    // Data container fragment
    private RideDataFragment mDataFragment;
    // Map fragment
    private MapFragment mMapFragment;
    // Runnable used to poll the backend
    private Runnable mPoller;
    /**
     * Whether the poll chain runs: a reply that comes after it was stopped does not post the next
     * poll.
     */
    private boolean mPolling;
    // Toolbar
    private MenuToolbar mMenuToolbar;

    // Ride to be displayed
    private Ride mRide;

    // Driver to be displayed
    private Driver mDriver;
    private Vehicle mVehicle;



    //***************************** INITIALIZATION ******************************


    public ActiveRideFragment() {}


    // Get instance
    public static ActiveRideFragment getInstance() {

        return new ActiveRideFragment();
    }


    //************************* LIFE CYCLE EVENTS *****************************


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // onCreate expects arguments to be set; getArguments() returning null would throw here. A
        // ride already held is kept over the bundle's copy.
        if (mRide == null && getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
            mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
        }

        // Create Data Fragment, that will hold the ride information and display
        mDataFragment = RideDataFragment.getInstance();
        Bundle dataArguments = new Bundle();
        // Only non-null values go into the child's arguments, so RideDataFragment must handle a
        // missing ride, driver or vehicle.
        if (mRide != null) {
            dataArguments.putSerializable(getString(R.string.bundle_ride), mRide);
        }
        if (mDriver != null) {
            dataArguments.putSerializable(getString(R.string.bundle_driver), mDriver);
        }
        if (mVehicle != null) {
            dataArguments.putSerializable(getString(R.string.bundle_vehicle), mVehicle);
        }
        mDataFragment.setArguments(dataArguments);


        // Create the Map Fragment, that will hold the map
        mMapFragment = MapFragment.getInstance();

        Bundle mapArguments = new Bundle();
        // The map is created with "functionalMap" false for this screen.
        mapArguments.putBoolean("functionalMap",false);
        mMapFragment.setArguments(mapArguments);

        // Add both fragments
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mMapFragment).replace(R.id.data_container, mDataFragment).commit();
        // Registered here and again in onResume only if not already registered, so a resume after
        // onCreate does not register twice.
        EventBus.getDefault().register(this);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_active_ride, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        return mRootView;

    }


    //******************************* INTERNAL ********************************


    /**
     *
     * Check the ride's status and update the fragment's UI
     * accordingly.
     *
     */
    private void setStatus() {

        // setStatus dereferences mRide without a null check, so callers must ensure a ride is set.
        if (getActivity() == null || getActivity().isFinishing() || mMapFragment == null) return;

        // The data event goes out before the status branches, so listeners update even when a
        // branch returns early for lack of a vehicle or map.
        EventBus.getDefault().post(new RideDataEvent(mRide,mDriver,mVehicle));
        // Processing
        if ("processing".equalsIgnoreCase(mRide.getStatus()) || "matching".equalsIgnoreCase(mRide.getStatus())) {

            // Set toolbar text
            mMenuToolbar.setTitle(R.string.title_pending);

            addMarkers();

        }
        // Accepted
        else if ("accepted".equalsIgnoreCase(mRide.getStatus())) {

            // Set toolbar text
            mMenuToolbar.setTitle(R.string.title_reservation);

           addMarkers();
        }
        // In Route
        else if ("active".equalsIgnoreCase(mRide.getStatus())) {

            // Set toolbar text
            mMenuToolbar.setTitle(R.string.title_underway);


            // Without a vehicle or a ready map nothing is drawn; the next poll calls setStatus
            // again and retries.
            if((mVehicle == null) || (mMapFragment.getMap() == null)){

                return;
            }
            mMapFragment.removeMarker(false);
            mMapFragment.removeMarker(true);
            mMapFragment.removeRoute();
            // Unlike addMarkers, the departure coordinates are not null-checked here.
            mMapFragment.addMarker(new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude()), true);
            // Add car location
            if (mVehicle.getGps() != null) {
                mMapFragment.addMarkerTaxi(mVehicle.getGps());
            }

        }
        // Started
        else if ("started".equalsIgnoreCase(mRide.getStatus())) {

            // Set toolbar text
            mMenuToolbar.setTitle(R.string.title_to_destination);
            // Same early exit as the active branch; the title is still updated first.
            if((mVehicle == null) || (mMapFragment.getMap() == null)){
                return;
            }
            mMapFragment.removeMarker(true);
            mMapFragment.removeMarker(false);
            mMapFragment.removeRoute();
            if (mRide.getDestination() != null && mRide.getDestination().getLongitude()!= null && mRide.getDestination().getLatitude()!=null) {

                mMapFragment.addMarker(new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude()), false);
            }
            // Add car location
            if (mVehicle.getGps() != null) {
                mMapFragment.addMarkerTaxi(mVehicle.getGps());
            }





        }
        // Canceled
        else if ("canceled".equalsIgnoreCase(mRide.getStatus()) || "canceled_passenger".equals(mRide.getStatus()) || "canceled_driver".equals(mRide.getStatus())) {

            // Set toolbar text
            mMenuToolbar.setTitle(R.string.title_canceled);

            // A canceled or completed ride stops polling here, and the poller does not repost.
            mMapFragment.removeMarkerTaxi();
            // Stop polling backend
            BackgroundExecutor.cancel(mPoller);
            addMarkers();

        }
        // Completed
        else if ("completed".equalsIgnoreCase(mRide.getStatus())) {

            // Set toolbar text
            mMenuToolbar.setTitle(R.string.title_history);
            mMapFragment.removeMarkerTaxi();
            // Stop polling backend
            BackgroundExecutor.cancel(mPoller);
            addMarkers();

        }

    }

    private void setRideData() {
        if (getActivity() == null || getActivity().isFinishing() || mRide == null || getView() == null) {
            return;
        }

        setStatus();
    }

    /**
     *
     * Add Ride markers; retries later while the map isn't ready.
     *
     */
    private void addMarkers() {
        // While the map is not ready this reposts itself every 500 ms until the fragment is
        // destroyed; with a ready map but no ride it simply returns.
        if(mMapFragment.getMap() == null || mRide == null){
            if(mMapFragment.getMap() == null){
                BackgroundExecutor.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRootView != null) addMarkers();
                    }
                },500);
            }
            return;
        }
        LatLng startLatLng;
        if (mRide.getDeparture() != null && mRide.getDeparture().getLatitude() != null && mRide.getDeparture().getLongitude() != null) {
            startLatLng = new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude());
            mMapFragment.addMarker(startLatLng, true);
        }
        // Add destination marker
        LatLng endLatLng;
        if (mRide.getDestination() != null && mRide.getDestination().getLatitude() != null && mRide.getDestination().getLongitude() != null) {
            endLatLng = new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude());
            mMapFragment.addMarker(endLatLng, false);
        }
        // Fit route
        mMapFragment.addRoute();

    }

    //******************************** OVERRIDES ************************************

    @Override
    public void onResume() {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        if (mPoller != null && !mPolling) {
            updateData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops when paused, and onResume starts it again.
        BackgroundExecutor.cancel(mPoller);
        mPolling = false;
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BackgroundExecutor.cancel(mPoller);
        mPolling = false;
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        mRootView = null;
    }



    // Setup UI elements
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || getActivity().isFinishing()) return;


        // Set ride data
        setRideData();

        // Create poller
        mPoller = new Runnable() {

            int run = 0;
            // interval starts at 30 s, resets to 30 s after any success and doubles after each
            // error: 30 s, 60 s, 120 s ... capped at 1,200,000 ms (20 min).
            int interval = 30000;//30*1000 total 30 sec for update
            int mininterval = 30000;//30*1000 total 30 sec for update
            int maxinterval = 1200000;//20*60*1000 total 20 min for update;
            @Override
            public void run() {
                // Request for current ride
                Backend.getDefault().getOrderManager().getRideRepository().activeData(mRide.getId(), new ObjectCallback<Ride>() {
                    @Override
                    public void onSuccess(Ride ride) {
                        interval = mininterval;
                        run++;
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // Every 7th successful poll, about every 3.5 minutes at the 30 s rate,
                            // the activity refreshes its active-ride count.
                            if(run >= 7){
                                ((MainActivity) getActivity()).updateActiveCount();
                                run = 0;
                            }

                            mDriver = ride.getDriver();
                            mVehicle = ride.getVehicle();
                            // Only the status is copied into mRide; other fields of the polled
                            // ride are not.
                            mRide.setStatus(ride.getStatus());
                            setStatus();

                            // Keep polling while the ride is still open; the one next poll replaces
                            // any other.
                            if (mPolling && !String.valueOf(mRide.getStatus()).startsWith("canceled") && !"completed".equals(mRide.getStatus())) {

                                BackgroundExecutor.cancel(mPoller);
                                BackgroundExecutor.executeOnBackground(mPoller, interval);
                            }
                        }

                        // The loader shown before the first poll is hidden after any response,
                        // even once the activity is gone.
                        if (isLoaderShowing("loading")) {
                            hideLoader("loading");
                        }


                    }

                    @Override
                    public void onError(Throwable t) {

                        if (isLoaderShowing("loading")) hideLoader("loading");
                        showError(t);
                        // After the activity is gone, errors stop the poll chain; success does the
                        // same by skipping the repost.
                        if (getActivity() == null || getActivity().isFinishing()) return;

                        // Increase interval
                        interval = interval * 2;
                        if (interval > maxinterval) {
                            interval = maxinterval;
                        }

                        // Repost
                        if (mPolling) {
                            BackgroundExecutor.cancel(mPoller);
                            BackgroundExecutor.executeOnBackground(mPoller, interval);
                        }

                    }
                });

            }

        };

        // Show loader and execute the poller
        showLoader("loading");
        // The first poll runs right away; later runs are reposted from the callbacks, so only one
        // chain exists while cancel is used before restarting.
        mPolling = true;
        BackgroundExecutor.executeOnBackground(mPoller);

        // Hamburger or Back Toolbar
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
        }
        else {
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
        }

    }

    /**
     * Cancel first so a restart does not leave two poll chains running.
     */
    public void updateData() {
        // Restart polling right away
        BackgroundExecutor.cancel(mPoller);
        mPolling = true;
        BackgroundExecutor.executeOnBackground(mPoller);

    }

    @Subscribe
    public void onEvent(CancelPollerEvent event) {
        BackgroundExecutor.cancel(mPoller);
        mPolling = false;
    }

    public void backPressed() {

        // Check if the Rate Fragment is showing and cancel rating
        FragmentManager fm = getChildFragmentManager();
        // A RateFragment in the data container is dismissed first, before the activity back stack
        // is considered.
        if (fm.findFragmentById(R.id.data_container) instanceof RateFragment) {
            fm.popBackStack();
        }
        // Check for nested back
        else
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
                // Close the App
                else {
                    // With nothing left to pop, back closes the app through the event bus.
                    EventBus.getDefault().post(new CloseAppEvent());
                }

    }


}
