/*
 * Builds the onboarding start screen: it inflates a layout, fills the icon, title and details from
 * the shared OnboardingCollection, and labels two buttons according to a "UserDidOnboarding" flag
 * kept in private preferences. Both buttons report back to the host by calling
 * OnboardingActivity.onActivityResult directly with a request code, START_ONBOARDING or
 * EXIT_ONBOARDING. Each action casts the host to OnboardingActivity, so the fragment must be
 * attached to that activity.
 */
package crc.carsapp.modules.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;

public class OnboardingHomepageFragment extends Fragment
{

    static private final String LOG_TAG = "OnboardingHomepageFragment";

    public static OnboardingHomepageFragment newInstance()
    {

        OnboardingHomepageFragment onboardingHomepageFragment = new OnboardingHomepageFragment();
        // Retained instance: the host keeps this fragment object across configuration changes
        // instead of recreating it.
        onboardingHomepageFragment.setRetainInstance(true);
        return onboardingHomepageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.onboarding_homepage_fragment, container, false);

        ImageView iconImageView = (ImageView) view.findViewById(R.id.onboarding_homepage_icon);
        iconImageView.setImageResource(OnboardingCollection.getSharedInstance(getActivity()).getHomepageIconResource());

        TextView titleTextView = (TextView) view.findViewById(R.id.onboarding_homepage_text);
        titleTextView.setText(OnboardingCollection.getSharedInstance(getActivity()).getHomepageTitle());
        // Returning users (flag true) get no title. The preference is read again for each check
        // here, so all three checks see the same stored value.
        if (hasSeenOnboarding())
            titleTextView.setVisibility(View.GONE);

        Button startTutorialButton = (Button) view.findViewById(R.id.onboarding_homepage_tutorial_button);
        // onClickListener
        startTutorialButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {

                startTutorial();
            }
        });
        // The same flag picks "ongoing" or "initial" wording for both buttons, so the labels
        // always agree with each other and with the title's visibility.
        startTutorialButton.setText(hasSeenOnboarding() ? getString(R.string.onboarding_homepage_tutorial_button_ongoing_title)
                : getString(R.string.onboarding_homepage_tutorial_button_initial_title));

        TextView detailsTextView = (TextView) view.findViewById(R.id.onboarding_homepage_details_text);
        detailsTextView.setText(OnboardingCollection.getSharedInstance(getActivity()).getHomepageDetails());

        Button gotoAppButton = (Button) view.findViewById(R.id.onboarding_homepage_goto_app_button);
        // onClickListener
        gotoAppButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {

                exitScreen();
            }
        });
        gotoAppButton.setText(hasSeenOnboarding() ? getString(R.string.onboarding_homepage_goto_app_button_ongoing_title)
                : getString(R.string.onboarding_homepage_goto_app_button_initial_title));

        return view;
    }

    @Override
    public void onDestroy()
    {

        CrcLogger.LOG_INFO(LOG_TAG, "onDestroy() called in Onboarding Homepage Fragment");
        CarsApplication.INSTANCE.monitorObject(this);
        super.onDestroy();
    }

    // actions
    public void startTutorial()
    {

        CrcLogger.LOG_INFO(LOG_TAG, "User wants to start the tutorial");

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // OnboardingActivity.
        OnboardingActivity mainActivity = (OnboardingActivity) getActivity();
        // The host tells the two buttons apart only by request code. Both calls pass RESULT_OK and
        // a null Intent, so no other data travels with them.
        mainActivity.onActivityResult(OnboardingActivity.OnboardingActivityRequestCode.START_ONBOARDING.getValue(), Activity.RESULT_OK, null);
    }

    public void exitScreen()
    {

        CrcLogger.LOG_INFO(LOG_TAG, "User wants to exit onboarding");

        OnboardingActivity mainActivity = (OnboardingActivity) getActivity();
        mainActivity.onActivityResult(OnboardingActivity.OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue(), Activity.RESULT_OK,
                null);
    }

    private boolean hasSeenOnboarding()
    {

        // The flag defaults to false when it has never been written, so a first run shows the
        // title and the initial labels. This fragment only reads the flag.
        SharedPreferences prefs = getActivity().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("UserDidOnboarding", false);
    }

}
