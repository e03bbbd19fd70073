/*
 * A FrameLayout around the map that hands each move event of a touch gesture to an optional
 * listener and then passes every event on to the map unchanged, so the map still performs the drag
 * itself.
 */
package crc.carsapp.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map's view to tell a listener when the user drags the map.
 */
public class MapWrapperLayout extends FrameLayout
{
    public interface OnDragListener
    {
        void onDrag(MotionEvent motionEvent);
    }

    private OnDragListener m_onDragListener;

    public MapWrapperLayout(Context context)
    {
        super(context);
    }

    public void setOnDragListener(OnDragListener onDragListener)
    {
        m_onDragListener = onDragListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only ACTION_MOVE reaches the listener; down and up events pass without a call, and with
        // no listener set nothing is reported.
        if ((m_onDragListener != null) && (ev.getActionMasked() == MotionEvent.ACTION_MOVE))
        {
            m_onDragListener.onDrag(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
