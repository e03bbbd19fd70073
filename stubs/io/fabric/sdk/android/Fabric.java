// Stand-in for Fabric (the crash-reporting SDK is not served): with() keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static Fabric s_instance;

    private final List<Kit> m_kits;

    private Fabric(List<Kit> kits) {
        m_kits = kits;
    }

    /** Kept once, like the SDK: later calls return the first instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (s_instance == null) {
            List<Kit> list = new ArrayList<>();
            Collections.addAll(list, kits);
            // Kits are stored; the SDK initializes them.
            s_instance = new Fabric(list);
        }
        return s_instance;
    }
}
