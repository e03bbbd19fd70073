/*
 * Shows event reports as a swipeable album with a map that cannot be moved or zoomed. onCreate
 * reads the classifications and the selected id from the launching Intent. It takes the report
 * collection from SharedDataWrapper under this class's name, installs an EventAlbumPagerAdapter,
 * and jumps to the selected report. When event feedback is enabled, it fetches a
 * FeedbackSummaryFormatsConfig and pushes it into the registered page fragments on update. With no
 * reports or no selected id, a message dialog is shown that closes the album.
 */
package crc.carsapp.modules.eventReports;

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
import crc.carsapp.listeners.OnEventAlbumViewScrollListener;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.collections.EventReportCollection;
import crc.eventreportskit.models.EventReport;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class EventReportAlbumActivity extends AlbumActivity implements Fetchable.FetchableListener, UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    /**
     * Intent extra with the id of the report to open first, matched against EventReport.getId().
     */
    public static final String EVENT_REPORT_ALBUM_SELECTED_ID_KEY = "selectedId";
    /**
     * Intent extra with a string ArrayList, returned unchanged by getEventClassifications; the
     * field is null when the extra is absent.
     */
    public static final String EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY = "eventClassifications";

    private static final String LOG_TAG = "EventReportAlbumActivity";
    private ArrayList<String> m_eventClassifications;
    /**
     * Created only when there are reports; set back to null on dismiss, so createEventAlbumDialog
     * can build a new one.
     */
    private ProgressDialog m_eventMapProgressDialog;
    /**
     * Stays null when event feedback is disabled.
     */
    private FeedbackSummaryFormatsConfig m_formatsConfig;

    public FeedbackSummaryFormatsConfig getFormatsConfig() {
        // Hands out the config only after its fetch has completed; returns null when feedback is
        // disabled or the fetch is still pending.
        if (m_formatsConfig != null && m_formatsConfig.isFetched()) {
            return m_formatsConfig;
        } else {
            return null;
        }
    }

    public ArrayList<String> getEventClassifications() {
        return m_eventClassifications;
    }

    @Override
    public SupportMapFragment getMapFragment()
    {
        // Built once on first use. Every gesture and control is turned off so the map only
        // displays. setRetainInstance keeps the fragment across configuration changes.
        if(m_mapFragment == null)
        {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.zoomGesturesEnabled(false);
            m_mapFragment = SupportMapFragment.newInstance(options);
            m_mapFragment.setRetainInstance(true);
        }

        return m_mapFragment;
    }

    @Override
    public Fragment getCurrentItemFragment()
    {
        int currentItem = m_viewPager.getCurrentItem();
        // Looks up the fragment that the adapter's instantiateItem registered for the current
        // position.
        return ((EventAlbumPagerAdapter)m_viewPager.getAdapter()).getRegisteredFragment(currentItem);
    }

    public void dismissProgressDialog()
    {
        // May be called when no dialog exists; the field is cleared either way.
        if(m_eventMapProgressDialog != null && m_eventMapProgressDialog.isShowing())
        {
            m_eventMapProgressDialog.dismiss();
        }
        m_eventMapProgressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        m_eventClassifications = intent.getStringArrayListExtra(EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY);

        initFeedbackSummaryFormatsConfig();
        SharedDataWrapper sharedDataWrapper = SharedDataWrapper.getInstance();
        EventReportCollection reports;
        // The collection arrives through shared data keyed by this class's name. If the value is
        // missing or of another type, an empty collection is used.
        Object data = sharedDataWrapper.getData(this.getClass().getName());
        if (data != null && data instanceof EventReportCollection) {
            reports = (EventReportCollection) data;
        }
        else
        {
            reports = new EventReportCollection();
        }
        // The loading spinner is shown only when there are reports; dismissProgressDialog closes
        // it.
        if (reports.getAllModels().size() > 0) {
            createEventAlbumDialog();
        }

        EventAlbumPagerAdapter eventAlbumPagerAdapter = new EventAlbumPagerAdapter(getSupportFragmentManager(), reports);

        m_viewPager.setAdapter(eventAlbumPagerAdapter);
        m_viewPager.addOnPageChangeListener(new OnEventAlbumViewScrollListener(this, eventAlbumPagerAdapter));

        List<EventReport> modelList = reports.getAllModels();
        String selectedId = intent.getStringExtra(EVENT_REPORT_ALBUM_SELECTED_ID_KEY);
        // The index i is also the pager position, because the adapter's getItem reads the same
        // getAllModels list by position. If no id matches, the pager stays on its first page and
        // no dialog appears.
        if (modelList.size() > 0 && selectedId != null) {
            for(int i = 0; i < modelList.size(); i++) {
                EventReport aReport = modelList.get(i);
                String reportId = aReport.getId();
                if(selectedId.equals(reportId)) {
                    // jump straight to the selected page without smooth scrolling
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        } else {
            // Reached when the list is empty or no selected id was passed.
            CrcLogger.LOG_INFO(LOG_TAG, "Event Report Album opened, but there was no event report data. Letting user know.");
            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setTitle(getResources().getString(R.string.cannot_load_event_album_title));
            dialogMessageData.setDetailMessage(getResources().getString(R.string.cannot_load_event_album_body));

            UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogMessageData);
            // Any result from this dialog reaches onUserMessageDialogResult, which closes the
            // album.
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the scroll listener, which holds this activity and the adapter, before the
        // activity is torn down.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @Override
    public void onUserMessageDialogResult(int result, boolean automaticallyDismissed) {
        // Every result, including an automatic dismissal, closes the album.
        this.closeAlbum(null);
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object update) {
        EventAlbumPagerAdapter eventAlbumPagerAdapter = (EventAlbumPagerAdapter)m_viewPager.getAdapter();
        // Only fragments the adapter has registered get the config. The cast holds because the
        // adapter's pages are EventAlbumItemFragment instances. The field is passed as is, not
        // through getFormatsConfig.
        AbstractAlbumPagerAdapter.FragmentIterator fragmentIterator = eventAlbumPagerAdapter.getFragmentIterator();

        while (fragmentIterator.hasNext()) {
            EventAlbumItemFragment fragment = (EventAlbumItemFragment)fragmentIterator.next();
            fragment.setFeedbackSummaryFormatsConfig(m_formatsConfig);
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event report collection failed. Error code is " + errorCode);
    }

    private void initFeedbackSummaryFormatsConfig() {
        // With feedback disabled, m_formatsConfig stays null. Otherwise this activity is added as
        // a listener before fetch starts, so the result reaches onFetchableUpdate.
        if (!AppModuleConfigurator.isEventFeedbackEnabled(this)) {
            return;
        }

        m_formatsConfig = new FeedbackSummaryFormatsConfig();
        m_formatsConfig.addListener(this);
        m_formatsConfig.fetch(this);
    }

    private void createEventAlbumDialog()
    {
        // Guard against a second spinner while one already exists.
        if(m_eventMapProgressDialog == null)
        {
            m_eventMapProgressDialog = new ProgressDialog(this);
            m_eventMapProgressDialog.setMessage(getString(R.string.loading_map_for_event));
            m_eventMapProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_eventMapProgressDialog.setIndeterminate(true);
            m_eventMapProgressDialog.show();
        }
    }
}
