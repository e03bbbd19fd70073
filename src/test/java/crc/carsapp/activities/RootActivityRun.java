package crc.carsapp.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;

import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.start.MapContents;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app's start screen against the backend stand-in (BackendRule): launched through
 * the manifest's launcher intent, with the main looper run while the app's fetches answer.
 */
final class RootActivityRun
{
    /**
     * A wall-clock bound of 30 s on every waitFor. The looper's own clock is not what ends the
     * wait.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    private RootActivityRun()
    {
    }

    /**
     * Controllers from launch() that stop() has not yet ended. The list is static, so stopAll()
     * must run after each test or they pile up across tests.
     */
    private static final java.util.List<ActivityController<RootActivity>> LAUNCHED = new java.util.ArrayList<>();

    static ActivityController<RootActivity> launch()
    {
        // the shared layer collection outlives an activity that was not destroyed
        MapLayerCollection.cleanupSharedInstance();
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent carries the manifest's launcher action and category, so
        // RootActivity starts as it would from the home screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible before returning.
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class, intent).setup();
        LAUNCHED.add(controller);
        return controller;
    }

    /** As after an earlier start: onboarding done and the disclaimer accepted. */
    static void startedBefore()
    {
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so a launch() called after this
        // reads both values.
        RuntimeEnvironment.getApplication().getSharedPreferences(RootActivity.SHARED_PREFERENCES_FILENAME, 0).edit()
                .putBoolean("UserDidOnboarding", true)
                .putLong("AcceptedDisclaimerDate", System.currentTimeMillis())
                .commit();
    }

    /** The device's position, as its GPS reports it. */
    static void setDevicePosition(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both clocks are stamped so that code judging a fix by its age sees it as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the registered listeners. Calling this before launch()
        // therefore matters only if the app reads the last known position.
        shadowOf(manager).simulateLocation(location);
    }

    /** Leaves the screen as the system does: stopped (the map saves its state from the looper), then destroyed. */
    static void stop(ActivityController<RootActivity> controller)
    {
        controller.pause().stop();
        // Runs one 50 ms looper step between stop and destroy, so that the work the map posts
        // while saving its state runs first.
        waitFor("the stop", () -> true);
        controller.destroy();
        // Removing it here is what ends the loop in stopAll().
        LAUNCHED.remove(controller);
    }

    /** Ends every screen still open, so that their timers and fetches stop with the test. */
    static void stopAll()
    {
        // The album screens are closed before the start screens.
        LayerAlbumRun.closeAll();
        while (!LAUNCHED.isEmpty())
        {
            // Always index 0, because stop() shrinks the list. A for-each loop here would throw
            // ConcurrentModificationException.
            stop(LAUNCHED.get(0));
        }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true)
        {
            // the looper's clock follows real time, so animations and delayed posts run as on a device
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The condition is checked only after an idle step. Even a condition that already
            // holds costs one 50 ms step.
            if (condition.getAsBoolean())
            {
                return;
            }
            // Checked after the condition, so a condition met on the last step still passes.
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try
            {
                // The real-time sleep gives the app's background fetches time to answer and post
                // back to the looper.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // The interrupt becomes a test failure, and the thread's interrupt flag is not
                // restored.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, as the app's answers keep coming. */
    static void settle()
    {
        // This is a fixed 1.5 s of wall clock. At about 70 ms a round (a 50 ms idle plus a 20 ms
        // sleep), that is roughly 21 looper steps.
        long end = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > end);
    }

    /** The start screen once its layers were checked and its first events drawn. */
    static GoogleMap loadedMap(RootActivity activity)
    {
        // In order: the map must exist before the layer check and events can be asked of it.
        waitFor("the map", () -> MapContents.mapOf(activity) != null);
        GoogleMap map = MapContents.mapOf(activity);
        waitFor("the layer check", () -> !MapLayerCollection.getSharedInstance(activity).isCheckingLayerAvailability());
        waitFor("the events", () -> !MapContents.describe(map).isEmpty());
        return map;
    }
}
