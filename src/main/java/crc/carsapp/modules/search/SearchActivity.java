package crc.carsapp.modules.search;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.LocationClientActivity;
import crc.carsapp.modules.userTrips.EditUserTripActivity;
import crc.carsapp.modules.userTrips.EditedUserTripController;
import crc.carsapp.modules.userTrips.WaypointEditorFragment;
import crc.carsapp.util.AppModuleConfigurator;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;

/**
 * The base class for doing one of the things a user can search for. This creates and manages the different fragments
 * the user might need to actually perform a search.
 * 
 * When the user picks a route, a separate activity is launched to edit it.
 * 
 * When this is created it will, by default, create a fragment that asks the user to select how they want to search -
 * by route, place or pick a route. The activity frequently interacts with the fragment through direct calls and intents
 * as a way of talking between the activity and the fragment.
 */
public class SearchActivity extends LocationClientActivity
{
    private static final String LOG_TAG = "SearchActivity";

    /**
     * The different actions the search activity can start or handle.
     *  
     */
    public static enum SearchActivityRequestCode
    {
        /**
         * These values are passed to startActivityForResult and compared with the requestCode in
         * onActivityResult, so they must stay distinct.
         */
        PICK_A_ROUTE(1),
        ZOOM_TO_PLACE(2),
        CHOOSE_ROADWAY(3),
        SEARCH_FRAGMENT(4),
        ;

        private final int m_value;

        SearchActivityRequestCode(int value)
        {
            m_value = value;
        }

        public int getValue()
        {
            return m_value;
        }
    }

    /**
     * The different ways this activity might desire to return information.
     */
    public static enum SearchActivityResultCode
    {
        /**
         * These values become this activity's result code for its caller. They overlap the request
         * code numbers but are a separate space.
         */
        PICK_A_ROUTE(1),
        ZOOM_TO_PLACE(2),
        CHOOSE_ROADWAY(3),
        SEARCH_CANCELLED(4),
        ;

        private final int m_value;

        SearchActivityResultCode(int value)
        {
            m_value = value;
        }

        public int getValue()
        {
            return m_value;
        }
    }

    /*
     ** Public Interface
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);

        // Hide the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        // On a restore the fragment manager re-adds the current fragment, so adding one here again
        // would stack a duplicate.
        if (savedInstanceState == null)
        {
            // Start the search fragment
            startSearchFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                NavUtils.navigateUpFromSameTask(this);                
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the search fragment wants to start something from this activity.
     * 
     * @param requestCode The action to start or close the activity with
     */
    public void onSearchActivityAction(SearchActivityRequestCode requestCode)
    {
        // A transaction is opened for every request, but only the fragment branches commit it;
        // PICK_A_ROUTE and unknown codes leave it uncommitted.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (requestCode == SearchActivityRequestCode.SEARCH_FRAGMENT)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to view main search page");
            transaction.replace(R.id.search_fragment_container, SearchFragment.newInstance());
            transaction.commit();
        }
        else if (requestCode == SearchActivityRequestCode.PICK_A_ROUTE)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting activity to pick a route");

            // Create the edited user trip
            EditedUserTripController controller = EditedUserTripController.getSharedInstance();
            // The trip is started before the editor launches, and EditUserTripActivity edits this
            // shared edited trip.
            EditedUserTrip editedUserTrip = controller.startEditedUserTrip(null, this);

            // Set the current location as the start waypoint
            Waypoint currentLocationWaypoint = getCurrentLocation();

            // Without a known location the trip starts with no waypoints, not a placeholder.
            if (currentLocationWaypoint != null)
            {
                String displayName = getResources().getString(R.string.your511_your_location_waypoint);
                currentLocationWaypoint.setDisplayName(displayName);
                ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>(1);
                waypoints.add(currentLocationWaypoint);
                editedUserTrip.setWaypoints(waypoints);
            }

            // Create the activity to edit the user trip. When it completes it will come back to onActivityResult()
            Intent editIntent = new Intent(this, EditUserTripActivity.class);
            int requestCodeValue = SearchActivityRequestCode.PICK_A_ROUTE.getValue();
            startActivityForResult(editIntent, requestCodeValue);
        }
        else if (requestCode == SearchActivityRequestCode.ZOOM_TO_PLACE)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to zoom to a place");
            Waypoint waypoint = new Waypoint();
            int waypointEditorRequestCode = SearchActivityRequestCode.ZOOM_TO_PLACE.getValue();
            // ZOOM_TO_PLACE's value is passed to the editor so its result comes back under this
            // request code in onActivityResult.
            transaction.replace(R.id.search_fragment_container, WaypointEditorFragment.newInstance(waypoint,
                    waypointEditorRequestCode));
            transaction.commit();
        }
        else if (requestCode == SearchActivityRequestCode.CHOOSE_ROADWAY)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to choose a roadway");
            transaction.replace(R.id.search_fragment_container, ChooseRoadwayFragment.newInstance());
            transaction.commit();
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unknown request in search " + requestCode);
        }
    }

    /**
     * Called when some other activity or the fragment that we created is done.
     * 
     * @param requestCode The method we used to launch this fragment or the fragment we created
     * @param resultCode If the action was a success and we accept the information
     * @param data The information that came back from the other activity/fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Fragments in this activity also report here by calling this method directly with their
        // request code, as well as launched activities.
        if (requestCode == SearchActivityRequestCode.SEARCH_FRAGMENT.getValue())
        {
            if (resultCode == Activity.RESULT_CANCELED)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User is done with search. Closing up");
                finish();
            }
        }
        else if (requestCode == SearchActivityRequestCode.PICK_A_ROUTE.getValue())
        {
            // "close511" takes precedence over the result code. A null intent, as with a back
            // press, counts as false.
            boolean closeOut = (data == null) ? false : data.getBooleanExtra("close511", false);
            
            if (closeOut == true)
            {
                // The user chose 'done route' button in the editor - go ahead and close everything out 
                CrcLogger.LOG_INFO(LOG_TAG, "User hit done button. Close our search and just show the map");
                // SEARCH_CANCELLED tells the caller to close search and just show the map.
                setResult(SearchActivityResultCode.SEARCH_CANCELLED.getValue());
                finish();
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                // The user picked a route
                CrcLogger.LOG_INFO(LOG_TAG, "Result_OK from EDIT_USER_TRIP_ACTIVITY. Requesting user trip list be displayed");
                setResult(SearchActivityResultCode.PICK_A_ROUTE.getValue());
                finish();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // Nothing is done here, so the current search fragment stays shown.
                CrcLogger.LOG_INFO(LOG_TAG, "User hit back button and wants to come back to main search screen");
            }
        }
        else if (requestCode == SearchActivityRequestCode.ZOOM_TO_PLACE.getValue())
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The user has selected a place they want to go to. We don't want followUser to be true anymore - both now and
                // coming back to whatever view we go to.
                AppModuleConfigurator appModuleConfigurator = AppModuleConfigurator.getSharedInstance();
                appModuleConfigurator.setFollowMe(false);
                
                // Tell the activity that we're completely finished and that it should go to the view the user specified.
                setResult(SearchActivityResultCode.ZOOM_TO_PLACE.getValue(), data);
                finish();
            }
            else
            {
                // The user wants to cancel this and return to the real search screen
                startSearchFragment();
            }
        }
        else if (requestCode == SearchActivityRequestCode.CHOOSE_ROADWAY.getValue())
        {
            // The user has chosen the zoom to roadway that we should show them map to. See ZOOM_TO_PLACE
            // for additional comments if you're confused.
            if (resultCode == Activity.RESULT_OK)
            {
                AppModuleConfigurator appModuleConfigurator = AppModuleConfigurator.getSharedInstance();
                // Follow-me is turned off before finish so the caller's map doesn't jump back to
                // the user's location.
                appModuleConfigurator.setFollowMe(false);
                setResult(SearchActivityResultCode.CHOOSE_ROADWAY.getValue(),  data);
                finish();
            }
            else
            {
                // The user wants to cancel this and return to the real search screen
                startSearchFragment();
            }
        }
    }
    
    /*
     ** Private Interface   
    */
    
    /**
     * Starts up the initial search fragment. This allows the user to actually pick how they want to search. Use
     * this in onCreate to start up the search in the first place or if the user decides they don't want to search
     * anymore.
     */
    private void startSearchFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        // Start up the search fragment. When it's done it will return control to us and we can actually
        // close this activity.
        transaction.replace(R.id.search_fragment_container, SearchFragment.newInstance());
        transaction.commit();
    }
}
