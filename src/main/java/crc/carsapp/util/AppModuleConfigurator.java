package crc.carsapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.delay.EventDelayController;
import crc.eventreportskit.EventReportsController;
import crc.publicaccountskit.PublicAccountsController;
import crc.usertripskit.UserTripsController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide holder of app settings read from resources; configure must run before the getters
 * that depend on it return real values.
 */
public class AppModuleConfigurator {
    /**
     * In minutes; this one is a constant rather than read from resources.
     */
    private static final int CAMERA_VIEW_STALE_IMAGE_THRESHOLD = 60;

    private static PublicAccountsController SHARED_PUBLIC_ACCOUNTS_CONTROLLER;
    private static UserTripsController SHARED_USER_TRIPS_CONTROLLER;
    private static AppModuleConfigurator SHARED_INSTANCE;

    private static final String LOG_TAG = "AppModuleConfigurator";

    private LatLngBounds m_defaultMapBounds;
    private double m_pointEventInclusionRangeInMiles;
    private int m_snowplowCurrentImageThresholdInMinutes;
    private int m_snowplowCurrentLocationThresholdInMinutes;

    private boolean m_followMe;

    private AppModuleConfigurator() {
        m_followMe = true;
    }

    public static synchronized AppModuleConfigurator getSharedInstance() {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new AppModuleConfigurator();
        }

        return SHARED_INSTANCE;
    }

    /*
      @param context
      @note You must call this method before using modules in the cars kit.
     */
    public void configure(Context context) {
        // Keep these url params out of logs
        ArrayList<String> blackList = new ArrayList<>(2);
        blackList.add("/accounts");
        blackList.add("password");
        CrcLogger.setBlackList(blackList);

        // Set analytics handler.
        CrcLogger.setLogger("Crashlytics");

        // Set shared event reports controller url for events
        EventReportsController.getSharedInstance().setURL(context.getResources().getString(R.string.tgevents_api_base));
        EventDelayController.getSharedInstance().setURL(context.getResources().getString(R.string.tgdelay_api_base));

        // Set what events are included inside of trip detail views
        m_pointEventInclusionRangeInMiles = Double.parseDouble(context.getString(R.string.point_event_inclusion_range_in_miles));

        m_snowplowCurrentImageThresholdInMinutes = context.getResources().getInteger(R.integer.snowplow_image_current_threshold);
        // The location threshold is taken from the polling interval resource, so both move
        // together.
        m_snowplowCurrentLocationThresholdInMinutes = context.getResources().getInteger(R.integer.snowplow_polling_interval_in_minutes);
    }

    /*
    @returns the age in minutes after which a camera image counts as stale
     */
    public int getCameraCurrentImageThresholdInMinutes() {
        return CAMERA_VIEW_STALE_IMAGE_THRESHOLD;
    }

    /*
    @returns the shared public accounts controller
    @note Instead of creating a new controller object, return an existing instance if previously
     generated
     */
    public PublicAccountsController getPublicAccountsController(Context context) {
        // Only the context from the first call is used; later contexts are ignored once the
        // controller exists.
        if (SHARED_PUBLIC_ACCOUNTS_CONTROLLER == null) {
            SHARED_PUBLIC_ACCOUNTS_CONTROLLER = new PublicAccountsController(context.getResources().getString(R.string.tgpublicaccounts_api_base), context);
        }

        return SHARED_PUBLIC_ACCOUNTS_CONTROLLER;
    }

    /*
    @returns YES
    @note If this setting is false, then all of Your511's hooks and pages will be disabled
     */
    public static boolean isYour511Enabled(Context context) {
        return context.getResources().getBoolean(R.bool.publicaccounts_enabled);
    }

    /*
    @returns YES
    @note Use this value to show or hide cameras in trip details
     */
    public static boolean showCamerasInTripDetails(Context context) {
        return context.getResources().getBoolean(R.bool.your511_show_cameras);
    }

    /*
    @returns YES
    @note Use this value to show or hide the snowplows row in trip details
     */
    public static boolean showSnowplowsInTripDetails(Context context) {
        return context.getResources().getBoolean(R.bool.your511_show_snowplows);
    }

    /*
    @returns YES
    @note Use the same value for keep screen on as for Tell Me
     */
    public static boolean showKeepScreenOnOption(Context context) {
        return isTellMeEnabled(context);
    }

    /*
    @return YES
    @note This will affect the presence of the buttons and its corresponding items in the navigation menu.
     */
    public static boolean isTellMeEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.tellme_enabled);
    }

    /*
    @return YES
    @note Describe to the user the route direction before sending them on their way.
     */
    public static boolean includeDistanceAndDirectionAwayInTellMe(Context context) {
        return context.getResources().getBoolean(R.bool.tellme_include_distance_and_direction_away);
    }

    /*
    @return YES
    @note Show the map when audio begins playing.
     */
    public static boolean showMapInTellMeDriverMode(Context context) {
        return context.getResources().getBoolean(R.bool.tellme_gotomapenabled);
    }

    /*
    @return YES
    @note Show the "Is this information correct?" feature in event details
     */
    public static boolean isEventFeedbackEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.event_feedback_enabled);
    }

    /*
    @return YES
    @note Show the signs section in the shortcuts section of the overflow menu
     */
    public static boolean areSignsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.signs_enabled);
    }

    /*
    @return YES
    @note Show the cameras section in the shortcuts section of the overflow menu
     */
    public static boolean areCamerasEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.cameras_enabled);
    }

    /*
    @return YES
    @note Show the ability to watch a stream in camera detail views
     */
    public static boolean isStreamingVideoEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.streaming_video_enabled);
    }

    public static boolean isExternalContactLinkEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.external_contact_enabled);
    }

    /*
    @return YES
    @note Show the snowplows section in the shortcuts section of the overflow menu
     */
    public static boolean areSnowplowsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.snowplows_enabled);
    }

    /*
    @return YES
    @note Show the weather stations section in the shortcuts section of the overflow menu
     */
    public static boolean areWeatherStationsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.rwis_enabled);
    }

    /*
    @return YES
    @note Show the delays section in the shortcuts section of the overflow menu
     */
    public static boolean isDelayEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.delay_enabled);
    }

    /*
      @returns YES
      @note This will display rest areas on the map.
     */
    public static boolean isRestAreaEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.rest_area_enabled);
    }

    /*
      @returns the additional event layers for the plow locations album
     */
    public static String additionalLayersForPlowLocationsAlbum(Context context) {
        return context.getResources().getString(R.string.snowplow_auxiliary_event_layers);
    }

    public LatLngBounds defaultMapBounds(Context context) {
        // Computed once and cached, so later changes to the bound resources are not picked up.
        if (m_defaultMapBounds == null) {
            String min_lat = context.getString(R.string.default_bounds_min_lat);
            String min_lng = context.getString(R.string.default_bounds_min_lon);
            String max_lat = context.getString(R.string.default_bounds_max_lat);
            String max_lng = context.getString(R.string.default_bounds_max_lon);

            double min_lat_double = Double.parseDouble(min_lat);
            double min_lng_double = Double.parseDouble(min_lng);
            double max_lat_double = Double.parseDouble(max_lat);
            double max_lng_double = Double.parseDouble(max_lng);

            // Min values form the southwest corner and max values the northeast corner.
            LatLng southwest = new LatLng(min_lat_double, min_lng_double);
            LatLng northeast = new LatLng(max_lat_double, max_lng_double);
            m_defaultMapBounds = new LatLngBounds(southwest, northeast);
        }
        return m_defaultMapBounds;
    }

    public UserTripsController getUserTripsController(Context context) {
        // Like the accounts controller, built once from the first context and then reused.
        if (SHARED_USER_TRIPS_CONTROLLER == null) {
            String urlString = context.getResources().getString(R.string.tgpublicaccounts_api_base);
            XmlResourceParser travelModes = context.getResources().getXml(R.xml.your511_travel_modes);

            // Trip endpoint is same as public accounts
            SHARED_USER_TRIPS_CONTROLLER = new UserTripsController(travelModes, urlString);
        }

        return SHARED_USER_TRIPS_CONTROLLER;
    }

    public boolean stayAwake(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String stayAwakeSettingKey = "pref_stayAwakeSetting";
        String stayAwakeDefault = "NO";
        String stayAwake = sharedPref.getString(stayAwakeSettingKey, stayAwakeDefault);

        // Any casing of YES enables it; a missing or other value means off.
        if ("YES".equalsIgnoreCase(stayAwake)) {
            return true;
        }

        return false;
    }

    public void setFollowMe(boolean followMe) {
        m_followMe = followMe;
    }

    public boolean followMe() {
        return m_followMe;
    }

    public static String getVersion(boolean includeBuild, Context context) {
        String version = "";

        try {
            // If lookup fails, version stays empty and only the build suffix, when requested, is
            // returned.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to find version information in package info");
        } catch (NullPointerException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "PackageInfo not found!");
        }

        // Example result: "1.2 (20-06-25 06:50)".
        if (includeBuild) {
            version += " (" + getBuildNumber() + ")";
        }

        return version;
    }

    public static boolean tellMePermissionsEnabled(Activity activity) {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean presentationAlbumShowsAuxiliaryInformation(Context context) {
        return context.getResources().getBoolean(R.bool.presentation_album_shows_auxiliary_information);
    }

    private static String getBuildNumber() {
        String buildNumber = "";
        // hh in the output is the 12-hour clock, so 18:50 prints as 06:50 with no AM or PM.
        DateFormat extractor = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        DateFormat versionFormatter = new SimpleDateFormat("yy-MM-dd hh:mm", Locale.US);

        try {
            // The version code encodes the build date as yyMMddHHmm
            Date versionParsed = extractor.parse(String.valueOf(2006251850));
            buildNumber += versionFormatter.format(versionParsed);
        } catch (ParseException e) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Unable to convert version code to build number");
        }

        return buildNumber;
    }

    public double getPointEventIncludingRangeInMiles() {
        return m_pointEventInclusionRangeInMiles;
    }

    public int getSnowplowCurrentImageThresholdInMinutes() {
        return m_snowplowCurrentImageThresholdInMinutes;
    }

    public int getSnowplowCurrentLocationThresholdInMinutes() {
        return m_snowplowCurrentLocationThresholdInMinutes;
    }
}
