// Stand-in for the Google Maps SDK's GoogleMap (Google Play services cannot run here). It keeps
// what is added to it (markers, polylines, polygons, circles; each removable), its listeners,
// flags, padding, UiSettings and its camera. A camera update applies at once; the camera-idle
// listener is then called from the main looper, as after a settled camera move. Once the map view
// is first laid out, the map counts as loaded: the loaded callback and the idle listener run.
// Projection is a Mercator projection of the camera over the map view's size.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context m_context;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final UiSettings m_uiSettings = new UiSettings();
    private final List<Object> m_shapes = new ArrayList<>();
    private final int[] m_padding = new int[4];
    private View m_view;
    private CameraPosition m_camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int m_mapType;
    private boolean m_trafficEnabled;
    private boolean m_myLocationEnabled;
    private boolean m_loaded;
    private boolean m_idlePending;
    private Marker m_infoWindowMarker;
    private OnCameraIdleListener m_onCameraIdleListener;
    private OnMapLoadedCallback m_onMapLoadedCallback;
    private OnMarkerClickListener m_onMarkerClickListener;
    private OnPolylineClickListener m_onPolylineClickListener;
    private OnMapLongClickListener m_onMapLongClickListener;
    private InfoWindowAdapter m_infoWindowAdapter;

    private final Marker.Owner m_owner = new Marker.Owner() {
        @Override
        public void onRemove(Object shape) {
            m_shapes.remove(shape);
            if (shape == m_infoWindowMarker) {
                m_infoWindowMarker = null;
            }
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            if (m_shapes.contains(marker)) {
                m_infoWindowMarker = marker;
                if (m_infoWindowAdapter != null && m_infoWindowAdapter.getInfoWindow(marker) == null) {
                    m_infoWindowAdapter.getInfoContents(marker);
                }
            }
        }
    };

    GoogleMap(Context context, GoogleMapOptions options) {
        m_context = context.getApplicationContext();
        m_mapType = options.m_mapType;
        m_uiSettings.setRotateGesturesEnabled(options.m_rotateGesturesEnabled);
        m_uiSettings.setTiltGesturesEnabled(options.m_tiltGesturesEnabled);
        m_uiSettings.setZoomControlsEnabled(options.m_zoomControlsEnabled);
    }

    /** Binds the map to the view it is shown in; the first layout with a size loads the map. */
    void setView(View view) {
        m_view = view;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!m_loaded && v == m_view && right > left && bottom > top) {
                    m_loaded = true;
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_onMapLoadedCallback != null) {
                                m_onMapLoadedCallback.onMapLoaded();
                            }
                            postCameraIdle();
                        }
                    });
                }
            }
        });
    }

    int getViewWidth() {
        return m_view == null ? 0 : m_view.getWidth();
    }

    int getViewHeight() {
        return m_view == null ? 0 : m_view.getHeight();
    }

    int getPaddedWidth() {
        return Math.max(0, getViewWidth() - m_padding[0] - m_padding[2]);
    }

    int getPaddedHeight() {
        return Math.max(0, getViewHeight() - m_padding[1] - m_padding[3]);
    }

    float getDensity() {
        return m_context.getResources().getDisplayMetrics().density;
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return m_camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        m_camera = new CameraPosition(next.target, zoom);
        postCameraIdle();
    }

    /** The stand-in has no animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void postCameraIdle() {
        if (m_idlePending) {
            return;
        }
        m_idlePending = true;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_idlePending = false;
                if (m_onCameraIdleListener != null) {
                    m_onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(m_camera, getViewWidth(), getViewHeight(), m_padding, getDensity());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        m_padding[0] = left;
        m_padding[1] = top;
        m_padding[2] = right;
        m_padding[3] = bottom;
    }

    // ---- shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(m_owner, options);
        m_shapes.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(m_owner, options);
        m_shapes.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(m_owner, options);
        m_shapes.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(m_owner, options);
        m_shapes.add(circle);
        return circle;
    }

    public void clear() {
        m_shapes.clear();
        m_infoWindowMarker = null;
    }

    // ---- flags and settings

    public UiSettings getUiSettings() {
        return m_uiSettings;
    }

    public void setMapType(int mapType) {
        m_mapType = mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        m_trafficEnabled = enabled;
    }

    /** Like the SDK, needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && m_context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && m_context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        m_myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return m_myLocationEnabled;
    }

    // ---- listeners

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        m_onCameraIdleListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        m_onMapLoadedCallback = callback;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        m_onMarkerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        m_onPolylineClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        m_onMapLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        m_infoWindowAdapter = adapter;
    }
}
