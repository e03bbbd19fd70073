package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.R;
import crc.carsapp.modules.tellme.TellMeDriverModeAlbumActivity;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.testing.BackendRule;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Tell Me, the spoken driving mode, started from the map's Tell Me button. */
@RunWith(RobolectricTestRunner.class)
public class TellMeTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final LocationManager m_locationManager = (LocationManager)m_app.getSystemService(Context.LOCATION_SERVICE);
    private ServiceController<TellMeSessionService> m_service;

    /** The device's position, driving north on US 65 at 25 m/s. */
    private void driveTo(double latitude, long time)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-93.5);
        location.setSpeed(25);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(m_locationManager).simulateLocation(location);
        // a second of driving: the position's route lookup answers before the next (on the road
        // the fixes are seconds apart, and the lookups run in parallel)
        long until = System.currentTimeMillis() + 1000;
        RootActivityRun.waitFor("the position's lookups", () -> System.currentTimeMillis() > until);
    }

    /** Plays the system's part: runs the service the app started, and its speech engine. */
    private ServiceController<TellMeSessionService> runStartedService()
    {
        Intent started = shadowOf(m_app).getNextStartedService();
        assertEquals(TellMeSessionService.class.getName(), started.getComponent().getClassName());
        ServiceController<TellMeSessionService> service = Robolectric.buildService(TellMeSessionService.class, started).create().startCommand(0, 1);
        m_service = service;
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, TellMeSessionService.class), service.get().onBind(started));
        return service;
    }

    /** Opens the driver-mode album RootActivity started, bound to the service with the album's own intent. */
    private TellMeDriverModeAlbumActivity openAlbum(RootActivity activity, ServiceController<TellMeSessionService> service)
    {
        ShadowActivity.IntentForResult albumStart = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TellMeDriverModeAlbumActivity.class.getName(), albumStart.intent.getComponent().getClassName());
        assertEquals(RootActivity.RootActivityRequestCode.LARGE_TEXT_TELL_ME_ACTIVITY.getValue(), albumStart.requestCode);
        TellMeDriverModeAlbumActivity album = Robolectric.buildActivity(TellMeDriverModeAlbumActivity.class, albumStart.intent).setup().get();
        service.get().onBind(shadowOf(m_app).getNextStartedService());
        return album;
    }

    private static String label(View view)
    {
        return ((TextView)view.findViewById(R.id.large_text_label)).getText().toString();
    }

    private static void returnFrom(RootActivity activity, TellMeDriverModeAlbumActivity album)
    {
        assertTrue(album.isFinishing());
        shadowOf(activity).receiveResult(new Intent(activity, TellMeDriverModeAlbumActivity.class), shadowOf(album).getResultCode(), null);
    }

    private RootActivity startedDriverWithPosition()
    {
        RootActivityRun.startedBefore();
        PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("pref_travelModeSetting", "0").commit();
        RootActivity activity = RootActivityRun.launch().get();
        RootActivityRun.loadedMap(activity);
        shadowOf(m_app).clearStartedServices();
        return activity;
    }

    @After
    public void stopWhatStarted()
    {
        // a failed test leaves no session running for the next, and starting Tell Me turned the
        // app-wide follow-me on
        if (m_service != null && TellMeSessionService.isCurrentlyRunning())
        {
            m_service.destroy();
        }
        AppModuleConfigurator.getSharedInstance().setFollowMe(false);
    }

    @Test
    public void theDriverHearsTheEventsAndRestAreasAheadAndSeesThemInTheAlbum()
    {
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity activity = startedDriverWithPosition();

        // the first time, Tell Me explains itself; Start starts it and opens the driver-mode album
        activity.findViewById(R.id.tellme_button).performClick();
        RootActivityRun.waitFor("the explanation", () -> activity.getSupportFragmentManager().findFragmentByTag("tellMeFirstTimeIntro") != null);
        AlertDialog explain = (AlertDialog)((DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("tellMeFirstTimeIntro")).getDialog();
        assertEquals(activity.getString(R.string.tellme_first_run_text), ((TextView)explain.findViewById(android.R.id.message)).getText().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RootActivityRun.waitFor("the start", () -> shadowOf(m_app).peekNextStartedService() != null);
        ServiceController<TellMeSessionService> service = runStartedService();
        TellMeDriverModeAlbumActivity album = openAlbum(activity, service);
        ViewPager pager = album.findViewById(R.id.album_view_pager);

        // the speech engine tells of each utterance's end on its own thread, and the album's
        // pages (read on the main thread) change only once the main thread takes it up
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        UtteranceProgressListener session = shadowOf(tts).getUtteranceProgressListener();
        List<Integer> pagesAfterEngineThread = new ArrayList<>();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
        {
            @Override
            public void onStart(String utteranceId)
            {
            }

            @Override
            public void onError(String utteranceId)
            {
            }

            @Override
            public void onDone(String utteranceId)
            {
                int pages = pager.getAdapter().getCount();
                Thread engine = new Thread(() -> session.onDone(utteranceId));
                engine.start();
                try
                {
                    engine.join();
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
                pagesAfterEngineThread.add(pager.getAdapter().getCount() - pages);
            }
        });

        // driving north on US 65: the closure ahead (fetched from the service) is spoken, then
        // the truck parking ahead on the same road
        long now = System.currentTimeMillis();
        driveTo(41.47, now);
        driveTo(41.48, now + 40000);
        RootActivityRun.waitFor("the speech", () -> shadowOf(tts).getSpokenTextList().size() >= 4);
        // (the event fetch and the route lookups answer in either order)
        List<String> spoken = new ArrayList<>(shadowOf(tts).getSpokenTextList());
        assertTrue(spoken.toString(), spoken.removeIf(text -> text.startsWith("Tell Me is on. ")));
        assertEquals(new HashSet<>(Arrays.asList("U.S. Highway 65 In Both Directions. 1.5 miles north. U.S. Highway 65 is closed between Pleasant Hill and Altoona.",
                "Approaching the parking area near Pleasant Hill, in 1.9 miles.", "There are no more rest areas ahead on this road.")),
                new HashSet<>(spoken));

        // the album showed the closure while it was said, and then keeps it as a page after the instructions
        String shown = "US 65 Both Directions - 1.5 miles north\n\nUS 65 is closed between Pleasant Hill and Altoona.";
        assertEquals(shown, label(album.getSupportFragmentManager().findFragmentById(R.id.speaking_fragment).getView()));
        RootActivityRun.waitFor("the announced page", () -> pager.getAdapter().getCount() == 2);
        assertFalse(pagesAfterEngineThread.isEmpty());
        assertTrue(pagesAfterEngineThread.toString(), pagesAfterEngineThread.stream().allMatch(change -> change == 0));
        assertTrue(album.getSupportFragmentManager().findFragmentById(R.id.speaking_fragment).isHidden());
        // the instructions page shows Next and no Previous, the last page Previous and no Next
        View window = album.getWindow().getDecorView();
        String previous = album.getString(R.string.album_previous_button);
        String next = album.getString(R.string.album_next_button);
        assertEquals(Arrays.asList(false, true), Arrays.asList(LayerAlbumRun.texts(window).contains(previous), LayerAlbumRun.texts(window).contains(next)));
        album.findViewById(R.id.album_next_btn).performClick();
        RootActivityRun.waitFor("the page", () -> pager.getCurrentItem() == 1);
        assertEquals(Arrays.asList(true, false), Arrays.asList(LayerAlbumRun.texts(window).contains(previous), LayerAlbumRun.texts(window).contains(next)));
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            if (pager.getChildAt(i).findViewById(R.id.large_text_label) != null)
            {
                page = pager.getChildAt(i);
            }
        }
        assertEquals(shown, label(page));

        // the map button returns to the map with Tell Me still running, its button tinted
        album.findViewById(R.id.tellme_album_map_btn).performClick();
        returnFrom(activity, album);
        assertTrue(TellMeSessionService.isCurrentlyRunning());
        int active = ContextCompat.getColor(activity, R.color.tellme_active_button);
        assertEquals(active, ((TextView)activity.findViewById(R.id.tellme_button_text)).getCurrentTextColor());

        // tapping Tell Me again stops it
        activity.findViewById(R.id.tellme_button).performClick();
        assertEquals(TellMeSessionService.class.getName(), shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(TellMeSessionService.isCurrentlyRunning());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void withoutTheLocationPermissionTellMeSaysSoAndTheAlbumsCloseButtonStopsIt()
    {
        m_app.getSharedPreferences(RootActivity.SHARED_PREFERENCES_FILENAME, 0).edit().putBoolean("HasTellMeRunPreviously", true).commit();
        RootActivity activity = startedDriverWithPosition();

        activity.findViewById(R.id.tellme_button).performClick();
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tell_me_inadequate_permission), shadowOf(denied).getMessage().toString());
        assertEquals(null, shadowOf(m_app).peekNextStartedService());

        // granted, it starts at once (it ran before); the album's close button stops it
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.tellme_button).performClick();
        ServiceController<TellMeSessionService> service = runStartedService();
        TellMeDriverModeAlbumActivity album = openAlbum(activity, service);
        album.findViewById(R.id.album_close_btn).performClick();
        returnFrom(activity, album);
        assertEquals(TellMeSessionService.class.getName(), shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(TellMeSessionService.isCurrentlyRunning());
        assertEquals(-1, ((TextView)activity.findViewById(R.id.tellme_button_text)).getCurrentTextColor());
    }
}
