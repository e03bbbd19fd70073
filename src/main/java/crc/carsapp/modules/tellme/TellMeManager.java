/*
 * Starts and stops the TellMe background service and, for drivers, opens the driver-mode screen.
 * startTellMe checks two gates in order: first a first-run flag in shared preferences, then
 * location services. Failing the first shows an explanation dialog, failing the second shows an
 * alert, and both cases return false. This class only reads that flag and never writes it.
 */
package crc.carsapp.modules.tellme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.modules.settings.TravelMode;
import crc.carsapp.modules.tellme.fragments.ExplainTellMeDialogFragment;
import crc.carsapp.util.LocationAvailableHelper;

/**
 * Can be used to start and stop TellMe modes
 *
 */
public class TellMeManager {

    private static final String LOG_TAG = "TellMeManager";
    
    public static final String TELL_ME_RUN_PREVIOUSLY_KEY = "HasTellMeRunPreviously";

    public static boolean startTellMe(FragmentActivity activity) {
        if (hasTellMeRunPreviously(activity)) {
            boolean didStart = true;
            
            //check if the appropriate services are available
            if (LocationAvailableHelper.areLocationServicesAvailable(activity)) {
                
                // Skips startService when the service reports that it is already running.
                if (!TellMeSessionService.isCurrentlyRunning()) {
                    //begin receiving TellMe results in the background
                    activity.startService(new Intent(activity, TellMeSessionService.class));
                }
                
                // Outside driver mode only the background service starts, and the method still
                // returns true.
                if (TravelMode.getCurrentTravelMode(activity) == TravelMode.DRIVER) {
                    Intent launchIntent = new Intent(activity, TellMeDriverModeAlbumActivity.class);
                    // Started for a result under the LARGE_TEXT_TELL_ME_ACTIVITY request code, so
                    // the caller receives the result codes that the driver-mode activity sets.
                    activity.startActivityForResult(launchIntent, RootActivity.RootActivityRequestCode.LARGE_TEXT_TELL_ME_ACTIVITY.getValue());
                }
                
            } else {
                new AlertDialog.Builder(activity)
                    .setMessage("Locations Services must be enabled to use Tell Me features.")
                    .show();
                didStart = false;
            }
            return didStart;
        } else {
            explainTellMeDialog(activity);
            return false;
        }
    }

    public static void stopTellMe(FragmentActivity activity) {
        // stopService on a service that is not running does nothing.
        activity.stopService(new Intent(activity, TellMeSessionService.class));
    }

    public static boolean hasTellMeRunPreviously(FragmentActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, so on a fresh install startTellMe shows the explanation
        // dialog instead of starting.
        return prefs.getBoolean(TELL_ME_RUN_PREVIOUSLY_KEY, false);
    }

    private static void explainTellMeDialog(FragmentActivity activity) {
        // The dialog fragment is not shown on a finishing activity, and the attempt is only
        // logged.
        if (!activity.isFinishing()) {
            ExplainTellMeDialogFragment tellMeFrag = new ExplainTellMeDialogFragment();

            tellMeFrag.show(activity.getSupportFragmentManager(), "tellMeFirstTimeIntro");
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Cannot show explain TellMe dialog as activity is going away");
        }
    }
}
