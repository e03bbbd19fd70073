package crc.uikit;

import android.view.View;
import android.view.animation.Animation;

/**
 * Sets a view's visibility once an animation has finished (e.g. GONE after a fade-out), so the view
 * does not vanish before the animation is seen.
 */
public class ChangeVisibilityOnCompleteAnimationListener implements Animation.AnimationListener
{
    private final View m_view;
    private final int m_visibility;

    /**
     * The visibility (View.VISIBLE, INVISIBLE or GONE) is applied only when the animation ends,
     * never at its start.
     */
    public ChangeVisibilityOnCompleteAnimationListener(View view, int visibility)
    {
        m_view = view;
        m_visibility = visibility;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // A null view is allowed; the listener then does nothing.
        if (m_view != null)
        {
            m_view.setVisibility(m_visibility);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
