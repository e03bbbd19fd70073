/*
 * Renders a count as a small labelled badge image and caches it as a PNG, so callers receive a
 * file path rather than a view. The public static method builds a private, off-screen instance of
 * this TextView, measures and lays it out, draws it into a bitmap and writes one file per number.
 * The cache directory is wiped the first time it is requested in the process, because a static
 * flag is cleared on that first call, and later calls reuse files already written.
 */
package crc.carsapp.modules.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class FeedbackAggregateCountView extends TextView {
    private static final String LOG_TAG = "FeedbackAggregateCountView";
    private static final int FONT_SIZE = 18;
    private static final int TOP_BOTTOM_PADDING = 1;
    private static final int LEFT_RIGHT_PADDING = 5;

    /**
     * Process-wide flag; stays true only until the first call that resolves the cache directory.
     */
    private static boolean SHOULD_CLEAR_CACHE = true;

    /**
     * Returns the absolute path of the badge for the given number, or an empty string when context
     * is null. For example, 7 maps to "7.png" in the icon cache; the first call draws and writes
     * it, and later calls return the same path without drawing.
     */
    public static String pathForIconWithInteger(Context context, int number) {
        String filePath = "";
        if (context == null ) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot determine path for icon. Returning empty string");
        } else {
            File imageCacheDirectory = getImageCacheDirectory(context);
            File outputFile = new File(imageCacheDirectory, String.format(Locale.US, "%d.png",number));

            if (!outputFile.exists()) {
                // The view is never attached to a window, so it must be measured and laid out by
                // hand before draw produces any pixels.
                FeedbackAggregateCountView countView = new FeedbackAggregateCountView(context, number);
                countView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int measuredWidth = countView.getMeasuredWidth();
                int measuredHeight = countView.getMeasuredHeight();
                countView.layout(0, 0, measuredWidth, measuredHeight);

                // The bitmap matches the laid-out size exactly, so the PNG is just as large as the
                // text, padding and background need.
                Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                countView.draw(canvas);

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(outputFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } catch (FileNotFoundException e) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Error saving icon image\n" + e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            CrcLogger.LOG_ERROR(LOG_TAG, "Error closing outputStream\n" + e);
                        }
                    }
                }
            }
            filePath = outputFile.getAbsolutePath();
        }
        return filePath;
    }

    private static File getImageCacheDirectory(Context context) {
        // The directory sits under the app cache directory, so the system may also remove it;
        // mkdirs below recreates it when needed.
        File cacheDir = new File(context.getCacheDir() + File.separator + "feedbackAggregateIcons");
        // Clearing happens before the existence check, so the first call in a process starts with
        // an empty directory, and the icons are then redrawn with the current resources.
        if(SHOULD_CLEAR_CACHE) {
            SHOULD_CLEAR_CACHE = false;
            deleteFileOrDirectory(cacheDir);
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("Can not create caches directory");
        }
        return cacheDir;
    }

    /**
     * Delete the provided file or directory. If a directory is passed, then the directory is
     * recursively deleted
     * @param file the file or directory to delete
     * @return true if the file is deleted successfully, false otherwise
     */
    private static boolean deleteFileOrDirectory(File file) {
        boolean successful = true;
        if (file.isDirectory()) {
            String[] subFiles = file.list();
            // Recursion stops at the first child that fails to delete, and the parent delete is
            // then skipped by the short-circuit below.
            for(String filePath : subFiles) {
                File f = new File(file, filePath);
                successful = deleteFileOrDirectory(f);
                if (!successful) {
                    break;
                }
            }
        }

        // Successful if all sub-directories and files were deleted successfully
        return successful && file.delete();
    }

    /**
     * Only pathForIconWithInteger constructs this view, using it purely as a renderer.
     */
    private FeedbackAggregateCountView(Context context, int number) {
        super(context);
        setText(String.format(Locale.US, "%d", number));
        setTextColor(Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_SP,FONT_SIZE);
        setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        setGravity(Gravity.CENTER_HORIZONTAL);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Padding is scaled by scaledDensity, so it follows the user's font scale as well as
        // screen density; at 2.0 this gives 2px top and bottom and 10px left and right.
        int topBottomPadding = (int) (TOP_BOTTOM_PADDING * metrics.scaledDensity);
        int leftRightPadding = (int) (LEFT_RIGHT_PADDING * metrics.scaledDensity);
        setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
        Drawable background = ContextCompat.getDrawable(context, R.drawable.feedback_aggregate_bkgd);
        // setBackground is tried first, and setBackgroundDrawable is the fallback where that
        // method is missing at runtime.
        try {
            setBackground(background);
        } catch (NoSuchMethodError e) {
            setBackgroundDrawable(background);
        }
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
