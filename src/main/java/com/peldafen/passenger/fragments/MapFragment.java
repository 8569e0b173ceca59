/*
 * Shows the passenger map: a fixed centre pin the user drags the map under, plus pickup,
 * destination and taxi markers and a route drawn between them. Camera movement feeds a reverse
 * geocode of the map centre, and the result is posted on the EventBus as an OrderAddressEvent.
 * Other screens drive the map through bus events, which this fragment receives only between
 * onResume and onPause. The location flow asks for permission, takes one fused location fix, zooms
 * to it and then stops listening. Marker positions survive recreation through the saved-state
 * bundle or a two-entry marker list in the fragment arguments.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetDirection;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.views.InterceptingRelativeLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that owns the MapView and GoogleMap. It acts as its own location listener and
 * camera-change listener. Most methods that touch mMap assume onMapReady has already run and set
 * it.
 */
public class MapFragment
        extends BaseFragment
        implements LocationListener,
        GoogleMap.OnCameraChangeListener, LocationSource.OnLocationChangedListener {

    /**
     * Whether the centre pin is currently raised. Both animate methods test and flip it first, so
     * repeated up or down calls start no second animation. It is volatile because those methods
     * may be entered off the main thread.
     */
    volatile boolean currentlyUp = false;
    /**
     * Pending address lookup for the latest camera stop. It is kept so that a newer camera change,
     * or onPause, can cancel it before it runs.
     */
    private Runnable mCamerachangeRunnable;
    private static final int REQUEST_LOCATION_PERMISSION = 11;
    private List<Polyline> mPolyLineList;
    private Handler mHandler;
    private MapView mMapView;
    private ViewGroup mRootView;
    private GoogleMap mMap;
    private Marker mPickupMarker;
    private Marker mTaxiMarker;
    private Marker mDestinationMarker;
    private Geocoder mGeocoder;
    private ImageView mImgMarker;
    private ImageView mImgMarkerShadow;
    /**
     * Set while a directions request is in flight so that addRoute starts no second request. The
     * AddPolyLineEvent handler clears it.
     */
    private boolean isGettingDirections;
    /**
     * Set when the camera is moved to a searched place. The next same-zoom camera change then
     * skips its reverse geocode instead of replacing the searched address.
     */
    private Boolean mDidJustSearch = false;
    /**
     * Requested together; only the first grant result, for fine location, is checked in
     * onRequestPermissionsResult.
     */
    private String[] mPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Last seen camera zoom. A camera change whose zoom differs from it only records the new zoom
     * and triggers no address lookup.
     */
    private float mZoomLevel = 15f;
    /**
     * Self-re-invoking setCurrentLocation. It is rebuilt on every call and used for delayed
     * retries and for the restart after permission is granted.
     */
    private Runnable retry;
    /**
     * Full display size, filled once in onActivityCreated. fitZoomMap and getBounds read it, so
     * both need that step to have run.
     */
    private DisplayMetrics metrics;
    /**
     * False only when the arguments carry functionalMap=false. Display-only maps get no padding,
     * no centre pin, no location fetch and no route drawing.
     */
    private boolean mFunctionalMap;
    private MapChangeChecker mMapChangeChecker;
    /**
     * The shadow rests at 0.45 scale with alpha 1. When the pin lifts, it grows to full size and
     * fades to alpha 0.45, as if the pin had left the ground.
     */
    private static final float SHADOW_ALPHA = 0.45f;
    private static final float SHADOW_SCALE = 0.45f;

    public static MapFragment getInstance() {
        return new MapFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Geocoder results for both lookups come back in Dutch, because this locale is fixed here.
        mGeocoder = new Geocoder(getActivity(), new Locale("nl", "NL", "POSIX"));
        mPolyLineList = new ArrayList<>();

        // Missing arguments or a missing key both leave the map functional. Only an explicit false
        // turns it off, so a true value reaches the else branch and also yields true.
        if (getArguments() != null && !getArguments().getBoolean("functionalMap")) {
            mFunctionalMap = getArguments().getBoolean("functionalMap");
            Log.e("map", "arguments: functionalmap "+mFunctionalMap );
        } else {
            mFunctionalMap = true;
        }
        if(mFunctionalMap) {
            // Starts the location fetch already at creation, before the map exists.
            // onLocationChanged retries later if the map is not ready yet.
            setCurrentLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.mapfragment_layout, container, false);
        mMapView = (MapView) mRootView.findViewById(R.id.map_container);
        // MapView needs its host lifecycle calls forwarded. This forwarding is matched by
        // onResume, onPause, onLowMemory and onDestroy below.
        mMapView.onCreate(savedInstanceState);
        mImgMarker = (ImageView) mRootView.findViewById(R.id.location_marker);
        // The pickup image replaces the layout's default pin only in functional mode under
        // MainFragment.
        if(mFunctionalMap && getParentFragment() instanceof MainFragment){
            mImgMarker.setImageResource(R.drawable.marker_pickup);
        }
        mImgMarkerShadow = (ImageView) mRootView.findViewById(R.id.location_marker_shadow);
        // The shadow starts in its resting state to match currentlyUp being false.
        mImgMarkerShadow.setScaleX(SHADOW_SCALE);
        mImgMarkerShadow.setScaleY(SHADOW_SCALE);
        mImgMarkerShadow.setAlpha(1.0f);
        if(!mFunctionalMap){
            mImgMarker.setVisibility(View.GONE);
            mImgMarkerShadow.setVisibility(View.GONE);
        }
        return mRootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is set up only when the activity is alive and the view exists. Otherwise no
        // async map request is made.
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            if (metrics == null) {
                metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }


            // The callback runs later on the main thread, so every marker and route step below
            // waits for a map instance.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {

                    if (map != null && getActivity() != null) {

                        mMap = map;
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                        // Top and bottom padding
                        float minHeightButton = getResources().getDimension(R.dimen.min_height_button);
                        float defaultMargin = getResources().getDimension(R.dimen.default_margin);
                        float mediumMargin = getResources().getDimension(R.dimen.medium_margin);


                        if (mFunctionalMap) {
                            // Top padding clears a margin plus one button height, bottom padding
                            // clears one button plus a medium margin. Camera fits and the map's
                            // idea of its centre then respect the overlaid controls.
                            mMap.setPadding(
                                    0,
                                    (int) (defaultMargin + minHeightButton),
                                    0,
                                    (int) (minHeightButton + mediumMargin)
                            );
                        }

                        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                        mMap.getUiSettings().setMapToolbarEnabled(false);
                        mMap.getUiSettings().setTiltGesturesEnabled(false);
                        mMap.getUiSettings().setRotateGesturesEnabled(false);
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);


                        mMap.setOnCameraChangeListener(MapFragment.this);

                        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                EventBus.getDefault().post(new SearchClearFocusEvent());
                            }
                        });
                        // Returning true consumes the click, so the map neither opens an info
                        // window nor moves the camera to the marker.
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                return true;
                            }
                        });
                    }

                    // Add previous markers to new map
                    if (mPickupMarker != null) {
                        // The old marker belongs to a previous map instance. Its field is nulled
                        // first so that addMarker's empty-slot check lets it re-create the marker
                        // on the current map.
                        LatLng position = mPickupMarker.getPosition();
                        mPickupMarker = null;
                        addMarker(position, true);
                    }
                    if (mDestinationMarker != null) {
                        LatLng position = mDestinationMarker.getPosition();
                        mDestinationMarker = null;
                        addMarker(position, false);
                    }

                    if (getArguments() != null && getArguments().getSerializable(getString(R.string.bundle_marker_list)) != null) {
                        // Expected as two entries, pickup at index 0 and destination at index 1.
                        // Both are passed on without a null check.
                        List<LatLng> list = (ArrayList<LatLng>) getArguments().getSerializable(getString(R.string.bundle_marker_list));
                        addMarker(list.get(0), true);
                        addMarker(list.get(1), false);
                    }

                    // Set up markers based on previous state with rotation
                    if (savedInstanceState != null && getActivity() != null) {
                        // Reads the three-entry list written by onSaveInstanceState: pickup,
                        // destination, then taxi. A null entry means that marker was absent and is
                        // skipped.
                        List<LatLng> markers = (ArrayList<LatLng>) savedInstanceState.getSerializable(getString(R.string.bundle_marker_list));
                        if (markers.get(0) != null) {
                            addMarker(markers.get(0), true);
                        }
                        if (markers.get(1) != null) {
                            addMarker(markers.get(1), false);
                        }
                        if (markers.get(2) != null) {
                            addMarkerTaxi(new LatLng((markers.get(2)).latitude, (markers.get(2)).longitude));
                        }


                    }


                    // Runs even without markers. addRoute then either redraws restored lines or
                    // requests directions only when both markers exist.
                    addRoute();
                }
            });

            ((InterceptingRelativeLayout) mRootView).setDraggingListener(new InterceptingRelativeLayout.IsDraggingListener() {
                @Override
                public void onDrag(boolean isDragging) {
                    // Touch dragging raises the pin immediately and releasing drops it.
                    // MapChangeChecker covers camera motion that continues without a finger.
                    if (isDragging) {
                        animateMarkerUp();
                    } else {
                        animateMarkerDown();
                    }
                }
            });


        }
    }

    /**
     * Polls the camera every interval milliseconds on the main thread to tell moving from resting.
     * The pin is animated only on a change between those states.
     */
    private class MapChangeChecker
            implements Runnable {

        /**
         * Camera position from the previous poll, null before the first one.
         */
        private CameraPosition oldPos;
        /**
         * Result of the previous poll. Animation fires only when the new result differs from it.
         */
        private boolean wasStatic;
        private WeakReference<MapFragment> mapFragment;
        /**
         * Delay in milliseconds between polls.
         */
        protected long interval = 100;

        @Override
        public void run() {
            boolean isStatic = false;
            // Polling is skipped, but still rescheduled, while the map is missing or the pin is
            // hidden.
            if (mMap != null && mImgMarker != null && mImgMarker.getVisibility() == View.VISIBLE) {
                CameraPosition newPos = null;
                try {
                    newPos = mMap.getCameraPosition();
                } catch (Exception ignored) {
                }
                // With no earlier position to compare, for example on the first poll, the camera
                // counts as resting. Since wasStatic starts false, that first poll calls
                // animateMarkerDown, which does nothing unless the pin is up.
                if (newPos == null || oldPos == null
                        || newPos.target == null || oldPos.target == null) {
                    isStatic = true;
                } else {
                    float zoomDiff = Math.abs(newPos.zoom - oldPos.zoom);
                    double dLng = Math.abs(newPos.target.longitude - oldPos.target.longitude);
                    double dLat = Math.abs(newPos.target.latitude - oldPos.target.latitude);
                    isStatic = true;
                    // Movement thresholds: 0.01 zoom levels or 0.0001 degrees on either axis. For
                    // example, a zoom change from 15.000 to 15.005 with the target unmoved counts
                    // as resting, while a latitude shift of 0.0002 counts as moving.
                    if (zoomDiff > 0.01f) {
                        isStatic = false;
                    }
                    if (dLng > 0.0001d) {
                        isStatic = false;
                    }
                    if (dLat > 0.0001d) {
                        isStatic = false;
                    }
                }
                if (wasStatic != isStatic) {
                    if (isStatic) {
                        animateMarkerDown();
                    } else {
                        animateMarkerUp();
                    }
                }
                oldPos = newPos;
                wasStatic = isStatic;
            }
            // Posts whichever checker the field holds at this moment, not necessarily this
            // instance. Clearing the field in onPause therefore ends the chain after its current
            // run.
            if (MapFragment.this.mMapChangeChecker != null) {
                BackgroundExecutor.executeOnMainThread(MapFragment.this.mMapChangeChecker, interval);
            }
        }
    }

    /**
     * Lifts the pin by the medium padding and grows the shadow over 150 ms. View animations are
     * started on the main thread, which is why the call is reposted when entered from another
     * thread.
     */
    private void animateMarkerUp() {
        if (!currentlyUp) {
            currentlyUp = true;
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
                mImgMarkerShadow.animate().scaleX(1.0f).scaleY(1.0f).alpha(SHADOW_ALPHA).setDuration(150).start();
            } else {
                BackgroundExecutor.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
                        mImgMarkerShadow.animate().scaleX(1.0f).scaleY(1.0f).alpha(SHADOW_ALPHA).setDuration(150).start();
                    }
                });
            }
        }
    }

    /**
     * Mirror of animateMarkerUp: returns the pin to its resting offset and the shadow to its
     * resting scale and opacity.
     */
    private void animateMarkerDown() {
        if (currentlyUp) {
            currentlyUp = false;
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mImgMarker.animate().translationY(0).setDuration(150).start();
                mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1.0f).setDuration(150).start();
            } else {
                BackgroundExecutor.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mImgMarker.animate().translationY(0).setDuration(150).start();
                        mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1.0f).setDuration(150).start();
                    }
                });
            }
        }
    }

    private void setCurrentLocation() {
        retry = new Runnable() {
            @Override
            public void run() {
                setCurrentLocation();
            }
        };
        // When the user has declined location, the stored preference is false and nothing happens.
        // This includes no retry, so later calls are no-ops until the preference is reset.
        if (Application.getPrefBool(R.string.shared_pref_location, true)) {

            // The host must be MainActivity with a connected API client. While the client is not
            // yet connected, the method retries every 500 ms.
            if (getActivity() != null && !getActivity().isFinishing()
                    && ((MainActivity) getActivity()).getGoogleApiClient() != null
                    && ((MainActivity) getActivity()).getGoogleApiClient().isConnected()) {

                // The permission is requested only when both fine and coarse are denied. Below
                // Android M nothing is requested, and the method simply ends.
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(mPermissions,
                                REQUEST_LOCATION_PERMISSION);
                    }
                } else {
                    if (mMap != null) {
                        // Turns off the map's own blue-dot layer; the fix from the request below
                        // is handled by onLocationChanged.
                        mMap.setMyLocationEnabled(false);
                    }
                    // A default LocationRequest and a null looper are passed. The listener removes
                    // itself after the first usable fix, so this acts as a one-shot request.
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            ((MainActivity) getActivity()).getGoogleApiClient(), new LocationRequest(), this, null);
                }
            } else {
                BackgroundExecutor.executeOnMainThread(retry, 500);
            }

        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A new checker is created on every resume, and its first poll runs after 10 ms.
            mMapChangeChecker = new MapChangeChecker();
            BackgroundExecutor.executeOnMainThread(mMapChangeChecker, 10);
        }

        // The guard prevents a second registration. The matching unregister in onPause stops bus
        // events from reaching a paused fragment.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mMapView != null)
            mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if(mMapView != null) {
            mMapView.onPause();
        }
        if(mHandler != null){
            // Drops a reverse geocode still waiting on its 250 ms delay, so no OrderAddressEvent
            // arrives after the pause.
            mHandler.removeCallbacks(mCamerachangeRunnable);
        }
        // Polylines are cleared on pause. onMapReady or a later marker change calls addRoute to
        // draw or fetch them again.
        removeRoute();
        // Ends MapChangeChecker's self-rescheduling loop.
        mMapChangeChecker = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("test", "onDestroy: test" );
        // The delayed camera runnable tests mRootView for null, so clearing it here also makes a
        // late lookup give up.
        mRootView = null;
        mImgMarker = null;
        if(mMapView != null)
            mMapView.onDestroy();


    }


    /**
     * Called when the camera of the map changes. Looks up the address at the center of the map
     * once the camera has come to rest.
     *
     * @param camPos
     */
    @Override
    public void onCameraChange(CameraPosition camPos) {

        // Only look up the address when the zoom level did not change
        if( mZoomLevel != camPos.zoom){
            // A zoom step, such as a pinch or a camera animation to a new zoom, records the zoom
            // and skips the lookup. mDidJustSearch is left untouched in this branch.
            mZoomLevel = camPos.zoom;
        } else {
            // Reverse geocoding happens only when the centre pin is showing, that is, while the
            // user chooses a point, and not right after a search moved the camera.
            if (!mDidJustSearch && mImgMarker.getVisibility() == View.VISIBLE) {

                if (mHandler == null) {
                    mHandler = new Handler();
                }
                Point center = new Point();
                // The pin sits at the centre of the root view. That screen point is projected to
                // coordinates now, so the lookup uses where the camera stopped.
                center.set(mRootView.getWidth() / 2, mRootView.getHeight() / 2);
                final LatLng latLng = mMap.getProjection().fromScreenLocation(center);

                // Debounce: each new stop cancels the previous pending lookup. Only a position
                // held for 250 ms without another same-zoom change is geocoded.
                mHandler.removeCallbacks(mCamerachangeRunnable);
                mCamerachangeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // If the user has put a finger down again, the lookup is abandoned. The
                        // next camera change schedules a fresh one.
                        if (mRootView != null && !((InterceptingRelativeLayout) mRootView).isDragging) {
                            BackgroundExecutor.executeOnBackground(new Runnable() {
                                @Override
                                public void run() {
                                    Address address = getAddress(latLng);
                                    if (address != null) {
                                        EventBus.getDefault().post(new OrderAddressEvent(address));
                                    } else {
                                        BackgroundExecutor.executeOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessage("Geen adres gevonden");
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                };
                mHandler.postDelayed(mCamerachangeRunnable, 250);
            }
            // Cleared after every same-zoom change, so a search suppresses exactly one lookup.
            mDidJustSearch = false;
        }
    }

    /**
     * Called by eventBus. Moves the camera to the location of the event. When the event has no LatLng,
     * its location name is looked up first and the found address is posted.
     *
     * @param event event with a LatLng or a location name embedded
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEvent(MapCameraEvent event) {
        LatLng latLng = null;
        // A ready LatLng moves the camera directly. A location name is first forward-geocoded on a
        // background thread.
        if (event.mLatLng != null) {
            latLng = event.mLatLng;
        } else {
            BackgroundExecutor.executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    Address address = getAddress(event.mLocation);
                    if (address != null) {
                        // The camera is moved only when the name resolves. An unresolved name
                        // produces no camera move and no event.
                        final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                        // Set before the camera animation starts, so that the camera change the
                        // animation causes does not overwrite the address posted just below.
                        mDidJustSearch = true;
                        BackgroundExecutor.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                                animateMarkerUp();
                                mMap.animateCamera(cameraUpdate, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {

                                    @Override
                                    public void onFinish() {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        });

                        // Posted from the background thread straight away, without waiting for the
                        // camera animation.
                        EventBus.getDefault().post(new OrderAddressEvent(address));
                    }
                }
            });
        }

        if (latLng != null) {
            // Only the direct LatLng path lowers the pin again when the animation finishes or is
            // cancelled.
            mDidJustSearch = true;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
            animateMarkerUp();
            mMap.animateCamera(cameraUpdate, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    animateMarkerDown();
                }

                @Override
                public void onCancel() {
                    animateMarkerDown();
                }
            });

        }
    }

    /**
     * Add the marker of the event to the map
     *
     * @param event event with the location of the marker and whether it is the pickup location
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(AddMarkerEvent event) {
        // Called on the posting thread, because no thread mode is given. addMarker touches the
        // map, so posters must use the main thread.
        addMarker(event.latLng, event.mIsPickupLocation) ;

    }

    /**
     * Each kind of marker is created only while its slot is empty. A second pickup request while
     * one exists is ignored, and so is a second destination request; removeMarker must clear the
     * slot first. mMap must already be set.
     */
    public void addMarker(LatLng latLng, boolean isPickupLocation) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false).position(latLng);


        if (isPickupLocation && mPickupMarker == null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
            mPickupMarker = mMap.addMarker(markerOptions);
        } else if (!isPickupLocation && mDestinationMarker == null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));
            mDestinationMarker = mMap.addMarker(markerOptions);
        }
        // Als er nu een pick-up en een destination marker zijn geplaatst
        // Verander de view van de map
        if (mPickupMarker != null && mDestinationMarker != null) {

            // Voorkom dat gebruiker palletje meer kan verplaatsen
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Once both endpoints are fixed, the draggable centre pin is hidden because there is
            // nothing left to choose.
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);


            if (mFunctionalMap) {
                addRoute();
            }

            // Fits the camera around both markers every time this point is reached, in both map
            // modes.
            fitZoomMap();
        }
    }

    //Marker voor Taxi
    public void addMarkerTaxi(LatLng latlng) {

        // The first call creates the taxi marker. Later calls slide the existing marker to the new
        // position over one second instead of jumping.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false).position(latlng);

        // With no map yet, the first call creates nothing. The else branch then finds no marker
        // and does nothing either.
        if (mTaxiMarker == null && mMap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi));
            mTaxiMarker = mMap.addMarker(markerOptions);
        } else {
            TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {

                public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                    return interpolate(fraction, startValue, endValue);
                }
            };

            if (mTaxiMarker != null) {
                // Animates the marker through its getPosition and setPosition accessors by the
                // property name position. Each frame gets a point from interpolate.
                Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
                ObjectAnimator animator = ObjectAnimator.ofObject(mTaxiMarker, property, typeEvaluator, latlng);
                animator.setDuration(1000);
                animator.start();

            }
        }

        // Als er nu een taxi marker en een pick-up of destination marker zijn geplaatst
        // Verander de view van de map
        if (mTaxiMarker != null && (mPickupMarker != null || mDestinationMarker != null)) {

            // Voorkom dat gebruiker palletje meer kan verplaatsen
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
            fitZoomMap();

        }
    }


    /**
     * Blends two coordinates by fraction, from 0 for a to 1 for b. Null is returned when either
     * end is missing.
     */
    private LatLng interpolate(float fraction, LatLng a, LatLng b) {
        if (a == null || b == null) {
            return null;
        }
        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lngDelta = b.longitude - a.longitude;

        // Take the shortest path across the 180th meridian.
        if (Math.abs(lngDelta) > 180) {
            // Example: from longitude 179 to -179 the raw delta is -358. That is more than 180 in
            // size, so 360 is added and the delta becomes +2. At fraction 0.75 the longitude is
            // 180.5, which LatLng wraps to -179.5, so the marker crosses the meridian instead of
            // circling the globe.
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + a.longitude;
        return new LatLng(lat, lng);
    }


    public void removeMarkerTaxi() {

        // Removal is skipped while the activity is finishing. The field then keeps its old marker.
        if (getActivity() != null && !getActivity().isFinishing() && mTaxiMarker != null) {

            mTaxiMarker.remove();
            mTaxiMarker = null;
        }


    }


    /**
     * Removes the pickup marker or the destination marker. It zooms out to level 13 at that
     * marker's position first, so the camera shows the spot being reselected.
     */
    public void removeMarker(boolean pickupLocation) {

        if (getActivity() != null && !getActivity().isFinishing()) {


            if (pickupLocation) {

                if (mFunctionalMap && mPickupMarker != null) {
                    // The position is read before remove, because the marker is discarded right
                    // after.
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), 13);
                    mMap.animateCamera(cameraUpdate, 250, null);
                }

                if (mPickupMarker != null) {
                    mPickupMarker.remove();
                }
                mPickupMarker = null;

            } else {

                if (mFunctionalMap && mDestinationMarker != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mDestinationMarker.getPosition(), 13);
                    mMap.animateCamera(cameraUpdate, 250, null);
                }

                if (mDestinationMarker != null) {
                    mDestinationMarker.remove();
                }

                mDestinationMarker = null;

            }

            // Nog een marker over
            if ((mDestinationMarker == null || mPickupMarker == null)) {
                // Palletje alleen zichtbaar maken als het nog niet zichtbaar is.
                if (mImgMarker.getVisibility() != View.VISIBLE) {
                    // In display-only mode the pin stays hidden even with a marker gone, because
                    // that mode never shows it.
                    if (mFunctionalMap) {
                        mImgMarker.setVisibility(View.VISIBLE);
                        mImgMarkerShadow.setVisibility(View.VISIBLE);
                        mMap.getUiSettings().setMyLocationButtonEnabled(true);

                    }
                }

            }
            // Any route is stale once an endpoint is gone. It is dropped, and a new one is fetched
            // only when both markers exist again.
            removeRoute();
        }
    }

    /**
     * Add polyline from pickupaddress to destination. The polyline consists of a list of PolilineOptions to be
     * displayed as 1 route.
     */
    public void addRoute() {

        // Lines already on the map are redrawn in the route width and colour instead of being
        // fetched again.
        if (mPolyLineList != null && mPolyLineList.size() > 0) {

            // Each line is drawn anew in place of the old one, so the list keeps tracking every
            // line on the map.
            List<Polyline> redrawn = new ArrayList<>();
            for (Polyline p : mPolyLineList) {
                List<LatLng> points = p.getPoints();
                p.remove();
                redrawn.add(mMap.addPolyline(new PolylineOptions().add(points.get(0), points.get(1))
                        .width(getActivity().getResources().getInteger(R.integer.route_line_width))
                        .color(ContextCompat.getColor(getActivity(), R.color.route_color)).geodesic(true)));
            }
            mPolyLineList = redrawn;

        } else if (mPickupMarker != null && mDestinationMarker != null && !isGettingDirections) {

            // Requires both markers to be set to add a route
            isGettingDirections = true;
            // The result is not returned here. The flag set above stays true until the
            // AddPolyLineEvent handler clears it.
            new GetDirection(getActivity(), mPickupMarker.getPosition(), mDestinationMarker.getPosition()).execute();

        }
    }

    /**
     * Removing all the polylines.
     */
    public void removeRoute() {

        if (mPolyLineList != null) {
            // Walks backwards so that removing index i never shifts an unvisited element. The list
            // object stays and ends empty, so addRoute takes its directions branch next time.
            for (int i = mPolyLineList.size() - 1; i >= 0; i--) {
                mPolyLineList.get(i).remove();
                mPolyLineList.remove(i);
            }
        }
    }

    @Subscribe
    public void onEvent(RemoveMarkerEvent event){
        removeMarker(event.mPickupLocation);
    }

    @Subscribe
    public void onEvent(AddPolyLineEvent event) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Any arriving route ends the in-flight state, which allows the next request.
            isGettingDirections = false;
        }
        // The list is replaced rather than appended to. Lines are added only while a map exists;
        // otherwise the list stays empty.
        mPolyLineList = new ArrayList<>();
        PolylineOptions polyLineOption;
        for (int i = 0; i < event.mLineList.size(); i++) {
            polyLineOption = event.mLineList.get(i);
            if (mMap != null) {
                Polyline polyLine = mMap.addPolyline(polyLineOption);
                mPolyLineList.add(polyLine);
            }

        }
    }


    /**
     * Get the address from a string. The use of geocoder requires the use of try and catch
     *
     * @param locationName the location of who's address must be returned
     * @return the address that belongs to the given string
     */
    public Address getAddress(String locationName) {
        // Returns the first match only. No match, an IOException, or a NullPointerException from
        // the geocoder all give null, so callers must treat null as nothing found.
        try {
            List<Address> addresses;
            addresses = mGeocoder.getFromLocationName(locationName, 1);
            if (addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the address from a LatLng. The use of geocoder requires the use of try and catch
     *
     * @param latLng LatLng to be used to get the corresponding address. Used for the middle of the map
     * @return the address belonging to the latLng
     */
    public Address getAddress(LatLng latLng) {
        try {
            List<Address> myAddresses;
            myAddresses = mGeocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (myAddresses.size() > 0) {
                Address address = myAddresses.get(0);
                // An address counts only with coordinates and a non-empty locality or
                // sub-locality. A null locality makes isEmpty throw, and the catch below turns
                // that into null as well.
                if(address.hasLatitude() && address.hasLongitude() && (!address.getLocality().isEmpty() || !address.getSubLocality().isEmpty())) {
                    return address;
                } else {
                    // The toast shows only for an address without a place name. A failed lookup
                    // returns null silently.
                    Toast.makeText(getActivity(), getString(R.string.wrong_place), Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pickup, destination and taxi, in the order the restore reads them; a missing one is null.
        ArrayList<LatLng> markers = new ArrayList<>();
        // The list always has exactly three entries, because a missing marker contributes null.
        markers.add(mPickupMarker != null ? mPickupMarker.getPosition() : null);
        markers.add(mDestinationMarker != null ? mDestinationMarker.getPosition() : null);
        markers.add(mTaxiMarker != null ? mTaxiMarker.getPosition() : null);
        outState.putSerializable(getString(R.string.bundle_marker_list), markers);
    }


    private void fitZoomMap() {
        // Picks two reference points for the fit: pickup, or the taxi when pickup is absent but a
        // destination exists; and destination, or the taxi when destination is absent but pickup
        // exists.
        LatLng latLngPickUp = null;
        LatLng latLngDestination = null;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();


        if (mPickupMarker != null) {
            //Pickupmarker is beschikbaar
            latLngPickUp = mPickupMarker.getPosition();
        } else if (mTaxiMarker != null && mDestinationMarker != null) {
            //Taximarker is ook beschikbaar
            latLngPickUp = mTaxiMarker.getPosition();
        }

        if (mDestinationMarker != null) {
            //Bestemmingmarker beschikbaar
            latLngDestination = mDestinationMarker.getPosition();
        } else if (mTaxiMarker != null && mPickupMarker != null) {
            //bestemmingmarker niet beschikbaar maar wel de taximarker en pickupmarker
            latLngDestination = mTaxiMarker.getPosition();
        }

        // With fewer than two reference points the camera is left where it is.
        if (latLngDestination != null && latLngPickUp != null) {

            // Builds an extra bounds point mirrored one full latitude span below the lower marker,
            // on the larger of the two longitudes.
            double centerlatitudeMin;

            //zorgen dat de breedte en lengte goed gesorteerd word
            if (latLngPickUp.latitude < latLngDestination.latitude) {
                // Example: pickup at latitude 52.0 and destination at 52.1 give a span of 0.1, so
                // the extra point sits at 51.9. With longitudes 4.3 and 4.5 it takes 4.5. The
                // fitted area thus doubles southwards, and the markers land in the upper half of
                // the view.
                double latitudeMinimum = latLngDestination.latitude - latLngPickUp.latitude;
                centerlatitudeMin = latLngPickUp.latitude - latitudeMinimum;
            } else {
                double latitudeMinimum = latLngPickUp.latitude - latLngDestination.latitude;
                centerlatitudeMin = latLngDestination.latitude - latitudeMinimum;
            }
            double centerlongitudeMin;
            if (latLngPickUp.longitude < latLngDestination.longitude) {
                centerlongitudeMin = latLngDestination.longitude;
            } else {
                centerlongitudeMin = latLngPickUp.longitude;
            }
            LatLng latLngCenterMap = new LatLng(centerlatitudeMin, centerlongitudeMin);
            // Every existing marker is included, so a taxi appears in the fit even when both
            // endpoints are set.
            if (mPickupMarker != null) {
                boundsBuilder.include(mPickupMarker.getPosition());
            }
            if (mDestinationMarker != null) {
                boundsBuilder.include(mDestinationMarker.getPosition());
            }
            if (mTaxiMarker != null) {
                boundsBuilder.include(mTaxiMarker.getPosition());
            }

            boundsBuilder.include(latLngCenterMap);


            // build needs at least one included point. The extra point above guarantees that.
            LatLngBounds liBounds = boundsBuilder.build();

            // The markers are fitted into a box 80 % of the screen wide. Its height is 45 % of the
            // screen on the functional map and 35 % on the display-only one.
            if(mFunctionalMap) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        liBounds,
                        (int) (metrics.widthPixels * 0.80),
                        (int) (metrics.heightPixels * 0.45),
                        0
                ));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        liBounds,
                        (int) (metrics.widthPixels * 0.80),
                        (int) (metrics.heightPixels * 0.35),
                        0
                ));
            }
        }
    }


    /**
     * Fired every location update. zooms in to current location
     *
     * @param location locaction of the client
     */
    @Override
    public void onLocationChanged(Location location) {

        // Does nothing once the activity is finishing, so no listener removal takes place then.
        if (getActivity() != null && !getActivity().isFinishing()) {

            if (location != null && mMap != null) {

                // BoundsEvent carries the raw fix. The camera moves to zoom 13, which differs from
                // the initial mZoomLevel of 15, so that camera change only records the zoom and
                // leaves the lookup to the code below.
                EventBus.getDefault().post(new BoundsEvent(new LatLng(location.getLatitude(), location.getLongitude())));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), 13);
                mMap.animateCamera(cameraUpdate, 500, null);

                // The Geocoder does network I/O, so the lookup runs off the main thread, and only a
                // found address is posted, as for a camera change.
                final LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                BackgroundExecutor.executeOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        Address address = getAddress(here);
                        if (address != null) {
                            EventBus.getDefault().post(new OrderAddressEvent(address));
                        }
                    }
                });


                // Removing the listener after the first handled fix makes the request one-shot.
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        ((MainActivity) getActivity()).getGoogleApiClient(), this);


            } else if (mMap == null) {
                // Without a map the listener stays registered and the whole request is started
                // again in 250 ms. A null location with a map present is ignored.
                BackgroundExecutor.executeOnMainThread(retry, 250);
            }

        }
    }


    /**
     * Get the map of this fragment
     *
     * @return returns map
     */
    public Object getMap() {
        return mMap;
    }

    @Subscribe
    public void onEvent(SetMarkerImgEvent event) {
        // A new image takes precedence. In that case visibility is left as it is.
        if (event.resId != null) {
            mImgMarker.setImageResource(event.resId);
        } else if (event.hideMarker) {
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
        } else {
            mImgMarker.setVisibility(View.VISIBLE);
            mImgMarkerShadow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case (REQUEST_LOCATION_PERMISSION): {
                // Only the first result, fine location, is checked. The pending retry is cancelled
                // first so that a single restart runs, immediately.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackgroundExecutor.cancel(retry);
                    BackgroundExecutor.executeOnMainThread(retry);
                } else {
                    // A denial is stored, so setCurrentLocation stays silent until the preference
                    // is set again.
                    Application.setPrefBoolean(R.string.shared_pref_location, false);
                }
            }
        }
    }

    @Subscribe
    public void onEvent(SetMyLocationEvent event) {
        setCurrentLocation();
    }

    /**
     * get the bounds of the map
     *
     * @return the bounds of the googlemap
     */
    public LatLngBounds getBounds() {
        LatLngBounds currentScreen = null;
        if (mMap != null && metrics != null) {
            // Projects the bottom-left and top-right corners of the full display, not of this
            // view, into coordinates. The result is null when the map or the display metrics are
            // missing.
            LatLng sw = mMap.getProjection().fromScreenLocation(new Point(0, metrics.heightPixels));
            LatLng ne = mMap.getProjection().fromScreenLocation(new Point(metrics.widthPixels, 0));

            currentScreen = new LatLngBounds(sw, ne);
        }
        return currentScreen;


    }
}
