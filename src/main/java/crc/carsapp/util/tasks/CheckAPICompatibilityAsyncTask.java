/*
 * Checks, on a background thread, whether any backend API this app talks to reports a major
 * version newer than the one the app supports, and if so shows one alert on the UI thread.
 * doInBackground walks a fixed chain of endpoints, each read from resources, and skips optional
 * modules unless AppModuleConfigurator enables them; onPostExecute turns the single boolean result
 * into the dialog. The task holds a strong reference to the activity and uses it from both
 * threads.
 */
package crc.carsapp.util.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.NetworkingHelper;
import crc.apikit.json.TGVersion;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;

public class CheckAPICompatibilityAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity m_activity;

    public CheckAPICompatibilityAsyncTask(final Activity activity) {
        m_activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Each endpoint is described by a pair of resources: a base URL string and the supported
        // major version as an integer.
        final Resources resources = m_activity.getResources();
        boolean isAPIInvalid;

        // This approach checks for all API but once one is found to be invalid, the other checks
        // will not be performed.

        isAPIInvalid = isAPIVersionInvalid(
                resources.getString(R.string.tgevents_api_base),
                resources.getInteger(R.integer.tgevents_major_api_version));
        // Each later check runs only while every earlier one passed, so the first API that is too
        // new ends the chain, and the result says only that some API is too new, not which one.
        if (!isAPIInvalid) {
            isAPIInvalid = isAPIVersionInvalid(
                    resources.getString(R.string.tglocations_api_base),
                    resources.getInteger(R.integer.tglocations_major_api_version));
        }
        // Optional modules are checked only when enabled, so the server of a disabled module can
        // never raise the alert.
        if (!isAPIInvalid && AppModuleConfigurator.areCamerasEnabled(m_activity)) {
            isAPIInvalid = isAPIVersionInvalid(
                    resources.getString(R.string.tgcameras_api_base),
                    resources.getInteger(R.integer.tgcameras_major_api_version));
        }
        if (!isAPIInvalid && AppModuleConfigurator.areSignsEnabled(m_activity)) {
            isAPIInvalid = isAPIVersionInvalid(
                    resources.getString(R.string.tgsigns_api_base),
                    resources.getInteger(R.integer.tgsigns_major_api_version));
        }
        if (!isAPIInvalid && AppModuleConfigurator.isYour511Enabled(m_activity)) {
            isAPIInvalid = isAPIVersionInvalid(
                    resources.getString(R.string.tgpublicaccounts_api_base),
                    resources.getInteger(R.integer.tgpublicaccounts_major_api_version));
        }
        if (!isAPIInvalid && AppModuleConfigurator.isEventFeedbackEnabled(m_activity)) {
            isAPIInvalid = isAPIVersionInvalid(
                    resources.getString(R.string.eventfeedback_api_base),
                    resources.getInteger(R.integer.tgeventfeedback_major_api_version));
        }
        if (!isAPIInvalid && AppModuleConfigurator.areWeatherStationsEnabled(m_activity)) {
            isAPIInvalid = isAPIVersionInvalid(
                    resources.getString(R.string.tgrwis_api_base),
                    resources.getInteger(R.integer.tgrwis_major_api_version));
        }

        return isAPIInvalid;
    }

    @Override
    protected void onPostExecute(final Boolean isAPIInvalid) {

        // The dialog is skipped when the activity is finishing or destroyed rather than being
        // attached to a window that is going away.
        if (isAPIInvalid && !m_activity.isFinishing() && !m_activity.isDestroyed()) {
            new AlertDialog.Builder(m_activity)
                    .setTitle(R.string.api_incompatible_alert_title)
                    .setMessage(R.string.api_incompatible_alert_text)
                    .setPositiveButton(R.string.api_incompatible_alert_button_text, null)
                    .show();
        }
    }

    /**
     * Requests endpointBase + "/version" and compares the returned major version with the
     * supported one. A failed request, or a body that did not parse to a TGVersion, counts as
     * compatible, so network trouble never raises the alert.
     */
    private boolean isAPIVersionInvalid(final String endpointBase, final int supportedMajorAPIVersion) {
        final ApiResponseWrapper apiResponse =
                NetworkingHelper.jsonGETRequest(endpointBase + "/version", TGVersion.class);

        if (!apiResponse.wasRequestSuccessful()) {
            return false;
        }

        final Object model = apiResponse.getFirstInstance();

        if (!(model instanceof TGVersion)) {
            return false;
        }

        // Only a strictly newer server major version is invalid: with a supported version of 2, a
        // server major of 3 gives true, while 2 or 1 gives false, so older servers pass.
        return (supportedMajorAPIVersion < ((TGVersion) model).getMajorVersion());
    }
}
