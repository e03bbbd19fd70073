/*
 * Runs a background Android service that, while the device moves, keeps a knowledge cone sector
 * pointed along the recent direction of travel, periodically fetches event map features in a box
 * around the current position, and reads aloud, one at a time, the contained features not yet
 * played. Location fixes from Google Play services drive the flow: each fix updates the cone
 * geometry, feeds the condition observers, refilters the cached features and may start a new
 * fetch. Condition observers can change the cone's angle and radius, which also refilters. Speech
 * completion from the text-to-speech engine is posted to the main thread, marks the current
 * feature as played and starts the next one. A bound client's ResultReceiver gets the display text
 * or a no-speech code.
 */
package crc.carsapp.modules.tellme;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.modules.tellme.conditions.KnowledgeConeConditionObserver;
import crc.carsapp.modules.tellme.conditions.KnowledgeConeConditionObserverFactory;
import crc.carsapp.modules.tellme.conditions.KnowledgeConeConditionObserverListener;
import crc.carsapp.modules.tellme.restareas.TellMeRestAreasManager;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.KnowledgeConeSector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;

/**
 * Acts as its own listener for the condition observers and for fetches of both the feature
 * collection and individual event reports, telling the fetches apart by object identity in the
 * callbacks.
 */
public class TellMeSessionService extends Service implements
        KnowledgeConeConditionObserverListener, Fetchable.FetchableListener {

    /**
     * Key under which notifyClientOfSpeech puts the display string in the Bundle sent with result
     * code 1.
     */
    public static final String TELLME_TEXT_BUNDLE_KEY = "text";
    /**
     * Minimum gap between feature fetches; updateEventMapFeatures skips a fix unless more than
     * 60000 ms have passed since the last fetch.
     */
    private static final int EVENT_MAP_FEATURE_UPDATE_INTERVAL_MILLS = 60000;
    private static final int EVENT_MAP_FEATURE_FETCH_ZOOM = 11;
    /**
     * Half the side of the fetch box: it is added and subtracted on each axis after conversion to
     * degrees at the current latitude, so the box spans twice this distance each way.
     */
    private static final double EVENT_MAP_FEATURE_FETCH_BOUNDS_SIZE = 40233.6; //in meters.

    private static final String LOG_TAG = "TellMeSessionService";
    /**
     * Utterance IDs for non-feature speech; feature speech is queued with the feature's own ID
     * instead, which is how onTextToSpeechComplete tells them apart.
     */
    private static final String SPEECH_INTRO_TEXT_ID = "introText";
    private static final String SPEECH_FAILURE_TEXT_ID = "failureText";
    private static final String SPEECH_PREVIEW_TEXT_ID = "previewText";
    /**
     * Seconds that must pass since the last finished announcement before a new feature is prefixed
     * with the preview text.
     */
    private static final long TELLME_PREVIEW_TEXT_THRESHOLD_TIME = 30; //in seconds.

    private final TellMeServiceBinder m_binder = new TellMeServiceBinder();
    private final GMSListener m_gmsListener = new GMSListener();

    private ResultReceiver m_resultClient;
    private GoogleApiClient m_locationClient;
    private LocationRequest m_locationRequest;
    private TextToSpeech m_textToSpeech;
    private EventMapFeatureCollection m_eventMapFeatureCollection;
    private ScheduledThreadPoolExecutor m_conditionObserverExecutor;
    private KnowledgeConeSector m_knowledgeConeSector;
    private List<KnowledgeConeConditionObserver> m_conditionObservers;
    private TellMeRestAreasManager m_tellMeRestAreasManager;
    /**
     * Features the cone currently contains, in the order the sector returns them; replaced whole
     * by setEventMapFeaturesInKnowledgeCone and not changed in place.
     */
    private List<EventMapFeature> m_eventMapFeaturesInKnowledgeCone = new ArrayList<>();
    /**
     * Features whose speech finished, without duplicates; the binder hands out this same list
     * object.
     */
    private final List<EventMapFeature> m_announcedEventMapFeatures = new ArrayList<>();
    // holds roughly the last 10 minutes of location updates
    private final List<Location> m_locationsSet = new ArrayList<>();
    private boolean m_eventMapFeatureFetchHasFailed;
    private Date m_lastEventMapFeatureUpdateDate;
    private EventMapFeature m_currentlyPlayingEventMapFeature;
    /**
     * Priority of the observer that last shaped the cone; starting at -1 lets any observer with
     * priority 0 or higher win first, and afterwards only a strictly higher priority replaces it.
     */
    private int m_currentKnowledgeConeConditionsPriority = -1;
    /**
     * Cleared once the intro is queued, and set false up front on a sticky restart that delivers a
     * null intent.
     */
    private boolean m_shouldSpeakIntroText = true;
    /**
     * Set at start and after each finished feature; speakPreviewText measures its gap from here.
     */
    private Date m_lastTimeEventAnnounced;
    private boolean m_isGMSAvailable;
    /**
     * Until the first fetch reports back, speakAudioForNextEventMapFeature stays silent.
     */
    private boolean m_eventMapFeaturesWereFetched;
    /**
     * Set when a connect is issued and cleared on suspension, failure or teardown.
     */
    private boolean m_isLocationClientInProgress;

    /**
     * Static so callers can ask isCurrentlyRunning without binding; true from onStartCommand until
     * stopTellMeServices, and speakText drops speech while it is false.
     */
    private static boolean RUNNING = false;
    /**
     * Static so it can be set before the service starts; stopTellMeServices clears it, so it must
     * be set again for each session.
     */
    private static TellMeKnowledgeConeListener m_knowledgeConeListener;

    public static boolean isCurrentlyRunning() {
        return RUNNING;
    }

    public static void setKnowledgeConeListener(
            TellMeKnowledgeConeListener knowledgeConeListener) {
        m_knowledgeConeListener = knowledgeConeListener;
    }

    /**
     * Creates the collection lazily and registers the service as its listener, so
     * onFetchableUpdate can match it by identity.
     */
    private EventMapFeatureCollection getEventMapFeatureCollection() {
        if (m_eventMapFeatureCollection == null) {
            m_eventMapFeatureCollection = new EventMapFeatureCollection(this);
            m_eventMapFeatureCollection.addListener(this);
        }

        return m_eventMapFeatureCollection;
    }

    private void setEventMapFeaturesInKnowledgeCone(
            List<EventMapFeature> containedEvents) {
        // An empty result always passes, so even an unchanged empty cone reaches
        // speakAudioForNextEventMapFeature and, past its guards, reports no speech to the client;
        // a non-empty list passes only when it differs element by element from the current one.
        if (containedEvents.size() == 0
                || !containedEvents.equals(m_eventMapFeaturesInKnowledgeCone)) {
            m_eventMapFeaturesInKnowledgeCone = containedEvents;
            speakAudioForNextEventMapFeature();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs the condition observers' scheduled work; shut down in stopTellMeServices.
        m_conditionObserverExecutor = new ScheduledThreadPoolExecutor(0);
        // High-accuracy fixes every second; this rate sets how many fixes the ten-minute history
        // in addLocationAndReturnBasis can hold.
        m_locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000).setFastestInterval(1000);

        // Checked only here; if Play services are missing, onStartCommand returns before building
        // anything, and later starts of this instance see the same value.
        m_isGMSAvailable = areServicesConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        RUNNING = true;

        if (intent == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null intent, so TellMe must be restarting after being killed");

            //we can't rely on the intent passed into this function anymore, and thus shouldn't
            //play the intro audio again.
            m_shouldSpeakIntroText = false;
        }

        // Returns without creating the speech engine, cone or observers, so location updates are
        // not requested by this instance.
        if (!m_isGMSAvailable) {
            CrcLogger.LOG_WARNING(LOG_TAG,
                    "GMS Services are not available," +
                    " not starting TellMe and returning. Will try again later.");

            return START_STICKY;
        }

        // Location updates begin only after this engine reports initialization, because onInit is
        // what sets up and connects the location client.
        m_textToSpeech = new TextToSpeech(this, new TellMeTextToSpeechInitListener());
        // The cone must exist before any fix arrives, since onLocationChanged and the observer
        // callback write to it.
        m_knowledgeConeSector = new KnowledgeConeSector();
        m_conditionObservers =
                KnowledgeConeConditionObserverFactory.createConditionObservers(
                        this, m_conditionObserverExecutor, this);
        // Starts the preview clock now, so features announced within the first 30 seconds get no
        // preview text.
        m_lastTimeEventAnnounced = new Date();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored preference wins; without one the default comes from a boolean resource.
        boolean areRestAreasEnabled =
                prefs.getBoolean("pref_tellme_restareas_enabled",
                        (getResources().getBoolean(R.bool.tellme_restareas_enabled_default)));
        if (areRestAreasEnabled) {
            m_tellMeRestAreasManager = new TellMeRestAreasManager(this);
            m_tellMeRestAreasManager.start();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the latest binder's receiver is kept; an intent without the extra leaves it null
        // and client notifications are skipped.
        m_resultClient = intent.getParcelableExtra("receiver");

        return m_binder;
    }

    @Override
    public void onDestroy() {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting onDestroy()");
        // Teardown is shared with onTaskRemoved.
        stopTellMeServices();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting onTaskRemoved()");
        stopTellMeServices();
        // Stops the service when its task is removed, which also leads to onDestroy running the
        // teardown again.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void stopTellMeServices(){
        // Cleared first so speakText and speakAudioForNextEventMapFeature drop anything a late
        // callback tries to queue.
        RUNNING = false;
        m_isLocationClientInProgress = false;

        if (m_isGMSAvailable && m_locationClient != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Setting our location client to null");
            m_locationClient.disconnect();
            m_locationClient = null;
        }

        m_conditionObserverExecutor.shutdown();

        if (m_textToSpeech != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Stopping text to speech");
            m_textToSpeech.stop();
            m_textToSpeech.shutdown();
        }
        if (m_eventMapFeatureCollection != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Clearing out event map feature collection");
            // Unregistering and nulling means a later getEventMapFeatureCollection call would
            // build a fresh collection.
            m_eventMapFeatureCollection.removeListener(this);
            m_eventMapFeatureCollection = null;
        }

        if (m_tellMeRestAreasManager != null) {
            m_tellMeRestAreasManager.stop();
        }

        // Clears the static listener so the stopped service keeps no reference to the caller's
        // object.
        m_knowledgeConeListener = null;
    }

    /**
     * Forwards speech progress to the session; onDone and onError reach the service only through
     * posts to the main looper.
     */
    private class TellMeUtteranceProgressListener extends UtteranceProgressListener {
        // The engine calls back on its own thread; the session's lists and current feature are
        // only changed on the main thread.
        private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onStart(String utteranceId) {
            // required by UtteranceProgressListener; nothing to do here.
        }

        @Override
        public void onDone(final String utteranceId) {
            // Posting keeps onTextToSpeechComplete, which edits the announced list and starts the
            // next feature, on the main thread.
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TellMeSessionService.this.onTextToSpeechComplete(utteranceId);
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An error clears the current feature without marking it played or starting
                    // the next one, so it stays eligible for a later call to
                    // speakAudioForNextEventMapFeature.
                    m_currentlyPlayingEventMapFeature = null;
                }
            });
        }
    }

    private class TellMeTextToSpeechInitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            // The status is not inspected: rate and listener are set whenever the engine field
            // exists, and the location client is started either way.
            if (m_textToSpeech != null) {
                m_textToSpeech.setSpeechRate(0.85F);
                m_textToSpeech.setOnUtteranceProgressListener(new TellMeUtteranceProgressListener());
            }

            setUpLocationClient();

            if (null != m_locationClient) {
                if (m_isLocationClientInProgress
                        && m_locationClient.isConnected()
                        && m_locationClient.isConnecting()) {
                    return;
                }
                m_isLocationClientInProgress = true;
                m_locationClient.connect();
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "Location client is null.");
            }
        }
    }

    @Override
    public void onKnowledgeConeObserverConditionsTriggered(
            KnowledgeConeConditionObserver observer) {
        // Example: with the current priority at -1, an observer of priority 2 sets angle and
        // radius; a later observer of priority 1 is then ignored.
        int priority = observer.getPriority();

        if (priority > m_currentKnowledgeConeConditionsPriority) {
            CrcLogger.LOG_INFO(LOG_TAG, "Knowledge cone observer priority " + priority
                    + " has triggered.");

            // Observers give the angle in degrees; the sector takes radians.
            m_knowledgeConeSector.setAngle(Math.toRadians(observer.getAngle()));
            m_knowledgeConeSector.setRadius(observer.getRadius());
            m_currentKnowledgeConeConditionsPriority = priority;
            // Refilters the cached features at once, so a changed cone can announce newly
            // contained features without waiting for the next fix.
            filterEventMapFeatures();
        }
    }

    private class GMSListener implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationListener {

        @Override
        public void onConnected(Bundle bundle) {
            // Updates are requested for the same listener object that handles connection events.
            try {
                if (m_locationClient != null) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(m_locationClient,
                            m_locationRequest,
                            this);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Our location client is null in onConnected()");
                }
            } catch (SecurityException ex) {
                // Without location permission no updates start, so the cone never moves and no
                // fetch is made.
                CrcLogger
                        .LOG_ERROR(LOG_TAG,
                                "Unable to determine location as user has not granted permission");
            } catch (IllegalStateException isEx) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Thread has not called Looper.prepare()");
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            CrcLogger
                    .LOG_WARNING(LOG_TAG,
                            "Setting our location client to null as "
                                    + "the connection has been suspended");
            // Only the progress flag is cleared; the client is kept and not reconnected here.
            m_isLocationClientInProgress = false;
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            m_isLocationClientInProgress = false;
        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                // The basis is the newest fix more than the window older than this one, or else
                // the oldest retained fix, so the cone follows the heading over the recent window
                // rather than second-to-second jitter.
                Location basis = addLocationAndReturnBasis(location);

                //Bearing based on the location from 10 minutes ago
                LatLng coordinate = new LatLng(basis.getLatitude(), basis.getLongitude());
                m_knowledgeConeSector.setFirstCoordinate(coordinate);
                coordinate = new LatLng(location.getLatitude(), location.getLongitude());
                m_knowledgeConeSector.setSecondCoordinate(coordinate);

                // On the very first fix the basis is the fix itself, so the bearing is taken
                // between identical points.
                float bearing = basis.bearingTo(location);
                m_knowledgeConeSector.setDirectionWithCompassBearing(bearing);
                m_knowledgeConeSector.setOriginLocation(location);

                // Observers get each fix after the geometry is set; when one triggers, its
                // callback may change the cone's angle and radius.
                for (KnowledgeConeConditionObserver observer : m_conditionObservers) {
                    observer.updateWithLocation(location);
                }

                if (m_knowledgeConeListener != null) {
                    m_knowledgeConeListener.knowledgeConeChanged(m_knowledgeConeSector);
                }

                // Filtering runs on every fix against cached features, while
                // updateEventMapFeatures fetches at most once per interval and reads the origin
                // set above.
                filterEventMapFeatures();
                updateEventMapFeatures();

                //Rest Areas
                if ( m_tellMeRestAreasManager != null ) {
                    m_tellMeRestAreasManager.setCurrentLocation(location);
                }

            } catch (NullPointerException e) {
                // A null pointer raised anywhere above ends handling of this fix, so the remaining
                // steps for it are skipped.
                CrcLogger.LOG_WARNING(LOG_TAG, "Null pointer exception in onLocationChange caught and ignored");
            }
        }

        /**
         * Keeps the history in time order, trims fixes older than the window from its front, and
         * returns the basis for the bearing.
         */
        private Location addLocationAndReturnBasis(Location location) {

            if (m_locationsSet.size() != 0) {

                Location lastLocation = m_locationsSet.get(m_locationsSet.size() - 1);
                // if it is under 1/2 meter not a big change, probably the user stopped moving
                // don't have too many locations on standby
                if (location.distanceTo(lastLocation) <= .5) {
                    // The replaced fix's timestamp advances, so a stationary device keeps one
                    // current entry instead of aging it out.
                    m_locationsSet.set(m_locationsSet.size() - 1, location);
                } else {
                    m_locationsSet.add(location);
                }

                long currentTime = location.getTime();
                Location basis = null;
                for (Iterator<Location> iterator = m_locationsSet.iterator();
                     iterator.hasNext(); ) {
                    Location elem = iterator.next();
                    // The window is 601000 ms. Example: retained fixes at t=0 and 300000 ms plus
                    // the current one at 602000 ms: the t=0 fix is 602000 ms old, so it is removed
                    // and becomes the basis, and the loop stops at the t=300000 fix.
                    if (currentTime - elem.getTime() > 60000*10+1000) { //remove older than 10mins and 1 sec
                        iterator.remove(); //keeps the newest removed element as the basis
                        basis = elem;
                    } else {
                        //stop at the first location inside the window
                        break;
                    }
                }
                // The list is not empty here because the current fix was just added or set, and
                // trimming stops before reaching it.
                if(basis==null) basis = m_locationsSet.get(0);
                return basis;
            } else {
                m_locationsSet.add(location);
            }

            // The first fix is its own basis.
            return location;
        }

    }

    /**
     * Returned by onBind; its methods work directly on the service's fields.
     */
    public class TellMeServiceBinder extends Binder {
        /**
         * Speaks the announcement for the given feature without the preview text.
         *
         * @param mapFeature The feature to announce.
         */
        public void speakAudioForEventMapFeature(EventMapFeature mapFeature) {
            // Speaks right away even if another feature is playing and does not make this one
            // current, so its completion marks whichever feature is current; a feature without a
            // report is only logged.
            TellMeSessionService.this.speakAudioForEventMapFeature(mapFeature, false);
        }

        /**
         * Returns a {@code List} of recently announced
         * {@code EventMapFeatures} for the session.
         *
         * @return The list.
         */
        public List<EventMapFeature> getAnnouncedEventMapFeatures() {
            return m_announcedEventMapFeatures;
        }

        /**
         * Package-private; true as soon as one contained feature has no played date, scanning in
         * cone order.
         */
        boolean hasUnreadEventReports() {
            // see if the event map features in the knowledgecone have been heard
            for (EventMapFeature eventMapFeature : m_eventMapFeaturesInKnowledgeCone) {
                if (eventMapFeature.getTellMeLastPlayedDate() == null) {
                    CrcLogger.LOG_INFO(LOG_TAG, "hasUnreadEventReports: tellMe last played date is NULL for event id " + eventMapFeature.getId());
                    return true;
                }
                else {
                    CrcLogger.LOG_INFO(LOG_TAG, "hasUnreadEventReports: tellMe last played date is set for event id " + eventMapFeature.getId());
                }
            }

            return false;
        }
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object fetchResults) {
        // Fetches are told apart by identity: the feature collection, or the report of the feature
        // currently playing.
        if (fetchable == m_eventMapFeatureCollection) {
            // The fetch adds its features on its own thread before this notice, so a cone change in
            // between takes them in unspoken; the first fetch therefore asks for speech itself.
            boolean isFirstFetch = !m_eventMapFeaturesWereFetched;
            m_eventMapFeaturesWereFetched = true;
            filterEventMapFeatures();
            if (isFirstFetch) {
                speakAudioForNextEventMapFeature();
            }
        } else if (m_currentlyPlayingEventMapFeature != null
                && fetchable == m_currentlyPlayingEventMapFeature.getEventReport()) {
            // A report for a feature that is no longer current is not spoken here.
            speakAudioForEventMapFeature(m_currentlyPlayingEventMapFeature, true);
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode) {
        if (fetchable == m_eventMapFeatureCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG,
                    "Fetch of event map feature collection failed. Error code is "
                            + errorCode);

            // Only the first failure in a session is spoken; the flag is not reset, so later
            // failures are only logged.
            if (!m_eventMapFeatureFetchHasFailed) {
                m_eventMapFeatureFetchHasFailed = true;
                speakFailureText();
            }
        }
    }

    /**
     * Speaks the supplied text with an explicit ID. The ID is passed
     * into onTextToSpeechComplete.
     *
     * @param text The text to speak.
     * @param id   The ID string.
     */
    public void speakText(String text, String id) {
        // QUEUE_ADD appends behind anything already queued, so intro, preview and feature speech
        // play in call order; the utterance ID in params comes back to the progress listener.
        if (m_textToSpeech != null && RUNNING) {
            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            m_textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
        }
    }

    private void speakAudioForNextEventMapFeature() {
        // Guards: nothing before the first fetch, one feature at a time, and nothing after
        // teardown.
        if (!m_eventMapFeaturesWereFetched || m_currentlyPlayingEventMapFeature != null
            || !RUNNING) {
            return;
        }

        // The intro, worded by whether the cone holds features, is queued ahead of the first
        // feature or the no-speech notice.
        if (m_shouldSpeakIntroText) {
            speakIntroText();
        }

        boolean didAnnounceFeature = false;
        // Picks the first unplayed feature in cone order; a played feature stays skipped because
        // nothing here clears its played date.
        for (EventMapFeature eventMapFeature : m_eventMapFeaturesInKnowledgeCone) {
            if (eventMapFeature.getTellMeLastPlayedDate() == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "speakAudioForNextEventMapFeature: tellMe last played date is NULL for event id " + eventMapFeature.getId() );
                didAnnounceFeature = true;
                checkEventReportAndSpeakForEventMapFeature(eventMapFeature);
                break;
            }
            else {
                CrcLogger.LOG_INFO(LOG_TAG, "speakAudioForNextEventMapFeature: tellMe last played date is set for event id " + eventMapFeature.getId() );
            }
        }

        //post the result to the ui that we have no results
        if(!didAnnounceFeature) {
            // Also sent when every contained feature has already played, not only when the cone is
            // empty.
            notifyClientOfNoSpeech();
        }
    }

    private void checkEventReportAndSpeakForEventMapFeature(
            EventMapFeature eventMapFeature) {
        // Set before any fetch, so further triggers meanwhile are held off by the guard in
        // speakAudioForNextEventMapFeature and the report's result can be matched in
        // onFetchableUpdate.
        m_currentlyPlayingEventMapFeature = eventMapFeature;

        if (eventMapFeature.getEventReport() == null) {
            // A report is attached once per feature; the feature is spoken when onFetchableUpdate
            // sees this report's update.
            EventReport report = new EventReport(eventMapFeature.getId());
            eventMapFeature.setEventReport(report);
            report.addListener(this);
            report.fetch(this);
        } else {
            speakAudioForEventMapFeature(eventMapFeature, true);
        }
    }

    /**
     * speakIntro controls only the preview text, not the session intro.
     */
    private void speakAudioForEventMapFeature(EventMapFeature mapFeature, boolean speakIntro) {
        EventReport report = mapFeature.getEventReport();

        if (report == null) {
            CrcLogger.LOG_ERROR(LOG_TAG,
                    "Trying to announce event with id " + mapFeature.getId()
                            + " without an event report");
        } else {
            if (speakIntro) {
                speakPreviewText();
            }

            String stringForDisplay = TellMeStringHelper
                    .getDisplayStringForEventMapFeatureAndReport(this, mapFeature, report);
            // The client gets the display string when the speech is queued.
            notifyClientOfSpeech(stringForDisplay);

            String stringForSpeech = TellMeStringHelper
                    .getSpeechStringForEventMapFeatureAndReport(this, mapFeature, report);

            // The feature ID as utterance ID lets onTextToSpeechComplete tell feature speech from
            // intro and preview.
            speakText(stringForSpeech, mapFeature.getId());
        }
    }

    private void speakIntroText() {
        // Guarded again so the intro plays at most once per session.
        if (m_shouldSpeakIntroText) {
            String text;
            if (m_eventMapFeaturesInKnowledgeCone.size() > 0) {
                text = getString(R.string.tellme_intro_with_events);
            } else {
                text = getString(R.string.tellme_intro_no_events);
            }

            speakText(text, SPEECH_INTRO_TEXT_ID);
            m_shouldSpeakIntroText = false;
        }
    }

    private void speakPreviewText() {
        Date now = new Date();
        // Integer division truncates: 30999 ms gives 30, which is not above 30, so no preview;
        // 45000 ms gives 45 and the preview is spoken once the intro has played.
        long lastTimePlayedAsSeconds = (now.getTime() - m_lastTimeEventAnnounced.getTime()) / 1000;
        if (lastTimePlayedAsSeconds > TELLME_PREVIEW_TEXT_THRESHOLD_TIME && !m_shouldSpeakIntroText) {
            speakText(getString(R.string.tellme_preview_new_events_text), SPEECH_PREVIEW_TEXT_ID);
        }
    }

    private void speakFailureText() {
        String text = getString(R.string.tellme_fetch_failure);
        speakText(text, SPEECH_FAILURE_TEXT_ID);
    }

    private boolean shouldUpdateEventMapFeatures() {
        Date now = new Date();
        // Null means no fetch yet, so the first fix always fetches.
        return m_lastEventMapFeatureUpdateDate == null
                || now.getTime() - m_lastEventMapFeatureUpdateDate.getTime() >
                EVENT_MAP_FEATURE_UPDATE_INTERVAL_MILLS;
    }

    private void updateEventMapFeatures() {
        if (!shouldUpdateEventMapFeatures()) {
            return;
        }

        // Relies on onLocationChanged having set the origin just before calling this.
        Location location = m_knowledgeConeSector.getOriginLocation();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Example: at 111000 m per degree of latitude, latitudeDelta is 40233.6 / 111000, about
        // 0.3625 degrees; the longitude delta grows at higher latitudes where a degree spans fewer
        // meters.
        double latitudeDelta =
                EVENT_MAP_FEATURE_FETCH_BOUNDS_SIZE
                        / GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(latitude);
        double longitudeDelta =
                EVENT_MAP_FEATURE_FETCH_BOUNDS_SIZE
                        / GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(latitude);

        // Only the classifications listed in this resource array are requested.
        String[] eventClassificationArray =
                getResources().getStringArray(
                        R.array.tellme_event_classifications);
        EventMapFeatureCollection collection = getEventMapFeatureCollection();
        EventMapFeatureCollection.FetchParamsBuilder builder =
                new EventMapFeatureCollection.FetchParamsBuilder()
                        .setEventClassifications(Arrays.asList(eventClassificationArray))
                        .setSouthwest(latitude - latitudeDelta,
                                longitude - longitudeDelta)
                        .setNortheast(latitude + latitudeDelta,
                                longitude + longitudeDelta)
                        .setZoom(EVENT_MAP_FEATURE_FETCH_ZOOM);

        try {
            // Results are handled in onFetchableUpdate and onFetchableFailure.
            collection.fetch(builder.toJSON());
        } catch (JSONException e) {
            CrcLogger
                    .LOG_ERROR(LOG_TAG, "Error building JSON for event map feature fetch\n" + e);
        }

        // Set even when the JSON build fails, so the next attempt waits a full interval.
        m_lastEventMapFeatureUpdateDate = new Date();
    }

    /*Private Methods*/

    private void notifyClientOfSpeech(String text) {
        if (m_resultClient != null) {
            Bundle result = new Bundle(1);
            result.putString(TELLME_TEXT_BUNDLE_KEY, text);
            // Result code 1 carries display text; code 0 with no Bundle means nothing to announce.
            m_resultClient.send(1, result);
        }
    }

    private void notifyClientOfNoSpeech() {
        if (m_resultClient != null) {
            m_resultClient.send(0, null);
        }
    }

    private boolean areServicesConnected() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);

        // Any status other than SUCCESS, including ones the user could resolve, counts as
        // unavailable.
        return ConnectionResult.SUCCESS == result;
    }

    private void setUpLocationClient() {
        // Built once and reused; connect is issued on every call.
        if (m_locationClient == null) {
            m_locationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(m_gmsListener)
                    .addOnConnectionFailedListener(m_gmsListener)
                    .build();
        }

        m_locationClient.connect();
    }

    private void filterEventMapFeatures() {
        EventMapFeatureCollection eventMapFeatures = getEventMapFeatureCollection();
        // Filters everything getAllModels returns, not only the latest fetch result.
        List<EventMapFeature> containedEvents =
                m_knowledgeConeSector.getContainedEventMapFeatures(eventMapFeatures
                        .getAllModels());

        setEventMapFeaturesInKnowledgeCone(containedEvents);
    }

    /*
     * This is essentially the equivalent of onUtteranceCompleted from the TextToSpeech.OnUtteranceCompletedListener
     * interface of the TextToSpeech class. Event map features identified by their ID.
     */
    private void onTextToSpeechComplete(String id) {
        // Intro, preview and rest-area utterances are ignored; any other ID, including the failure
        // text, ends the current feature.
        if (id.equals(SPEECH_INTRO_TEXT_ID) || id.equals(SPEECH_PREVIEW_TEXT_ID)
                || id.equals("RestArea")) {
            return;
        }

        //set the last time played date as the last event map feature
        if(m_currentlyPlayingEventMapFeature != null)
        {
            // This played date is what the next-feature and unread checks use to skip the feature.
            m_currentlyPlayingEventMapFeature.setTellMeLastPlayedDate(new Date());
            CrcLogger.LOG_INFO(LOG_TAG, "Setting tellMe last played date for event id " + m_currentlyPlayingEventMapFeature.getId() );

            if (!m_announcedEventMapFeatures.contains(m_currentlyPlayingEventMapFeature)) {
                m_announcedEventMapFeatures.add(m_currentlyPlayingEventMapFeature);
            }
        }

        m_currentlyPlayingEventMapFeature = null;
        m_lastTimeEventAnnounced = new Date();
        // Chains to the next unplayed contained feature, so announcements play back to back.
        speakAudioForNextEventMapFeature();
    }
}
