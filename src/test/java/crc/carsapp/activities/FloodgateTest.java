package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.modules.floodgates.FloodgateActivity;
import crc.carsapp.modules.floodgates.FloodgatesActivity;
import crc.carsapp.testing.BackendRule;
import crc.carsapp.testing.ScreenRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The statewide messages' bar on the start screen, their list, and the ticker of the host's demo screen. */
@RunWith(RobolectricTestRunner.class)
public class FloodgateTest
{
    /**
     * One backend serves every test in the class.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void tearDown()
    {
        // Stopping every activity keeps one test's screens from carrying into the next.
        RootActivityRun.stopAll();
    }

    private static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A new row is built for each item, with no view passed in to reuse, so every row is
            // read whether or not it is on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView)row.findViewById(R.id.floodgate_title_text_view)).getText() + ": "
                    + ((TextView)row.findViewById(R.id.floodgate_message_text_view)).getText());
        }
        return rows;
    }

    /** Runs the block while the stand-in has no floodgate messages (its store is the first sandbox's, so reached by reflection). */
    private static void withoutMessages(Runnable block) throws ReflectiveOperationException
    {
        // The store lives in another sandbox's class loader, so the test cannot use its type and
        // calls its methods by name.
        Object store = System.getProperties().get(BackendRule.STORE_PROPERTY);
        assertNotNull("the stand-in was started by this run", store);
        Object messages = store.getClass().getMethod("list", String.class, String.class).invoke(store, "tgfloodgates", "floodgates");
        // The messages are copied before they are cleared so the finally block can put them back
        // for later tests.
        Object kept = messages.getClass().getMethod("deepCopy").invoke(messages);
        messages.getClass().getMethod("removeAll").invoke(messages);
        try
        {
            block.run();
        }
        finally
        {
            // The messages are put back even when the block fails, so other tests still find them.
            messages.getClass().getMethod("addAll", messages.getClass()).invoke(messages, kept);
        }
    }

    @Test
    public void theBarShowsTheStatewideMessagesAndItsBadgeGoesOnceSeen() throws Exception
    {
        RootActivityRun.startedBefore();
        ActivityController<RootActivity> root = RootActivityRun.launch();
        RootActivity first = root.get();
        View alert = first.findViewById(R.id.tv_alert);
        View badge = first.findViewById(R.id.tv_badge);
        RootActivityRun.waitFor("the messages' alert", () -> alert.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // a tap lists the statewide messages, not the metro one
        first.findViewById(R.id.rl_notification).performClick();
        // Opening the list counts the messages as seen, so the badge goes at once.
        assertEquals(View.GONE, badge.getVisibility());
        FloodgateActivity list = Robolectric.buildActivity(FloodgateActivity.class,
                LayerAlbumRun.nextStarted(first, FloodgateActivity.class)).setup().get();
        ListView messages = list.findViewById(R.id.floodgate_list_view);
        // The backend has three messages, but only the two statewide ones are listed.
        RootActivityRun.waitFor("the list", () -> messages.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Winter storm warning: Snow and ice are expected statewide tonight. Avoid travel if you can.",
                "Fair traffic: Expect heavy traffic near the State Fairgrounds this week."), rows(messages));
        assertEquals(View.GONE, list.findViewById(R.id.no_alert_text_view).getVisibility());

        // back from the list, with a message not seen before (an earlier run stored only the
        // first): the badge comes back with the count of new messages. The list's own fetch of the
        // shared collection lands first, so only the resume's fetch meets the stored ids.
        RootActivityRun.settle();
        // Stored ids are a JSON array; marking only message 1 as seen makes message 2 new.
        CarsApplication.appPrefs.edit().putString("floodgateMessage", "[1]").commit();
        root.pause().resume();
        // The resume's fetch stores every id it receives, so the stored array becomes [1,2] and
        // the badge counts the one new message.
        RootActivityRun.waitFor("the fetch", () -> "[1,2]".equals(CarsApplication.appPrefs.getString("floodgateMessage", "")));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", ((TextView)badge).getText().toString());

        // seen before: the next start shows the alert without the badge
        RootActivityRun.stopAll();
        RootActivity second = RootActivityRun.launch().get();
        RootActivityRun.waitFor("the alert without a badge", () -> second.findViewById(R.id.tv_alert).getVisibility() == View.VISIBLE
                && second.findViewById(R.id.tv_badge).getVisibility() == View.GONE);

        // none left: the list says so
        withoutMessages(() -> {
            second.findViewById(R.id.rl_notification).performClick();
            FloodgateActivity empty = Robolectric.buildActivity(FloodgateActivity.class,
                    LayerAlbumRun.nextStarted(second, FloodgateActivity.class)).setup().get();
            RootActivityRun.waitFor("the no alert text", () -> empty.findViewById(R.id.no_alert_text_view).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, empty.findViewById(R.id.floodgate_list_view).getVisibility());
        });
    }

    /** The Floodgates Demo screen, as the host starts it: the statewide titles scroll by with their message buttons, and Back closes it. */
    @Test
    public void theDemoTickerShowsEachStatewideMessageAndBackClosesIt() throws Exception
    {
        // The demo is started from a plain intent, the way the host opens it, rather than from the
        // start screen.
        FloodgatesActivity demo = LayerAlbumRun.open(FloodgatesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FloodgatesActivity.class)).get();
        // The ticker holds its items in a single child; the titles and buttons are inside that
        // child.
        ViewGroup items = (ViewGroup)((ViewGroup)demo.findViewById(R.id.floodgateTicker)).getChildAt(0);
        // The wait ends once the second statewide title is shown; by then the first should be
        // shown too.
        RootActivityRun.waitFor("the ticker's messages", () -> LayerAlbumRun.texts(items).contains("Fair traffic"));
        List<String> shown = LayerAlbumRun.texts(items);
        assertTrue(shown.toString(), shown.contains("Winter storm warning"));
        assertFalse(shown.toString(), shown.contains("Metro lane closures"));
        // The metro message gets no item, so only two "Info" words appear.
        assertEquals("a word on each message button", 2, Collections.frequency(shown, "Info"));

        // a tap on the winter storm's message button, through the word over it, shows its message
        for (int i = 0; i < items.getChildCount(); i++)
        {
            View button = items.getChildAt(i).findViewById(R.id.tickertape_message_button);
            if (button != null && "Winter storm warning".equals(((TextView)items.getChildAt(i).findViewById(R.id.tickertape_title)).getText().toString()))
            {
                // The tap is given in the parent's coordinates at the button's center, so it has
                // to pass through the word drawn over the button.
                LayerAlbumRun.tap((View)button.getParent(), button.getX() + button.getWidth() / 2f, button.getY() + button.getHeight() / 2f);
            }
        }
        ScreenRun.press(ScreenRun.dialog("Snow and ice are expected statewide tonight."), DialogInterface.BUTTON_POSITIVE);

        // Back goes through the dispatcher as a real back press would, so any callback the screen
        // registers runs.
        demo.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(demo.isFinishing());
    }
}
