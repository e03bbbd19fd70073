/*
 * Builds a TextView that serves as a camera cluster icon. It shows the camera count in bold black
 * 12sp text over the camera_cluster_bkgd drawable. It lays itself out at the given width and
 * height in the constructor, so it has a size without a parent layout pass.
 */
package crc.carsapp.modules.cameras;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.carsapp.R;

public class CameraClusterIconView extends TextView {
    private static final int CLUSTER_ICON_FONT_SIZE = 12;
    private static final int CLUSTER_LABEL_OFFSET = 9;

    public CameraClusterIconView(Context context, int numberOfCams, int width, int height) {
        super(context);

        // Setup camera count label on cluster icon
        this.setText(Integer.toString(numberOfCams));
        this.setTextColor(Color.BLACK);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, CLUSTER_ICON_FONT_SIZE);
        this.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The top padding pushes the label to half the height minus 9 scaled pixels. For example,
        // height 100 and scaledDensity 2.0 give 50 - 18 = 32 px. Heights under twice the offset
        // make the padding negative.
        int verticalPadding = (height / 2) - (int)(CLUSTER_LABEL_OFFSET * metrics.scaledDensity);
        this.setPadding(0, verticalPadding, 0, 0);

        Drawable pinBackground = ContextCompat.getDrawable(context,
                R.drawable.camera_cluster_bkgd);
        // setBackground only exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(pinBackground);
        } else {
            this.setBackgroundDrawable(pinBackground);
        }

        this.layout(0, 0, width, height);
    }

}
