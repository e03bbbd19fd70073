/*
 * Shows a horizontally scrolling row of legend views supplied by an adapter. The row is rebuilt
 * when the adapter is set, when the legend manager reports changed groups, or when the view
 * becomes visible again. All children sit in one horizontal LinearLayout, which is the scroll
 * view's only direct child. A listener hears of loads (after each rebuild and on the container's
 * first layout), of every scroll position change, and of the finger lifting. The current
 * horizontal offset is cached so callers can read it alongside getContentWidth.
 */
package crc.carsapp.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import crc.carsapp.models.mapLegend.MapLegendManager;

public class LegendScrollView extends HorizontalScrollView implements MapLegendManager.LegendManagerListener {
    /**
     * Supplies the legend views. On every rebuild, getView is called once for each position from 0
     * to getCount()-1, and a view that already has a parent would make addView throw.
     */
    public interface LegendAdapter {
        public abstract int getCount();

        public abstract View getView(int position);
    }

    public interface OnLegendScrollListener {
        void onLoad(LegendScrollView view);
    
        void onScroll(LegendScrollView view, int scrollX, int scrollY);
        void onScrollEnd(LegendScrollView view);
    }

    private LinearLayout m_containerLayout;
    private LegendAdapter m_adapter;
    private OnLegendScrollListener m_scrollListener;

    /**
     * Last horizontal scroll position in pixels, set in onScrollChanged; it stays 0 until the
     * first scroll.
     */
    private int m_contentOffset;
    
    public LegendScrollView(Context context) {
        super(context);
        onPostConstruct(context);
    }

    public LegendScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPostConstruct(context);
    }

    public LegendScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onPostConstruct(context);
    }

    public void setScrollListener(OnLegendScrollListener scrollListener) {
        m_scrollListener = scrollListener;
    }
    
    public void setAdapter(LegendAdapter adapter) {
        m_adapter = adapter;
    
        reloadChildren();
    }
    
    /**
     * The container is cleared before the null-adapter check, so a null adapter leaves the row
     * empty and sends no onLoad.
     */
    public void reloadChildren() {
        m_containerLayout.removeAllViews();
        
        final LegendAdapter adapter = m_adapter;
        
        if (adapter == null) return;
        
        final int numChildren = adapter.getCount();
        
        // Each child is as wide as it asks to be and as tall as the container.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                );
        
        
        for (int i = 0; i < numChildren; ++i) {
            View child = adapter.getView(i);
            
            m_containerLayout.addView(child, layoutParams);
        }
    
        if (m_scrollListener != null) {
            m_scrollListener.onLoad(this);
        }
    }

    /**
     * This is 0 until the container has been through a layout pass, which is why onLoad is also
     * sent from the global layout listener.
     */
    public int getContentWidth() {
        return m_containerLayout.getWidth();
    }

    public int getContentOffset() { return m_contentOffset; }

    @Override
    public void onLegendManagerChangeDisplayedGroups(MapLegendManager manager) {
        reloadChildren();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        m_contentOffset = l;

        if (m_scrollListener != null) {
            m_scrollListener.onScroll(this, l, t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction is compared unmasked, so onScrollEnd fires only on a plain ACTION_UP, when the
        // finger lifts; the event is still passed on to the scroll view.
        if (m_scrollListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
            m_scrollListener.onScrollEnd(this);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void setVisibility(int visibility) {
        // The old value is read before super changes it, so work happens only on a real change:
        // GONE to VISIBLE rebuilds, VISIBLE to INVISIBLE empties the row, and VISIBLE to VISIBLE
        // does nothing.
        int oldVisibility = getVisibility();

        super.setVisibility(visibility);

        if (oldVisibility != visibility) {
            if (visibility == VISIBLE) {
                reloadChildren();
            }
            else {
                m_containerLayout.removeAllViews();
            }
        }
    }

    private void onPostConstruct(Context context) {
        m_containerLayout = new LinearLayout(context);
        m_containerLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Sends onLoad once the container has been laid out and its width is known. The listener
        // unregisters itself only after it has reported to a scroll listener, so with none set it
        // keeps firing on every layout.
        m_containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (m_scrollListener != null) {
                    m_scrollListener.onLoad(LegendScrollView.this);
                    final ViewTreeObserver obs = m_containerLayout.getViewTreeObserver();

                    // removeOnGlobalLayoutListener exists from API 16; older devices need the
                    // earlier-named method.
                    if (Build.VERSION.SDK_INT >= 16) {
                        obs.removeOnGlobalLayoutListener(this);
                    }
                    else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    
        // HorizontalScrollView takes a single direct child, so every legend view goes into this
        // container, which fills the scroll view in both directions.
        addView(m_containerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
