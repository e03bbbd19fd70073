package crc.uikit;

import android.view.View;
import android.view.animation.Animation;

/**
 * Keeps the state a fade animation ends in: a faded-out view stays transparent (alpha 0) and a
 * faded-in view is fully opaque again. The view may be null, in which case nothing happens.
 */
public class FadeAnimationOnCompleteListener implements Animation.AnimationListener
{
    private final View m_view;
    private final boolean m_fadeOut;

    public FadeAnimationOnCompleteListener(View view, boolean fadeOut)
    {
        m_view = view;
        m_fadeOut = fadeOut;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        // A fade-in starts from the faded-out state, so the view must be drawable while it runs.
        if ((m_view != null) && !m_fadeOut)
        {
            m_view.setAlpha(1.0f);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (m_view != null)
        {
            m_view.setAlpha(m_fadeOut ? 0.0f : 1.0f);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
