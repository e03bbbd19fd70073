package crc.carsapp.activities;

import android.app.Application;
import android.content.SharedPreferences;

import crc.apikit.CrcLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The manifest's application class: holds the app's shared preferences and watches objects that
 * should be released once they are destroyed.
 */
public class CarsApplication extends Application
{
    private static final String LOG_TAG = "CarsApplication";
    private static final String SHARED_PREFERENCES_FILENAME = "CARSAPPPrefs";

    /**
     * Both are null until onCreate has run.
     */
    public static CarsApplication INSTANCE;
    public static SharedPreferences appPrefs;

    private final ArrayList<WeakReference<Object>> m_monitoredObjects = new ArrayList<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        INSTANCE = this;
        appPrefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
    }

    /**
     * Watches a destroyed object: each call logs how many of the earlier watched objects are still
     * reachable, which points at leaks.
     */
    public synchronized void monitorObject(Object object)
    {
        if (object == null)
        {
            return;
        }

        // Counted before the new object is added, so it covers only earlier objects. For example,
        // with three watched and one collected, it logs 2 and the list holds 3 after the add.
        int alive = 0;
        Iterator<WeakReference<Object>> iterator = m_monitoredObjects.iterator();
        while (iterator.hasNext())
        {
            // Collected objects are dropped here, so the list does not grow with released entries.
            if (iterator.next().get() == null)
            {
                iterator.remove();
            }
            else
            {
                alive++;
            }
        }
        m_monitoredObjects.add(new WeakReference<>(object));
        CrcLogger.LOG_DEBUG(LOG_TAG, "Monitoring " + object.getClass().getSimpleName() + "; " + alive + " destroyed objects still reachable");
    }
}
