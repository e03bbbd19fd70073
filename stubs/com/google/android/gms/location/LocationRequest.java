// Stand-in for Google Play services' LocationRequest (Google Play services cannot run here): keeps
// the priority and the fastest interval set on it.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int m_priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long m_fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        m_priority = priority;
        return this;
    }

    /**
     * The interval is ignored, unlike Play services, which keeps it.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        m_fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return m_fastestInterval;
    }
}
