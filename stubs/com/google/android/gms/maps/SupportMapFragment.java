// Stand-in for the Google Maps SDK's SupportMapFragment (Google Play services cannot run here): an
// androidx Fragment whose view is a plain background that passes its touches to the map. It holds one GoogleMap and calls each
// getMapAsync callback from the main looper once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    /** The map view's plain background. */
    static final int MAP_BACKGROUND_COLOR = 0xFFE5E3DF;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> m_pendingCallbacks = new ArrayList<>();
    private GoogleMapOptions m_options = new GoogleMapOptions();
    private GoogleMap m_map;
    private View m_mapView;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.m_options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (m_map == null) {
            m_map = new GoogleMap(inflater.getContext(), m_options);
        }
        final GoogleMap map = m_map;
        FrameLayout view = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return map.onTouchEvent(event);
            }
        };
        // No map tiles are drawn, only this colour, unlike the SDK's map view.
        view.setBackgroundColor(MAP_BACKGROUND_COLOR);
        m_map.setView(view);
        m_mapView = view;
        for (OnMapReadyCallback callback : m_pendingCallbacks) {
            postReady(callback);
        }
        m_pendingCallbacks.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_mapView = null;
    }

    /** Must be called on the main thread; the callback runs there once the map view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (m_mapView == null) {
            m_pendingCallbacks.add(callback);
        } else {
            postReady(callback);
        }
    }

    private void postReady(final OnMapReadyCallback callback) {
        final GoogleMap map = m_map;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
