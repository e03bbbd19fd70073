package crc.uikit;

import android.view.View;
import android.view.animation.Animation;

/**
 * Keeps the state a fade animation ends in: a faded-out view stays drawn as the animation left it
 * (its end alpha), and a faded-in view goes back to drawing normally once the animation is over.
 * The view may be null, in which case nothing happens.
 */
public class FadeAnimationOnCompleteListener implements Animation.AnimationListener
{
    private final View m_view;
    private final boolean m_fadeOut;

    /**
     * fadeOut decides whether the animation's last frame is kept after it ends.
     */
    public FadeAnimationOnCompleteListener(View view, boolean fadeOut)
    {
        m_view = view;
        m_fadeOut = fadeOut;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        // Read by the view when the animation ends: only a fade-out keeps its last frame.
        animation.setFillAfter(m_fadeOut);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if ((m_view != null) && !m_fadeOut)
        {
            // Clearing the animation drops its fill, so the view draws with its own alpha again.
            m_view.clearAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
