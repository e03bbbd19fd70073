package crc.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, measures itself at the full height of its content, so that it can
 * sit inside a scrolling parent (e.g. a ListView header) and show every cell.
 */
public class ExpandableGridView extends GridView
{
    /**
     * While false it measures like a plain GridView.
     */
    private boolean m_expanded = false;

    public ExpandableGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded)
    {
        m_expanded = expanded;
        // The measured height depends on the flag, so a new layout pass is needed.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (m_expanded)
        {
            // The largest height an AT_MOST spec can carry: the grid takes all the height its rows need.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
