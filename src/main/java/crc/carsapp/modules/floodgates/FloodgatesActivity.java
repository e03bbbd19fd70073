/*
 * Container activity that hides the action bar and places a FloodgateFragment in
 * floodgates_fragment_container. The fragment is added only on first creation.
 * onFloodgateActivityAction swaps in a fresh fragment for a SHOW_FLOODGATE request.
 * onActivityResult closes the activity when the fragment reports a cancelled SHOW_FLOODGATE on
 * going back.
 */
package crc.carsapp.modules.floodgates;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;

public class FloodgatesActivity extends BaseActivity {
    /**
     * Each code carries an int. SHOW_FLOODGATE is 1, the value compared in onActivityResult.
     */
    public enum FloodgateActivityRequestCode {
        SHOW_FLOODGATE(1);

        private final int m_value;

        FloodgateActivityRequestCode(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }
    }

    private static final String LOG_TAG = "FloodgateActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.floodgates_activity);

        // hide the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // With saved state the fragment manager restores the existing fragment, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            startFloodgateFragment();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
        // The home (up) item navigates to the parent activity of this task.
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
	}

	public void onFloodgateActivityAction(FloodgateActivityRequestCode code)
	{
	    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

	    // The enum defines only SHOW_FLOODGATE, so the else branch is reached only with null,
	    // which is just logged.
	    if (code == FloodgateActivityRequestCode.SHOW_FLOODGATE) {
	        CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view floodgates page");
	        trans.replace(R.id.floodgates_fragment_container, FloodgateFragment.newInstance());
	        trans.commit();
	    } else {
	        CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request in search " + code);
	    }
	}

	/***********************************************
	 *                 Private Methods
	 **********************************************/

	private void startFloodgateFragment() {
    	FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    	trans.replace(R.id.floodgates_fragment_container, FloodgateFragment.newInstance());
    	trans.commit();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both values must match. For example, request 1 with RESULT_CANCELED finishes the
        // activity, and any other pair is ignored.
        if ((requestCode == FloodgateActivityRequestCode.SHOW_FLOODGATE.getValue()) &&
            (resultCode == Activity.RESULT_CANCELED)) {
            CrcLogger.LOG_INFO(LOG_TAG, "User is done with floodgates. Closing up");
            finish();
        }
    }
}
