// Stand-in for Google Play services' GoogleApiClient (Google Play services cannot run here). The
// services it stands for run on this device (the location stand-in reads Android's own
// LocationManager), so connect() always succeeds: onConnected is called from the main looper, for a
// client built on an activity after that activity's first layout, as on a device.
// disconnect() stops the location updates requested through this client.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context m_context;
    private final Activity m_activity;
    private final List<ConnectionCallbacks> m_connectionCallbacks;
    private final List<Runnable> m_onDisconnect = new ArrayList<>();
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean m_connecting;
    private boolean m_connected;

    private GoogleApiClient(Builder builder) {
        m_context = builder.m_context.getApplicationContext();
        m_activity = builder.m_context instanceof Activity ? (Activity) builder.m_context : null;
        m_connectionCallbacks = new ArrayList<>(builder.m_connectionCallbacks);
    }

    public Context getContext() {
        return m_context;
    }

    public void connect() {
        if (m_connected || m_connecting) {
            return;
        }
        m_connecting = true;
        View decorView = m_activity != null ? m_activity.getWindow().peekDecorView() : null;
        Runnable connection = new Runnable() {
            @Override
            public void run() {
                if (!m_connecting) {
                    return; // disconnected before the connection was made
                }
                m_connecting = false;
                m_connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(m_connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        };
        // A decor view not yet attached runs its posts once attached, after its first layout.
        if (decorView != null) {
            decorView.post(connection);
        } else {
            m_handler.post(connection);
        }
    }

    public void disconnect() {
        m_connecting = false;
        m_connected = false;
        for (Runnable action : m_onDisconnect) {
            action.run();
        }
        m_onDisconnect.clear();
    }

    public boolean isConnected() {
        return m_connected;
    }

    public boolean isConnecting() {
        return m_connecting;
    }

    /** Runs the action when this client disconnects (used to stop location updates). */
    public void runOnDisconnect(Runnable action) {
        m_onDisconnect.add(action);
    }

    public static final class Builder {
        private final Context m_context;
        private final List<ConnectionCallbacks> m_connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            m_context = context;
        }

        /**
         * Ignores the API. The real builder keeps it, and its build() throws when none was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connections never fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
