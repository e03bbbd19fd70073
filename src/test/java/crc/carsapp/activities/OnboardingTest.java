/*
 * Walks the first-start tutorial. The start screen asks for the onboarding screen, whose tutorial
 * button asks for the album of steps. Robolectric only records these started activities, so the
 * test builds each one from its recorded intent and passes results back by hand with
 * receiveResult. Along the way it checks the home page texts, the step dots, the gif's play, stop
 * and replay states, and the reminder dialog. It ends by checking that the start screen goes on to
 * the disclaimer and that onboarding is marked done in the shared preferences.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.R;
import crc.carsapp.modules.onboarding.OnboardingActivity;
import crc.carsapp.modules.onboarding.OnboardingAlbumActivity;
import crc.carsapp.testing.BackendRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** The tutorial a first start opens, stepped through to its end. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest
{
    /**
     * Created once for the whole class rather than once per test.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    private static String text(View view, int id)
    {
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    /** The step page the pager shows now. */
    private static View shownStep(ViewPager pager)
    {
        // A ViewPager keeps neighbouring pages as children, so child order does not tell which
        // page is current. The page is found by its title instead: current item 1 matches "Step
        // 2".
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            View page = pager.getChildAt(i);
            if (text(page, R.id.onboarding_step_title).equals("Step " + (pager.getCurrentItem() + 1)))
            {
                return page;
            }
        }
        // Fails the test if no child page has the current step's title.
        throw new AssertionError("no page for step " + (pager.getCurrentItem() + 1));
    }

    @Test
    public void theTutorialPlaysEachStepAndLeavingItGoesOnToTheDisclaimer()
    {
        RootActivity activity = RootActivityRun.launch().get();
        RootActivityRun.loadedMap(activity);
        // Robolectric records this request instead of starting the activity, so the intent is
        // taken from here and launched by hand below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), started.intent.getComponent().getClassName());

        // the home page: title, details, and the tutorial
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, started.intent).setup().get();
        View home = onboarding.findViewById(R.id.onboarding_fragment_container);
        assertEquals("Welcome to Traveler Info", text(home, R.id.onboarding_homepage_text));
        assertEquals(onboarding.getString(R.string.onboarding_homepage_tutorial_button_initial_title), text(home, R.id.onboarding_homepage_tutorial_button));
        home.findViewById(R.id.onboarding_homepage_tutorial_button).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(OnboardingAlbumActivity.class.getName(), albumStart.intent.getComponent().getClassName());

        // step 1 of 2, its dot lit; play shows its gif placeholder playing, then the replay button
        OnboardingAlbumActivity album = Robolectric.buildActivity(OnboardingAlbumActivity.class, albumStart.intent).setup().get();
        ViewPager pager = album.findViewById(R.id.onboarding_album_view_pager);
        LinearLayout dots = album.findViewById(R.id.viewPagerCountDots);
        assertEquals(2, dots.getChildCount());
        // The lit dot's colour is the blue colour resource; only the first dot is expected to have
        // it on step 1.
        int lit = album.getResources().getColor(R.color.blue);
        assertEquals(lit, ((TextView)dots.getChildAt(0)).getCurrentTextColor());
        View step = shownStep(pager);
        assertEquals("Tap Layers to choose what the map shows.", text(step, R.id.onboarding_step_details));
        step.findViewById(R.id.onboarding_step_play_button).performClick();
        assertEquals(View.GONE, step.findViewById(R.id.onboarding_press_to_play_layout).getVisibility());
        GifDrawable gif = (GifDrawable)((GifImageView)step.findViewById(R.id.onboarding_tutorial_gif_view)).getDrawable();
        assertTrue(gif.isRunning());
        // A positive intrinsic width shows the gif was decoded, not just attached.
        assertTrue(gif.getIntrinsicWidth() > 0);
        View replay = step.findViewById(R.id.onboarding_step_replay_btn);
        // The replay button appears only once the gif has finished playing.
        RootActivityRun.waitFor("the end of the gif", () -> replay.getVisibility() == View.VISIBLE);

        // step 2: its dot lit, step 1 stopped and back to press-to-play
        pager.setCurrentItem(1, false);
        RootActivityRun.waitFor("step 2", () -> true);
        assertEquals(lit, ((TextView)dots.getChildAt(1)).getCurrentTextColor());
        // gif and step still refer to step 1, so these checks confirm that leaving a step stops
        // its gif and restores press-to-play.
        assertFalse(gif.isRunning());
        assertEquals(View.VISIBLE, step.findViewById(R.id.onboarding_press_to_play_layout).getVisibility());
        View step2 = shownStep(pager);
        assertEquals("Tap Legend to see what the map's symbols mean.", text(step2, R.id.onboarding_step_details));

        // leaving the first time says where to see it again, then the start goes on to the disclaimer
        step2.findViewById(R.id.onboarding_step_exit_btn).performClick();
        // Exiting finishes the album. Its result code is then relayed to onboarding with no data,
        // as the system would deliver it.
        assertTrue(album.isFinishing());
        shadowOf(onboarding).receiveResult(albumStart.intent, shadowOf(album).getResultCode(), null);
        // The reminder is found by its fragment tag; its dialog is the AlertDialog whose message
        // and button are used next.
        RootActivityRun.waitFor("the reminder", () -> onboarding.getSupportFragmentManager().findFragmentByTag("UserMessageDialogFragment") != null);
        AlertDialog reminder = (AlertDialog)((DialogFragment)onboarding.getSupportFragmentManager().findFragmentByTag("UserMessageDialogFragment")).getDialog();
        // The platform alert dialog shows its message in the view with id android.R.id.message.
        assertEquals(onboarding.getString(R.string.onboarding_view_in_settings_text), text(reminder.getWindow().getDecorView(), android.R.id.message));
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RootActivityRun.waitFor("the end of onboarding", onboarding::isFinishing);
        // Relays onboarding's result to the start screen the same way, which lets it go on to the
        // disclaimer.
        shadowOf(activity).receiveResult(started.intent, shadowOf(onboarding).getResultCode(), null);
        RootActivityRun.waitFor("the disclaimer", () -> activity.getSupportFragmentManager().findFragmentByTag("disclaimerDialog") != null);
        // Reading with a default of false means this passes only if the flag was actually written
        // as true.
        assertTrue(activity.getSharedPreferences(RootActivity.SHARED_PREFERENCES_FILENAME, 0).getBoolean("UserDidOnboarding", false));
    }
}
