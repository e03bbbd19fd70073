package crc.carsapp.modules.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.collections.RouteStatisticsCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.models.routes.RouteStatisticsModel;
import crc.carsapp.modules.cameras.collections.CameraRouteStatisticsCollection;
import crc.carsapp.modules.eventReports.collections.EventRouteStatisticsCollection;
import crc.carsapp.modules.search.adapters.PredefinedRoadwayAdapter;
import crc.carsapp.modules.search.adapters.SearchResultsListViewAdapter;
import crc.carsapp.modules.search.listeners.OnPredefinedRoadwayClickListener;
import crc.carsapp.modules.search.listeners.SearchResultsOnItemClickListener;
import crc.uikit.ExpandableGridView;
import crc.uikit.SaveableFragment;

import java.util.HashMap;
import java.util.List;

/**
 * The fragment given to the user when they select the button to search by roadway
 * 
 * It waits for the user type search text or select a predefined area. It then shows the user a list of matching
 * roadways. When the user selects one, we send the selected roadway back to the activity.
 */
public class ChooseRoadwayFragment extends SaveableFragment implements Fetchable.FetchableListener
{
    private static final String LOG_TAG = "ChooseRoadwayFragment";

    public static final String CHOOSE_ROADWAY_FIPS_KEY = "fips";
    public static final String CHOOSE_ROADWAY_ROUTE_DESIGNATOR_KEY = "routeDesignator";

    public static enum SearchType
    {
        EVENTS,
        CAMERAS
    };

    /**
     * The collection of routes that the user wants to choose from. <pre>null</pre> if we're not showing any results.
     */
    private RouteStatisticsCollection m_searchResults; 

    /**
     * The string that the user typed into the edittext when they last searched (or show all) for roadways. We keep this
     * so we can display it in the "?? not found, try again" alert box.
     */
    private String m_lastSearchText;
    
    /*
     ** Package interface
     */

    /**
     * Factory method. Always use this.
     */
    public static ChooseRoadwayFragment newInstance()
    {
        // setRetainInstance keeps this object, and so m_searchResults and m_lastSearchText, alive
        // across a configuration change instead of recreating it.
        ChooseRoadwayFragment fragment = new ChooseRoadwayFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.choose_roadway_fragment, container, false);
        setupFragment(getResources().getString(R.string.search_activity_title), false);
        
        // Add in the list of roadways
        ListView listView = m_view.findViewById(R.id.search_list_view);

        // The search box, predefined grid and toggle button live in a list header, so they scroll
        // with the results and are found through the header view, not through m_view.
        View header= inflater.inflate(R.layout.choose_roadway_header, listView, false);
        listView.addHeaderView(header);

        // The adapter starts with a null collection, so the list shows only the header until a
        // fetch completes.
        SearchResultsListViewAdapter adapter = new SearchResultsListViewAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SearchResultsOnItemClickListener(this));

        // Listen for searches typed into the search box
        EditText tv = header.findViewById(R.id.search_roadway_edittext);
        tv.setOnEditorActionListener(new SearchRoadwayEditorActionListener());

        // Set up the predefined roads grid
        ExpandableGridView grid = header.findViewById(R.id.predefined_areas_grid);

        PredefinedRoadwayAdapter predefinedAdapter = new PredefinedRoadwayAdapter(getActivity());
        grid.setAdapter(predefinedAdapter);
        grid.setOnItemClickListener(new OnPredefinedRoadwayClickListener(this));
        grid.setExpanded(true);

        TextView toggleResultsBtn = header.findViewById(R.id.toggle_results_btn);
        toggleResultsBtn.setOnClickListener(new OnToggleSearchResultsButtonListener());

        return m_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // If we switched between portrait and landscape then restore our search results
        if (savedInstanceState != null)
        {
            // The key must match the one written in onSaveInstanceState; a missing key yields null
            // and the list stays empty.
            RouteStatisticsCollection searchResults = savedInstanceState.getParcelable("searchResults");
            if (searchResults != null)
            {
                // Restoring goes through setSearchResults, so a saved collection of exactly one
                // route sends that result again, and an empty one sets the "show all" prompt
                // without an alert, because m_lastSearchText is null here.
                setSearchResults(searchResults);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (m_searchResults != null)
        {
            // Nothing is written when there are no results, which is why restore treats a missing
            // entry as "no results".
            outState.putParcelable("searchResults", m_searchResults);
        }
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object data)
    {
        // A fetch can finish after the fragment is detached; without this check getActivity() and
        // m_view below could refer to a gone activity.
        if (isAdded() == false)
        {
            // Fetch complete, but user already navigated from this fragment
            return;
        }

        if (fetchable instanceof EventRouteStatisticsCollection)
        {
            EventRouteStatisticsCollection eventRouteStats = (EventRouteStatisticsCollection) fetchable;
            setSearchResults(eventRouteStats);
        }
        else if (fetchable instanceof CameraRouteStatisticsCollection)
        {
            CameraRouteStatisticsCollection cameraRouteStats = (CameraRouteStatisticsCollection) fetchable;
            setSearchResults(cameraRouteStats);
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        // Close the progress dialog opened by doSearchRoadways and forget the search text, then log
        // the failure.
        closeProgressDialog();
        m_lastSearchText = null;

        if (fetchable instanceof EventRouteStatisticsCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event route statistics collection failed. Error code is " + errorCode);
        }
        else if (fetchable instanceof CameraRouteStatisticsCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera route statistics collection failed. Error code is " + errorCode);
        }
    }

    @Override
    protected void cancel()
    {
        super.cancel();

        // Send back a cancel code so nobody does anything
        CrcLogger.LOG_INFO(LOG_TAG, "User pressed cancel");
        // The cancel is delivered by calling the activity's onActivityResult directly, with the
        // CHOOSE_ROADWAY request code so the activity returns to the main search fragment.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.onActivityResult(SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY.getValue(),
                Activity.RESULT_CANCELED, null);
    }

    /**
     * Called when the user selected a roadway. This sends a result back to the activity with the
     * roadway's details.
     * 
     * @param fips The fips code for the route
     * @param routeDesignator The route designator for the route
     */
    public void sendResult(int fips, String routeDesignator)
    {
        // The extras are read back by key, using CHOOSE_ROADWAY_FIPS_KEY and
        // CHOOSE_ROADWAY_ROUTE_DESIGNATOR_KEY, by whoever receives the activity's result.
        Intent intent = new Intent();
        intent.putExtra(CHOOSE_ROADWAY_FIPS_KEY, fips);
        intent.putExtra(CHOOSE_ROADWAY_ROUTE_DESIGNATOR_KEY, routeDesignator);
        // This casts to BaseActivity, so the fragment must be hosted by one, or a
        // ClassCastException is thrown.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.onActivityResult(SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY.getValue(),
                Activity.RESULT_OK, intent);
    }

    /*
     ** Private interface
     */

    /**
     * Searches for the given text
     * 
     * @param searchText The text to search for or null/empty to return all roadways
     */
    private void doSearchRoadways(String searchText)
    {
        showProgressDialog();

        // Null here means "show all"; setSearchResults reads this value and then clears it, so it
        // must be set before the fetch starts.
        m_lastSearchText = searchText; // This will be null if we're loading all data. We use this later to indicate that not matching routes were found
        HashMap<String, String> paramsDict = new HashMap<String, String>();

        // Empty text is treated like null: no searchText parameter is sent, so all roadways come
        // back. Unlike null, it still gives a "not found" alert if nothing matches.
        if (searchText != null && searchText.length() > 0)
        {
            paramsDict.put("searchText", searchText);
        }

        // For the route designators, we want to only search for routes that have an event or camera on them - depending on what they're searching for.
        SearchType searchType = getSearchType();

        if (searchType == SearchType.EVENTS)
        {
            // If the user has picked certain event classifications to show, then pass them so we only find routes that have those.
            MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(getActivity());
            List<String> selectedEventClassifications = mapLayerCollection.getSelectedEventClassifications();

            // With no classifications selected the parameter is omitted, not sent empty.
            if (selectedEventClassifications.size() > 0)
            {
                String classificationsString = TextUtils.join(",", selectedEventClassifications);
                paramsDict.put("eventClassifications", classificationsString);
            }

            // Fetch the roadways                
            EventRouteStatisticsCollection eventRouteStats = new EventRouteStatisticsCollection();
            // The listener is added before fetch so that a result delivered right away is not
            // missed.
            eventRouteStats.addListener(this);
            eventRouteStats.fetch(getActivity(), paramsDict);
        }
        else if (searchType == SearchType.CAMERAS)
        {
            // Fetch the roadways
            CameraRouteStatisticsCollection cameraRouteStats = new CameraRouteStatisticsCollection();
            cameraRouteStats.addListener(this);
            cameraRouteStats.fetch(getActivity(), paramsDict);            
        }
    }

    /**
     * Called to show the results of a user's search or clear the results. If there's one search result
     * we immediately dismiss. If there are multiple results we show them for the user to select from
     * or give the user an alert if nothing was found for their search text. This will dismiss the progress
     * dialog (if it exists and is being shown).
     * 
     * @param routeStatistics The results from the user's search or null to clear the results.
     */
    private void setSearchResults(RouteStatisticsCollection routeStatistics)
    {
        // This is called both for fetch results and for clearing, so closing the dialog must
        // tolerate none being shown.
        closeProgressDialog();

        // Remember the results so we can easily restore them if we switch between portrait and landscape
        m_searchResults = routeStatistics;
        // m_lastSearchText is consumed here, so each search gives at most one "not found" alert.
        String currentSearchText = m_lastSearchText; // Remember what the user was searching for so we can display it in our alert if nothing's found
        m_lastSearchText = null;

        // Setup our adapter
        ListView listView = m_view.findViewById(R.id.search_list_view);
        Activity activity = getActivity();

        // Setup the 'button' to toggle the display
        TextView toggleResultsButton = m_view.findViewById(R.id.toggle_results_btn);

        // Null results and an empty collection are handled the same way: the list is cleared, the
        // button offers "show all", and an alert shows only if a search text was recorded.
        if (m_searchResults == null || m_searchResults.getAllModels().size() == 0)
        {
            toggleResultsButton.setText(activity.getString(R.string.search_results_show_all_prompt));
            listView.setAdapter(new SearchResultsListViewAdapter(activity, m_searchResults));
            showNoRoadsResultsAlert(currentSearchText);
            return;
        }

        List<RouteStatisticsModel> allModels = m_searchResults.getAllModels();

        // If there were only enough search results for one road, then we don't actually show them
        // and just return our result.
        if (allModels.size() == 1)
        {
            // With exactly one route the choice is sent at once and the list is left as it was.
            RouteStatisticsModel model = allModels.get(0);
            sendResult(model.getFips(), model.getRouteDesignator());
        }
        else
        {
            // We have more than one road we can show the user. Give them the list
            toggleResultsButton.setText(activity.getString(R.string.search_results_clear_prompt));
            listView.setAdapter(new SearchResultsListViewAdapter(activity, m_searchResults));
        }
    }

    /**
     * Determine the type of the things we should return based on the user's selections.
     * 
     * @return CAMERAS if no event layers are selected and some camera layers are selected, otherwise EVENTS
     */
    private SearchType getSearchType()
    {
        Context context = getActivity();
        MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(context);

        // Cameras are searched only when the event layer is off and the camera layer is on; every
        // other mix, including neither being on, searches events.
        if (mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT) == false &&
                mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA) == true)
        {
            return SearchType.CAMERAS;
        }
        else
        {
            return SearchType.EVENTS;
        }
    }
    
    /**
     * Displays an alert when we have nothing to show for events/cameras on a roadway. The alert has one button
     * available to the user and that's to click 'OK' and the alert brings them back to the search view for roadways.
     * 
     * @param searchText The text the user searched for
     */
    private void showNoRoadsResultsAlert(String searchText)
    {
        // A null search text means a "show all" or clear request, where an empty result needs no
        // alert.
        if (searchText == null)
        {
            // If we're clearing out the results (showing all roadways) then we don't want to do that alert
            return;
        }
        
        Context context = getActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        // The format string is expected to hold one placeholder for the search text.
        String message = String.format(context.getString(R.string.no_roads_search_message_format), searchText);
        alertBuilder.setTitle(context.getString(R.string.no_roads_search_title))
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.no_roads_search_button_text), null);
        
        alertBuilder.show();
    }

    /*
     ** Private Classes
     */

    /**
     * Listens for clicks on the button that toggles between typing in the search field and showing all the search results
     */
    private class OnToggleSearchResultsButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The button toggles on whether results are showing: results present clears them, none
            // or empty fetches everything.
            if (m_searchResults != null && m_searchResults.getAllModels().size() > 0)
            {
                // We have results, so clear them and go back to the main search page
                setSearchResults(null);
            }
            else
            {
                // We have no results, so show all results
                doSearchRoadways(null);
            }
        }
    }

    /**
     * Listens when the user perform a search from the search box, starts the search and hides the keyboard.
     */
    private class SearchRoadwayEditorActionListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            // Perform the search
            CharSequence searchText = view.getText();
            // This runs for every editor action and key event, not only the search action, and
            // returning true consumes it.
            doSearchRoadways(searchText.toString());

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getView() can be null once the view is torn down; the keyboard is then left as it
            // is.
            if (getView() != null)
            {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            // Clear focus so the user has to select the edit text to use it again.
            view.clearFocus();
            return true;
        }
    }
}
