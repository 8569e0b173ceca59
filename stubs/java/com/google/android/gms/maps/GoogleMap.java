// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
// It keeps its camera, markers and polylines in memory; its view is a plain MapView.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /**
     * This map has one plain look, whatever the type.
     */
    public void setMapType(int type) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This map draws no location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
        notifyCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        // With no duration the move is posted to run at once, where Google Maps would animate over
        // a default duration.
        animateCamera(update, 0, null);
    }

    /**
     * Moves the camera once the duration has passed, then tells the listener and the callback.
     */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // A later moveCamera or animateCamera does not cancel this posted move: it still runs and
        // calls onFinish, while Google Maps would stop the animation and call onCancel.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveCamera(update);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }, Math.max(durationMs, 0));
    }

    void notifyCameraChange() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * A tap at view pixel (x, y): a marker within 24 dp takes it, else the map does.
     */
    void tap(float x, float y) {
        float slop = 24 * view.getResources().getDisplayMetrics().density;
        // A marker whose listener returns false lets the loop try the next marker and then the map
        // click listener; Google Maps would instead run its default marker action and report no
        // map click.
        for (Marker marker : new ArrayList<>(markers)) {
            float[] at = pixelOf(marker.getPosition());
            if (Math.abs(at[0] - x) <= slop && Math.abs(at[1] - y) <= slop && markerClickListener != null
                    && markerClickListener.onMarkerClick(marker)) {
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(pointAt(x, y));
        }
    }

    /**
     * Moves the camera target by a drag of dx, dy pixels.
     */
    void pan(float dx, float dy) {
        LatLng target = camera.target;
        double lngPerPixel = lngPerPixel(camera.zoom);
        camera = new CameraPosition(new LatLng(target.latitude + dy * lngPerPixel * Math.cos(Math.toRadians(target.latitude)),
                target.longitude - dx * lngPerPixel), camera.zoom);
    }

    /**
     * One scale per camera is used for both axes, so points away from the target differ from the
     * Mercator projection of Google Maps.
     */
    LatLng pointAt(float x, float y) {
        double lngPerPixel = lngPerPixel(camera.zoom);
        float dx = x - (paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f);
        float dy = y - (paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f);
        return new LatLng(camera.target.latitude - dy * lngPerPixel * Math.cos(Math.toRadians(camera.target.latitude)),
                camera.target.longitude + dx * lngPerPixel);
    }

    private float[] pixelOf(LatLng point) {
        double lngPerPixel = lngPerPixel(camera.zoom);
        float x = (float) ((point.longitude - camera.target.longitude) / lngPerPixel);
        float y = (float) ((camera.target.latitude - point.latitude) / lngPerPixel / Math.cos(Math.toRadians(camera.target.latitude)));
        return new float[]{x + paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f,
                y + paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f};
    }

    /**
     * Degrees of longitude per pixel: the world is 256 dp wide at zoom 0 and doubles per level.
     */
    private double lngPerPixel(float zoom) {
        return 360.0 / (256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom));
    }

    float zoomFor(double lngPerPixel) {
        return (float) Math.min(21, Math.log(360.0 / (256 * view.getResources().getDisplayMetrics().density * lngPerPixel)) / Math.log(2));
    }
}
