package crc.carsapp.modules.presentationEvents.album;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.modules.presentationEvents.collections.PresentationEventCollection;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to represent an album of a collection of presentation events.
 * <p/>
 * A Viewpager is used to display the individual events and handle
 * switching between them. A map showing the event's location is
 * displayed as well.
 */
public class PresentationEventAlbumActivity
        extends AlbumActivity
        implements Fetchable.FetchableListener,
        UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    private final static String LOG_TAG = "PresentationEventAlbumActivity";

    private ArrayList<String> m_eventClassifications = new ArrayList<>();
    private ProgressDialog m_eventMapProgressDialog;
    private FeedbackSummaryFormatsConfig m_formatsConfig;

    public static final String EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY =
            "eventClassifications";
    public static final String EVENT_REPORT_ALBUM_SELECTED_ID_KEY =
            "selectedId";
    public static final int PRESENTATION_EVENT_ACTIVITY_REQUEST_CODE = 11;

    /**
     * Get the config for fetching feedback summary formats. An event report's
     * feedback summary may be formatted before displaying.
     *
     * @return FeedbackSummaryFormatsConfig instance containing formats.
     * If the config is not fetched yet, return null instead.
     */
    public FeedbackSummaryFormatsConfig getFormatsConfig()
    {
        // Callers get null both before feedback is enabled and while the fetch is still pending,
        // so they cannot tell the two apart and should treat null as "not yet formatted".
        return m_formatsConfig != null && m_formatsConfig.isFetched() ?
                m_formatsConfig : null;
    }

    public ArrayList<String> getEventClassifications()
    {
        return m_eventClassifications;
    }

    /**
     * Method retrieves the current fragment being displayed.
     *
     * @return the currently selected fragment
     */
    @Override
    public Fragment getCurrentItemFragment()
    {
        // This assumes the pager adapter is always a PresentationEventAlbumPagerAdapter, which
        // onCreate sets; may return null if the current page's fragment is not registered yet.
        int currentItemIndex = m_viewPager.getCurrentItem();
        PresentationEventAlbumPagerAdapter pagerAdapter =
                (PresentationEventAlbumPagerAdapter) m_viewPager.getAdapter();
        return pagerAdapter.getRegisteredFragment(currentItemIndex);
    }

    /**
     * Method to dismiss and set to null dialog associated with this 
     * PresentationEventAlbumActivity subclass.
     */
    public void dismissProgressDialog()
    {
        if (m_eventMapProgressDialog != null &&
                m_eventMapProgressDialog.isShowing()) {
            m_eventMapProgressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a later
        // createEventAlbumDialog call builds a new one.
        m_eventMapProgressDialog = null;
    }

    /**
     * Get the map fragment if it exists. If not, create it.
     *
     * @return Fragment this activity's map fragment
     */
    @Override
    public SupportMapFragment getMapFragment()
    {
        // The map is built once and retained across configuration changes, so the options below
        // apply only on first creation.
        if (m_mapFragment == null) {
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            // All gestures and controls are turned off, making the map a fixed, non-interactive
            // view of the event location.
            mapOptions.compassEnabled(false);
            mapOptions.rotateGesturesEnabled(false);
            mapOptions.scrollGesturesEnabled(false);
            mapOptions.tiltGesturesEnabled(false);
            mapOptions.zoomControlsEnabled(false);
            mapOptions.zoomGesturesEnabled(false);

            m_mapFragment = SupportMapFragment.newInstance(mapOptions);
            m_mapFragment.setRetainInstance(true);
        }

        return m_mapFragment;
    }

    /**
     * Base method for creating activity. Initializes view and set up adapter.
     *
     * @param savedInstanceState saved state passed on to the superclass
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // This may be null if the launching intent did not include the extra, replacing the empty
        // list the field started with.
        m_eventClassifications = intent
                .getStringArrayListExtra(EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY);

        // The collection is handed over through the shared data store under this class's name;
        // anything else, or nothing, falls back to an empty collection so the adapter always has
        // one.
        Object data = SharedDataWrapper.getInstance()
                .getData(getClass().getName());
        PresentationEventCollection eventCollection;
        if (data != null && data instanceof PresentationEventCollection) {
            eventCollection = (PresentationEventCollection) data;
        }
        else {
            eventCollection = new PresentationEventCollection(null, null,
                    null, null);
        }

        // The formats fetch starts before the adapter exists; its update callback walks only
        // fragments registered by then.
        initFeedbackSummaryFormatsConfig();
        // The loading dialog is shown only when there are events to map; dismissProgressDialog is
        // expected to close it.
        if (eventCollection.getAllModels().size() > 0) {
            createEventAlbumDialog();
        }

        PresentationEventAlbumPagerAdapter pagerAdapter =
                new PresentationEventAlbumPagerAdapter(
                        getSupportFragmentManager(), eventCollection);

        m_viewPager.setAdapter(pagerAdapter);

        OnPresentationEventAlbumViewScrollListener scrollListener =
                new OnPresentationEventAlbumViewScrollListener(this,
                        pagerAdapter);
        m_viewPager.addOnPageChangeListener(scrollListener);
        List<PresentationEventItem> eventItems =
                eventCollection.getAllModels();
        String selectedReportId = intent.getStringExtra(
                EVENT_REPORT_ALBUM_SELECTED_ID_KEY);

        // When there are no events or no selected id, the album cannot be shown and an error
        // dialog is offered instead. If the id matches no event, the pager stays on its first page
        // without an error.
        if (eventItems.size() > 0 && selectedReportId != null) {
            for (int i = 0; i < eventItems.size(); i++) {
                if (selectedReportId
                        .equals(eventItems.get(i).getPresentationId())) {
                    // Passing false jumps straight to the page without the scroll animation.
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }
        else {
            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setTitle(
                    getResources().getString(
                            R.string.cannot_load_event_album_title));

            dialogMessageData.setDetailMessage(
                    getResources().getString(
                            R.string.cannot_load_event_album_body));

            UserMessageDialogFragment dialogFragment = UserMessageDialogFragment
                    .newInstance(dialogMessageData);

            dialogFragment.setListener(this);
            dialogFragment.show(getSupportFragmentManager(),
                    "UserMessageDialogFragment");
        }
    }

    @Override
    public void onUserMessageDialogResult(int dialogId, boolean button)
    {
        // Any button on the error dialog closes the album, whatever its id.
        closeAlbum(null);
    }

    /**
     * Passes the updated feedback summary formats config to each fragment.
     *
     * @param object the object we are listening to
     * @param info   the updated UpdateData object
     */
    @Override
    public void onFetchableUpdate(Fetchable object, Object info)
    {
        AbstractAlbumPagerAdapter.FragmentIterator fragmentIterator =
                ((PresentationEventAlbumPagerAdapter)m_viewPager.getAdapter())
                        .getFragmentIterator();
        while (fragmentIterator.hasNext()) {
            PresentationEventAlbumItemFragment fragment =
                    (PresentationEventAlbumItemFragment) fragmentIterator
                            .next();
            // Fragments created after this update read the config through getFormatsConfig
            // instead.
            fragment.setFeedbackSummaryFormatsConfig(m_formatsConfig);
        }
    }

    /**
     * Method to notify the activity that an error has occurred.
     *
     * @param object    The object we are listening to
     * @param errorCode the error status code
     */
    @Override
    public void onFetchableFailure(Fetchable object, int errorCode)
    {
        CrcLogger.LOG_ERROR(LOG_TAG,
                "Fetch of feedback summary formats config failed. " +
                        "Error code is " + errorCode
        );
    }

    /**
     * Initialize this activity's FeedbackSummaryConfig object, provided
     * event feedback is enabled.
     */
    private void initFeedbackSummaryFormatsConfig()
    {
        if (!AppModuleConfigurator.isEventFeedbackEnabled(this)) {
            return;
        }

        m_formatsConfig = new FeedbackSummaryFormatsConfig();
        m_formatsConfig.addListener(this);
        m_formatsConfig.fetch(this);
    }

    /**
     * Create dialog to show loading of event map.
     */
    private void createEventAlbumDialog()
    {
        if (m_eventMapProgressDialog == null) {
            m_eventMapProgressDialog = new ProgressDialog(this);
            m_eventMapProgressDialog
                    .setMessage(getString(R.string.loading_map_for_event));
            m_eventMapProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_eventMapProgressDialog.setIndeterminate(true);
            m_eventMapProgressDialog.show();
        }
    }

    /**
     * onDestroy method is overridden to clear listeners.
     */
    @Override
    public void onDestroy()
    {
        // Listeners added in onCreate are removed before the base teardown so the listener stops
        // holding this activity.
        m_viewPager.clearOnPageChangeListeners(); // set during onCreate
        super.onDestroy();
    }
}
