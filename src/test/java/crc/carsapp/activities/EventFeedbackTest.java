/*
 * The crash album is opened through EventAlbumTest, and the web page's part is played by hand. The
 * app's WebViewClient is told the page finished, and startFeedback is called on the JavaScript
 * interface the app registered as "Android". Answers are then given through the alert dialogs the
 * shadow records. Each submission is checked by the thanks toast and by the total the app passes
 * back in a javascript:renderFeedbackSummary(...) call, which is read from the WebView shadow's
 * last loaded URL.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.modules.feedback.dialogs.FeedbackAudioRecorderDialogFragment;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumActivity;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumItemFragment;
import crc.carsapp.testing.BackendRule;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Feedback on the crash's page, as answers to the service's questions, a text and a recording.
 * The host's WebView runs no page: the test does what the page does, telling the app the page
 * finished loading and pressing its feedback button, which calls the app's Android.startFeedback.
 */
@RunWith(RobolectricTestRunner.class)
public class EventFeedbackTest
{
    /**
     * One instance serves every test of the class, applied as a class rule around them all.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Captures the number in a summary icon's file name: for example, feedbackAggregateIcons/3.png
     * gives 3, and shownTotal reads the answer count this way.
     */
    private static final Pattern TOTAL = Pattern.compile("feedbackAggregateIcons/(\\d+)\\.png");

    @After
    public void tearDown()
    {
        // Stops the screens the test started, so none of them carries over into the next test.
        RootActivityRun.stopAll();
    }

    private static WebView webView(PresentationEventAlbumActivity album)
    {
        return EventAlbumTest.page(album).findViewById(R.id.album_webview);
    }

    /** The total of the answers the page was last given to show. */
    private static int shownTotal(PresentationEventAlbumActivity album)
    {
        // String.valueOf turns a missing URL into "null", which fails the prefix check and gives
        // -1. The result is also -1 when the last call is another script or holds no icon. The
        // matcher is searched only after the prefix matches.
        String call = String.valueOf(shadowOf(webView(album)).getLastLoadedUrl());
        Matcher matcher = TOTAL.matcher(call);
        return call.startsWith("javascript:renderFeedbackSummary(") && matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * The interface object registered as "Android" is the item fragment, so calling its
     * startFeedback does what the page's button does. The wait ends once the questions' alert
     * dialog is showing.
     */
    private static void pressFeedbackButton(PresentationEventAlbumActivity album)
    {
        ((PresentationEventAlbumItemFragment)shadowOf(webView(album)).getJavascriptInterface("Android")).startFeedback();
        RootActivityRun.waitFor("the questions", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void choose(String prompt)
    {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The prompt must match an item's text exactly, and the assertion message lists the items
        // when it does not.
        int index = Arrays.asList(dialog.getItems()).indexOf(prompt);
        assertTrue(prompt + " among " + Arrays.toString(dialog.getItems()), index >= 0);
        dialog.clickOnItem(index);
        RootActivityRun.waitFor("the answer", () -> true);
    }

    private static void waitForThanksAndTotal(PresentationEventAlbumActivity album, int total)
    {
        // Both the thanks and the new total must be seen. Resetting the toasts afterwards keeps
        // this thanks from satisfying the next wait.
        RootActivityRun.waitFor("the thanks and the new total", () -> album.getString(R.string.feedback_submitted_msg).equals(ShadowToast.getTextOfLatestToast())
                && shownTotal(album) == total);
        ShadowToast.reset();
    }

    @Test
    public void answersATextAndARecordingAreSentAndCounted() throws Exception
    {
        PresentationEventAlbumActivity album = EventAlbumTest.openCrashAlbum();
        String page = EventAlbumTest.html(album).data;
        assertTrue(page, page.contains("onclick=\"Android.startFeedback()\""));

        // once the page has loaded, the app fetches the questions and shows the button (and the
        // answers so far, which may come before or after it)
        shadowOf(webView(album)).getWebViewClient().onPageFinished(webView(album), "file:///android_asset/");
        // Any javascript: URL means the app has answered the page. Settling lets the other fetches
        // land, and the URL kept in before lets the next wait tell a fresh summary from this one.
        RootActivityRun.waitFor("the button", () -> String.valueOf(shadowOf(webView(album)).getLastLoadedUrl()).startsWith("javascript:"));
        RootActivityRun.settle();
        String before = shadowOf(webView(album)).getLastLoadedUrl();

        // a choice among the questions; the page then shows the answers counted again
        pressFeedbackButton(album);
        choose("Is it still there?");
        choose("Yes, lanes are still blocked");
        // All three conditions must hold: the thanks is shown, the total is positive, and the
        // summary differs from the one recorded before.
        RootActivityRun.waitFor("the thanks and the answers", () -> album.getString(R.string.feedback_submitted_msg).equals(ShadowToast.getTextOfLatestToast())
                && shownTotal(album) > 0 && !shadowOf(webView(album)).getLastLoadedUrl().equals(before));
        ShadowToast.reset();
        // This count is the baseline that the text and the recording each raise by one.
        int total = shownTotal(album);
        String summary = shadowOf(webView(album)).getLastLoadedUrl();
        assertTrue(summary, summary.contains("\"inc-still-yes\"") && summary.contains("drivers say lanes are still blocked"));

        // a text: Submit only for 1 to 300 characters
        pressFeedbackButton(album);
        choose("Something else");
        AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = textDialog.findViewById(R.id.feedback_edittext);
        TextView remaining = textDialog.findViewById(R.id.feedback_character_count_textview);
        assertFalse(textDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // 301 NUL characters replaced by 'x' are one over the 300 limit, so the count left reads
        // 300 - 301 = -1, in red.
        text.setText(new String(new char[301]).replace('\0', 'x'));
        assertEquals("-1", remaining.getText().toString());
        assertEquals(Color.RED, remaining.getCurrentTextColor());
        assertFalse(textDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("The right lane is open again; the left lane is now blocked.");
        assertTrue(textDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForThanksAndTotal(album, total + 1);

        // a recording, made from the text's dialog with the host's recorder
        pressFeedbackButton(album);
        choose("Something else");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.feedback_mic_button).performClick();
        RootActivityRun.waitFor("the recorder", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.feedback_record_play_btn) != null);
        AlertDialog recorder = ShadowAlertDialog.getLatestAlertDialog();
        recorder.findViewById(R.id.feedback_record_play_btn).performClick();
        // The recorder fragment is reached through the child managers of the page's fragment
        // tagged feedbackController, and its path names the recording file.
        String path = ((FeedbackAudioRecorderDialogFragment)album.getCurrentItemFragment().getChildFragmentManager()
                .findFragmentByTag("feedbackController").getChildFragmentManager().findFragmentByTag("feedback")).getRecordingFilePath();
        // what the microphone heard: the host's recorder writes no file
        Files.write(new File(path).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        // Telling the media player shadow that the file lasts 3000 ms is what makes the length
        // label read 0:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        recorder.findViewById(R.id.feedback_record_play_btn).performClick();
        assertEquals("0:03", ((TextView)recorder.findViewById(R.id.feedback_maxtime_label)).getText().toString());
        recorder.findViewById(R.id.feedback_submit_button).performClick();
        waitForThanksAndTotal(album, total + 2);
        // Submitting removes the recording file.
        assertFalse(new File(path).exists());
    }
}
