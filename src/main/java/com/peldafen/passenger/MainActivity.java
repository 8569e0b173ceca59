/*
 * Runs the passenger app's main screen. A navigation drawer turns item taps into NavigationEvents
 * on EventBus, and an optional push-notification extra on the launch intent decides which fragment
 * is shown first. Push notifications reach the activity either as an intent extra (onCreate,
 * onNewIntent) or as sticky PushNotificationEvents, which onEventMainThread turns into dialogs
 * once onResume has registered the activity on EventBus. A single lazily built GoogleApiClient
 * serves the location-settings check, which re-posts itself through BackgroundExecutor. onPause
 * unregisters the activity and cancels that check, and onResume restores both, so the order of
 * these lifecycle calls matters.
 */
package com.peldafen.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.NoNetworkEvent;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.managers.NavigationManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the connection-failure listener to enableAutoManage in getGoogleApiClient;
 * onConnectionFailed below takes no action.
 */
public class MainActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MainActivity";

    /**
     * Request code handed to the Google Play Services error dialog that checkPlayServices shows.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Listens for RegistrationIntentService.REGISTRATION_COMPLETE local broadcasts; it is
     * registered in onResume and unregistered in onPause, and it only logs the outcome.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    /**
     * Badge on the reservations drawer item; updateActiveCount writes the number of active rides
     * into it or hides it.
     */
    private TextView mActiveRideCount;

    private NavigationView mNavView;
    private DrawerLayout mDrawer;
    /**
     * Built once by getGoogleApiClient and also used by checkLocationService, so it must exist
     * before the first location check runs.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Holds the enter and exit animation resource ids, in that order, and is passed along with
     * every MENU NavigationEvent posted here.
     */
    private ArrayList animlist;
    private ArrayList<Ride> mActiveRides;

    //Location services
    private static final int REQUEST_CHECK_SETTINGS = 1337;
    /**
     * Rebuilt on every location check from mLocationRequest.
     */
    private LocationSettingsRequest.Builder mLocationSettingBuilder;
    private LocationRequest mLocationRequest;

    /**
     * Posted to BackgroundExecutor and cancelled through this same reference, so the field must
     * stay the same instance for cancel to find it.
     */
    private Runnable locationChecker;
    /**
     * True from onPause until the next onResume, telling onResume that the pending check was
     * cancelled and must be scheduled again; it starts false, so the first onResume does not
     * schedule a second check.
     */
    private boolean mLocationCheckPaused;

    @Override
    public GoogleApiClient getGoogleApiClient() {
        // Builds the client once with the Places geo-data and location APIs. enableAutoManage with
        // client id 0 ties its connection to this activity's lifecycle.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, 0,this)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Connects only when the client is neither connected nor connecting, so repeated calls do
        // not start overlapping connections.
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
            mGoogleApiClient.connect();
        return mGoogleApiClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Creates the client and starts connecting it before locationChecker is posted at the end
        // of onCreate, because checkLocationService passes mGoogleApiClient to the settings API.
        getGoogleApiClient();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        mDrawer = (DrawerLayout) findViewById(R.id.rootview);
        mNavView = (NavigationView) findViewById(R.id.drawer_nav_view);

        // The order matters: the enter animation goes first and the exit animation second.
        animlist = new ArrayList();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);

        mNavView.inflateMenu(R.menu.menu_drawer);
        // The version title and the hidden payment item share one try block, so if the package
        // lookup throws, the payment item also stays visible.
        try {
            mNavView.getMenu().findItem(R.id.nav_drawer_version).setTitle("V" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            mNavView.getMenu().findItem(R.id.nav_drawer_payment).setVisible(false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("test", "onCreate: failed versionnumber");
        }
        // The action view of the reservations item serves as the count badge.
        mActiveRideCount = (TextView) mNavView.getMenu().findItem(R.id.nav_drawer_reservations).getActionView();

        mNavView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Each known item posts a MENU NavigationEvent that names its target by
                        // string resource and shows it in R.id.container with the shared
                        // animations; an unknown id posts nothing.
                        switch (menuItem.getItemId()) {

                            case R.id.nav_drawer_order:
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU,R.string.nav_main_fragment, R.id.container,animlist,false));
                                break;
                            case R.id.nav_drawer_reservations:
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU,R.string.nav_orders_overview_fragment, R.id.container,animlist,false));
                                break;
                            case R.id.nav_drawer_profile:
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU,R.string.nav_profile_fragment, R.id.container,animlist,false));
                                break;
                            case R.id.nav_drawer_payment:
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU,R.string.nav_paymentsettings_fragment, R.id.container,animlist,false));
                                break;
                            case R.id.nav_drawer_about:
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU,R.string.nav_about_fragment, R.id.container,animlist,false));
                                break;
                            // Local preferences and the order manager's current order and ride are
                            // cleared before the remote logout. Both the success and the error
                            // callback navigate to the login activity, so the user leaves this
                            // screen whether or not the server call succeeds.
                            case R.id.nav_drawer_logout:
                                Application.clearPrefs();
                                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                                Backend.getDefault().getOrderManager().setCurrentOrder(null);
                                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                                Backend.getDefault().getOrderManager().setCurrentRide(null);
                                Backend.getDefault().getUserManager().logout(new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        //logged out
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, getApplicationContext()));
                                        Log.e("test", "onSuccess: logged out");
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        // failed to log out
                                        Log.e("test", "onError: not logged out "+t.getMessage());
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, getApplicationContext()));
                                    }
                                });
                                break;
                        }
                        // Runs for every item, including logout and unknown ids, so the drawer
                        // always closes after a tap.
                        openCloseDrawer(false);
                        return true;
                    }
                });

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Reads the flag that RegistrationIntentService stores in the default shared
                // preferences; a missing flag counts as false.
                boolean sentToken = sharedPreferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false);
                if (sentToken) {
                    Log.e(TAG, "onReceive: yay alles is goed");
                } else {
                    Log.e(TAG, "onReceive: oopsie niet goed");
                }
            }
        };

        // Google Play Services are available
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // Registration starts only when Play Services is available. Otherwise
            // checkPlayServices has already shown a resolution dialog or finished the activity.
            startService(intent);
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("notification")) {
            try {
                // A bad parcel or a null event ends up in the catch below, and then no fragment is
                // shown from this branch.
                final PushNotificationEvent event = getIntent().getExtras().getParcelable("notification");
                // getExtras returns a copy of the intent's extras, so the key is removed from the
                // intent itself.
                getIntent().removeExtra("notification");
                // For status updates the ride is fetched and the active-ride fragment is opened
                // directly. If the fetch fails, the main fragment is shown instead. Any other type
                // is posted sticky so that onEventMainThread can handle it once the activity
                // registers in onResume.
                if ("status_update".equals(event.getType())) {
                    Backend.getDefault().getOrderManager().getRideRepository().
                            getPushRide(event.getRideId(), new ObjectCallback<Ride>() {
                                @Override
                                public void onSuccess(Ride model) {
                                    // Copies the label of the order's payment method onto the ride
                                    // when the order has payments, for use by the active-ride
                                    // fragment.
                                    if (model.getOrder().getPayments() != null)
                                        model.setPaymentMethod(model.getOrder().getPayments().getPaymentMethod().getLabel());
                                    // The bundle keys are string resources; vehicle and driver are
                                    // added only when present, so the receiving fragment must
                                    // tolerate their absence.
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(getString(R.string.bundle_ride), model);
                                    if (model.getVehicle() != null)
                                        bundle.putSerializable(getString(R.string.bundle_vehicle), model.getVehicle());
                                    if (model.getDriver() != null)
                                        bundle.putSerializable(getString(R.string.bundle_driver), model.getDriver());
                                    NavigationManager.getInstance(MainActivity.this).showFragment(R.string.nav_active_ride_fragment, R.id.container, null, false, bundle);
                                }

                                @Override
                                public void onError(Throwable t) {
                                    NavigationManager.getInstance(MainActivity.this).showFragment(R.string.nav_main_fragment, R.id.container, null, false, null);
                                }
                            });
                } else {
                    EventBus.getDefault().postSticky(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // A plain launch without a notification extra opens the main fragment.
            NavigationManager.getInstance(MainActivity.this).showFragment(R.string.nav_main_fragment, R.id.container, null, false, null);
        }

        // The check re-posts itself every 5 minutes (300000 ms) from its result callback. onPause
        // cancels it, and onResume starts it again one period later.
        locationChecker = new Runnable() {
            @Override
            public void run() {
                checkLocationService();
            }
        };
        // The first check runs immediately in the background; every later run is scheduled from
        // the check's own result callback.
        BackgroundExecutor.executeOnBackground(locationChecker);

        // Fills the reservations badge as soon as the screen is created.
        updateActiveCount();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Here every notification, status updates included, is posted sticky rather than opened
        // directly, so onEventMainThread shows it once the activity is registered.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("notification")) {
            try {
                final PushNotificationEvent event = intent.getExtras().getParcelable("notification");
                intent.removeExtra("notification");
                EventBus.getDefault().postSticky(event);
                Log.e(TAG, "onNewIntent: "+event.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getString(R.string.adyen_callback_scheme).equals(intent.getScheme())) {
            // A return from the payment provider's callback scheme is handed on as a sticky event
            // carrying the callback Uri, so a subscriber registered later still receives it.
            EventBus.getDefault().postSticky(new PaymentSetupCallbackEvent(intent.getData()));
            Log.d(TAG, "" + intent.getData().toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a connected client; onResume reconnects it.
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The receiver is unregistered here and registered again in onResume, so registration
        // broadcasts are logged only while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Cancels the queued check, and the flag tells onResume to schedule it again.
        BackgroundExecutor.cancel(locationChecker);
        mLocationCheckPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects the client after onStop, or creates and connects it if it has never been
        // built.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else if (mGoogleApiClient == null) {
            getGoogleApiClient();
            mGoogleApiClient.connect();
        }

        // The guard is needed because EventBus rejects a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        // Cancelling before posting leaves at most one queued check, even if a result callback has
        // already re-posted one.
        if (mLocationCheckPaused) {
            mLocationCheckPaused = false;
            BackgroundExecutor.cancel(locationChecker);
            BackgroundExecutor.executeOnBackground(locationChecker, 300000L);
        }
    }

    /**
     * Because the subscription is sticky, registering in onResume delivers the latest
     * PushNotificationEvent that was posted while the activity was not registered.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onEventMainThread(final PushNotificationEvent event) {
        if (!isFinishing()) {
            // A notification tied to a ride may change the number of active rides, so the badge is
            // refreshed.
            if (event.getRideId() != null)
                updateActiveCount();
            if (event.shouldShowDialog()) {
                // Clears every notification this app has posted in the status bar, because the
                // dialog now presents this one.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(event.getTitle())
                        .setMessage(event.getMessage())
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // For status updates, OK refreshes whichever ride screen
                                        // is in the container: the active ride gets updateData,
                                        // and the orders overview reloads its active rides.
                                        if ("status_update".equalsIgnoreCase(event.getType())) {
                                            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                                                ((ActiveRideFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updateData();
                                            } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment) {
                                                ((OrdersOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).getActiveRides();
                                            }
                                        }
                                    }
                                });
                // The "to ride" button is offered only for status updates while the active-ride
                // fragment is not already showing. It fetches the ride and navigates to that
                // fragment with the same bundle layout as onCreate, and a failed fetch does
                // nothing.
                if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) && "status_update".equals(event.getType()))
                    builder.setNegativeButton(getString(R.string.to_ride),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Backend.getDefault().getOrderManager().getRideRepository().
                                            getPushRide(event.getRideId(), new ObjectCallback<Ride>() {
                                                @Override
                                                public void onSuccess(Ride model) {
                                                    if (model.getOrder().getPayments() != null)
                                                        model.setPaymentMethod(model.getOrder().getPayments().getPaymentMethod().getLabel());
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable(getString(R.string.bundle_ride), model);
                                                    if (model.getVehicle() != null)
                                                        bundle.putSerializable(getString(R.string.bundle_vehicle), model.getVehicle());
                                                    if (model.getDriver() != null)
                                                        bundle.putSerializable(getString(R.string.bundle_driver), model.getDriver());
                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU,R.string.nav_active_ride_fragment, R.id.container,animlist,false,bundle));
                                                }

                                                @Override
                                                public void onError(Throwable t) {
                                                }
                                            });
                                }
                            });
                // The dismiss listener refreshes the current ride screen for any notification
                // type; dismissal also happens after either button is pressed.
                builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                            ((ActiveRideFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updateData();
                        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment) {
                            ((OrdersOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).getActiveRides();
                        }
                    }
                });
            }
            // Removing the sticky event stops it from being delivered again on the next onResume
            // registration; this runs even when no dialog was shown.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


       /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     * @return true if Google Play Services are available
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false, whether or not a dialog could be offered.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // With an unresolvable error the activity finishes, but onCreate still runs to its
                // end.
                finish();
            }
            return false;
        }
        return true;
    }
        /*
        * Navigation Methods
         */

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise a BACK NavigationEvent is left to whatever
        // handles navigation.
        if (mDrawer.isDrawerOpen(mNavView)) {
            openCloseDrawer(false);
        } else {
            EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
        }
    }

    @Subscribe
    public void onEvent(CloseAppEvent event) {
        new AlertDialog.Builder(this).setMessage(R.string.close_app).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int value) {
                // finishAffinity also finishes the activities below this one in the task that
                // share its affinity, which closes the app's screens.
                MainActivity.this.finish();
                MainActivity.this.finishAffinity();
            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Subscribe
    public void onEvent(DrawerEvent event) {
        // mOpenDrawer true opens the drawer, and false closes it.
        openCloseDrawer(event.mOpenDrawer);
    }

    public void openCloseDrawer(boolean open) {
        if (open)
            mDrawer.openDrawer(mNavView);
        else
            mDrawer.closeDrawer(mNavView);
    }

    @Subscribe
    public void onEvent(NoNetworkEvent event) {
        if (!isFinishing()) {
            Toast.makeText(this, getString(R.string.no_network_available_message), Toast.LENGTH_LONG).show();
        }
    }

    /*
    * Permission Management
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded only when MainFragment is in the container; otherwise
        // only the base class sees them.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment) {
            ((MainFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void updateActiveCount() {
        // Counts the current user's rides with status "active" or "started". For example, the
        // statuses active, started and finished give 2, so the badge shows "2", while an empty
        // list gives 0 and hides the badge. On error the badge keeps its last state.
        Backend.getDefault().getOrderManager().getRideRepository().getActiveRides(Backend.getDefault().getUserManager().getCurrentUserId(), new ListCallback<Ride>() {
            @Override
            public void onSuccess(List<Ride> rides) {
                int amountOfActives = 0;
                //handle rides
                for (Ride ride : rides) {
                    Log.e(TAG, "onSuccess: status " + ride.getStatus() + " " + ride.getForeignId());
                    if ("active".equals(ride.getStatus()) || "started".equals(ride.getStatus())) {
                        amountOfActives++;
                    }
                }
                // The first branch also makes a hidden badge visible, and the second only updates
                // the text of one that is already visible.
                if (mActiveRideCount.getVisibility() == View.GONE && amountOfActives > 0) {
                    mActiveRideCount.setVisibility(View.VISIBLE);
                    mActiveRideCount.setText(String.valueOf(amountOfActives));
                } else if (amountOfActives > 0) {
                    mActiveRideCount.setText(String.valueOf(amountOfActives));
                } else
                    mActiveRideCount.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /*
* Location Stuff
*
* We do not use the fused location provider here but we just use
* the settings api to see if the gps is on or off
*/

    public void checkLocationService() {
        mLocationRequest = new LocationRequest();
        // High accuracy, a 600000 ms interval and a 30000 ms fastest interval. The request is
        // never used for location updates; it only asks the settings API whether the device
        // settings would satisfy it.
        mLocationRequest.setInterval(600000L)
                .setFastestInterval(30000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationSettingBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingBuilder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                // Only RESOLUTION_REQUIRED is acted upon; every other status falls through to the
                // reschedule below.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
                // Re-posts the check 300000 ms after each result, whatever its status. This keeps
                // the cycle alive until onPause cancels it.
                BackgroundExecutor.executeOnBackground(locationChecker, 300000L);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A payment setup result is forwarded only if AddPaymentDataFragment is the current
        // fragment in the container.
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    // Declining the settings change shows a note that location is required; any
                    // other result is ignored.
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        new AlertDialog.Builder(this).setMessage(R.string.location_service_needed).setPositiveButton(android.R.string.ok, null).show();
                        break;
                    default:
                        break;
                }
                break;
            // payment setup request
            case AddPaymentDataFragment.PAYPAL_REQUEST_CODE:
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPaymentDataFragment) {
                        ((AddPaymentDataFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode,resultCode,data);
                }
                break;
        }
    }
}
