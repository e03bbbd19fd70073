/*
 * Static helpers for screen tests whose answers arrive from worker threads. `idle` runs the main
 * looper's pending tasks. `waitFor` alternates short sleeps with idling until its condition holds
 * or 15 s pass. `dialog` is built on `waitFor`, and `press` and `click` idle after clicking, so
 * the work their handlers post has already run when they return.
 */
package crc.carsapp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs the kits' screens on the main looper while their controllers answer from worker threads, and works their dialogs. */
public final class ScreenRun
{
    private ScreenRun()
    {
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers come from worker threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Fixed 15 s limit. On timeout the error names the latest dialog's message to show what
        // the screen was doing.
        long end = System.currentTimeMillis() + 15000;
        // Idles before the first check, so answers already posted count at once.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Dialog shown = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out waiting for " + what + "; latest dialog: "
                        + ((shown instanceof AlertDialog) ? shadowOf((AlertDialog)shown).getMessage() : shown));
            }
            // The sleep lets worker threads post their answers before the looper runs again.
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits for the shown message dialog whose title or message contains the text. */
    public static AlertDialog dialog(final String text) throws InterruptedException
    {
        final AtomicReference<AlertDialog> found = new AtomicReference<>();
        waitFor("a dialog saying " + text, () -> {
            java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans newest first, so the most recently shown matching dialog is returned.
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog dialog = shown.get(i);
                // `ProgressDialog` is an `AlertDialog` subclass, so it is excluded explicitly.
                // `String.valueOf` turns a missing message or title into "null" rather than
                // throwing.
                if ((dialog instanceof AlertDialog) && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                        && (String.valueOf(shadowOf((AlertDialog)dialog).getMessage()).contains(text)
                            || String.valueOf(shadowOf((AlertDialog)dialog).getTitle()).contains(text))) {
                    found.set((AlertDialog)dialog);
                    return true;
                }
            }
            return false;
        });
        // Set inside the condition before it returns true, so it is non-null whenever `waitFor`
        // returns normally.
        return found.get();
    }

    public static void press(AlertDialog dialog, int which)
    {
        // `which` is one of `DialogInterface`'s `BUTTON_*` constants. A dialog without that button
        // gives null here and the click throws.
        dialog.getButton(which).performClick();
        idle();
    }

    public static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id)
    {
        // Throws `ClassCastException` if the view with that id is not a `TextView`.
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
