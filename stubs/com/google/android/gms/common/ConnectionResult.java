// Stand-in for Google Play services' ConnectionResult (Google Play services cannot run here): an
// error code, with no resolution (connections never fail here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int m_errorCode;

    public ConnectionResult(int errorCode) {
        m_errorCode = errorCode;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public boolean hasResolution() {
        // Always false; the real class reports whether the error carries a resolution.
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + m_errorCode);
    }
}
