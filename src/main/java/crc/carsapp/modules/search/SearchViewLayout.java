package crc.carsapp.modules.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A layout that consumes every touch event it receives so that the touches don't pass through to the views
 * underneath it.
 */
public class SearchViewLayout extends LinearLayout
{
    public SearchViewLayout(Context context)
    {
        super(context);
    }

    public SearchViewLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SearchViewLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Return true so the views underneath don't handle it.
        return true;
    }

}
