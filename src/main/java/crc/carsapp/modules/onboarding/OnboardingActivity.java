package crc.carsapp.modules.onboarding;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

/**
 * Manages {@link OnboardingHomepageFragment} and {@link OnboardingAlbumActivity}.
 */
public class OnboardingActivity extends FragmentActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    private static final String LOG_TAG = "OnboardingActivity";
    public static final String ONBOARDING_STEP = "onboardingStep";
    /**
     * Callback id passed to the exit dialog and checked in onUserMessageDialogResult to tell its
     * result apart.
     */
    private static final int ONBOARDING_EXIT_DIALOG_FRAGMENT_CODE = 7;
    /**
     * Preference key read from the CARSAPPPrefs file; absent means onboarding has not been seen.
     */
    public static final String USER_DID_ONBOARDING_KEY = "UserDidOnboarding";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_activity);

        // to hide the action bar
        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.hide();
        }

        // Only add the homepage fragment on first creation, not when restoring state
        if (savedInstanceState == null)
        {
            // Create a new Fragment to be placed in the activity layout
            OnboardingHomepageFragment detailFragment = OnboardingHomepageFragment.newInstance();

            // Add the fragment to the 'fragment_container' FrameLayout
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.onboarding_fragment_container, detailFragment);
            fragmentTransaction.commit();
        }
    }

    // Navigate up when the home button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // This Activity Result equality is defined by the request code number we assigned when we called startActivityForResult.
    // So we compare the request code to the values below, and if they match we know what view the user came from
    enum OnboardingActivityRequestCode
    {
        START_ONBOARDING(1),
        EXIT_ONBOARDING(2);

        private final int m_value;
        OnboardingActivityRequestCode(int value) { m_value = value; }
        public int getValue() { return m_value; }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // This Activity Result equality is defined by the request code we assigned when we called startActivityForResult.
        // So we compare the request code to the values below, and if they match we know what view the user came from
        if (requestCode == OnboardingActivityRequestCode.START_ONBOARDING.getValue())
        {
            // The user wants to learn about the app (go to the album).
            CrcLogger.LOG_DEBUG(LOG_TAG, "User wants to start the onboarding process");
            Intent onboardingAlbumIntent = new Intent(this, OnboardingAlbumActivity.class);
            // The album is started with EXIT_ONBOARDING, so any return from it lands in the exit
            // branch below.
            startActivityForResult(onboardingAlbumIntent, OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
        }
        else if (requestCode == OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue())
        {
            // We are exiting onboarding. If the user has not seen onboarding before, remind them where to find it again.
            CrcLogger.LOG_DEBUG(LOG_TAG, "User is done with onboarding and wants to go back");
            // First-time users see a dialog and the activity finishes only from its callback;
            // returning users leave at once.
            if (!hasSeenOnboardingBefore())
            {
                CrcLogger.LOG_DEBUG(LOG_TAG, "Reminding user where to go to see onboarding again before exiting the onboarding activity");
                DialogMessageData dialogData = new DialogMessageData();
                dialogData.setCallbackId(ONBOARDING_EXIT_DIALOG_FRAGMENT_CODE);
                dialogData.setTitle(getString(R.string.onboarding_screen_title));
                dialogData.setDetailMessage(getString(R.string.onboarding_view_in_settings_text));
                dialogData.setOKTitle(getString(R.string.onboarding_okay_button_title));
                // Only an OK button, so the callback always ends onboarding whatever yesOrNo
                // holds.
                dialogData.setShouldHaveCancelOption(false);

                UserMessageDialogFragment disconnectHelpDialogFragment = UserMessageDialogFragment.newInstance(dialogData);
                disconnectHelpDialogFragment.setListener(this);
                disconnectHelpDialogFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
            }
            else
            {
                // leave the onboarding activity and return to the app
                CrcLogger.LOG_DEBUG(LOG_TAG, "Exiting the onboarding activity");
                setResult(OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
                finish();
            }
        }
        else
        {
            // Any other request code also ends onboarding with the exit result rather than staying
            // open.
            CrcLogger.LOG_WARNING(LOG_TAG, "Unrecognized result code. Exiting onboarding");
            setResult(OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
            finish();
        }
    }

    @Override
    public void onUserMessageDialogResult(int callbackId, boolean yesOrNo)
    {
        // leave the onboarding activity and return to the app
        if (callbackId == ONBOARDING_EXIT_DIALOG_FRAGMENT_CODE)
        {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Exiting the onboarding activity");
            setResult(OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
            finish();
        }

    }

    private boolean hasSeenOnboardingBefore()
    {
        SharedPreferences crcSharedPreferences = getSharedPreferences("CARSAPPPrefs", MODE_PRIVATE);
        return crcSharedPreferences.getBoolean(USER_DID_ONBOARDING_KEY, false);
    }
}
