/*
 * Shows the signed-in account's saved trips in a list, with tap-to-view, multi-select delete and
 * swipe-to-refresh. When the view is built, it reuses the trips already held in m_userTrips, or
 * reads the controller's stored trips when no network load was requested, and starts a fetch
 * through the controller only if one is still needed. Fetch and delete results come back through
 * onUserTripActionComplete, which moves onto the UI thread, clears the loading flags, gives the
 * adapter the new data and shows an error dialog on failure. The dialog's callback id then decides
 * in onUserMessageDialogResult how the activity is closed, and an expired session first
 * invalidates the auth token.
 */
package crc.carsapp.modules.userTrips;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.BaseFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.UserTrip;

import java.util.ArrayList;

/**
 * Registers itself as the controller's listener for fetch and delete results, and as the listener
 * for the retrieval error dialog so it can react when that dialog is dismissed.
 */
public class UserTripsListFragment extends BaseFragment implements UserTripsController.OnUserTripActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener{

    private static final String USER_TRIPS_LIST_LOAD_USER_TRIPS_FLAG_KEY = "loadUserTrips";
    private static final String LOG_TAG = "UserTripsListFragment";
    /**
     * Callback ids for the error dialogs; onUserMessageDialogResult compares against these to tell
     * a plain retrieval failure from an expired session, so the two values must differ.
     */
    private static final int TRIP_RETRIEVAL_ERROR_DIALOG = 3;
    private static final int SESSION_EXPIRED_ERROR_DIALOG = 5;

    private UserTripsListAdapter m_userTripsListAdapter;
    private ListView m_userTripsListView;
    /**
     * Null means no trip list has been obtained yet, which makes onCreateView start a fetch; once
     * set, it is reused when the view is rebuilt.
     */
    ArrayList<UserTrip> m_userTrips;
    /**
     * Comes from the creation arguments and asks for a network fetch even when stored trips exist;
     * cleared once a RETRIEVE_TRIPS result arrives, success or not.
     */
    private boolean m_loadUserTrips;
    /**
     * True from loadUserTrips until the RETRIEVE_TRIPS result arrives; it stops a rebuilt view
     * from starting a second fetch and switches the empty-list placeholder to the loading message.
     */
    private boolean m_loadingUserTrips;

    private SwipeRefreshLayout m_swipeRefreshLayout;

    public static UserTripsListFragment newInstance(boolean loadUserTrips) {
        UserTripsListFragment fragment = new UserTripsListFragment();
        // Retaining the instance keeps the fields, including the in-flight loading flag and the
        // fetched list, when the activity is recreated, which is what lets onCreateView skip a
        // refetch.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        args.putBoolean(USER_TRIPS_LIST_LOAD_USER_TRIPS_FLAG_KEY, loadUserTrips);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The fragment manager recreates fragments through this no-argument constructor and restores
     * the arguments bundle, so configuration must travel through newInstance rather than
     * constructor parameters.
     */
    public UserTripsListFragment(){
        // must always have empty constructor for fragment manager
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance, since getArguments() is dereferenced
        // without a null check.
        m_loadUserTrips = getArguments().getBoolean(USER_TRIPS_LIST_LOAD_USER_TRIPS_FLAG_KEY);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // hide the action bar and set our title to our header
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null){
            actionBar.hide();
        }
        getActivity().setTitle(R.string.your511_user_trips_title);

        View view = inflater.inflate(R.layout.your511_user_trips_list_fragment, container,false);

        TextView userTripsListHeader = (TextView)view.findViewById(R.id.your511_user_trip_list_header);
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
        String header = getResources().getString(R.string.your511_user_trips_favorites);
        // The header resource is a format pattern that receives the account's first name; a public
        // account is expected here because it is used without a check.
        userTripsListHeader.setText(String.format(header, account.getFirstName()));

        // Set the on click listener for the button in the header
        Button closeButton = (Button)view.findViewById(R.id.your511_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // return to the main activity
                UserTripsActivity userTripsActivity = (UserTripsActivity)getActivity();
                // Closing is routed through the activity's onActivityResult with the close request
                // code and a result code of 0, so the activity handles it like any other close.
                userTripsActivity.onActivityResult(UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), 0, null);
            }
        });

        // Handle swipe-to-refresh list
        m_swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.your511_user_trips_swipe_refresh_layout);
        m_swipeRefreshLayout.setOnRefreshListener(new UserTripsListRefreshListener());

        m_userTripsListView = (ListView)view.findViewById(R.id.your511_user_trips_list_view);

        // Chooses the initial data: a retained list wins; otherwise, without a load request, the
        // controller's stored trips are used. With a load request and nothing retained, the
        // adapter starts on an empty list and shows the placeholder row.
        ArrayList<UserTrip> userTrips = new ArrayList<>();
        if (m_userTrips != null){
            userTrips = m_userTrips;
        } else if (!m_loadUserTrips){
            // Load user trips from our store. Note that we may want to load them again regardless
            // because this may get hit when a trip is deleted or updated. However, we for now will just have it that you have to check
            // a flag to determine if we hit the network or not
            UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
            userTrips = controller.getUserTrips();
            // Storing the stored trips here makes m_userTrips non-null, so the check below starts
            // no fetch unless a load was requested.
            m_userTrips = userTrips;
        }
        m_userTripsListAdapter = new UserTripsListAdapter(userTrips);
        m_userTripsListView.setAdapter(m_userTripsListAdapter);

        // If no user trips are loading and our list is null or they want us to reload...then reload!
        if (m_loadingUserTrips){
            showProgressDialog();
        } else if (m_userTrips == null || m_loadUserTrips){
            loadUserTrips();
        }

        m_userTripsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for the placeholder row of an empty list, so tapping the
                // "no saved trips" row does nothing.
                UserTrip tripToView = m_userTripsListAdapter.getItem(position);
                if (tripToView != null) {
                    int tripId = tripToView.getTripId();
                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to view trip with name " + tripToView.getName());

                    UserTripsActivity userTripsActivity = (UserTripsActivity)getActivity();
                    userTripsActivity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.VIEW_TRIP_DETAILS, tripId);
                }
            }
        });

        // Allow multi-select for deleting
        m_userTripsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        m_userTripsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.your_511_user_trip_list_item_context, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_delete_trip:
                        // Delete all selected items
                        for (int i = m_userTripsListAdapter.getCount() - 1; i >= 0; i--) {
                            if (m_userTripsListView.isItemChecked(i)) {
                                UserTrip tripToDelete = m_userTripsListAdapter.getItem(i);
                                // The placeholder row of an empty list has no trip
                                if (tripToDelete == null) {
                                    continue;
                                }
                                CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete trip " + tripToDelete.getName());
                                // Each checked trip is sent to the controller separately, and each
                                // result arrives as its own DELETE_TRIP callback.
                                deleteUserTrip(tripToDelete);
                            }
                        }
                        // Ending the action mode clears the selection and removes the contextual
                        // menu.
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // nothing to do
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }
        });

        return view;
    }

    private void deleteUserTrip(UserTrip tripToDelete){
        UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
        // Passing this as the listener routes the outcome to onUserTripActionComplete as a
        // DELETE_TRIP action.
        controller.deleteUserTrip(tripToDelete, account, this);
    }

    /**
     * Sets the loading flag before asking the controller, so that a callback or a rebuilt view
     * sees a fetch as in progress; both the initial load and swipe refresh come here.
     */
    private void loadUserTrips(){
        // reload trips from our trip manager
        m_loadingUserTrips = true;
        showProgressDialog();

        CrcLogger.LOG_INFO(LOG_TAG, "Loading saved trips for user");
        UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
        // The result arrives in onUserTripActionComplete as a RETRIEVE_TRIPS action.
        controller.fetchUserTrips(account, this, getActivity());
    }

    @Override
    public void onUserTripActionComplete(UserTripsController.UserTripsControllerAction action, final boolean successful, int userTripId, final String message, final int messageCode){
        UserTripsActivity userTripsActivity = (UserTripsActivity)getActivity();
        // The result can arrive after the fragment has been detached; without this guard the
        // getString and fragment manager calls below would have no activity to work with.
        if (userTripsActivity == null || !isAdded()){
            // Do not run the callback if we are not added or we do not have a non-null activity
            return;
        }

        final UserTripsListFragment listener = this;
        final UserTripsController.UserTripsControllerAction finalAction = action;
        // The work is posted to the UI thread because it changes views, the adapter and dialogs.
        userTripsActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (finalAction == UserTripsController.UserTripsControllerAction.RETRIEVE_TRIPS){
                    // Stops the swipe spinner whether the fetch came from a pull or from the
                    // initial load.
                    m_swipeRefreshLayout.setRefreshing(false);
                    m_loadingUserTrips = false;
                    // Clearing both flags on failure too leaves m_userTrips null, so a rebuilt
                    // view would try the fetch again.
                    m_loadUserTrips = false;
                    closeProgressDialog();
                    if (successful){
                        CrcLogger.LOG_INFO(LOG_TAG, "Tell our data adapter the data set has changed");
                        UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
                        // The adapter gets the controller's current list; getCount and getItem
                        // read m_dataFields, so the list held by the ArrayAdapter superclass is
                        // not used for display.
                        m_userTrips = controller.getUserTrips();
                        m_userTripsListAdapter.setDataFields(m_userTrips);
                        m_userTripsListAdapter.notifyDataSetChanged();
                    }else{

                        CrcLogger.LOG_ERROR(LOG_TAG, "Error retrieving user trips. Reason is " + message);
                        int dialogMessageCode = TRIP_RETRIEVAL_ERROR_DIALOG;
                        String dialogTitle = getString(R.string.your511_unable_to_retrieve_trips_title);
                        String dialogMessage = (message != null) ? message : getString(R.string.your511_unknown_error_message);
                        // Example: a fetch that fails with code 401 gets the session-expired
                        // title, text and callback id, and any other code keeps the
                        // retrieval-error values and the controller's message.
                        if (messageCode == 401) {
                            // User's login expired
                            dialogMessageCode = SESSION_EXPIRED_ERROR_DIALOG;
                            dialogTitle = getString(R.string.your511_session_expired_title);
                            dialogMessage = getString(R.string.your511_session_expired_details);
                        }

                        DialogMessageData dialogMessageData = new DialogMessageData();
                        // unique code so we know who called back
                        dialogMessageData.setCallbackId(dialogMessageCode);
                        dialogMessageData.setTitle(dialogTitle);
                        dialogMessageData.setDetailMessage(dialogMessage);
                        UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogMessageData);
                        dialog.setListener(listener);
                        dialog.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }else if (finalAction == UserTripsController.UserTripsControllerAction.DELETE_TRIP){
                    if (successful){
                        // Update our adapter
                        m_userTripsListAdapter.notifyDataSetChanged();
                    }else{
                        CrcLogger.LOG_INFO(LOG_TAG, "Deleting user trip failed. Reason is " + message);
                        DialogMessageData dialogMessageData = new DialogMessageData();
                        // No callback id or listener is set, so dismissing this dialog leaves the
                        // screen open.
                        dialogMessageData.setDetailMessage((message == null) ? "Unknown error" : message);
                        UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogMessageData);
                        dialog.show(getActivity().getSupportFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            }
        });
    }

    @Override
    public void onUserMessageDialogResult(int callbackId, boolean userCancelled){
        // Both close paths pass 0 as the result code along with the close request code.
        int messageAppStatusCode = 0;
        if (callbackId == TRIP_RETRIEVAL_ERROR_DIALOG){
            // An error occurred retrieving your trips. Close this activity
            UserTripsActivity userTripsActivity = (UserTripsActivity)getActivity();
            userTripsActivity.onActivityResult(UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), messageAppStatusCode, null);
        }
        else if (callbackId == SESSION_EXPIRED_ERROR_DIALOG) {
            // invalidate access token and request login again
            AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getContext()).getPublicAccount().getAuthToken().invalidate(getContext());
            UserTripsActivity userTripsActivity = (UserTripsActivity)getActivity();
            userTripsActivity.onActivityResult(UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), messageAppStatusCode, null);
        }
    }

    /**
     * Shows one placeholder row when there are no trips; that row has no UserTrip behind it.
     */
    private class UserTripsListAdapter extends ArrayAdapter<UserTrip>{
        private ArrayList<UserTrip> m_dataFields;

        public UserTripsListAdapter(ArrayList<UserTrip> dataFields){
            // Resource id 0 is passed because getView inflates its own row layout.
            super(getActivity(), 0, dataFields);
            m_dataFields = dataFields;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
            // Reuses the recycled row view when one is given and inflates a new row only
            // otherwise.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.your511_user_trips_list_item, parent, false);
            }

            TextView tripNameTextView = (TextView) convertView.findViewById(R.id.your_511_user_trip_name);
            ImageView tripModalImage = (ImageView)convertView.findViewById(R.id.your511_user_trip_modal_icon);
            ImageView tripArrowImageView = (ImageView)convertView.findViewById(R.id.your511_user_trip_alert_icon);
            // With trips present every position maps to a trip; with none, getCount is 1 and only
            // position 0 is drawn, as text alone.
            if (m_dataFields.size() > 0){
                UserTrip trip = getItem(position);
                tripNameTextView.setText(trip.getName());

                // Travel-mode icons are shown only when the controller reports multiple modes;
                // otherwise the icon is removed from the layout.
                if (controller.multiModal()){
                    tripModalImage.setImageResource(controller.getResourceIconIdForTravelMode(trip.getTravelMode()));
                    tripModalImage.setVisibility(View.VISIBLE);
                }
                else{
                    tripModalImage.setVisibility(View.GONE);
                }

                // Trips with alerts show a bell with a caret instead of the plain caret.
                if (trip.hasAlerts()){
                    tripArrowImageView.setImageResource(R.drawable.alert_bell_with_caret);
                }
                else{
                    tripArrowImageView.setImageResource(R.drawable.caret);
                }
            }else if (position == 0){
                // The placeholder text depends on the loading flag, so an empty list reads as
                // loading while a fetch is still running.
                if (!m_loadingUserTrips){
                    tripNameTextView.setText(getString(R.string.your511_user_trip_no_saved_trips));
                }else{
                    tripNameTextView.setText(getString(R.string.your511_user_trip_loading_message));
                }
            }

            return convertView;
        }

        /**
         * Only swaps the list reference; the caller must call notifyDataSetChanged afterwards, as
         * onUserTripActionComplete does.
         */
        public void setDataFields(ArrayList<UserTrip> dataFields){
            m_dataFields = dataFields;
        }

        @Override
        public int getCount() {
            // Example: 0 trips gives a count of 1 for the placeholder row, and 3 trips gives 3.
            int size = m_dataFields.size();
            if (size == 0){
                size++;
            }
            return size;
        }

        @Override
        public UserTrip getItem(int position) {
            // Any position past the list, which is only the placeholder row, yields null; callers
            // check for null before using the trip.
            if (position < m_dataFields.size()){
                return m_dataFields.get(position);
            }else{
                return null;
            }
        }

    }

    private class UserTripsListRefreshListener implements SwipeRefreshLayout.OnRefreshListener{

        @Override
        public void onRefresh() {
            // A pull starts a normal load, so the progress dialog appears along with the swipe
            // spinner, and both are cleared when the result arrives.
            loadUserTrips();
        }
    }

}
