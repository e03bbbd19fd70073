package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.CrcLogger;
import crc.apikit.FetchStatus;
import crc.apikit.Fetchable;
import crc.apikit.GeometryCollection;
import crc.apikit.ItemWithLocation;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.collections.CameraGeometryCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.eventReports.EventReportAlbumActivity;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.publicAccounts.PublicAccountsLoginActivity;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowGeometryCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.GetEventIconImageAsyncTask;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.eventreportskit.collections.EventReportCollection;
import crc.eventreportskit.collections.EventReportGeometryCollection;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.DateEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.UserTripsController.UserTripActivityRequestCode;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.TripDirections;
import crc.usertripskit.models.UserTrip;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import static crc.apikit.FetchStatus.COMPLETED;
import static crc.apikit.FetchStatus.FAILURE;
import static crc.apikit.FetchStatus.IN_PROGRESS;
import static crc.apikit.FetchStatus.NEVER_STARTED;
import static crc.usertripskit.UserTripsController.UserTripActivityRequestCode.USER_TRIP_SAVED;
import static crc.usertripskit.UserTripsController.UserTripActivityRequestCode.VIEW_TRIP_DETAILS;
import static crc.usertripskit.UserTripsController.UserTripsControllerAction.UPDATE_TRIP_GOOGLE;

/**
 * This fragment shows a single user trip: the map, the directions and the items along the route.
 * It runs both in the edit flow and in the normal trips list, and it fetches events, cameras and
 * plows in parallel.
 */
public class UserTripDetailsFragment extends CustomBackButtonFragment implements Fetchable.FetchableListener,
		UserTripsController.OnUserTripActionListener, GeometryCollection.GeometryCollectionListener, GoogleMap.OnMarkerClickListener,
		DataEntryDialogFragment.DataEntryDialogFragmentListener, UserMessageDialogFragment.UserMessageDialogFragmentListener {

    private final static String LOG_TAG = "UserTripDetailsFragment";

    private static final String USER_TRIP_DETAILS_TRIP_KEY = "userTrip";
	private static final String USER_TRIP_DETAILS_EDIT_FLOW_KEY = "editFlow";
	private static final String USER_TRIP_DETAILS_DEPARTURE_TIME_KEY = "departureTime";
	private static final String MAP_FRAGMENT_TAG = "USER_TRIP_MAP_FRAGMENT_TAG";
	private static final int LOGIN_DIALOG_FRAGMENT_CODE = 5;		// callback id of the login dialog

	private UserTrip m_userTrip;	// the current trip
	private boolean m_isPartOfEditFlow;	// if coming from Edit Trip flow
	private SupportMapFragment m_mapFragment;
	private ListView m_auxiliaryInfoListView;	// shows the auxiliary information for the trip
	private InfoAlongRouteListAdapter m_infoAlongRouteListAdapter;		// adapts data items for auxiliary information to a list item
	private WebView m_webView;		// shows directions
	private Button m_showAuxiliaryItemsButton;
	private Button m_showDirectionsButton;
	private View m_view;
	private boolean m_showingAuxiliaryItems;
	private boolean m_tripNeedsUpdating;
	private boolean m_updateInProgress;
	private boolean m_saveInProgress;
	private boolean m_waypointsValid;
	private long m_departureTimeInSecondsSinceMidnight;

	private Handler m_uiThreadHandler;

	// Auxiliary items (ie. items along the route)
	// Represents an aggregated list of disparate items.
	// Sorted once all fetches are done, before being displayed to the user.
	private List<ItemWithLocation> m_sortedAuxiliaryItems = new ArrayList<ItemWithLocation>();

	// Geometry collections that fetch the items along the route
	private EventReportGeometryCollection m_eventReportCollection;
	private CameraGeometryCollection m_cameraCollection;
	private SnowplowGeometryCollection m_snowplowCollection;

	// Fetch status for the various auxiliary items
	private FetchStatus m_eventCollectionStatus = NEVER_STARTED;
	private FetchStatus m_cameraCollectionStatus = NEVER_STARTED;
	private FetchStatus m_snowplowCollectionStatus = NEVER_STARTED;

	// Map from auxiliary item type (eg. event report) to marker associated with it
	private final Map<Object, List<GoogleMapsMarkerWrapper>> m_auxiliaryMapMarkers = new HashMap<>();

    // Child fragment manager kept across re-attachments of this retained fragment
    private FragmentManager mRetainedChildFragmentManager;

    private EventReportGeometryCollection getEventReportCollection() {
        if (m_eventReportCollection == null) {
            m_eventReportCollection = new EventReportGeometryCollection();
        }
        return m_eventReportCollection;
    }

    private CameraGeometryCollection getCameraCollection() {
        if (m_cameraCollection == null) {
            m_cameraCollection = new CameraGeometryCollection(getContext());
        }
        return m_cameraCollection;
    }

    private SnowplowGeometryCollection getSnowplowCollection() {
        if (m_snowplowCollection == null) {
            m_snowplowCollection = new SnowplowGeometryCollection(getContext());
        }
        return m_snowplowCollection;
    }


    /******* Lifecylce methods *******/
    public static UserTripDetailsFragment newInstance(UserTrip userTrip) {
		UserTripDetailsFragment fragment = new UserTripDetailsFragment();
		// The instance is retained so that trip state, fetch statuses and the map fragment survive
		// configuration changes.
		fragment.setRetainInstance(true);

		Bundle args = new Bundle(3);
		args.putParcelable(USER_TRIP_DETAILS_TRIP_KEY, userTrip);
		args.putBoolean(USER_TRIP_DETAILS_EDIT_FLOW_KEY, false);
		// With no edit flow, the departure time defaults to the current time of day, in seconds
		// since midnight.
		args.putLong(USER_TRIP_DETAILS_DEPARTURE_TIME_KEY, UserTripViewHelper.secondsSinceMidnight(new Date()));
		fragment.setArguments(args);

		return fragment;
	}

	public static UserTripDetailsFragment newInstance(EditedUserTrip editedUserTrip) {
		UserTripDetailsFragment fragment = new UserTripDetailsFragment();
		fragment.setRetainInstance(true);

		Bundle args = new Bundle(3);
		args.putParcelable(USER_TRIP_DETAILS_TRIP_KEY, editedUserTrip.getUserTrip());
		args.putBoolean(USER_TRIP_DETAILS_EDIT_FLOW_KEY, true);
		args.putLong(USER_TRIP_DETAILS_DEPARTURE_TIME_KEY, editedUserTrip.getDepartureTimeInSecondsSinceMidnight());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention is requested again here as well as in newInstance(), so an instance built any
		// other way is retained too.
		setRetainInstance(true);	// force Fragment to hang onto instance

		// If no trip is passed, an empty UserTrip is used so that later calls to m_userTrip never
		// see null.
		UserTrip userTrip = getArguments().getParcelable(USER_TRIP_DETAILS_TRIP_KEY);
		if (userTrip != null) {
			m_userTrip = userTrip;
		}
		else {
			CrcLogger.LOG_ERROR(LOG_TAG, "No user trip in parcel. Creating a blank one for safety.");
			m_userTrip = new UserTrip();
		}

		m_isPartOfEditFlow = getArguments().getBoolean(USER_TRIP_DETAILS_EDIT_FLOW_KEY);
		m_departureTimeInSecondsSinceMidnight = getArguments().getLong(USER_TRIP_DETAILS_DEPARTURE_TIME_KEY);

		// Every new instance starts out needing an update. configureMap() acts on this flag when
		// the map is first ready.
		m_tripNeedsUpdating = true;
		m_uiThreadHandler = new Handler();
		m_sortedAuxiliaryItems = new ArrayList<>();

		// The adapter is built on m_sortedAuxiliaryItems itself, so later addAll() calls on that
		// list show up after notifyDataSetChanged().
		m_infoAlongRouteListAdapter = new InfoAlongRouteListAdapter(m_sortedAuxiliaryItems);
	}

    @Override
    public void onPause() {
        // The arguments are refreshed with the current trip state when the fragment pauses, so an
        // instance restored from saved state can rebuild it in onCreate().
        getArguments().putParcelable(USER_TRIP_DETAILS_TRIP_KEY, m_userTrip);
        getArguments().putBoolean(USER_TRIP_DETAILS_EDIT_FLOW_KEY, m_isPartOfEditFlow);
        getArguments().putLong(USER_TRIP_DETAILS_DEPARTURE_TIME_KEY, m_departureTimeInSecondsSinceMidnight);
        super.onPause();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.your511_user_trip_details_fragment, container, false);

		setupFragment(getTripName(true));
		// The map container stays invisible until configureMap() has a ready map and has sized the
		// camera to it.
		m_view.findViewById(R.id.your511_user_trip_mapview_container).setVisibility(View.INVISIBLE);

		// Configure web view used for directions
		m_webView = (WebView)m_view.findViewById(R.id.your511_directions_webview);
		m_webView.getSettings().setJavaScriptEnabled(false);
		m_webView.setWebViewClient(new DirectionsWebviewClient());

		// Set up a list view + adapter to hold the items along route
		m_auxiliaryInfoListView = (ListView)m_view.findViewById(R.id.your511_auxiliary_items_listview);
		m_auxiliaryInfoListView.setAdapter(m_infoAlongRouteListAdapter);
		m_auxiliaryInfoListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while an update or save is running, because the trip and its
				// items may be replaced at any moment.
				if (m_updateInProgress || m_saveInProgress) {
					// Updating or saving the user trip. Ignore.
					CrcLogger.LOG_INFO(LOG_TAG, "Update or save in progress. Ignoring request to view auxiliary item");

				} else {
					// Not saving or updating.
					// Respond to user wanting to view something.

					ItemWithLocation item = m_infoAlongRouteListAdapter.getItem(position);
					if (item != null) {
						if (item instanceof EventReport) {
							EventReport eventReport = (EventReport) item;
							String eventId = eventReport.getId();
							CrcLogger.LOG_INFO(LOG_TAG, "User wants to view event report with id " + eventId + " for user trip " + m_userTrip.getName());
							displayEventAlbum(eventId);
						} else if (item instanceof Camera) {
							CrcLogger.LOG_INFO(LOG_TAG, "User wants to view camera " + item.getShortDescription() + " for user trip " + m_userTrip.getName());
							Camera camera = (Camera) item;
							displayCameraAlbum(camera);

						} else if (item instanceof Snowplow) {
							CrcLogger.LOG_INFO(LOG_TAG, "User wants to view plow camera " + item.getShortDescription() + " for user trip " + m_userTrip.getName());
							Snowplow snowplow = (Snowplow)item;
							displaySnowplowAlbum(snowplow);
						}

					} else {
						CrcLogger.LOG_WARNING(LOG_TAG, "No item found at position " + position);
					}
				}
			}
		});

		// Show button to request showing auxiliary items
		m_showAuxiliaryItemsButton = (Button)m_view.findViewById(R.id.your511_show_auxiliary_items_button);
		m_showAuxiliaryItemsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_updateInProgress || m_saveInProgress) {
					CrcLogger.LOG_INFO(LOG_TAG, "Save or update in progress. Ignoring request to show auxiliary items");

				} else {
					if (m_auxiliaryInfoListView.getVisibility() == View.GONE) {
						// User requested auxiliary items.
						showAuxiliaryItems();
					}
				}
			}
		});

		// Show button to request showing directions
		m_showDirectionsButton = (Button)m_view.findViewById(R.id.your511_show_directions_button);
		m_showDirectionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_updateInProgress || m_saveInProgress) {
					CrcLogger.LOG_INFO(LOG_TAG, "Save or update in progress. Ignoring request to show directions");

				} else {
					if (m_webView.getVisibility() == View.GONE) {
						showDirections();
					}
				}
			}
		});

		// Show the right view
		if (m_tripNeedsUpdating) {
			// The mode is compared in upper case, so "transit" and "Transit" also open on
			// directions. A null travel mode would throw here.
			String travelMode = m_userTrip.getTravelMode().toUpperCase();
			if (travelMode.equals("TRANSIT")) {
				showDirections();
			}
			else {
				showAuxiliaryItems();
			}

		} else if (m_showingAuxiliaryItems) {
			showAuxiliaryItems();

		} else {
			showDirections();
		}

		setupUIFlow();

		return m_view;
	}

	// Determines the user trip name
	String getTripName(boolean scrubTrailingColon) {
		String tripName = UserTripViewHelper.determineTripName(m_userTrip, null, scrubTrailingColon, getActivity());
		return tripName;
	}

	// Sets up buttons depending on how view was requested
	private void setupUIFlow() {
		Button button = (Button)m_view.findViewById(R.id.your511_save_this_trip_button);

		if (m_isPartOfEditFlow) {
			// Show 'Save' and 'Done' buttons.
			setHasOptionsMenu(false);	// override settings for this fragment

			// Save button
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrcLogger.LOG_INFO(LOG_TAG, "User wants to save this trip.");
					saveUserTrip();
				}
			});

			// Done button
			m_optionalRightButton.setText(R.string.your511_done_button);
			m_optionalRightButton.setVisibility(View.VISIBLE);
			m_optionalRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_saveInProgress || m_updateInProgress) {
						CrcLogger.LOG_INFO(LOG_TAG, "Update or save in progress. Ignoring Done request");

					} else {
						CrcLogger.LOG_INFO(LOG_TAG, "User is done. Close the screen and go to map");
						EditUserTripActivity editUserTripActivity = (EditUserTripActivity)getActivity();
						// Done is reported as a close request with RESULT_CANCELED. This assumes
						// the host is EditUserTripActivity.
						editUserTripActivity.onActivityResult(UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), Activity.RESULT_CANCELED, null);
					}
				}
			});

			// Show 'Saving' dialog if a save was in progress
			if (m_saveInProgress) {
				// A save may still be running after the view is recreated, so the saving dialog is
				// shown again.
				showProgressDialog(getString(R.string.your511_saving_dialog));
			}
		}
		else {
			// Show overflow menu with 'Edit', 'Delete' and 'Schedule Alerts' options.
			// Hides 'Save' and 'Done' buttons.
			setHasOptionsMenu(true);

			button.setVisibility(View.GONE);
			m_optionalRightButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu only if coming from the rest of the app UI.
		// (Don't do it for the Edit trip view.)
		if (!m_isPartOfEditFlow) {
			inflater.inflate(R.menu.your511_user_trip_details_fragment, menu);

			// Enable or disable options in overflow menu depending on state of trip

			// Turn off 'Set departure time' if travel mode does not require it
			UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
			// Menu items are hidden rather than removed, because onOptionsItemSelected() still
			// matches them by id.
			if (!controller.doesGoogleTravelModeRequireDepartureTime(m_userTrip.getTravelMode())) {
				MenuItem menuItemSetDepartureTime = menu.findItem(R.id.your511_menu_item_set_departure_time);
				menuItemSetDepartureTime.setVisible(false);
			}

			// Turn off 'Turn off alerts' if trip does not have alerts
			if (!m_userTrip.hasAlerts()) {
				MenuItem menuItemTurnOffAlerts = menu.findItem(R.id.your511_menu_item_turn_off_alerts);
				menuItemTurnOffAlerts.setVisible(false);
			}

			// Turn off 'Edit Route' if travel mode is not enabled
			if (!controller.isGoogleTravelModeEnabled(m_userTrip.getTravelMode())) {
				MenuItem menuItemEditRoute = menu.findItem(R.id.your511_menu_item_edit_route);
				menuItemEditRoute.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)  {
		// The cast assumes the menu only exists outside the edit flow, where the host is
		// UserTripsActivity.
		UserTripsActivity activity = (UserTripsActivity)getActivity();
		int id = menuItem.getItemId();
		if (id == R.id.your511_menu_item_delete_route) {
			CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete user trip " + m_userTrip.getName());
			activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.DELETE_TRIP, m_userTrip.getTripId());
			return true;

		}
 		else if (id == R.id.your511_menu_item_edit_route) {
			CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit the user trip " + m_userTrip.getName());
			activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.EDIT_TRIP, m_userTrip.getTripId());
			return true;
		}
		else if (id == R.id.your511_menu_item_schedule_alerts) {
			CrcLogger.LOG_INFO(LOG_TAG, "User wants to schedule alerts for user trip " + m_userTrip.getName());
			activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.SCHEDULE_ALERTS, m_userTrip.getTripId());
			return true;
		}
		else if (id == R.id.your511_menu_item_set_departure_time) {
			CrcLogger.LOG_INFO(LOG_TAG, "User wants to set departure time for user trip " + m_userTrip.getName());
			setDepartureTime();
			return true;
		}
		else if (id == R.id.your511_menu_item_turn_off_alerts) {
			CrcLogger.LOG_INFO(LOG_TAG, "User wants to turn off alerts for user trip " + m_userTrip.getName());
			activity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.TURN_OFF_ALERTS, m_userTrip.getTripId());
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The map fragment is created and attached only once. On later resumes the retained one is
		// reused, and configureMap() re-polls it.
		if (m_mapFragment == null) {
			setMapFragment(getMapFragment());
		}

		configureMap();

		// The context for the list view may have changed, notify it
		m_infoAlongRouteListAdapter.notifyDataSetChanged();
	}

    @Override
    public void onDetach() {
        // Listeners are removed on detach so that fetches which are still running do not call back
        // into a detached fragment.
        super.onDetach();

        // Remove listeners from geometry collections
        List<EventReport> events = getEventReportCollection().getAllModels();
		for (EventReport event : events) {
            EventMapFeature eventMapFeature = event.getEventMapFeature();
            if (eventMapFeature != null) {
                eventMapFeature.removeListener(this);
            }
        }
        getEventReportCollection().removeListener(this);

        getCameraCollection().removeListener(this);

        getSnowplowCollection().removeListener(this);
    }

	// Puts the retained child fragment manager back into this retained fragment when it is re-attached
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// On the first attach the child manager is captured. On later attaches of this retained
		// fragment it is written back by reflection into the support Fragment field, so the nested
		// map fragment survives. If that field name is absent, only an error is logged.
		if (mRetainedChildFragmentManager != null) {
			try {
				Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
				field.setAccessible(true);
				field.set(this, mRetainedChildFragmentManager);
			} catch (NoSuchFieldException e) {
				CrcLogger.LOG_ERROR(LOG_TAG, "mChildFragmentManager field is not found." + e);
			} catch (IllegalAccessException e) {
				CrcLogger.LOG_ERROR(LOG_TAG, "Illegal access exception." + e);
			}

		} else {
			mRetainedChildFragmentManager = getChildFragmentManager();
		}
	}


	/******* Public methods *******/

	// Closes this fragment.
	protected void goBack() {
		if (m_isPartOfEditFlow) {
			if (!m_saveInProgress && !m_updateInProgress) {
				CrcLogger.LOG_INFO(LOG_TAG, "User wants to go back to the edit screen");

				// User returns to edit trip flow
				EditUserTripActivity editUserTripActivity = (EditUserTripActivity)getActivity();

				Intent intent = new Intent();
				// The trip is handed back so the edit screen keeps any name or route changes made
				// in the preview.
				intent.putExtra("userTrip", m_userTrip);
				editUserTripActivity.onActivityResult(UserTripActivityRequestCode.PREVIEW_TRIP.getValue(), Activity.RESULT_CANCELED, intent);

			} else {
				CrcLogger.LOG_INFO(LOG_TAG, "Update or save in progress. Ignoring Back request");
			}

		} else {
			// Retreat back to prior view (user trip collection view) when viewing user trip
			// from the rest of app's UI
			CrcLogger.LOG_INFO(LOG_TAG, "User wants to go back to list of trips");
			UserTripsActivity userTripsActivity = (UserTripsActivity)getActivity();
			userTripsActivity.onActivityResult(VIEW_TRIP_DETAILS.getValue(), Activity.RESULT_CANCELED, null);
		}
	}


	/****** User trip details ******/

	/* Show the text directions to the user */
	private void showDirections() {
		CrcLogger.LOG_INFO(LOG_TAG, "User wants to view directions for user trip " + m_userTrip.getName());

		m_showingAuxiliaryItems = false;
		m_auxiliaryInfoListView.setVisibility(View.GONE);
		m_webView.setVisibility(View.VISIBLE);

		// Style the buttons
		m_showDirectionsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
		m_showDirectionsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
		m_showAuxiliaryItemsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		m_showAuxiliaryItemsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
	}

	private void loadDirections() {
		String directionsHtml;
		String directionsWebViewText;

		TripDirections tripDirections = new TripDirections(m_userTrip, getActivity());
		directionsHtml = tripDirections.getFullInstructions();
		// Directions are shown only when the last update succeeded. Otherwise a fixed "no
		// directions" message is loaded.
		if ((directionsHtml != null) && (m_waypointsValid)) {
			directionsWebViewText = directionsHtml;
		} else {
			directionsWebViewText = getActivity().getResources().getString(R.string.your511_directions_no_directions_available);
		}

		// The HTML is base64-encoded so that characters such as '#' and '%' in the directions are
		// not read as URL syntax by loadData().
		String base64Directions = Base64.encodeToString(directionsWebViewText.getBytes(), Base64.DEFAULT);
		String mimeType = "text/html; charset=UTF-8";
		String encoding = "base64";
		m_webView.loadData(base64Directions, mimeType, encoding);
	}

	/* Show the auxiliary information (events, etc) along route to the user */
	private void showAuxiliaryItems() {
		CrcLogger.LOG_INFO(LOG_TAG, "User wants to view auxiliary information for user trip " + m_userTrip.getName());

		m_showingAuxiliaryItems = true;
		m_webView.setVisibility(View.GONE);
		m_auxiliaryInfoListView.setVisibility(View.VISIBLE);

		// Style the buttons
		m_showAuxiliaryItemsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
		m_showAuxiliaryItemsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
		m_showDirectionsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		m_showDirectionsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
	}

	// Fetch all the auxiliary items along the route
	private void getAuxiliaryInformation() {
		// Cleared now, before the fetches start, so that no item a fetch callback adds is wiped.
		new Runnable() {
			@Override
			public void run() {
				// The adapter is pointed back at the shared list, because a failed update may have
				// swapped in a separate empty list.
				m_sortedAuxiliaryItems.clear();
				m_infoAlongRouteListAdapter.setItems(m_sortedAuxiliaryItems);
				m_infoAlongRouteListAdapter.notifyDataSetChanged();
			}
        }.run();

		// Multi-line trip representation for trip (so we know along which line to get the items)
        ObjectNode multiLineTripRepresentation = m_userTrip.getMultiLineTripRepresentation();

		// Without a multi-line representation nothing is fetched, and the statuses keep their
		// previous values.
		if (multiLineTripRepresentation != null) {
			// Start fetching all auxiliary items along geometry. Fetch happens in background thread
			getEventsAlongRoute(multiLineTripRepresentation);
			getCamerasAlongRoute(multiLineTripRepresentation);
			getSnowplowsAlongRoute(multiLineTripRepresentation);

		} else {
			CrcLogger.LOG_ERROR(LOG_TAG, "Trip does not have a multi-line trip representation. Cannot retrieve auxiliary information along route.");
		}

		// checkForFetchComplete() is called after EACH item type fetch succeeds or fails.
	}

	private void getEventsAlongRoute(ObjectNode lineGeoJSON) {
        EventReportGeometryCollection eventReports = getEventReportCollection();
		// The listener must be set before the fetch starts, or onFetchComplete()/onFetchFailed()
		// would never reach this fragment.
		eventReports.setListener(this);
		// This clears the models from a previous route so that getAllModels() holds only results
		// for the current geometry.
		eventReports.reset();
		m_eventCollectionStatus = IN_PROGRESS;
		ArrayList<String> classifications = MapLayerCollection.getSharedInstance(getContext()).getClassificationsForEventLayers();
		eventReports.fetchEventsAlongGeometry(lineGeoJSON, classifications);

		// If fetch succeeds, onFetchComplete() will trigger next step.
		// If fetch fails, onFetchFailed() will trigger next step.
	}
	
	private void getCamerasAlongRoute(ObjectNode lineGeoJSON) {
		// Only fetch items for which the host app is configured to allow them to show.
		boolean fetchCameras = (AppModuleConfigurator.areCamerasEnabled(getContext()) && AppModuleConfigurator.showCamerasInTripDetails(getContext()));
		if (fetchCameras) {
            CameraGeometryCollection cameras = getCameraCollection();
			cameras.setListener(this);
			cameras.reset();
			m_cameraCollectionStatus = IN_PROGRESS;
			cameras.fetchAlongGeometry(lineGeoJSON);

		} else {
			CrcLogger.LOG_DEBUG(LOG_TAG, "Cameras are not enabled for this instance. Not fetching");
			// A disabled collection is marked COMPLETED, not left NEVER_STARTED. Otherwise
			// areAllFetchesDone() would never return true.
			m_cameraCollectionStatus = COMPLETED;
		}

		// If fetch succeeds, onFetchComplete() will trigger next step.
		// If fetch fails, onFetchFailed() will trigger next step.
	}
	
	private void getSnowplowsAlongRoute(ObjectNode lineGeoJSON) {
		// Only fetch items for which the host app is configured to allow them to show.
		boolean fetchSnowplows = (AppModuleConfigurator.areSnowplowsEnabled(getContext()) && AppModuleConfigurator.showSnowplowsInTripDetails(getContext()));
		if (fetchSnowplows) {
            SnowplowGeometryCollection snowplows = getSnowplowCollection();
			snowplows.setListener(this);
			snowplows.reset();
			m_snowplowCollectionStatus = IN_PROGRESS;
			snowplows.fetchAlongGeometry(lineGeoJSON);

		} else {
			CrcLogger.LOG_DEBUG(LOG_TAG, "Snowplows are not enabled for this instance. Not fetching");
			// This is the same rule as for cameras: a skipped fetch has to count as done so that
			// the items are still sorted and shown.
			m_snowplowCollectionStatus = COMPLETED;
		}

		// If fetch succeeds, onFetchComplete() will trigger next step.
		// If fetch fails, onFetchFailed() will trigger next step.
	}

	// Respond to successful fetch
	@Override
	public void onFetchComplete(GeometryCollection geometryCollection) {
		// Callbacks can arrive after the fragment was detached, and then getContext() and the UI
		// are unusable, so those results are dropped.
		if (isAdded()) {
			if (geometryCollection instanceof EventReportGeometryCollection) {
				m_eventCollectionStatus = COMPLETED;
				m_sortedAuxiliaryItems.addAll(getEventReportCollection().getAllModels());

			} else if (geometryCollection instanceof CameraGeometryCollection) {
				m_cameraCollectionStatus = COMPLETED;
				m_sortedAuxiliaryItems.addAll(getCameraCollection().getAllModels());

			} else if (geometryCollection instanceof SnowplowGeometryCollection) {
				m_snowplowCollectionStatus = COMPLETED;
				SnowplowGeometryCollection snowplowCollection = getSnowplowCollection();

				// Filter out plow lines
				// Only plow images are allowed to show in trip details
				snowplowCollection = snowplowCollection.filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA, getContext());

				m_sortedAuxiliaryItems.addAll(snowplowCollection.getAllModels());

			} else {
				CrcLogger.LOG_WARNING(LOG_TAG, "Unknown geometry collection returned");
			}

			checkForFetchComplete();
		}
	}

	// Respond to failed fetch
	@Override
	public void onFetchFailed(GeometryCollection geometryCollection, String reason) {
		if (isAdded()) {
			if (geometryCollection instanceof EventReportGeometryCollection) {
				CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of events along route failed. Reason " + reason);
				m_eventCollectionStatus = FAILURE;

			} else if (geometryCollection instanceof CameraGeometryCollection) {
				CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of cameras along route failed. Reason " + reason);
				m_cameraCollectionStatus = FAILURE;

			} else if (geometryCollection instanceof SnowplowGeometryCollection) {
				CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of snowplows along route failed. Reason " + reason);
				m_snowplowCollectionStatus = FAILURE;

			} else {
				CrcLogger.LOG_WARNING(LOG_TAG, "Unknown geometry collection returned");
			}

			// A failure still calls the completion check, so that the remaining results are shown
			// along with a failure notice.
			checkForFetchComplete();
		}
	}

	// If all fetches are complete, either:
	// 1) All good (eg. 3 out of 3 complete)
	// 2) All done but user needs to be notified (eg. 1 out of 3 complete)
	private void checkForFetchComplete() {
		// This runs once per collection callback, but it only sorts and publishes when the last of
		// the three statuses settles. The earlier callbacks just append to the list.
		if (areAllFetchesDone()) {
			// This sorts in place the same list the adapter holds. It relies on ItemWithLocation
			// being Comparable across events, cameras and plows.
			Collections.sort(m_sortedAuxiliaryItems);

			// Update the UI on the UI thread with the new direction data
			m_uiThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Update the list view with the new data
					m_infoAlongRouteListAdapter.setItems(m_sortedAuxiliaryItems);
					m_infoAlongRouteListAdapter.notifyDataSetChanged();

					// Add all the markers corresponding to the events along the route to the map
					if (m_mapFragment != null) {
						m_mapFragment.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap map) {
								// The fetches can finish after the details were replaced; nothing is drawn then.
								if (getActivity() == null) {
									return;
								}
								addAuxiliaryInformationToMap(map);
							}
						});
					}
				}
			});

		} else {
			CrcLogger.LOG_DEBUG(LOG_TAG, "Still waiting for all auxiliary information fetches to complete.");
		}
	}

	/**
	 * A fetch is done once it is COMPLETED or FAILURE. A collection that was skipped because it is
	 * disabled is marked COMPLETED up front, so it never blocks this check.
	 */
	private boolean areAllFetchesDone() {
		if (m_eventCollectionStatus != COMPLETED && m_eventCollectionStatus != FAILURE) {
			return false;
		}
		if (m_cameraCollectionStatus != COMPLETED && m_cameraCollectionStatus != FAILURE) {
			return false;
		}
		if (m_snowplowCollectionStatus != COMPLETED && m_snowplowCollectionStatus != FAILURE) {
			return false;
		}

		return true;
	}

	private boolean didAllFetchesSucceed() {
		return (m_eventCollectionStatus == COMPLETED &&
				m_cameraCollectionStatus == COMPLETED &&
				m_snowplowCollectionStatus == COMPLETED);
	}

	private boolean areAnyFetchesInProgress() {
		return (m_eventCollectionStatus == IN_PROGRESS || m_eventCollectionStatus == NEVER_STARTED ||
				m_cameraCollectionStatus == IN_PROGRESS || m_cameraCollectionStatus == NEVER_STARTED ||
				m_snowplowCollectionStatus == IN_PROGRESS || m_snowplowCollectionStatus == NEVER_STARTED);
	}

	private boolean didAnyFetchFail() {
		return (m_eventCollectionStatus == FAILURE || m_cameraCollectionStatus == FAILURE || m_snowplowCollectionStatus == FAILURE);
	}

	// Returns error message for what items failed to load
	// Returns an empty string if nothing failed
	private String whatFetchesFailed() {
		String message = "";

		if (m_eventCollectionStatus == FAILURE) {
			message += "events";
		}
		if (AppModuleConfigurator.areCamerasEnabled(getContext())) {
			if (m_cameraCollectionStatus == FAILURE) {
				if (message.length() > 0) {
					message += ", ";
				}
				message += "cameras";
			}
		}
		if (AppModuleConfigurator.areSnowplowsEnabled(getContext())) {
			if (m_snowplowCollectionStatus == FAILURE) {
				if (message.length() > 0) {
					message += ", ";
				}
				message += "plow images";
			}
		}

		if (message.length() > 0) {
			message = String.format(getString(R.string.your511_loading_items_along_route_error_message), message);
		}

		return message;
	}

	@Override
	public void onFetchableUpdate(Fetchable fetchable, Object data) {
		// This event is fired when individual fetches of an EventMapFeature complete
		if (isAdded() && (fetchable instanceof EventMapFeature)) {
			// Change set of markers displayed in map view
			if (m_mapFragment != null) {
				m_mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						EventMapFeature eventMapFeature = (EventMapFeature)fetchable;
						addEventMapFeatureToMap(eventMapFeature, map);
					}
				});
			}
		}
	}

	@Override
	public void onFetchableFailure(Fetchable fetchable, int code) {
		if (fetchable instanceof EventMapFeature) {
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature failed. Error code is " + code);
		}
	}

	// Google maps needs to be configured (re-polled) each time this fragment is shown to the user
	protected void configureMap() {
		if (m_mapFragment != null) {
			if (!isAdded()) {
				return;
			}

			final UserTripDetailsFragment fragment = this; // because access to parent instance from inner class
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
                    // We use width/height of the map view to zoom the map to our stored map extent nicely
                    View mapview = m_view.findViewById(R.id.your511_user_trip_mapview_container);
					int width = mapview.getWidth();
					int height = mapview.getHeight();
					mapview.setVisibility(View.VISIBLE);

					try {
						// Clear all markers to reset map.
						map.clear();

						// Set map extents to saved extent of trip
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(m_userTrip.getTripBounds(), width, height, width / 8);
						map.moveCamera(cu);

						if (m_tripNeedsUpdating) {
							// If trip has not yet been updated, need to get a new one from the server
							CrcLogger.LOG_INFO(LOG_TAG, "Trip is not up to date. Updating trip based on a departure time");
							updateUserTripBasedOnDepartureTime();
						} else {
							CrcLogger.LOG_INFO(LOG_TAG, "Trip is considered up to date. Showing what we have");
							displayUserTripOnMap(map);
						}

						// Register for click events on map
						map.setOnMarkerClickListener(fragment);

					} catch (IllegalStateException e) {
						CrcLogger.LOG_ERROR(LOG_TAG, "Error configuring user trip view details fragment\n" + e);
						// Wait and try again.
						configureAfterDelay();
					}
				}
			});
		}
	}

	protected void configureAfterDelay() {
		final Runnable runnable = new Runnable() {
			public void run() {
				configureMap();
			}
		};
		Handler handler = new Handler();
		handler.postDelayed(runnable, 100);
	}


    /*********** UI and map creation ********/

	public SupportMapFragment getMapFragment() {
		if (m_mapFragment == null) {
			GoogleMapOptions options = new GoogleMapOptions();
			options.compassEnabled(false);
			options.rotateGesturesEnabled(false);
			options.scrollGesturesEnabled(true);
			options.tiltGesturesEnabled(false);
			options.zoomControlsEnabled(false);	// Zoom controls just don't cut it here
			options.zoomGesturesEnabled(true);

			m_mapFragment = SupportMapFragment.newInstance(options);
			m_mapFragment.setRetainInstance(true);
		}

		return m_mapFragment;
	}

	// Sets up a Web client for the directions web view
	private class DirectionsWebviewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Do not allow user to perform any navigation in web view
			return true;
		}
	}

	// Set up map to show user trip
	private void displayUserTripOnMap(GoogleMap googleMap) {
		// Add trip (and auxiliary information) to map...
		addUserTripToMap(googleMap);

		addAuxiliaryInformationToMap(googleMap);

		// ...and directions
		loadDirections();
	}

	// Add user trip which is stored in m_userTrip to map
	private void addUserTripToMap(GoogleMap map) {
		try {
			if (m_waypointsValid) {
				// Display the user trip on the map
				CrcLogger.LOG_INFO(LOG_TAG, "Adding user trip " + m_userTrip.getName() + " to map");
				UserTripUIHelper.addUserTripToMap(map, m_userTrip, getActivity());

			} else {
				// Display just the waypoints for this trip stored in the user trip.
				CrcLogger.LOG_INFO(LOG_TAG, "Adding current waypoints to map for " + m_userTrip.getName());
				UserTripUIHelper.displayWaypointsOnMap(map, m_userTrip.waypointsForUserTrip(), true, getActivity());
			}

		} catch (NullPointerException npe)
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "Error displaying user trip on map. Reason\n" + npe);
		}
	}

	// Add auxiliary information (eg. items along route) to map
	private void addAuxiliaryInformationToMap(GoogleMap map) {
		// The marker map is rebuilt from scratch, so onMarkerClick() only matches markers that
		// were drawn after the last map clear.
		m_auxiliaryMapMarkers.clear();

		addEventsAlongRoute(map);

		for (Camera camera : getCameraCollection().getAllModels()) {
			addImageWithLocationMarkerToMap(camera, map);
		}

		// Only snowplow images are allowed to show in trip details. Snowplow lines are filtered out
		for (Snowplow snowplow : getSnowplowCollection().filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA, getContext()).getAllModels()) {
			addImageWithLocationMarkerToMap(snowplow, map);
		}
	}

	// Add the events along the route for this user trip to the map
	private void addEventsAlongRoute(GoogleMap googleMap) {
		CrcLogger.LOG_INFO(LOG_TAG, "Adding events along route to map for user trip " + m_userTrip.getName());

		List<EventReport> eventReports = getEventReportCollection().getAllModels();
		for (EventReport eventReport : eventReports) {
			EventMapFeature eventMapFeature = eventReport.getEventMapFeature();
			if (eventMapFeature != null) {
				// Add to map
				addEventMapFeatureToMap(eventMapFeature, googleMap);

			} else {
				// Not yet retrieved. Get from the server on a background thread.
				retrieveEventMapFeature(eventReport);
			}
		}
	}

	// Add the given event map feature to the map
	private void addEventMapFeatureToMap(EventMapFeature eventMapFeature, GoogleMap map) {
		switch (eventMapFeature.getGeometryType()) {
			case POINT:
			case MULTI_POINT:
				addMarkersToMap(eventMapFeature, map);
				break;

			case LINE_STRING:
			case MULTI_LINE_STRING: {
				// Add a polyline representing the path
				if (eventMapFeature.isExtentAlwaysVisible()) {
					addPolylinesToMap(eventMapFeature);
				}
				else {
					// Not visible
					CrcLogger.LOG_INFO(LOG_TAG, "Extent is not always visible for " + eventMapFeature.getId());
				}

				// Get icon name to determine if a marker is needed
				String eventIconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);

				// Add marker for action we want people to take
				if (eventIconName != null && eventIconName.length() > 0) {
					addMarkersToMap(eventMapFeature, map);
				}
			} break;

			case POLYGON:
			case MULTI_POLYGON: {
				// Add the polygon(s)
				if (eventMapFeature.isExtentAlwaysVisible()) {
					addPolygonsToMap(eventMapFeature);
				} else {
					// Not visible
					CrcLogger.LOG_INFO(LOG_TAG, "Extent is not always visible for " + eventMapFeature.getId());
				}

				// Get icon name to determine if a marker is needed
				String eventIconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);

				// Add marker for action we want people to take
				if (eventIconName != null && eventIconName.length() > 0) {
					addMarkersToMap(eventMapFeature, map);
				}

				} break;

			default:
				break;
		}
	}

	// Create and add the markers for this event to the map
	private void addMarkersToMap(final EventMapFeature eventMapFeature, final GoogleMap googleMap) {
		if (m_mapFragment == null) {
			CrcLogger.LOG_WARNING(LOG_TAG, "Map fragment is unexpectedly null.");
			return;
		}

		// Add marker at each 'primary position' described by the event map feature.
		List<LatLng> primaryPositions = eventMapFeature.getPrimaryCoordinates();
		List<GoogleMapsMarkerWrapper> wrappers = new ArrayList<GoogleMapsMarkerWrapper>(primaryPositions.size());
		for (LatLng position : primaryPositions) {
			// Build marker options for the event's marker
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.position(position);
			// Markers start hidden and are shown once their remote icon loads, or by
			// getRemoteIcon() when there is no icon name.
			markerOptions.visible(false);
			GoogleMapsMarkerWrapper wrapper = new GoogleMapsMarkerWrapper(markerOptions, true, googleMap);
			wrappers.add(wrapper);
			String eventIconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);
			getRemoteIcon(wrapper, eventIconName);
		}

		// Save the markers associated with this event map feature
		m_auxiliaryMapMarkers.put(eventMapFeature, wrappers);
	}

	// Add a marker for the given image with location to the map
	private void addImageWithLocationMarkerToMap(ImageWithLocation imageWithLocation, GoogleMap map) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.position(imageWithLocation.getLocation());
		markerOptions.visible(false);
		GoogleMapsMarkerWrapper wrapper = new GoogleMapsMarkerWrapper(markerOptions, map);

		if (imageWithLocation.hasLocalIcon()) {
			wrapper.setVisible(true);
			wrapper.setIcon(BitmapDescriptorFactory.fromResource(imageWithLocation.getIconImageResource()));

		} else {
			getRemoteIcon(wrapper, imageWithLocation.getIconName());
		}

		// Save the marker associated with this image
		List<GoogleMapsMarkerWrapper> wrapperList = new ArrayList<>(1);
		wrapperList.add(wrapper);
		m_auxiliaryMapMarkers.put(imageWithLocation, wrapperList);
	}

	// Fetches the icon to associate with a map feature
	private void getRemoteIcon(GoogleMapsMarkerWrapper wrapper, String iconName) {
		if (iconName != null) {
			// Begin fetch of remote icon via async task
			CrcLogger.LOG_INFO(LOG_TAG, "Retrieving remote icon. Icon name is  " + iconName);
			GetMarkerIconImageAsyncTask task = new GetMarkerIconImageAsyncTask(getActivity(), wrapper);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {iconName});

		} else {
			// No icon set. Use Google's default red marker
			CrcLogger.LOG_ERROR(LOG_TAG, "No icon name for item. Using default Google icon");
			Marker marker = wrapper.getMarker();
			if (marker != null) {
				marker.setVisible(true);
			}
		}
	}

	// Add the multipart polyline path associated with given event to the map
	// If event doesn't have a path, does nothing
	private void addPolylinesToMap(EventMapFeature eventMapFeature) {
		if (m_mapFragment == null) {
			CrcLogger.LOG_WARNING(LOG_TAG, "Map fragment is unexpectedly null.");
			return;
		}

		// scaledDensity converts the feature's line width into pixels. For example, a width of 3
		// at density 2.0 gives 6 px.
		float density = getResources().getDisplayMetrics().scaledDensity;

		// Polylines
		List<List<LatLng>> list = eventMapFeature.getPath();
		for (List<LatLng> lineSegmentList : list) {
			// Create a polyline representing the given lines
			final PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.addAll(lineSegmentList);
			polylineOptions.color(eventMapFeature.getLineColor());
			polylineOptions.width(eventMapFeature.getLineWidth() * density);

			// Add it
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					map.addPolyline(polylineOptions);
				}
			});
		}
	}

	// Add the multipart polygons associated with given event to the map
	// If event doesn't have any, does nothing
	private void addPolygonsToMap(final EventMapFeature eventMapFeature) {
		if (m_mapFragment == null) {
			CrcLogger.LOG_WARNING(LOG_TAG, "Map fragment is unexpectedly null.");
			return;
		}

		m_mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				float density = getResources().getDisplayMetrics().scaledDensity;

				// Polygons
				List<List<LatLng>> list = eventMapFeature.getPath();
				for (List<LatLng> lineSegmentList : list) {
					// Create a polygon representing the given lines
					final PolygonOptions polygonOptions = new PolygonOptions();
					polygonOptions.addAll(lineSegmentList);
					polygonOptions.fillColor(eventMapFeature.getFillColor());
					polygonOptions.strokeWidth(eventMapFeature.getLineWidth() * density);
					polygonOptions.strokeColor(eventMapFeature.getLineColor());
					map.addPolygon(polygonOptions);
				}
			}
		});
	}

	// Fetch full details for the given event from the server
	private void retrieveEventMapFeature(EventReport eventReport) {
		if (isAdded()) {
			String eventId = eventReport.getId();
			CrcLogger.LOG_INFO(LOG_TAG, "Retrieving event map feature with id  " + eventId);
			EventMapFeature eventMapFeature = new EventMapFeature(eventId);
			// This registers the listener before the fetch, so onFetchableUpdate() can draw the
			// feature when it arrives.
			eventMapFeature.addListener(this);

			// Only fetch events for which the host app is configured to allow them to show
			ArrayList<String> classifications = MapLayerCollection.getSharedInstance(getContext()).getClassificationsForEventLayers();
			HashMap<String, String> parameterMap = new HashMap<String, String>(1);
			parameterMap.put("eventClassifications", TextUtils.join(",", classifications));

			// Trigger fetch and associate map feature with event report
			eventMapFeature.fetch(getActivity(), parameterMap);
			// The feature is attached right away, before its fetch finishes, so later map redraws
			// draw this instance and do not refetch it.
			eventReport.setEventMapFeature(eventMapFeature);
		}
	}

	private class InfoAlongRouteListAdapter extends ArrayAdapter<ItemWithLocation> {
		/**
		 * This is swapped by setItems(). It may then no longer be the list the ArrayAdapter base
		 * was built with, so count and items come only from this field.
		 */
		private List<ItemWithLocation> m_dataFields = new ArrayList<>(0);

		InfoAlongRouteListAdapter(List<ItemWithLocation> dataFields) {
			super(getActivity(), 0, dataFields);
			m_dataFields = dataFields;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.your511_events_along_route_list_item, parent, false);
			}

			final TextView textView = (TextView)convertView.findViewById(R.id.your_511_event_along_route_name);
			final ImageView iconImageView = (ImageView)convertView.findViewById(R.id.your511_event_along_route_icon);

			if (m_dataFields.size() > 0) {
				// The failure row is kept at position 0 only while getItem() also treats position
				// 0 as the failure placeholder. Both must use the same condition.
				if (didAnyFetchFail() && position == 0) {
					// User shouldn't assume returned data is complete
					String fetchFailureText = whatFetchesFailed();
					textView.setText(fetchFailureText);
					iconImageView.setImageDrawable(null);

				} else {
					// Use returned data from server
					ItemWithLocation item = getItem(position);
					if (item != null) {
						textView.setText(item.getShortDescription());
						if (item.hasLocalIcon()) {
							iconImageView.setImageResource(item.getIconImageResource());

						} else {
							if (item instanceof EventReport) {
								// Retrieve icon image on background thread via async
								String iconName = EventReportViewHelper.getIconNameForEventReport((EventReport) item);
								if (iconName != null) {
									CrcLogger.LOG_INFO(LOG_TAG, "Attempting to get icon named " + iconName);
									GetEventIconImageAsyncTask task = new GetEventIconImageAsyncTask(getActivity(), iconImageView);
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {iconName});
                                } else {
									CrcLogger.LOG_ERROR(LOG_TAG, "No icon name for event report " + item.getShortDescription());
								}
							}
						}
					}
				}
			} else {
				// No items along the route.
				// Show appropriate message to the user.
				if (position == 0) {
					// NEVER_STARTED counts as in progress here, so a screen that has not fetched
					// yet shows the loading message rather than "nothing along the route".
					if (areAnyFetchesInProgress()) {
						// Not yet retrieved data
						textView.setText(getString(R.string.your511_loading_items_along_route_message));
					} else if (didAllFetchesSucceed()) {
						// Nothing along the route
						textView.setText(getString(R.string.your511_no_items_along_route_message));
					} else {
						// At least one fetch failed
						String fetchFailureText = whatFetchesFailed();
						textView.setText(fetchFailureText);
					}
				}
			}

			return convertView;
		}

		@Override
		public int getCount() {
			int superCount = m_dataFields.size();

			// The count is one more than the real items whenever the list is empty or any fetch
			// failed, so row 0 can carry a status message. For example, 4 items with one failed
			// fetch gives 5 rows.
			if (superCount == 0 || didAnyFetchFail()) {
				// If no items along route (ie. the empty list, or one fetch failed),
				// 'fake' a single data item to hold status message
				superCount++;
			}

			return superCount;
		}

		@Override
		public ItemWithLocation getItem(int position)
		{
			// This has to agree with getCount(): when a fetch failed, row 0 is the status row and
			// returns null, and every later row is shifted down by one. For example, row 3 maps to
			// item 2.
			if (didAnyFetchFail()) {
				if (position == 0) {
					// Fake record to hold information about failed fetch(es)
					return null;
				}

				position--;
			}

			// When the list is empty but no fetch failed, position 0 is past the end, so this
			// returns null instead of throwing.
			return (position < m_dataFields.size()) ? m_dataFields.get(position) : null;
		}

		public void setItems(List<ItemWithLocation> dataFields) {
			m_dataFields = dataFields;
		}
	}


	/*********** User Trip Activity actions ********/

	// Instruct the server to update the user trip based on the new departure time.
	private void updateUserTripBasedOnDepartureTime() {
		// Tell user we're working on getting travel directions and showing events along route.
		// This is an asynchronous operation that will complete sometime later.
		m_updateInProgress = true;
		// The update flag and dialog are set before the request goes out, so the list, button and
		// Back taps are blocked until onUserTripActionComplete().
		showProgressDialog();

		// Ask UserTripsController to get better information about the user trip
		// It will call onUserTripActionComplete() when it is done.
		UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
		// The stored seconds since midnight are applied to today's date. For example, 28800 gives
		// 08:00 today.
		Date departureTime = UserTripViewHelper.todayAtTimeOfDay(m_departureTimeInSecondsSinceMidnight);
		CrcLogger.LOG_INFO(LOG_TAG, "Updating user trip with departure time of " + departureTime.toString());
		Context context = getActivity();
		String googleMapsApiKey = context.getString(R.string.google_maps_places_api_key);
		String googleChannelId = context.getString(R.string.google_channel_id);
		userTripsController.updateUserTripUsingWaypoints(m_userTrip, m_userTrip.waypointsForUserTrip(), departureTime,
				this, context, googleMapsApiKey, googleChannelId);
	}

	@Override
	public void onUserTripActionComplete(UserTripsController.UserTripsControllerAction action, boolean successful,
			int returnValue, String returnMessage, int errorCode) {
		if (action == UPDATE_TRIP_GOOGLE) {
			CrcLogger.LOG_INFO(LOG_TAG, "Update received for user trip (" + m_userTrip.getName() + "). Update was " + (successful ? "" : "NOT") + " successful");

			// This is cleared on both success and failure, so configureMap() will not request the
			// update again on the next resume.
			m_tripNeedsUpdating = false;

			// If the updated trip succeeded, fetch auxiliary information along the route.
			if (successful) {
				// m_waypointsValid decides whether the full route and directions are drawn, or
				// only the bare waypoints with the "no directions" text.
				m_waypointsValid = true;
				// Items along the route are fetched only after a successful update, because the
				// multi-line representation comes from the updated trip.
				getAuxiliaryInformation();
			}
			else {
				m_waypointsValid = false;
			}

			// If the fragment is gone or there is no map, the progress flag and dialog are not
			// reset here, and m_updateInProgress stays true.
			if (isAdded() && (m_mapFragment != null)) {
				final String errorMessage = returnMessage;
				this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This is cleared on the UI thread together with closing the dialog, so
                        // button handlers never see the update finished while the dialog is still
                        // shown.
                        m_updateInProgress = false;
                        closeProgressDialog();

                        // Update the existing polyline representing the now-stale version of the trip.
                        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                if (successful) {
                                    addUserTripToMap(map);
                                    loadDirections();
                                } else {
                                    // Clear whatever auxiliary items we currently have
                                    ArrayList<ItemWithLocation> items = new ArrayList<>();
                                    m_infoAlongRouteListAdapter.setItems(items);
                                    m_infoAlongRouteListAdapter.notifyDataSetChanged();

                                    // Warn user there could be a problem
                                    DialogMessageData dialogData = new DialogMessageData();
                                    dialogData.setDetailMessage(errorMessage);
                                    UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogData);
                                    dialog.show(getFragmentManager(), "UserMessageDialogFragment");

                                    // Add user trip to map
                                    // (Even though the update failed, probably do at least have previous segments saved with old waypoints)
                                    addUserTripToMap(map);
                                    loadDirections();

                                    // Show as much of the auxiliary information as we have.
                                    addAuxiliaryInformationToMap(map);
                                }
                            }
                        });
                    }
				});
			}

		} else if (action == UserTripsController.UserTripsControllerAction.UPDATE_TRIP_TGWEB) {
			// Respond to save
			m_saveInProgress = false;
			closeProgressDialog();

			if (successful) {
				CrcLogger.LOG_INFO(LOG_TAG, "User trip (" + m_userTrip.getName() + ") successfully saved on the server");

				EditUserTripActivity editUserTripActivity = (EditUserTripActivity)getActivity();
				editUserTripActivity.onActivityResult(USER_TRIP_SAVED.getValue(), Activity.RESULT_OK, null);

			} else {
				CrcLogger.LOG_INFO(LOG_TAG, "Error while saving user trip (" + m_userTrip.getName() + ") Reason is " + returnMessage);

				// Let the user know we couldn't save the trip
				// If there was a failed login, propagate expired authentication token
				String errorMessage = returnMessage;
				// A 401 means the session expired. The stored token is invalidated so that the
				// next save asks the user to log in again.
				if (errorCode == 401) {
					PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getContext()).getPublicAccount();
					account.getAuthToken().invalidate(getContext());
					errorMessage = getString(R.string.your511_session_expired_details);
				}

				DialogMessageData dialogData = new DialogMessageData();
				dialogData.setDetailMessage(errorMessage);
				UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogData);
				dialog.show(getFragmentManager(), "UserMessageDialogFragment");
			}
		}
	}

	public void setMapFragment(SupportMapFragment mapFragment) {
		FragmentManager fragmentManager = getChildFragmentManager();

		// Remove old fragment (if any)
		if (m_mapFragment != null) {
			if (m_mapFragment.isAdded()) {
				fragmentManager.beginTransaction().remove(m_mapFragment).commit();
			}
		}

		// Set new fragment
		if (mapFragment != null) {
			fragmentManager.beginTransaction().add(R.id.your511_user_trip_mapview_container, mapFragment, MAP_FRAGMENT_TAG).commit();
		}

		// Running pending transactions now means the map fragment is attached before
		// configureMap() calls getMapAsync() on it.
		fragmentManager.executePendingTransactions();

		m_mapFragment = mapFragment;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Find image with location to which this marker is associated
		EventMapFeature eventMapFeatureAssociatedWithMarker = null;
		Camera cameraAssociatedWithMarker = null;
		Snowplow snowplowAssociatedWithMarker = null;

		// A linear scan over every wrapper. If one marker matched several entries, the last match
		// of each kind wins.
		Iterator<Map.Entry<Object, List<GoogleMapsMarkerWrapper>>> iter = m_auxiliaryMapMarkers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, List<GoogleMapsMarkerWrapper>> entry = iter.next();
			List<GoogleMapsMarkerWrapper> googleMapsMarkerWrappers = entry.getValue();
			for (GoogleMapsMarkerWrapper wrapper : googleMapsMarkerWrappers) {
				Marker wrapperMarker = wrapper.getMarker();
				if (wrapperMarker != null && wrapperMarker.equals(marker)) {
					// Found it. Figure out what it is
					Object object = entry.getKey();
					if (object instanceof EventMapFeature) {
						eventMapFeatureAssociatedWithMarker = (EventMapFeature)object;

					} else if (object instanceof Camera) {
						cameraAssociatedWithMarker = (Camera)object;

					} else if (object instanceof Snowplow) {
						snowplowAssociatedWithMarker = (Snowplow)object;
					}
				}
			}
		}

		// Display album associated with user-selected object
		boolean objectFoundOnMap = (eventMapFeatureAssociatedWithMarker != null);
		if (objectFoundOnMap) {
			CrcLogger.LOG_INFO(LOG_TAG, "User tapped on event with id " + eventMapFeatureAssociatedWithMarker.getId());
			String eventId = eventMapFeatureAssociatedWithMarker.getId();
			displayEventAlbum(eventId);

		} else {
			objectFoundOnMap = (cameraAssociatedWithMarker != null);
			if (objectFoundOnMap) {
				CrcLogger.LOG_INFO(LOG_TAG, "User tapped on camera with id " + cameraAssociatedWithMarker.getId());
				displayCameraAlbum(cameraAssociatedWithMarker);

			} else {
				objectFoundOnMap = (snowplowAssociatedWithMarker != null);
				if (objectFoundOnMap) {
					CrcLogger.LOG_INFO(LOG_TAG, "User tapped on snowplow with id " + snowplowAssociatedWithMarker.getId());
					displaySnowplowAlbum(snowplowAssociatedWithMarker);
				}
			}
		}

		// Returning false for an unknown marker lets the map apply its default handling for that
		// tap.
		return objectFoundOnMap;
	}

	private void displayEventAlbum(String selectedId) {
		CrcLogger.LOG_INFO(LOG_TAG, "Displaying events for user trip " + m_userTrip.getName());
		EventReportCollection eventReportCollection = new EventReportCollection();
		eventReportCollection.setAllModels(getEventReportCollection().getAllModels());
		// The collection goes through SharedDataWrapper under the activity's class name, not
		// through the Intent. The album activity reads it from there.
		SharedDataWrapper.getInstance().setData(eventReportCollection, EventReportAlbumActivity.class.getName());

		// Launch activity for displaying event report album
		Intent intent = new Intent(getActivity(), EventReportAlbumActivity.class);
		intent.putExtra("selectedId", selectedId);
		intent.putExtra("userTripId", m_userTrip.getTripId());
		MapLayerCollection layerCollection = MapLayerCollection.getSharedInstance(getActivity());
		ArrayList<String> classifications = layerCollection.getClassificationsForEventLayers();
		intent.putStringArrayListExtra("eventClassifications", classifications);	// only show events from event types user normally sees
		startActivityForResult(intent, UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue());
	}

	private void displayCameraAlbum(Camera selectedCamera) {
		ImageWithLocationCollection collection = new ImageWithLocationCollection();
		CameraCollection cameraCollection = new CameraCollection();
		cameraCollection.setAllModels(getCameraCollection().getAllModels());
		collection.addCollection(cameraCollection);
		SharedDataWrapper.getInstance().setData(collection, ImageWithLocationAlbumActivity.class.getName());

		// Launch activity for viewing images
		Activity activity = getActivity();
		Intent intent = new Intent(activity, ImageWithLocationAlbumActivity.class);
		intent.putExtra("selectedId", selectedCamera.getId());
		startActivityForResult(intent, UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue());
	}

	private void displaySnowplowAlbum(Snowplow selectedSnowplow) {
		ImageWithLocationCollection collection = new ImageWithLocationCollection();
		SnowplowCollection snowplowCollection = new SnowplowCollection();
		snowplowCollection.setAllModels(getSnowplowCollection().filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA, getContext()).getAllModels());
		collection.addCollection(snowplowCollection);
		SharedDataWrapper.getInstance().setData(collection, ImageWithLocationAlbumActivity.class.getName());

		// Launch activity for viewing images
		Activity activity = getActivity();
		Intent intent = new Intent(activity, ImageWithLocationAlbumActivity.class);
		intent.putExtra("selectedId", selectedSnowplow.getId());
		startActivityForResult(intent, UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue());
	}

	private void setDepartureTime() {
		String title = getString(R.string.your511_departure_time_date_picker_title);
		DateEntryDialogFragment dialog = DateEntryDialogFragment.newInstance(title, m_departureTimeInSecondsSinceMidnight,
				UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue());
		dialog.setTargetFragment(UserTripDetailsFragment.this, 0);
		dialog.show(getFragmentManager(), "DateEntryDialogFragment");
	}

	// Respond to login, departure time and album results
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CrcLogger.LOG_INFO(LOG_TAG, "Request Code = " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == UserTripsController.UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue()) {
			// Back from login.
			Activity activity = getActivity();
			PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(activity).getPublicAccount();

			if (AppModuleConfigurator.getSharedInstance().getPublicAccountsController(activity).isLoggedIn(publicAccount)) {
				CrcLogger.LOG_INFO(LOG_TAG, "Login successful. Proceeding with save of user trip " + m_userTrip.getName());
				proceedWithSaveUserTrip();

			} else {
				// User couldn't log in
				// Alert user that we couldn't save
				CrcLogger.LOG_ERROR(LOG_TAG, "Login failed. Unable to allow user to save user trip " + m_userTrip.getName());

				DialogMessageData dialogData = new DialogMessageData();
				dialogData.setTitle(getString(R.string.your511_save_trip_failed_message));
				UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogData);
				dialog.show(getFragmentManager(), "UserMessageDialogFragment");
			}

		} else if (requestCode == UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue()) {
			if (resultCode == Activity.RESULT_OK) {
				// The value is read as seconds since midnight. It falls back to 0, which is
				// midnight, if the extra is missing.
				m_departureTimeInSecondsSinceMidnight = data.getLongExtra("date", 0);
				CrcLogger.LOG_INFO(LOG_TAG, "Updating user trip (" + m_userTrip.getName() + ") departure time");
				updateUserTripBasedOnDepartureTime();
			} // else, user cancelled. So do nothing

		} else if (requestCode == UserTripsController.UserTripActivityRequestCode.EVENTS_ALONG_ROUTE_ACTIVITY.getValue()) {
			// User has come back from viewing an album.
			// Don't do anything.
			CrcLogger.LOG_INFO(LOG_TAG, "User came back from viewing events. No need to do anything");
		}
	}

	// Respond to save
	private void saveUserTrip() {
		// Figure out if the current user is allowed to save this user trip
		Activity activity = getActivity();
		PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(activity).getPublicAccount();

		if (AppModuleConfigurator.getSharedInstance().getPublicAccountsController(activity).isLoggedIn(publicAccount)) {
			CrcLogger.LOG_INFO(LOG_TAG, "User is already logged in. Proceeding with save of user trip " + m_userTrip.getName());
			proceedWithSaveUserTrip();

		} else {
			// User is not currently logged in.
			// Get the user to login.
			CrcLogger.LOG_INFO(LOG_TAG, "User needs to log in before being able to save user trip "
					+ m_userTrip.getName());

			DialogMessageData dialogData = new DialogMessageData();
			dialogData.setCallbackId(LOGIN_DIALOG_FRAGMENT_CODE);
			dialogData.setTitle(getString(R.string.your511_cannot_save_trip_message_title));
			dialogData.setDetailMessage(getString(R.string.your511_cannot_save_trip_message_detail));
			dialogData.setOKTitle(getString(R.string.your511_cannot_save_trip_login_message));
			dialogData.setShouldHaveCancelOption(true);
			UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogData);
			dialog.setListener(this);
			dialog.show(getFragmentManager(), "UserMessageDialogFragment");
		}
	}

	// User wants to log into a public account before they can save this trip
	@Override
	public void onUserMessageDialogResult(int callbackId, boolean shouldDismiss) {
		// Only the login prompt uses this callback id. An OK on it, which arrives as shouldDismiss
		// false, starts the login activity.
		if (callbackId == LOGIN_DIALOG_FRAGMENT_CODE) {
			if (!shouldDismiss) {
				// User wants to login.
				// Take them to the login activity.
				CrcLogger.LOG_INFO(LOG_TAG, "Asking user to login to their account to save user trip " + m_userTrip.getName());
				Intent intent = new Intent(getActivity(), PublicAccountsLoginActivity.class);
				startActivityForResult(intent, UserTripsController.UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue());

			} else {
				// Currently user does not want to log into an account.
				// Stay on this screen.
				CrcLogger.LOG_INFO(LOG_TAG, "User does not want to log in. Staying here");
			}
		}
	}

	// Ask the user for the name of the user trip
	private void proceedWithSaveUserTrip() {
		DataEntryDialogData dialogData = new DataEntryDialogData();
		dialogData.setTitle(getResources().getString(R.string.your511_save_this_trip_button));
		dialogData.setDetailMessage(getResources().getString(R.string.your511_save_trip_enter_name));
		dialogData.setDefaultValue(getTripName(false));
		dialogData.setShouldHaveCancelOption(true);
		dialogData.setIsSecureText(false);
		DataEntryDialogFragment dialog = DataEntryDialogFragment.newInstance(dialogData);
		dialog.setListener(this);
		dialog.show(getFragmentManager(), "DataEntryDialogFragment");
	}

	// Save the trip if the user didn't cancel the dialog and the name was not blank
	@Override
	public void onDataEntryDialogResult(boolean cancelled, String tripName, Intent data) {
		// User wants to save the trip.
		// Ensure they entered a non-empty name and save it
		if (!cancelled) {
			// User did not cancel.
			if (!StringUtils.isBlank(tripName)) {
				// Trip name was not blank.
				m_userTrip.setName(tripName);

				m_saveInProgress = true;
				showProgressDialog(getString(R.string.your511_saving_dialog));

				// Attempt to save the user trip on the server
				CrcLogger.LOG_INFO(LOG_TAG, "Saving user trip (" + m_userTrip.getName() + ") to server");
				Activity activity = getActivity();
				PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(activity).getPublicAccount();
				// The result comes back through onUserTripActionComplete() as UPDATE_TRIP_TGWEB,
				// which clears m_saveInProgress.
				AppModuleConfigurator.getSharedInstance().getUserTripsController(activity).saveUserTrip(m_userTrip, publicAccount, this);

			} else {
				// Trip name was blank.
				// Alert user we won't save.
				DialogMessageData messageData = new DialogMessageData();
				messageData.setDetailMessage(getString(R.string.your511_trip_name_required));
				UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(messageData);
				dialog.show(getFragmentManager(), "UserMessageDialogFragment");
			}

		} else {
			CrcLogger.LOG_INFO(LOG_TAG, "User cancelled save");
		}
	}
}
