/*
 * Shows one tutorial step as two alternating panels. The press-to-play panel holds the description
 * and a play button; the GIF panel plays the step's animation and reveals a replay button when a
 * loop completes. The step arrives as a Parcelable in the fragment arguments and is read in
 * onCreate, before any view exists. onCreateView fills the view fields that the panel switches,
 * replay and destroy logic later share. The public hooks onShowInAlbum and onHideInAlbum return
 * the page to press-to-play with the animation stopped. The exit button sends EXIT_ONBOARDING to
 * the host, which must be an OnboardingAlbumActivity.
 */
package crc.carsapp.modules.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class OnboardingStepFragment extends Fragment
{

    private static final String LOG_TAG = "OnboardingStepFragment";
    private OnboardingStep m_onboardingStep;
    /**
     * Created in setupAnimatedGifSection and used by both panel switches, replay and onDestroy.
     */
    private GifDrawable m_gifDrawable;
    /**
     * This panel and the GIF panel below are switched together: each switch method hides one and
     * shows the other.
     */
    private RelativeLayout m_pressPlayRelativeLayout;
    private RelativeLayout m_animatedGifRelativeLayout;
    /**
     * Kept invisible until the animation completes a loop. It is hidden again on replay and when
     * the page returns to press-to-play.
     */
    private Button m_replayButton;

    public static OnboardingStepFragment newInstance(OnboardingStep onboardingStep)
    {

        OnboardingStepFragment onboardingStepFragment = new OnboardingStepFragment();
        onboardingStepFragment.setRetainInstance(true);
        Bundle args = new Bundle(1);
        // This key must match the one onCreate reads back.
        args.putParcelable("onboardingStep", onboardingStep);
        onboardingStepFragment.setArguments(args);
        return onboardingStepFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        // Assumes the fragment was built through newInstance. Without arguments, args is null and
        // this line throws.
        OnboardingStep onboardingStep = args.getParcelable("onboardingStep");
        if (onboardingStep != null)
        {
            m_onboardingStep = onboardingStep;
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "No onboarding step provided for fragment. This is an error. Exiting onboarding.");
            // With no step there is nothing to show, so exit is requested at once, from inside
            // onCreate.
            this.exitScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.onboarding_step_fragment, container, false);

        Button exitButton = (Button) view.findViewById(R.id.onboarding_step_exit_btn);
        exitButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                exitScreen();
            }
        });

        m_replayButton = (Button) view.findViewById(R.id.onboarding_step_replay_btn);
        m_replayButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {

                startReplay();
            }
        });
        // Hidden at first, so replay only becomes available after showReplay runs.
        m_replayButton.setVisibility(View.INVISIBLE);
        
        TextView titleTextView = (TextView) view.findViewById(R.id.onboarding_step_title);
        // For example, a step with position 3 is titled "Step 3".
        String titleText = "Step " + m_onboardingStep.getStep();
        titleTextView.setText(titleText);

        // Both sections must be set up here, because the switch methods and startReplay use the
        // fields assigned in them. Those methods are only safe after onCreateView has run.
        setupPressPlaySection(view);
        setupAnimatedGifSection(view);

        return view;
    }

    private void setupPressPlaySection(View view)
    {

        m_pressPlayRelativeLayout = view.findViewById(R.id.onboarding_press_to_play_layout);

        TextView detailsTextView = (TextView) view.findViewById(R.id.onboarding_step_details);
        detailsTextView.setText(m_onboardingStep.getDescription());

        ImageButton playButton = (ImageButton) view.findViewById(R.id.onboarding_step_play_button);
        // onClickListener
        playButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {

                playAnimatedGif();
            }
        });
    }

    private void setupAnimatedGifSection(View view)
    {

        m_animatedGifRelativeLayout = view.findViewById(R.id.onboarding_tutorial_layout);

        GifImageView animatedGifImageView = view.findViewById(R.id.onboarding_tutorial_gif_view);
        try
        {
            // Looks up the step's GIF name as a "raw" resource in this app's package.
            // getIdentifier returns 0 when no resource has that name.
            int resourceId = getActivity().getResources()
                                          .getIdentifier(m_onboardingStep.getAnimatedGifFilename(),
                                                         "raw",
                                                         getActivity().getPackageName());
            // If this throws IOException, m_gifDrawable stays null and every later stop, reset or
            // start call is skipped.
            m_gifDrawable = new GifDrawable(this.getActivity().getResources(), resourceId);
            // Runs at the end of every loop, whatever loopNumber is, so the replay button appears
            // after the first full playthrough.
            m_gifDrawable.addAnimationListener(new AnimationListener()
            {

                @Override
                public void onAnimationCompleted(int loopNumber)
                {

                    showReplay();
                }
            });

            animatedGifImageView.setImageDrawable(m_gifDrawable);
        }
        catch (IOException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG,
                                "Unable to open animated GIF " + m_onboardingStep.getAnimatedGifFilename() + ". Reason " + e);
        }

        TextView detailsTextView = (TextView) view.findViewById(R.id.onboarding_tutorial_play_details);
        // The GIF panel repeats the same description, so the text stays visible while the
        // animation plays.
        detailsTextView.setText(m_onboardingStep.getDescription());
    }

    // layout methods
    private void switchToPressToPlayLayout()
    {

        // Stopping here means a page that leaves the GIF panel does not keep animating while it is
        // hidden.
        m_animatedGifRelativeLayout.setVisibility(View.GONE);
        if (m_gifDrawable != null)
        {
            m_gifDrawable.stop();
        }
        m_pressPlayRelativeLayout.setVisibility(View.VISIBLE);
        m_replayButton.setVisibility(View.INVISIBLE);
    }

    private void switchToAnimatedGifLayout()
    {

        m_pressPlayRelativeLayout.setVisibility(View.GONE);
        m_animatedGifRelativeLayout.setVisibility(View.VISIBLE);
        if (m_gifDrawable != null)
        {
            // reset() rewinds to the first frame before start(), so each play begins from the
            // start rather than resuming mid-animation.
            m_gifDrawable.reset();
            m_gifDrawable.start();
        }
    }

    // handling replay button
    private void showReplay()
    {

        m_replayButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy()
    {

        CrcLogger.LOG_INFO(LOG_TAG, "onDestroy() called in Onboarding Step Fragment");
        if (m_gifDrawable != null)
        {
            // Halts the animation before the fragment goes away.
            m_gifDrawable.stop();
        }
        CarsApplication.INSTANCE.monitorObject(this);
        super.onDestroy();
    }

    public void onHideInAlbum()
    {

        if (m_gifDrawable != null)
        {
            m_gifDrawable.stop();
        }
        // Always ends in the press-to-play state, with the replay button hidden.
        switchToPressToPlayLayout();
    }

    public void onShowInAlbum()
    {

        // A page that comes back into view also starts in press-to-play, waiting for the user to
        // press play again.
        switchToPressToPlayLayout();
    }

    // actions
    public void startReplay()
    {

        CrcLogger.LOG_INFO(LOG_TAG, "User wants to replay step " + m_onboardingStep.getStep());

        // Hidden until the next loop completes and showReplay reveals it again.
        m_replayButton.setVisibility(View.INVISIBLE);
        if (m_gifDrawable != null)
        {
            m_gifDrawable.reset();
            // Restarts from the first frame without leaving the GIF panel.
            m_gifDrawable.start();
        }
    }

    public void playAnimatedGif()
    {

        CrcLogger.LOG_INFO(LOG_TAG, "User wants to play step " + m_onboardingStep.getStep());
        switchToAnimatedGifLayout();
    }

    public void exitScreen()
    {

        CrcLogger.LOG_INFO(LOG_TAG, "User wants to exit onboarding");

        // The host must be OnboardingAlbumActivity, or the cast throws. The request code still
        // comes from OnboardingActivity's enum.
        OnboardingAlbumActivity mainActivity = (OnboardingAlbumActivity) this.getActivity();
        mainActivity.onActivityResult(OnboardingActivity.OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue(), Activity.RESULT_OK, null);
    }

}
