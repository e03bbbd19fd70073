/*
 * Runs the app's main map screen. On creation it configures the app modules, checks the launch
 * intent for an account activation link and checks Google Play Services; it then inflates the
 * layout, wires listeners and location permission, and on a fresh launch runs onboarding or the
 * disclaimer plus a layer availability check. The footer buttons toggle the layers menu and legend
 * in place, and open search, Your 511 and settings as sub-activities whose results return through
 * onActivityResult; boolean flags track what is open and are saved in the instance state. Two
 * Timers run on their own threads and post back to the UI thread: one hides the legend after 10
 * seconds and the other fades the zoom and location buttons after 5 seconds. Location updates
 * recenter the map only while the shared follow-me flag is on. Each resume fetches floodgate
 * messages and compares their ids with ids stored in preferences to set the notification badge.
 */
package crc.carsapp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.adapters.LayerMenuAdapter;
import crc.carsapp.adapters.MapLegendAdapter;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.fragments.DisclaimerDialogFragment;
import crc.carsapp.fragments.MapManagerFragment;
import crc.carsapp.listeners.LayerMenuItemClickListener;
import crc.carsapp.models.googlePlaces.GooglePlaceDetails;
import crc.carsapp.models.routes.RouteShape;
import crc.carsapp.modules.floodgates.FloodgateActivity;
import crc.carsapp.modules.floodgates.collections.FloodgateCollection;
import crc.carsapp.modules.floodgates.models.FloodgateItem;
import crc.carsapp.modules.onboarding.OnboardingActivity;
import crc.carsapp.modules.onboarding.OnboardingCollection;
import crc.carsapp.modules.search.SearchActivity;
import crc.carsapp.modules.settings.SettingsActivity;
import crc.carsapp.modules.settings.SettingsDialogFragment;
import crc.carsapp.modules.settings.TravelMode;
import crc.carsapp.modules.tellme.TellMeManager;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.modules.userTrips.UserTripsActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.MapWrapperLayout;
import crc.carsapp.util.tasks.CheckAPICompatibilityAsyncTask;
import crc.carsapp.views.LegendScrollView;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.publicaccountskit.models.PublicAccountsAuthToken;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;
import crc.uikit.DialogMessageData;
import crc.uikit.FadeAnimationOnCompleteListener;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.models.Waypoint;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RootActivity
    extends LocationClientActivity
    implements
        MapLayerCollection.OnLayerAvailabilityReturnedListener,
        Fetchable.FetchableListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        UserMessageDialogFragment.UserMessageDialogFragmentListener,
        LocationListener
{
    /**
     * Name of the app-wide preferences file. The onboarding, disclaimer and keyboard alert keys
     * are read and written here, and the TellMe startup listener also watches this file.
     */
    public static final String SHARED_PREFERENCES_FILENAME = "CARSAPPPrefs";

    private static final String LOG_TAG = "RootActivity";

    /**
     * Passed as the fastest interval of the LocationRequest built in startLocationServices, in
     * milliseconds.
     */
    public static final int LOCATION_UPDATE_FASTEST_INTERVAL_MILLS = 1000;

    /**
     * Passed as the regular interval of the same LocationRequest, so updates are requested about
     * once per second.
     */
    public static final int LOCATION_UPDATE_INTERVAL_MILLS = 1000;

    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 147;

    /**
     * Callback id for a message dialog; onUserMessageDialogResult takes no action when it sees
     * this id.
     */
    private static final int INADEQUATE_PERMISSIONS_FOR_APP_DIALOG = 10;

    /**
     * Callback id set on the explanation dialog built in requestPermissionWithExplanation, so the
     * user's answer is routed to the matching case in onUserMessageDialogResult.
     */
    private static final int REQUESTING_LOCATION_SERVICES_PERMISSION_WITH_EXPLANATION = 11;

    // Keys for instance states
    private static final String ACCOUNT_ACTIVATION_IN_PROGRESS = "accountActivationInProgress";
    private static final String IS_DISPLAYING_SEARCH = "isDisplayingSearch";
    private static final String IS_DISPLAYING_LAYERS_MENU = "isDisplayingLayersMenu";
    private static final String IS_DISPLAYING_YOUR_511 = "isDisplayingYour511";
    private static final String IS_DISPLAYING_LEGEND = "isDisplayingLegend";
    private static final String SHOULD_CHECK_LAYER_AVAILABILITY = "shouldCheckLayerAvailability";

    /**
     * Preference key holding the epoch-millisecond time the keyboard alert was last acknowledged;
     * it is read as 0 when it has never been stored.
     */
    private static final String  KEYBOARD_ALERT_DATE_PREFERENCE_KEY = "KeyboardAlertAck";

    /**
     * These four flags record which panel or sub-activity is open. onSaveInstanceState stores them
     * and onCreate reopens the matching UI from them after recreation.
     */
    private boolean m_isDisplayingSearch;
    private boolean m_isDisplayingLayersMenu;
    private boolean m_isDisplayingLegend;
    private boolean m_isDisplayingYour511;
    /**
     * Set in onStop and whenever an availability check is still running, and cleared in
     * onActivityResult or when a check finishes at once; onRestart re-checks layers only while it
     * is true.
     */
    private boolean m_shouldCheckLayerAvailability;
    /**
     * Guards checkForAccountActivationIntent against starting a second activation;
     * OnPublicAccountActionListener clears it when the activation call completes.
     */
    private boolean m_accountActivationInProgress;
    private ProgressDialog m_progressDialog;
    /**
     * Kept in a field so the very same listener instance can later be unregistered from both
     * preference files in removeTellMeStartupListener.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener m_tellmeListener;
    private StickyListHeadersListView m_layerMenuListView;
    private RelativeLayout m_legendLayout;
    /**
     * Pending timer that fades the zoom and location buttons after 5 seconds without a touch; null
     * when no fade is scheduled.
     */
    private Timer m_fadeViewsTimer;
    /**
     * True once a fade-out has been started, so the next touch-down knows it must fade the buttons
     * back in.
     */
    private boolean m_areButtonsFaded;
    /**
     * Pending timer that hides the legend 10 seconds after it was shown or after the legend
     * stopped scrolling.
     */
    private Timer m_hideLegendTimer;
    /**
     * Built only after location permission is granted; onConnected refuses to request updates
     * while it is still null.
     */
    private LocationRequest m_locationRequest;
    /**
     * Set while the keyboard alert is being considered or displayed, so repeated layout passes
     * with the keyboard up do not stack dialogs. Only the two buttons of that dialog clear it.
     */
    private boolean m_displayingKeyboardAlert;
    /**
     * Created on the first resume and reused afterwards; it is also passed as an extra to
     * FloodgateActivity when the notification bar is tapped.
     */
    private FloodgateCollection m_floodgateCollection;
    /**
     * Notification bar views looked up in showConditionalUI; rlNotification is null-checked before
     * each use.
     */
    private RelativeLayout rlNotification;
    private TextView tvBadge, tvAlert;
    
    /**
     * Becomes true after the first floodgate update is dropped for the package name tested in
     * onFetchableUpdate.
     */
    private boolean willSave = false; // mnstage
    /**
     * True only when both floodgate message resource flags are on; while false the notification
     * bar is kept hidden and fetched messages are not shown.
     */
    private boolean willShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        willShow = getResources().getBoolean(R.bool.toggle_floodgate_message_feature) && getResources().getBoolean(R.bool.global_toggle_floodgate_message_feature);

        // Do not continue if this activity is not the task root
        if (!isTaskRoot())
        {
            // An instance that is not the root of its task finishes at once, so only the task's
            // root instance builds the map screen.
            finish();
            return;
        }

        // Let Crashlytics start
        Fabric.with(this, new Crashlytics());

        AppModuleConfigurator configurator = AppModuleConfigurator.getSharedInstance();
        // Module configuration happens before the activation check below, which gets its public
        // accounts controller from this same shared configurator.
        configurator.configure(this);

        // Runs before the Play Services check, so an activation link in the launch intent is still
        // acted on when that check stops the rest of setup.
        checkForAccountActivationIntent();

        // Do not proceed any further if Google Play Services is not installed/updated/available
        if (!checkGooglePlayServicesStatus())
        {
            // Returning here means no layout is set and none of the listeners, location setup or
            // layer checks below take place.
            return;
        }

        // The layout must be set first, because every helper below looks up its views with
        // findViewById.
        setContentView(R.layout.main);

        showConditionalUI();
        addKeyboardListener();
        addTellMeStartupListener();
        addMapDragListener();
        // Either starts location services right away, asks for permission directly, or shows an
        // explanation dialog first, depending on the permission state.
        setupLocationServices();

        // If this is a first-time launch, perform some checks
        if (savedInstanceState == null)
        {
            // Check API version
            new CheckAPICompatibilityAsyncTask(this).execute();

            // Determine if we should display the onboarding activity
            // or the disclaimer and/or travel mode settings
            handleAppStart();

            // Find out which layers are available
            doCheckLayerAvailability();
        }
        // If this is an app relaunch, we need to restore our state
        // (such as which popups were opened)
        else
        {
            // Each flag is restored and the matching UI reopened: search and Your 511 are started
            // again as sub-activities, while the layers menu and legend are shown without
            // animation.
            m_accountActivationInProgress = savedInstanceState.getBoolean(ACCOUNT_ACTIVATION_IN_PROGRESS);
            m_shouldCheckLayerAvailability = savedInstanceState.getBoolean(SHOULD_CHECK_LAYER_AVAILABILITY);
            m_isDisplayingSearch = savedInstanceState.getBoolean(IS_DISPLAYING_SEARCH);
            if (m_isDisplayingSearch)
            {
                showSearchFields();
            }
            m_isDisplayingLayersMenu = savedInstanceState.getBoolean(IS_DISPLAYING_LAYERS_MENU);
            if (m_isDisplayingLayersMenu)
            {
                // Passing false makes the menu appear immediately instead of sliding up, which
                // suits restoring a previous screen.
                showLayersMenu(false);
            }
            m_isDisplayingLegend = savedInstanceState.getBoolean(IS_DISPLAYING_LEGEND);
            if (m_isDisplayingLegend)
            {
                showLegend(false);
            }
            m_isDisplayingYour511 = savedInstanceState.getBoolean(IS_DISPLAYING_YOUR_511);
            if (m_isDisplayingYour511)
            {
                showYour511();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Restarts the 5-second fade countdown each time the activity becomes visible again.
        startFadeAnimationTimer();
    }

    @Override
    protected void onStop()
    {
        // Cancel our timers
        super.onStop();

        if (m_hideLegendTimer != null)
        {
            m_hideLegendTimer = null;
        }

        if (m_fadeViewsTimer != null)
        {
            // Cancelling removes the pending fade task so it does not run while the activity is
            // stopped; onStart schedules a new one.
            m_fadeViewsTimer.cancel();
            m_fadeViewsTimer = null;
        }

        // In case we are getting moved to the background, set a flag
        // so that we determine what is needed when we are restored
        m_shouldCheckLayerAvailability = true;
    }

    @Override
    protected void onPause()
    {
        // The TellMe startup listener exists only while the activity is resumed; removal also
        // nulls the field, so onResume builds a fresh listener.
        removeTellMeStartupListener();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        addTellMeStartupListener();

        // Floodgate messages are fetched on every resume; the result arrives later in
        // onFetchableUpdate.
        checkFloodgateMsg();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (m_shouldCheckLayerAvailability)
        {
            // If our Content View is null, reset it
            if (findViewById(android.R.id.content) == null)
            {
                // The layout is set again before the availability check, which may show a progress
                // dialog or slide up the legend.
                CrcLogger.LOG_WARNING(LOG_TAG, "Content view is null in onRestart(). Resetting it.");
                setContentView(R.layout.main);
            }

            // Runs the same check as a fresh launch, showing a progress dialog while it is pending
            // or the legend when it ends at once.
            doCheckLayerAvailability();

            // Inform our Map Fragment that we are restarting
            MapManagerFragment mapManagerFragment = getMapManagerFragment();
            if (mapManagerFragment != null)
            {
                // The map fragment gets its own restart notice only when the availability check
                // ran.
                mapManagerFragment.onActivityRestart();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The shared layer collection outlives this activity, so the activity detaches itself as
        // the availability listener and dismisses any open progress dialog before it is destroyed.
        MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(this);
        mapLayerCollection.removeLayerAvailabilityListener();
        closeProgressDialog();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // No layer availability check is needed when coming back from a sub activity
        m_shouldCheckLayerAvailability = false;

        // Respond to the user's actions on the sub activities
        if (requestCode == RootActivityRequestCode.YOUR_511_ACTIVITY.getValue())
        {
            // Returning from Your 511 only clears its flag; no view needs updating here.
            closeYour511();
        }
        else if (requestCode == RootActivityRequestCode.SEARCH_ACTIVITY.getValue())
        {
            // Every result from search clears the search flag before the result code picks what
            // the map should do next.
            closeSearchFields();

            // If the user picked a route, display your 511, where they can
            //add / delete waypoints to the selected route
            if (resultCode == SearchActivity.SearchActivityResultCode.PICK_A_ROUTE.getValue())
            {
                showYour511();
            }

            // Zoom in to the either bounds or location of a place
            else if (resultCode == SearchActivity.SearchActivityResultCode.ZOOM_TO_PLACE.getValue())
            {
                if (data != null)
                {
                    // A place's bounds win over its point location; the waypoint extra is read
                    // only when the place gave neither, and zoomToAPlace logs an error when all
                    // three are missing.
                    GooglePlaceDetails placeDetails = data.getParcelableExtra("placeDetails");
                    LatLngBounds bounds = null;
                    LatLng location = null;
                    if (placeDetails != null)
                    {
                        bounds = placeDetails.getBounds();
                        location = placeDetails.getLocation();
                    }

                    // If places didn't work out, then check to see if we have waypoint from the intent
                    if ((bounds == null) && (location == null))
                    {
                        Waypoint waypoint = data.getParcelableExtra("waypoint");
                        if (waypoint != null)
                        {
                            location = waypoint.getCoordinate();
                        }
                    }

                    // Now zoom to a place using the bounds or location (hopefully one of them was set)
                    zoomToAPlace(bounds, location);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No intent data passed back from zoom to a place!");
                }
            }

            // Highlight a selected Roadway
            else if (resultCode == SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY.getValue())
            {
                if (data != null)
                {
                    int fips = data.getIntExtra("fips", 0);
                    String routeDesignator = data.getStringExtra("routeDesignator");
                    highlightRoadway(fips, routeDesignator);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No intent data passed back from Choose a Roadway.");
                }
            }

            // Show our map but do nothing
            else if (resultCode == SearchActivity.SearchActivityResultCode.SEARCH_CANCELLED.getValue())
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Search was cancelled. Just showing our map now");
            }
        }
        // TellMe support
        else if (requestCode == RootActivityRequestCode.TELL_ME_ACTIVITY.getValue())
        {
            // From the TellMe screen, result 101 stops TellMe and result 102 keeps the button
            // tinted as active; any other result changes nothing.
            if (resultCode == 101)
            {
                stopTellMe();
            }
            else if (resultCode == 102)
            {
                // Keep our Tell Me Button color as active
                setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
            }
        }
        else if (requestCode == RootActivityRequestCode.LARGE_TEXT_TELL_ME_ACTIVITY.getValue())
        {
            // The large-text TellMe screen returns the same two codes and they are handled the
            // same way.
            if (resultCode == 101)
            {
                stopTellMe();
            }
            else if (resultCode == 102)
            {
                // Keep our Tell Me Button color as active
                setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
            }
        }
        else if (requestCode == RootActivityRequestCode.SETTINGS_ACTIVITY.getValue())
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Settings activity has finished");
            // Only result 102 from settings is acted on, re-tinting the TellMe button as active.
            if (resultCode == 102)
            {
                // Keep our Tell Me Button color as active
                setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
                CrcLogger.LOG_INFO(LOG_TAG, "User tapped map button. Keep TellMe running.");
            }
        }
        // Onboarding
        else if (requestCode == RootActivityRequestCode.ONBOARDING_ACTIVITY.getValue())
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Back from the onboarding activity");
            // After onboarding comes the disclaimer or the travel mode dialog, the same step
            // handleAppStart takes when onboarding is skipped.
            doDisclaimerOrTravelMode();

            // Update our preferences so the user doesn't see this again
            SharedPreferences appPrefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0);
            SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
            appPrefsEditor.putBoolean("UserDidOnboarding", true);
            appPrefsEditor.apply();
        }
    }

    /**
     * Clears any highlighted roadway, then fits the map to the bounds if given, else centers on
     * the location at zoom level 11 with animation; nothing happens when the map fragment is
     * missing.
     */
    private void zoomToAPlace(LatLngBounds bounds, LatLng location)
    {
        MapManagerFragment mapManagerFragment = getMapManagerFragment();
        if (mapManagerFragment != null)
        {
            // Remove any highlighted route shapes
            mapManagerFragment.removeHighlightedRoadPolylines();

            // Zoom to the bounds if non-null
            if (bounds != null)
            {
                mapManagerFragment.fitBounds(bounds, true);
            }
            // Other wise zoom to a location at a high level
            else if (location != null)
            {
                mapManagerFragment.setCenter(location, 11f, true);
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "No bounds or location to use for our zoom to a place");
            }
        }
    }

    /**
     * The fetch is asynchronous: the RouteShape reports back through onFetchableUpdate, which
     * hands it to the map fragment to draw, or through onFetchableFailure, which only logs the
     * error code.
     */
    private void highlightRoadway(int fips, String routeDesignator)
    {
        // Create a new Route Shape and fetch it. The map will be updated appropriately when the route shape fetch is finished
        RouteShape routeShape = new RouteShape(fips, routeDesignator);
        routeShape.addListener(this);
        routeShape.fetch(this);
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object object)
    {
        // Both route shapes and the floodgate collection report to this one callback and are told
        // apart by their type.
        if (fetchable instanceof RouteShape)
        {
            MapManagerFragment mapManagerFragment = getMapManagerFragment();
            if (mapManagerFragment != null)
            {
                mapManagerFragment.highlightRouteShape((RouteShape)fetchable);
            }
        }
        else if (fetchable instanceof FloodgateCollection)
        {
            String packageName = this.getApplication().getPackageName();
            // The first update is skipped for the mnstage package
            if (!willSave && packageName.equals("crc.carsapp.mnstage"))
            {
                willSave = true;
                return;
            }
            // With the feature switched off, the bar is hidden and the fetched collection is not
            // kept.
            if (!willShow && rlNotification != null)
            {
                rlNotification.setVisibility(View.GONE);
                return;
            }
            // Keeping the collection lets the notification bar's click handler pass the latest
            // messages to FloodgateActivity.
            m_floodgateCollection = (FloodgateCollection) fetchable;
            CrcLogger.LOG_INFO(LOG_TAG, "We found " + m_floodgateCollection.getAllModels().size() + " messages");

            // A non-empty list is compared with the stored ids. An empty list resets the stored
            // ids to an empty string, so the next non-empty fetch is stored without setting a
            // badge count.
            if (m_floodgateCollection.getAllModels().size() > 0)
            {
                checkNewFloodMsgAndUpdateUI(m_floodgateCollection.getAllModels());
            }
            else
            {
                CarsApplication.appPrefs.edit().putString("floodgateMessage", "").apply();
                tvBadge.setVisibility(View.GONE);
                tvAlert.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        // Floodgate fetch failures also reach this callback but leave the bar and stored ids as
        // they were.
        if (fetchable instanceof RouteShape)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of route shape failed. Error code is " + errorCode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Save what's being displayed so we can restore the activity at app relaunch
        outState.putBoolean(IS_DISPLAYING_SEARCH, m_isDisplayingSearch);
        outState.putBoolean(IS_DISPLAYING_LAYERS_MENU, m_isDisplayingLayersMenu);
        outState.putBoolean(IS_DISPLAYING_LEGEND, m_isDisplayingLegend);
        outState.putBoolean(IS_DISPLAYING_YOUR_511, m_isDisplayingYour511);
        outState.putBoolean(SHOULD_CHECK_LAYER_AVAILABILITY, m_shouldCheckLayerAvailability);
        outState.putBoolean(ACCOUNT_ACTIVATION_IN_PROGRESS, m_accountActivationInProgress);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory()
    {
        // Free up our image cache
        super.onLowMemory();
        // Clearing the shared image cache releases memory; images are loaded again when next
        // needed.
        ImageCache.getSharedInstance().clear();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the search or Your 511 state by clearing its flag; the default back
        // behaviour runs only when neither flag is set.
        if (m_isDisplayingSearch)
        {
            closeSearchFields();
        }
        else if (m_isDisplayingYour511)
        {
            closeYour511();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Any time the user touches the screen, make sure the fade views are visible
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Only touch-down events count, so moves and lifts pass through untouched. The event
            // is always passed on to super, so the map still receives every touch.
            if (m_areButtonsFaded)
            {
                animateFadeViews(false);
            }
            startFadeAnimationTimer();
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Toggles search based on m_isDisplayingSearch, after sliding the layers menu and legend out
     * of the way.
     */
    public void searchButtonClick(View view)
    {
        // If the layers menu or legend are showing, hide them first
        hideLayersMenu(true);
        hideLegend(true);

        if (m_isDisplayingSearch)
        {
            closeSearchFields();
        }
        else
        {
            showSearchFields();
        }
    }

    public void layerButtonClick(View view)
    {
        // Close our search fields and hide the legend if they are open
        closeSearchFields();
        hideLegend(true);

        StickyListHeadersListView listView = getLayerMenuListView();
        // The list view's visibility, not m_isDisplayingLayersMenu, decides the toggle; when the
        // list view cannot be found, the hide path runs.
        if ((listView != null) && (listView.getVisibility() != View.VISIBLE))
        {
            showLayersMenu(true);
        }
        else
        {
            hideLayersMenu(true);
        }
    }

    public void legendButtonClick(View view)
    {
        closeSearchFields();
        hideLayersMenu(true);

        // Now show or hide our legend
        RelativeLayout legendLayout = getLegendView();
        // As with the layers menu, the legend's actual visibility decides whether to show or hide
        // it.
        if (legendLayout.getVisibility() != View.VISIBLE)
        {
            showLegend(true);
        }
        else
        {
            hideLegend(true);
        }
    }

    public void tellMeButtonClick(View view)
    {
        // The TellMe service's running state decides the toggle, not the button tint.
        if (TellMeSessionService.isCurrentlyRunning())
        {
            stopTellMe();
        }
        else
        {
            startTellMe();
        }
    }

    public void your511ButtonClick(View view)
    {
        // Hide the layers menu & legend
        hideLayersMenu(true);
        hideLegend(true);

        // Toggles on m_isDisplayingYour511, which stays true until onActivityResult or the back
        // button clears it.
        if (!m_isDisplayingYour511)
        {
            showYour511();
        }
        else
        {
            closeYour511();
        }
    }

    public void locationButtonClick(View view)
    {
        // Zoom to user's current location, if possible
        Location location = null;
        GoogleApiClient locationClient = getLocationClient();
        try
        {
            // getLastLocation can return null, and a missing permission throws SecurityException;
            // both leave location null so the "cannot find location" dialog is shown instead.
            location = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        }
        catch (SecurityException se)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine current location as user has not granted permission");
        }

        if (location != null)
        {
            LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
            MapManagerFragment mapManagerFragment = getMapManagerFragment();
            if (mapManagerFragment != null)
            {
                mapManagerFragment.setCenter(center, true);
            }
        }
        else
        {
            String message = getResources().getString(R.string.cannot_find_location_body);
            // From Android M on, the message is a format string filled in with the app name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                message = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m), getResources().getString(R.string.app_name));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.cannot_find_location_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.cannot_find_location_button, null)
                    .show();
        }

        // Let's continue to follow the user
        // as they must want to go back to their location
        AppModuleConfigurator.getSharedInstance().setFollowMe(true);

        CrcLogger.LOG_INFO(LOG_TAG, "User requested current location. Follow me is turned back on");
    }

    public void zoomInButtonClick(View view)
    {
        // Manual zooming turns follow-me off, so the next location update does not pull the camera
        // back to the user.
        AppModuleConfigurator.getSharedInstance().setFollowMe(false);
        MapManagerFragment mapManagerFragment = getMapManagerFragment();
        if (mapManagerFragment != null)
        {
            mapManagerFragment.zoomIn();
        }
    }

    public void zoomOutButtonClick(View view)
    {
        // Same as zoom in: follow-me goes off before the camera changes.
        AppModuleConfigurator.getSharedInstance().setFollowMe(false);
        MapManagerFragment mapManagerFragment = getMapManagerFragment();
        if (mapManagerFragment != null)
        {
            mapManagerFragment.zoomOut();
        }
    }

    public void settingsButtonClick(View view)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        // The result comes back through onActivityResult, where only result code 102 is acted on.
        startActivityForResult(intent, RootActivityRequestCode.SETTINGS_ACTIVITY.getValue());
    }

    public void showSearchFields()
    {
        hideLayersMenu(true);
        hideLegend(true);
        // The flag is set before SearchActivity starts; onActivityResult clears it again through
        // closeSearchFields.
        m_isDisplayingSearch = true;
        startActivityForResult(new Intent(this, SearchActivity.class), RootActivityRequestCode.SEARCH_ACTIVITY.getValue());
    }

    public void closeSearchFields()
    {
        // Just update our booleans.
        // The views will update themselves
        m_isDisplayingSearch = false;
    }

    public void showYour511()
    {
        m_isDisplayingYour511 = true;
        // Results from UserTripsActivity return under the YOUR_511_ACTIVITY code, which clears
        // this flag.
        startActivityForResult(new Intent(this, UserTripsActivity.class), RootActivityRequestCode.YOUR_511_ACTIVITY.getValue());
    }

    public void closeYour511()
    {
        // Just update our boolean.
        // The views will update themselves
        m_isDisplayingYour511 = false;
    }

    @Override
    public void showProgressDialog()
    {
        // Any dialog already open is closed first, so at most one progress dialog is ever held in
        // m_progressDialog.
        closeProgressDialog();
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setIndeterminate(true);

        String message = getString(R.string.loading_dialog_message);
        m_progressDialog.setMessage(message);
        m_progressDialog.show();
    }

    @Override
    public void closeProgressDialog()
    {
        // Can be called when no dialog exists or it is already dismissed; the field is nulled in
        // every case.
        if ((m_progressDialog != null) && (m_progressDialog.isShowing()))
        {
            m_progressDialog.dismiss();
        }

        m_progressDialog = null;
    }

    /**
     * Sets the scale label to the ground distance covered by the label's width, shown in miles
     * above one mile and in feet otherwise. It waits for the map through getMapAsync and returns
     * early when the map fragment is missing.
     */
    public void updateMapScaleViewText()
    {
        MapManagerFragment mapManagerFragment = getMapManagerFragment();
        if (mapManagerFragment == null)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Map Manager Fragment is null.");
            return;
        }

        // Get the map to access its camera position
        mapManagerFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady( GoogleMap googleMap )
            {
                TextView scaleView = (TextView)findViewById(R.id.map_scale_view);
                double mapWidth = scaleView.getWidth();
                CameraPosition position = googleMap.getCameraPosition();
                // 1609.34 is the number of meters in one mile, so the value returned is for one
                // mile at the camera's target latitude and zoom.
                double metersPerPixel = GeoUtils.getScreenPointsForDistanceAtLatitudeAndZoom(1609.34, position.target.latitude, position.zoom);
                // Example: a 300-pixel label, a returned value of 100 and a scaledDensity of 3
                // give 300 / (100 × 3) = 1.0 mile.
                double distanceInMiles = mapWidth / (metersPerPixel * getResources().getDisplayMetrics().scaledDensity);
                // Continuing that example, 1.0 is not greater than 1, so the label reads "5280.0
                // ft"; 1.5 miles would read "1.5 mi".
                String stringValue = (distanceInMiles > 1) ? String.format(Locale.US, "%.1f mi", distanceInMiles) : String.format(Locale.US, "%.1f ft", (distanceInMiles * 5280));
                scaleView.setText(stringValue);
            }
        });
    }

    @Override
    public void onMapLayerCollectionAvailabilityReturned(MapLayerCollection mapLayerCollection)
    {
        // Ignored while the activity is finishing; otherwise the fallback layers are selected, the
        // progress dialog from doCheckLayerAvailability is closed and the legend slides up.
        if (!isFinishing())
        {
            // Set our fallback layers, close the progress dialog and show our legend
            mapLayerCollection.selectFallbackLayers(this);
            closeProgressDialog();
            showLegend(true);
        }
    }

    private MapManagerFragment getMapManagerFragment()
    {
        // Returns null when no fragment with the map id exists, so every caller checks the result.
        return ((MapManagerFragment)getSupportFragmentManager().findFragmentById(R.id.map));
    }

    public RelativeLayout getLegendView()
    {
        // Looked up and set up once: the first call binds the legend adapter and scroll listener,
        // and later calls return the cached view. The result is null when the layout has no
        // legend.
        if (m_legendLayout == null)
        {
            m_legendLayout = (RelativeLayout)findViewById(R.id.legend_layout);
            if (m_legendLayout != null)
            {
                LegendScrollView legendScrollView = (LegendScrollView)findViewById(R.id.legend_pager);
                legendScrollView.setAdapter(new MapLegendAdapter(legendScrollView));
                legendScrollView.setScrollListener(new OnLegendScrollListener());
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Legend Layout is null.");
            }
        }

        return m_legendLayout;
    }

    public StickyListHeadersListView getLayerMenuListView()
    {
        // Same lazy pattern as getLegendView: the first successful lookup attaches the adapter and
        // click listener, and the view is cached afterwards.
        if (m_layerMenuListView == null)
        {
            m_layerMenuListView = (StickyListHeadersListView)findViewById(R.id.layer_menu);
            if (m_layerMenuListView != null)
            {
                LayerMenuAdapter adapter = new LayerMenuAdapter(this);
                m_layerMenuListView.setAdapter(adapter);
                m_layerMenuListView.setOnItemClickListener(new LayerMenuItemClickListener());
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Layer Menu List View is null.");
            }
        }

        return m_layerMenuListView;
    }

    public List<View> getFadeViews()
    {
        // Rebuilt on every call, so a change to follow-me takes effect on the next fade; an entry
        // may be null when a view is missing, and animateFadeViews skips those.
        ArrayList<View> fadeViews = new ArrayList<>();
        fadeViews.add(findViewById(R.id.map_zoom_in_btn));
        fadeViews.add(findViewById(R.id.map_zoom_out_btn));

        // Only add the my location button if Follow Me is enabled
        if (AppModuleConfigurator.getSharedInstance().followMe())
        {
            fadeViews.add(findViewById(R.id.my_location_btn));
        }
        return fadeViews;
    }

    private void addMapDragListener()
    {
        // A finger drag on the map hands control of the camera to the user.
        MapManagerFragment mapManagerFragment = getMapManagerFragment();
        if (mapManagerFragment != null)
        {
            mapManagerFragment.setOnDragListener(new MapWrapperLayout.OnDragListener()
            {
                @Override
                public void onDrag(MotionEvent motionEvent)
                {
                    // If map has been dragged with finger, then turn off follow me
                    CrcLogger.LOG_INFO(LOG_TAG, "Map drag event detected");
                    AppModuleConfigurator.getSharedInstance().setFollowMe(false);

                    // Since follow me is no longer true, give the user the option to reactivate it
                    RootActivity.this.findViewById(R.id.my_location_btn).setAlpha(1f);
                }
            });
        }
    }

    // region NOTIFICATION BAR
    //------------------------------------------------------------------
    //  NOTIFICATION BAR
    //------------------------------------------------------------------
    @SuppressWarnings("ConstantConditions")
    private void showConditionalUI()
    {
        // Show the map settings button if it can be displayed
        if (SettingsActivity.canDisplaySettingsActivity(this))
        {
            // Buttons start hidden and are shown only for the modules that enable them.
            findViewById(R.id.settings_btn).setVisibility(View.VISIBLE);
        }

        // The TellMe button may be visible in some modules
        if (AppModuleConfigurator.isTellMeEnabled(this))
        {
            findViewById(R.id.tellme_button).setVisibility(View.VISIBLE);

            // If TellMe is currently running, then make sure its button is active
            int color = -1;
            if (TellMeSessionService.isCurrentlyRunning())
            {
                color = ContextCompat.getColor(this, R.color.tellme_active_button);
            }
            setTellMeButtonColor(color);
        }

        // The Your 511 button may be visible in some modules
        if (AppModuleConfigurator.isYour511Enabled(this))
        {
            findViewById(R.id.your511_button).setVisibility(View.VISIBLE);
            AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
        }
        rlNotification = (RelativeLayout)findViewById(R.id.rl_notification);
        tvBadge = (TextView)findViewById(R.id.tv_badge);
        tvAlert = (TextView)findViewById(R.id.tv_alert);
        if (rlNotification != null)
        {
            // The bar starts hidden and unclickable-state neutral; it is shown only when willShow
            // is true.
            rlNotification.setVisibility(View.GONE);
            rlNotification.setClickable(true);
        }

        if (willShow && rlNotification != null)
        {
            rlNotification.setVisibility(View.VISIBLE);
            // Tapping the bar clears and hides the badge, then opens FloodgateActivity with the
            // most recently fetched collection as an extra.
            rlNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvBadge.setText("");
                    tvBadge.setVisibility(View.GONE);

                    Intent i = new Intent(RootActivity.this, FloodgateActivity.class);
                    i.putExtra("floodgateMessage", m_floodgateCollection);
                    RootActivity.this.startActivity(i);
                }
            });
        }
    }

    private void checkFloodgateMsg()
    {
        // With the feature off, nothing is fetched and the bar stays hidden.
        if (!willShow && rlNotification != null)
        {
            rlNotification.setVisibility(View.GONE);
            return;
        }
        // The collection is created and subscribed only once; later resumes reuse it and just
        // fetch again.
        if (m_floodgateCollection == null)
        {
            //noinspection ConstantConditions
            m_floodgateCollection = new FloodgateCollection();
            m_floodgateCollection.addListener(this);
        }
        m_floodgateCollection.fetch(RootActivity.this);
    }

    /**
     * Shows the bar and alert, then compares the fetched message ids with the JSON array of ids
     * stored under "floodgateMessage" and sets the badge to the number of ids not seen before. The
     * stored array is extended with the new ids and written back.
     */
    private void checkNewFloodMsgAndUpdateUI(List<FloodgateItem> models)
    {
        try
        {
            JSONArray newMsgJsonArray = new JSONArray();
            List<Integer> newMsgIDList = new ArrayList<>();
            List<Integer> oldMsgIDList = new ArrayList<>();

            for (FloodgateItem floodgateItem : models)
            {
                // The same ids are collected twice: as a JSON array for storing and as a list for
                // comparison.
                newMsgJsonArray.put(floodgateItem.getId());
                newMsgIDList.add(floodgateItem.getId());
            }

            tvAlert.setVisibility(View.VISIBLE);
            if (rlNotification != null)
            {
                rlNotification.setVisibility(View.VISIBLE);
                rlNotification.setClickable(true);
            }

            String msgIdJsonArr = CarsApplication.appPrefs.getString("floodgateMessage", "");

            // With nothing stored yet, the fetched ids are saved as they are and the badge is left
            // untouched.
            if (msgIdJsonArr.equals(""))
            {
                CarsApplication.appPrefs.edit().putString("floodgateMessage", newMsgJsonArray.toString()).apply();
            }
            else
            {
                JSONArray oldMsgJsonArray = new JSONArray(msgIdJsonArr);
                for (int i = 0; i < oldMsgJsonArray.length(); i++)
                {
                    // The stored ids are read into a list so contains can be used for the
                    // comparison below.
                    oldMsgIDList.add(oldMsgJsonArray.getInt(i));
                }

                // Count the new message ids and append them to the stored ones
                int count = 0;
                // Example: stored [1,2] and fetched [2,3] give count 1, store becomes [1,2,3] and
                // the badge shows "1"; fetching [1,2] again gives count 0 and hides the badge.
                for (int i = 0; i < newMsgJsonArray.length();  i++)
                {
                    if (!oldMsgIDList.contains(newMsgJsonArray.getInt(i)))
                    {
                        count++;
                        oldMsgJsonArray.put(newMsgJsonArray.getInt(i));
                    }
                }

                // The badge is hidden when nothing new arrived, and otherwise shows the count of
                // new messages.
                if (count <= 0)
                {
                    tvBadge.setVisibility(View.GONE);
                }
                else
                {
                    tvBadge.setText(String.valueOf(count));
                    tvBadge.setVisibility(View.VISIBLE);
                }

                // Stored ids are only ever added to here; they are reset only when a fetch returns
                // no messages.
                CarsApplication.appPrefs.edit().putString("floodgateMessage", oldMsgJsonArray.toString()).apply();
            }
        }
        catch (JSONException e)
        {
            if (rlNotification != null)
            {
                rlNotification.setClickable(false);
            }
            tvAlert.setVisibility(View.GONE);
            tvBadge.setVisibility(View.GONE);
        }
    }
    //endregion

    private void addKeyboardListener()
    {
        // Watches every layout pass of the main layout and compares its height with the root
        // view's height to guess whether the soft keyboard is up.
        final View view = findViewById(R.id.main_layout);
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                float density = view.getResources().getDisplayMetrics().density;
                int heightDiff = view.getRootView().getHeight() - view.getHeight();
                // Example: density 2.0, root height 1920 px and layout height 1400 px give 520 px,
                // which is 260 dip, above the 120 dip limit, so the keyboard counts as shown.
                int heightDiffInDip = (int)(heightDiff / density);

                Log.d(LOG_TAG, "heightDiffInDip = " + heightDiffInDip);

                // Any difference of 120 dip or less counts as the keyboard being hidden, so
                // onKeyboardHidden runs on most ordinary layout passes.
                if (heightDiffInDip > 120)
                {
                    onKeyboardShown();
                }
                else
                {
                    onKeyboardHidden();
                }
            }
        });
    }

    // Starts TellMe when TellMe has run for the first time or when the travel mode is changed to driver
    private void addTellMeStartupListener()
    {
        // Captured so the anonymous listener can pass this activity to the TellMe and travel mode
        // helpers.
        final RootActivity localActivity = this;
        if (m_tellmeListener == null)
        {
            m_tellmeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
                {
                    // The same listener serves both preference files; each key is handled the same
                    // way whichever file reports it.
                    if (key.equals("HasTellMeRunPreviously"))
                    {
                        if (TellMeManager.hasTellMeRunPreviously(localActivity))
                        {
                            startTellMe();
                            // Once TellMe has run, this key no longer needs watching, so the
                            // listener unregisters itself, but only from the preferences object
                            // that reported the change.
                            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                        }
                    }
                    else if ((key.equals("pref_travelModeSetting")) && (TravelMode.getCurrentTravelMode(localActivity) == TravelMode.DRIVER))
                    {
                        startTellMe();
                    }
                }
            };
        }
        // Registered on both the app's preference file and the default preferences, since the two
        // keys live in different files.
        getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0).registerOnSharedPreferenceChangeListener(m_tellmeListener);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(m_tellmeListener);
    }

    private void removeTellMeStartupListener()
    {
        if (m_tellmeListener != null)
        {
            getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0).unregisterOnSharedPreferenceChangeListener(m_tellmeListener);
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(m_tellmeListener);
        }
        // Nulled so the next addTellMeStartupListener creates a new listener and registers that
        // one.
        m_tellmeListener = null;
    }

    private void showLayersMenu(boolean showAnimation)
    {
        // The legend is hidden with the same animation choice, and search is closed, so only one
        // panel is open at a time.
        hideLegend(showAnimation);
        closeSearchFields();

        // Display the layers menu
        StickyListHeadersListView layerMenuListView = getLayerMenuListView();
        if (layerMenuListView != null)
        {
            if (showAnimation)
            {
                // Slides up only from INVISIBLE; see showWithAnimation.
                showWithAnimation(layerMenuListView, R.anim.slide_up);
            }
            else
            {
                layerMenuListView.setVisibility(View.VISIBLE);
            }
        }

        // Tint the layers button
        setFooterButtonTintColor((LinearLayout)findViewById(R.id.layer_button), ContextCompat.getColor(this, R.color.footer_btn_tint_color));

        m_isDisplayingLayersMenu = true;
    }

    public void hideLayersMenu(boolean showAnimation)
    {
        StickyListHeadersListView layerMenuListView = getLayerMenuListView();
        if (layerMenuListView != null)
        {
            if (showAnimation)
            {
                hideWithAnimation(layerMenuListView, R.anim.slide_down);
            }
            else
            {
                layerMenuListView.setVisibility(View.INVISIBLE);
            }
        }

        // The flag is cleared even when the list view is missing, and the tint is reset with the
        // same -1 used for the TellMe button.
        m_isDisplayingLayersMenu = false;

        // Reset the layers button image
        setFooterButtonTintColor((LinearLayout)findViewById(R.id.layer_button), -1);
    }
    
    private void showLegend(boolean showAnimation)
    {
        // Mirror of showLayersMenu: the other panel is hidden first with the same animation
        // choice.
        hideLayersMenu(showAnimation);
        closeSearchFields();

        // Display the legend
        RelativeLayout legendLayout = getLegendView();
        if (showAnimation)
        {
            showWithAnimation(legendLayout, R.anim.slide_up);
        }
        else
        {
            legendLayout.setVisibility(View.VISIBLE);
        }

        // Tint the legend button
        setFooterButtonTintColor((LinearLayout)findViewById(R.id.legend_button), ContextCompat.getColor(this, R.color.footer_btn_tint_color));

        m_isDisplayingLegend = true;

        // Start a timer that will hide the legend after a few seconds
        startHideLegendTimer();

        // Updates the scroll arrows for the legend's current offset as soon as it is shown.
        hideScrollIndicatorsIfNeeded();
    }

    private void startHideLegendTimer()
    {
        // Start a timer that will hide the legend after a few seconds
        if (m_hideLegendTimer != null)
        {
            // Cancelling the previous timer means only the most recent schedule can hide the
            // legend.
            m_hideLegendTimer.cancel();
        }

        // TimerTask runs on the Timer's own thread, so the hide is posted through a Handler tied
        // to the thread that called this method, which for showLegend is the UI thread.
        final Handler handler = new Handler();
        m_hideLegendTimer = new Timer();
        m_hideLegendTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideLegend(true);
                    }
                });
            }
        }, 10000);
    }

    private void hideLegend(boolean showAnimation)
    {
        // Hide the legend
        RelativeLayout legendLayout = getLegendView();
        if (showAnimation)
        {
            // Slides down only a VISIBLE legend; the animation listener sets it INVISIBLE when the
            // slide ends.
            hideWithAnimation(legendLayout, R.anim.slide_down);
        }
        else
        {
            legendLayout.setVisibility(View.INVISIBLE);
        }

        // The flag and tint change at once, before any slide-down animation has finished.
        m_isDisplayingLegend = false;

        // Reset the legend button image
        setFooterButtonTintColor((LinearLayout)findViewById(R.id.legend_button), -1);

        // Cancel the hide legend timer if we have one
        if (m_hideLegendTimer != null)
        {
            // Hiding by hand also cancels a pending auto-hide so it cannot fire later on a legend
            // shown again.
            m_hideLegendTimer.cancel();
            m_hideLegendTimer = null;
        }
    }

    private void hideWithAnimation(View animationView, int animationId)
    {
        if (animationView != null)
        {
            // Only a VISIBLE view animates; the listener sets it INVISIBLE when the animation
            // ends, so INVISIBLE and GONE views are left as they are.
            if (animationView.getVisibility() == View.VISIBLE)
            {
                Animation animation = AnimationUtils.loadAnimation(this, animationId);
                ChangeVisibilityOnCompleteAnimationListener listener = new ChangeVisibilityOnCompleteAnimationListener(animationView, View.INVISIBLE);
                animation.setAnimationListener(listener);
                animationView.startAnimation(animation);
            }
        }
    }

    private void showWithAnimation(View animationView, int animationId)
    {
        if (animationView != null)
        {
            // Only an INVISIBLE view is shown, so a GONE view stays GONE and a visible one is not
            // animated again. Visibility is set before the animation starts so the view is drawn
            // while it slides.
            if (animationView.getVisibility() == View.INVISIBLE)
            {
                Animation animation = AnimationUtils.loadAnimation(this, animationId);
                animationView.setVisibility(View.VISIBLE);
                animationView.startAnimation(animation);
            }
        }
    }

    private void handleAppStart()
    {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0);
        boolean didOnboarding = preferences.getBoolean("UserDidOnboarding", false);
        // Onboarding is shown only when it has not been completed and the onboarding collection
        // enables it; otherwise setup goes straight to the disclaimer or travel mode step.
        if ((!didOnboarding) && OnboardingCollection.getSharedInstance(this).onboardingEnabled())
        {
            doOnboarding();
        }
        else
        {
            doDisclaimerOrTravelMode();
        }
    }

    private void doOnboarding()
    {
        Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
        // The result returns under ONBOARDING_ACTIVITY, where the disclaimer step follows and
        // onboarding is recorded as done.
        startActivityForResult(onboardingIntent, RootActivityRequestCode.ONBOARDING_ACTIVITY.getValue());
    }

    private void doDisclaimerOrTravelMode()
    {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0);
        long disclaimerDate = preferences.getLong("AcceptedDisclaimerDate", -1);
        // The -1 default marks a disclaimer never accepted, so the disclaimer dialog is shown; any
        // stored time skips to the travel mode dialog.
        if (disclaimerDate == -1)
        {
            DisclaimerDialogFragment disclaimerDialogFragment = DisclaimerDialogFragment.newInstance();
            disclaimerDialogFragment.show(getSupportFragmentManager(), "disclaimerDialog");
        }
        else
        {
            showTravelModeDialog();
        }
    }

    private void doCheckLayerAvailability()
    {
        // Check layer availability; show a progress dialog while the check is running
        MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(this);
        // This activity is passed both as the context and as the listener that receives
        // onMapLayerCollectionAvailabilityReturned.
        mapLayerCollection.checkLayerAvailability(this, this);

        // If the check is still running after the call, the flag is kept and a progress dialog
        // waits for the callback; otherwise the result is already known and the legend is shown.
        if (mapLayerCollection.isCheckingLayerAvailability())
        {
            m_shouldCheckLayerAvailability = true;
            showProgressDialog();
        }
        else
        {
            m_shouldCheckLayerAvailability = false;
            closeProgressDialog();
            showLegend(true);
        }
    }

    private void onKeyboardShown()
    {
        // The footer buttons are hidden while the keyboard covers the bottom of the screen.
        findViewById(R.id.footer_buttons).setVisibility(View.INVISIBLE);

        // Show an alert to the user if they haven't acknowledged it
        // within the interval set in our resources
        // Don't do this if our m_displayingKeyboardAlert flag is set because we already are
        if (m_displayingKeyboardAlert)
        {
            return;
        }

        m_displayingKeyboardAlert = true;
        final SharedPreferences appPrefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0);
        Date currentDate = new Date();
        // Example: if the alert was never acknowledged the stored time reads as 0, so the interval
        // is the whole current epoch time in milliseconds.
        long timeInterval = currentDate.getTime() - appPrefs.getLong(KEYBOARD_ALERT_DATE_PREFERENCE_KEY, 0);
        // The alert appears only when the time since the last acknowledgement exceeds the resource
        // interval; otherwise no dialog is shown and the flag stays set.
        if (timeInterval > getResources().getInteger(R.integer.keyboard_alert_interval))
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.keyboard_message_title);
            alertBuilder.setMessage(R.string.keyboard_message_text);
            alertBuilder.setPositiveButton(R.string.keyboard_message_positive_button_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Store the acknowledgement time so we don't see this again until the interval has passed
                    long currentTime = new Date().getTime();
                    SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                    appPrefsEditor.putLong(KEYBOARD_ALERT_DATE_PREFERENCE_KEY, currentTime);
                    appPrefsEditor.apply();
                    m_displayingKeyboardAlert = false;
                }
            });
            alertBuilder.setNegativeButton(R.string.keyboard_message_negative_button_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The negative button hides the keyboard using the main layout's window token.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null)
                    {
                        // Hide the keyboard manually
                        imm.hideSoftInputFromWindow(findViewById(R.id.main_layout).getWindowToken(), 0);
                    }

                    m_displayingKeyboardAlert = false;
                }
            });

            alertBuilder.show();
        }
    }

    private void onKeyboardHidden()
    {
        findViewById(R.id.footer_buttons).setVisibility(View.VISIBLE);
    }

    private void hideScrollIndicatorsIfNeeded()
    {
        LegendScrollView legendScrollView = (LegendScrollView)findViewById(R.id.legend_pager);
        if (legendScrollView != null)
        {
            // Example: legend width 400, content width 1000 and offset 0 hide the left arrow and
            // show the right; at offset 600, 600 + 400 is not below 1000, so the right arrow is
            // hidden too.
            int currentOffset = legendScrollView.getContentOffset();
            ImageView indicatorLeft = (ImageView)findViewById(R.id.legend_scroll_indicator_left);
            ImageView indicatorRight = (ImageView)findViewById(R.id.legend_scroll_indicator_right);
            indicatorLeft.setVisibility((currentOffset <= 0) ? View.GONE : View.VISIBLE);
            indicatorRight.setVisibility(((currentOffset + legendScrollView.getWidth()) < legendScrollView.getContentWidth()) ? View.VISIBLE : View.GONE);
        }
    }

    private void startFadeAnimationTimer()
    {
        // Cancelling the earlier timer lets each touch push the fade back by a full 5 seconds.
        if (m_fadeViewsTimer != null)
        {
            m_fadeViewsTimer.cancel();
        }

        m_fadeViewsTimer = new Timer();
        m_fadeViewsTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // This runs on the Timer's thread; animateFadeViews moves the view work onto the
                // UI thread.
                animateFadeViews(true);
                m_fadeViewsTimer = null;
            }
        }, 5000);
    }

    private void animateFadeViews(final boolean fadeOut)
    {
        // Both fade directions are applied on the UI thread, so callers on any thread may use this
        // method.
        RootActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The fade set is rebuilt each run, so the location button fades only while
                // follow-me is on.
                for (View fadeView : getFadeViews())
                {
                    int animationId = fadeOut ? R.anim.fade_out : R.anim.fade_in;
                    Animation animation = AnimationUtils.loadAnimation(RootActivity.this, animationId);
                    FadeAnimationOnCompleteListener listener = new FadeAnimationOnCompleteListener(fadeView, fadeOut);
                    animation.setAnimationListener(listener);
                    // A listener is built for every entry, but only non-null views are animated.
                    if (fadeView != null)
                    {
                        fadeView.startAnimation(animation);
                    }
                }

                // Recorded after all animations have started, so dispatchTouchEvent sees the new
                // state on the next touch.
                m_areButtonsFaded = fadeOut;
            }
        });
    }

    private void showTravelModeDialog()
    {
        // The travel mode dialog appears only when travel mode can be selected in this
        // configuration.
        if (TravelMode.canSelectTravelMode(this))
        {
            SettingsDialogFragment dialog = SettingsDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "SettingsDialogFragment");
        }
    }

    private void setFooterButtonTintColor(ViewGroup buttonGroup, int color)
    {
        if (buttonGroup != null)
        {
            // Only direct children are tinted: an ImageView gets a color filter, a TextView gets a
            // text color, and any other child is left unchanged.
            for (int index = 0; index < buttonGroup.getChildCount(); index++)
            {
                View child = buttonGroup.getChildAt(index);
                if (child instanceof ImageView)
                {
                    ((ImageView)child).setColorFilter(color);
                }
                else if (child instanceof TextView)
                {
                    ((TextView)child).setTextColor(color);
                }
            }
        }
        else
        {
            // A missing button group is logged and otherwise ignored.
            CrcLogger.LOG_WARNING(LOG_TAG, "FooterButtonGroup is null!");
        }
    }

    private void startTellMe()
    {
        // Only start TellMe if we have correct permissions
        if (AppModuleConfigurator.tellMePermissionsEnabled(this))
        {
            // On success the button is tinted as active and follow-me is turned on so the map
            // keeps following the user.
            if (TellMeManager.startTellMe(this))
            {
                CrcLogger.LOG_INFO(LOG_TAG, "TellMe started successfully");
                setTellMeButtonColor(ContextCompat.getColor(this, R.color.tellme_active_button));
                AppModuleConfigurator.getSharedInstance().setFollowMe(true);
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start TellMe Service");
            }
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Permissions not granted to allow TellMe to start.");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.tell_me_inadequate_permission_title);
            alertBuilder.setPositiveButton(R.string.permission_request_ok_button, null);
            alertBuilder.setMessage(R.string.tell_me_inadequate_permission);
            alertBuilder.show();
        }
    }

    private void stopTellMe()
    {
        // Stop TellMe, clear our listener, remove any knowledge cones from the map, and reset our
        // TellMe button color
        TellMeManager.stopTellMe(this);
        // The knowledge cone listener is cleared along with the session, and the cone polygon is
        // removed from the map if the fragment exists.
        TellMeSessionService.setKnowledgeConeListener(null);

        MapManagerFragment mapManagerFragment = getMapManagerFragment();
        if (mapManagerFragment != null)
        {
            mapManagerFragment.clearKnowledgeConePolygon();
        }

        // The same -1 used in showConditionalUI marks the button as inactive.
        setTellMeButtonColor(-1);
    }

    private void setTellMeButtonColor(int color)
    {
        ((ImageView)findViewById(R.id.tellme_button_image)).setColorFilter(color);
        ((TextView)findViewById(R.id.tellme_button_text)).setTextColor(color);
    }

    /**
     * Reads the launch intent's URI and, when it is an activation link carrying both query
     * parameters, starts activation and sets m_accountActivationInProgress.
     */
    private void checkForAccountActivationIntent()
    {
        // See if we have a Your 511 Public Account activation request in our intent data.
        // If we do, then activate the Your 511 Public Account

        if (m_accountActivationInProgress)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Account activation already in progress. Don't continue");
            return;
        }

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null)
        {
            String scheme = data.getScheme().toLowerCase();
            String host = data.getHost().toLowerCase();

            CrcLogger.LOG_INFO(LOG_TAG, "We have intent data in our RootActivity with scheme " + scheme + " and host " + host);

            // Check to make sure our intent scheme and host match what the app is looking for
            String activationScheme = getResources().getString(R.string.account_activation_scheme).toLowerCase();
            // Only an http link whose lowercased host equals the lowercased
            // account_activation_scheme string is accepted; anything else is logged and ignored.
            if (("http".equals(scheme)) && (activationScheme.equals(host)))
            {
                String accountId = data.getQueryParameter("accountId");
                String activationCode = data.getQueryParameter("activationToken");
                CrcLogger.LOG_INFO(LOG_TAG, "Received an account activation request for accountId (" + accountId + ")");
                // Both accountId and activationToken must be present; a link with either missing
                // is logged and not acted on.
                if ((accountId != null) && (activationCode != null))
                {
                    // Now proceed with activating the account
                    m_accountActivationInProgress = true;
                    activateAccount(accountId, activationCode);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Account Id and/or Activation Code are null. Cannot activate account");
                }
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Scheme and Host are not recognized. Ignoring");
            }
        }
    }

    private void activateAccount(String accountId, String activationCode)
    {
        AppModuleConfigurator configurator = AppModuleConfigurator.getSharedInstance();
        PublicAccountsController dataController = configurator.getPublicAccountsController(this);

        // See if our current account is different than our new account
        PublicAccountsAuthToken authToken = dataController.getPublicAccount().getAuthToken();
        PublicAccount publicAccount = dataController.getPublicAccount();
        // Example: with the stored token id "42" and an active account, a link for accountId "42"
        // is skipped, while a link for "43", or for "42" on an inactive account, requests
        // activation.
        if (accountId.equals(authToken.getId()) && (dataController.isAccountActive(publicAccount)))
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Account is already active. Not requesting activation again");
        }
        // The new Public Account does not match the current Public Account, or the activation status is not Active. We need to request a new activation
        else
        {
            // accountId is parsed with Integer.parseInt, so it must be a decimal integer string;
            // the outcome comes back to OnPublicAccountActionListener.
            dataController.activatePublicAccount(Integer.parseInt(accountId), activationCode, new OnPublicAccountActionListener(), this);
        }
    }

    private void setupLocationServices()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, the user first sees a message dialog;
            // otherwise the system permission prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
            {
                requestPermissionWithExplanation();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
        else
        {
            startLocationServices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the fine-location request is handled; a grant starts location services and a denial
        // or cancellation is just logged.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "User granted access to location services.");
                    startLocationServices();
                }
                else
                {
                    CrcLogger.LOG_WARNING(LOG_TAG, "User did not grant access to location. TellMe and other services will not function properly");
                }

                return;
            }
        }
    }

    @Override
    public void onUserMessageDialogResult( int callbackId, boolean result )
    {
        // Routes message dialog answers by the callback id set on DialogMessageData.
        switch (callbackId)
        {
            case INADEQUATE_PERMISSIONS_FOR_APP_DIALOG:
                // Nothing to do
                break;
            case REQUESTING_LOCATION_SERVICES_PERMISSION_WITH_EXPLANATION:
                // A false result requests the permission from the system; true is only logged as a
                // refusal.
                if (!result)
                {
                    ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
                else
                {
                    CrcLogger.LOG_WARNING(LOG_TAG, "User declined to grant permission for use of location services");
                }
                break;
            default:
                CrcLogger.LOG_WARNING(LOG_TAG, "Unknown id sent to onUserMessageDialogResult (" + callbackId + ")");
        }
    }

    private void requestPermissionWithExplanation()
    {
        DialogMessageData dialogMessageData = new DialogMessageData();
        // The explanation text differs when TellMe is enabled; the dialog has a cancel option and
        // reports back under the REQUESTING_LOCATION_SERVICES_PERMISSION_WITH_EXPLANATION id.
        dialogMessageData.setTitle(getResources().getString(R.string.request_user_location_permission_title));
        if (AppModuleConfigurator.isTellMeEnabled(this))
        {
            dialogMessageData.setDetailMessage(getResources().getString(R.string.request_user_location_permission_tell_me_enabled));
        }
        else
        {
            dialogMessageData.setDetailMessage(getResources().getString(R.string.request_user_location_permission));
        }
        dialogMessageData.setCallbackId(REQUESTING_LOCATION_SERVICES_PERMISSION_WITH_EXPLANATION);
        dialogMessageData.setShouldHaveCancelOption(true);

        UserMessageDialogFragment messageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
        messageDialogFragment.setListener(this);
        messageDialogFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
    }

    private void startLocationServices()
    {
        // The request is built once and reused, with balanced power accuracy and a one-second
        // interval.
        if (m_locationRequest == null)
        {
            m_locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(LOCATION_UPDATE_INTERVAL_MILLS).setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL_MILLS);
        }

        // Enable the my location button on our map, if possible
        MapManagerFragment mapManagerFragment = getMapManagerFragment();
        if (mapManagerFragment != null)
        {
            // Enables the map's own location layer now that permission is granted.
            mapManagerFragment.setMyLocationEnabled();
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // The request exists only after permission is granted and the client comes from the parent
        // activity, so if either is missing no updates are requested.
        if ((m_locationRequest == null) || (m_locationClient == null))
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Location request and/or client are null. Cannot determine location");
            return;
        }

        try
        {
            // This activity receives the updates in onLocationChanged; a missing permission, a
            // disconnected client or a null pointer inside the library are logged and leave
            // updates off.
            LocationServices.FusedLocationApi.requestLocationUpdates(m_locationClient, m_locationRequest, this);
        }
        catch (SecurityException se)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
        }
        catch (IllegalStateException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "IllegalStateException caught when trying to request location updates");
        }
        catch (NullPointerException npe)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "NullPointerException in Google Location Services");
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            AppModuleConfigurator configurator = AppModuleConfigurator.getSharedInstance();
            // The camera follows the user only while follow-me is on; map drags and the zoom
            // buttons turn it off and the location button turns it back on.
            if (configurator.followMe())
            {
                MapManagerFragment mapManagerFragment = getMapManagerFragment();
                LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                if (mapManagerFragment != null)
                {
                    mapManagerFragment.setCenter(userLocation, true);
                }
            }
        }
        catch (NullPointerException npe)
        {
            // A null pointer while recentering is logged and the update skipped, so the next
            // update can try again.
            CrcLogger.LOG_WARNING(LOG_TAG, "Null pointer exception in onLocationChanged caught and ignored");
        }
    }

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult; each
     * sub-activity has a distinct value from 1 to 6 so its result can be told apart.
     */
    public enum RootActivityRequestCode
    {
        YOUR_511_ACTIVITY(1),
        SEARCH_ACTIVITY(2),
        TELL_ME_ACTIVITY(3),
        LARGE_TEXT_TELL_ME_ACTIVITY(4),
        SETTINGS_ACTIVITY(5),
        ONBOARDING_ACTIVITY(6);

        private final int m_value;
        RootActivityRequestCode(int value) { this.m_value = value; }
        public int getValue() { return m_value; }
    }

    private class OnLegendScrollListener
        implements LegendScrollView.OnLegendScrollListener
    {
        /**
         * The scroll arrows are refreshed when the legend loads and on every scroll step.
         */
        @Override
        public void onLoad(LegendScrollView scrollView)
        {
            hideScrollIndicatorsIfNeeded();
        }

        @Override
        public void onScroll(LegendScrollView scrollView, int scrollX, int scrollY)
        {
            hideScrollIndicatorsIfNeeded();
        }

        @Override
        public void onScrollEnd(LegendScrollView scrollView)
        {
            // If the user is scrolling the legend, we can reset our timer
            // to hide the legend
            startHideLegendTimer();
        }
    }

    /**
     * Receives the result of the account activation started in activateAccount and tells the user
     * how it went.
     */
    private class OnPublicAccountActionListener
        implements PublicAccountsController.OnPublicAccountActionListener
    {
        @Override
        public void onPublicAccountActionComplete( PublicAccountsController.PublicAccountsAction action, final boolean successful, final String errorMessage )
        {
            // Only the activate action is handled; other actions reaching this listener are only
            // logged.
            if (action == PublicAccountsController.PublicAccountsAction.ACTIVATE_ACCOUNT)
            {
                // The in-progress flag is cleared whether activation succeeded or failed, so a
                // later link can start a new activation.
                m_accountActivationInProgress = false;
                if (!isFinishing())
                {
                    // The message dialog is built through runOnUiThread, so it is created on the
                    // UI thread whichever thread delivers the callback.
                    RootActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogMessageData messageData = new DialogMessageData();
                            if (successful)
                            {
                                messageData.setDetailMessage(getResources().getString(R.string.your511_account_activation_successful_message));
                            }
                            else
                            {
                                // On failure the controller's error message is shown as it is, in
                                // place of the success text.
                                messageData.setDetailMessage(errorMessage);
                            }

                            UserMessageDialogFragment messageDialogFragment = UserMessageDialogFragment.newInstance(messageData);
                            messageDialogFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
                        }
                    });
                }
            }
            else
            {
                CrcLogger.LOG_WARNING(LOG_TAG, "Account activation was " + (successful ? "" : "NOT ") + "successful, but root activity is finishing. User not notified");
            }
        }
    }
}
