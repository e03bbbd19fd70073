package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.publicaccountskit.models.NewAccountData;

/**
 * Hosts the login, create-account and terms-of-use fragments in one container. Each step swaps the
 * container contents, and a single NewAccountData instance is handed between steps.
 */
public class PublicAccountsLoginActivity extends BaseActivity {

    // Class members
    private static final String LOG_TAG = "PublicAccountsLoginActivity";
    /**
     * The key under which NewAccountData moves between this activity and its fragments, in both
     * arguments and result intents.
     */
    public static final String NEW_ACCOUNT_DATA_KEY = "newAccountData";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show our content
        setContentView(R.layout.public_accounts_login_activity);

        // After a recreation the fragment manager restores the current fragment, so adding here
        // again would stack a second login fragment.
        if (savedInstanceState == null) {

            // Add the initial fragment to the activity's container upon creation
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            NewAccountData newAccountData = new NewAccountData();
            Fragment fragment = PublicAccountsLoginFragment.newInstance(newAccountData);
            ft.add(R.id.login_fragment_container, fragment);
            // Commits the transaction
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Navigate up when the home button in the tool bar is clicked
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Responds to actions from the fragments being used by this activity.
     */
    public void onPublicAccountsActivityAction(PublicAccountsLoginActivityRequestCode requestCode, NewAccountData newAccountData) {

        // Fragments ask for a screen change here; results come back through onActivityResult.
        if (requestCode == PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to log user in");
            startLoginScreenFragment(newAccountData);
        } else if (requestCode == PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION) {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to create new account");
            startNewAccountFragment(newAccountData);
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request on login " + requestCode);
        }
    }

    /**
     * Responds to the results passed back by the fragments of this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Was an attempt to login made?
        if (requestCode == PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION.getValue()) {
            finish();
        } else if (requestCode == PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION.getValue()) {
            // Did the user successfully put their account information in?
            if (resultCode == Activity.RESULT_OK) {
                // Let user view terms and conditions
                CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment for terms of use to be viewed");
                // A missing intent is only logged, so the current fragment stays on screen.
                if (resultData != null) {
                    NewAccountData newAccountData = resultData.getParcelableExtra(NEW_ACCOUNT_DATA_KEY);
                    PublicAccountsTermsOfUseFragment fragment = PublicAccountsTermsOfUseFragment.newInstance(newAccountData);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.login_fragment_container, fragment);
                    // Commits the transaction
                    ft.commit();
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No account data passed into our activity.");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment for our main login screen as user canceled new account creation");
                if (resultData != null) {
                    NewAccountData newAccountData = resultData.getParcelableExtra(NEW_ACCOUNT_DATA_KEY);
                    startLoginScreenFragment(newAccountData);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No account data passed into our activity.");
                }
            }
        } else if (requestCode == PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.TERMS_OF_USE_ACTION.getValue()) {
            // Has the user completed all aspects of creating their new account?
            if (resultCode == Activity.RESULT_OK) {
                CrcLogger.LOG_INFO(LOG_TAG, "Account created and user has been logged in");
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Other result codes for these requests are ignored.
                if (resultData != null) {
                    NewAccountData newAccountData = resultData.getParcelableExtra(NEW_ACCOUNT_DATA_KEY);
                    startNewAccountFragment(newAccountData);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "No account data passed into our activity.");
                }
            }
        }
    }

    /**
     * Display the login screen to the user.
     */
    private void startLoginScreenFragment(NewAccountData newAccountData) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = PublicAccountsLoginFragment.newInstance(newAccountData);
        // Uses replace so only one fragment sits in the container. Nothing goes on the back stack,
        // so the back button leaves the activity rather than stepping back.
        ft.replace(R.id.login_fragment_container, fragment);
        // Commits the transaction
        ft.commit();
    }

    /**
     * Display the screen to the user where they can enter in information to create a new account.
     */
    private void startNewAccountFragment(NewAccountData newAccountData) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = PublicAccountsCreateAccountFragment.newInstance(newAccountData);
        ft.replace(R.id.login_fragment_container, fragment);
        // Commits the transaction
        ft.commit();
    }

    /**
     * Request codes used by the fragments of this activity.
     */
    public enum PublicAccountsLoginActivityRequestCode {
        /**
         * The integer values are what reach onActivityResult. Changing them must keep every sender
         * and the checks above in step.
         */
        LOGIN_TO_YOUR511_ACTION (1),
        NEW_ACCOUNT_ACTION (2),
        TERMS_OF_USE_ACTION (3);
        private final int m_value;
        private PublicAccountsLoginActivityRequestCode(int value) { m_value = value; }
        public int getValue() { return m_value; }
    }
}
