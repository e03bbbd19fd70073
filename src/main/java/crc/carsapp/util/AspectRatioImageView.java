/*
 * ImageView subclass that overrides only measurement; its constructors pass straight through to
 * ImageView.
 */
package crc.carsapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Sizes the view to the drawable's aspect ratio, keeping the measured height
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if (drawable != null) { // Check if there is a drawable to display
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int drawableIntrinsicHeight = drawable.getIntrinsicHeight();

            if (drawableIntrinsicHeight > 0) { // Make sure we don't divide by zero
                // Ignores widthMeasureSpec and truncates in integer math: a 400x300 drawable at a
                // height of 150 px gives 400*150/300 = 200 px wide.
                int viewWidth = drawable.getIntrinsicWidth() * heightSize / drawableIntrinsicHeight;
                int viewHeight = heightSize;

                this.setMeasuredDimension(viewWidth, viewHeight);
            } else {
                // A drawable with zero or negative intrinsic height falls back to normal ImageView
                // measuring, as does having no drawable.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
