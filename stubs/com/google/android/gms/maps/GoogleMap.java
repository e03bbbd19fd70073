// Stand-in for the Google Maps SDK's GoogleMap (Google Play services cannot run here). It keeps
// what is added to it (markers, polylines, polygons, circles; each removable), its listeners,
// flags, padding, UiSettings and its camera. A camera update applies at once; the camera-idle
// listener is then called from the main looper, as after a settled camera move. Once the map view
// is laid out (each new view, once), the map counts as loaded: the loaded callback and the idle
// listener run.
// Projection is a Mercator projection of the camera over the map view's size. Touches on the map
// view work as on a map: a tap on a marker's icon calls the marker-click listener (by default the
// camera centers on it and its info window opens), a tap near a clickable polyline calls the
// polyline-click listener, a long press the long-click listener, and a drag pans the camera.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * These zoom limits are fixed and moveCamera clamps to them. In the SDK the limits vary with
     * the map type and the place shown.
     */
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
    private GestureDetector m_gestureDetector;
    private boolean m_panning;
    private final boolean m_scrollGesturesEnabled;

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
                // The marker is only recorded and the adapter only asked for views, which are then
                // dropped; the SDK draws the returned view above the marker.
                if (m_infoWindowAdapter != null && m_infoWindowAdapter.getInfoWindow(marker) == null) {
                    m_infoWindowAdapter.getInfoContents(marker);
                }
            }
        }
    };

    GoogleMap(Context context, GoogleMapOptions options) {
        m_context = context.getApplicationContext();
        m_mapType = options.m_mapType;
        m_scrollGesturesEnabled = options.m_scrollGesturesEnabled;
        m_uiSettings.setRotateGesturesEnabled(options.m_rotateGesturesEnabled);
        m_uiSettings.setTiltGesturesEnabled(options.m_tiltGesturesEnabled);
        // The flag only lands in UiSettings: the map view is a plain background with no zoom
        // buttons, unlike the SDK when this is on.
        m_uiSettings.setZoomControlsEnabled(options.m_zoomControlsEnabled);
    }

    /** Binds the map to the view it is shown in; the first layout with a size loads the map. */
    void setView(View view) {
        m_view = view;
        m_loaded = false;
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

    /** Touches on the map view: taps, long presses and drags. */
    boolean onTouchEvent(MotionEvent event) {
        if (m_gestureDetector == null) {
            // Only taps, long presses and drags are handled here. Unlike the SDK, pinches and
            // double taps do not zoom, and no gesture rotates or tilts the camera.
            m_gestureDetector = new GestureDetector(m_context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (m_onMapLongClickListener != null) {
                        m_onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(
                                new Point((int) e.getX(), (int) e.getY())));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (!m_scrollGesturesEnabled) {
                        return false;
                    }
                    Projection projection = getProjection();
                    Point center = projection.toScreenLocation(m_camera.target);
                    m_camera = new CameraPosition(projection.fromScreenLocation(
                            new Point(Math.round(center.x + dx), Math.round(center.y + dy))), m_camera.zoom);
                    m_panning = true;
                    return true;
                }
            });
        }
        boolean handled = m_gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && m_panning) {
            m_panning = false;
            postCameraIdle();
        }
        return handled;
    }

    private void onTap(float x, float y) {
        Projection projection = getProjection();
        List<Marker> markers = new ArrayList<>();
        for (Object shape : m_shapes) {
            if (shape instanceof Marker && ((Marker) shape).isVisible()) {
                markers.add((Marker) shape);
            }
        }
        // Topmost first: higher z-index, then later added.
        Collections.reverse(markers);
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(b.getZIndex(), a.getZIndex());
            }
        });
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            int[] size = iconSize(marker.getIcon());
            float left = point.x - marker.getAnchorU() * size[0];
            float top = point.y - marker.getAnchorV() * size[1];
            if (x >= left && x <= left + size[0] && y >= top && y <= top + size[1]) {
                if (m_onMarkerClickListener == null || !m_onMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), m_camera.zoom));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        m_infoWindowMarker = null;
        float tolerance = 8 * getDensity();
        for (int i = m_shapes.size() - 1; i >= 0; i--) {
            Object shape = m_shapes.get(i);
            if (shape instanceof Polyline && ((Polyline) shape).isClickable()) {
                Polyline polyline = (Polyline) shape;
                List<LatLng> points = polyline.getPoints();
                for (int j = 1; j < points.size(); j++) {
                    Point a = projection.toScreenLocation(points.get(j - 1));
                    Point b = projection.toScreenLocation(points.get(j));
                    if (distanceToSegment(x, y, a, b) <= Math.max(tolerance, polyline.getWidth() / 2)) {
                        if (m_onPolylineClickListener != null) {
                            m_onPolylineClickListener.onPolylineClick(polyline);
                        }
                        return;
                    }
                }
            }
        }
    }

    private static double distanceToSegment(float x, float y, Point a, Point b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    /** The icon's size in pixels; a marker without an icon is a default pin of 27 x 43 dp. */
    private int[] iconSize(BitmapDescriptor icon) {
        if (icon != null && icon.getBitmap() != null) {
            return new int[] {icon.getBitmap().getWidth(), icon.getBitmap().getHeight()};
        }
        if (icon != null && icon.getResourceId() != 0) {
            Drawable drawable = m_context.getDrawable(icon.getResourceId());
            if (drawable != null && drawable.getIntrinsicWidth() > 0) {
                return new int[] {drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
            }
        }
        float density = getDensity();
        return new int[] {Math.round(27 * density), Math.round(43 * density)};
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

    public void setTrafficEnabled(boolean enabled) {
        // This is only stored: no traffic layer is drawn, unlike the SDK.
        m_trafficEnabled = enabled;
    }

    /** Like the SDK, needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        // As in the SDK, this throws without a location permission, but turning it on draws no
        // location dot or my-location button.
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
