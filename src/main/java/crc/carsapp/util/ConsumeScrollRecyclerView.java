/*
 * RecyclerView that stops its parent from intercepting touches for the length of a gesture, so the
 * parent cannot take over scrolling once a press starts here.
 */
package crc.carsapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ConsumeScrollRecyclerView extends RecyclerView {

    public ConsumeScrollRecyclerView(Context context) {
        super(context);
    }

    public ConsumeScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsumeScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Tell the parent to not intercept touch event if we start
    // touching a child
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Set on press and lifted on release; other actions, such as moves, go to normal dispatch
        // unchanged.
        if (getParent() != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (getParent() != null && ev.getAction() == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        return super.dispatchTouchEvent(ev);
    }
}
