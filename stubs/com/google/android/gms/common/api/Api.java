// Stand-in for Google Play services' Api (Google Play services cannot run here): names a service
// that a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
    private final String m_name;

    public Api(String name) {
        m_name = name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
