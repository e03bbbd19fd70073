/*
 * Shows one road weather station report as an album page. The page has a header with an icon and a
 * title, the temperature, a list of data fields, a last-updated line and a disclaimer link; if the
 * station has a nearby camera, it also has a panel of camera images. onCreate builds the top-field
 * and all-field lists from the report in the arguments. onActivityCreated asks the nearby camera
 * to update, passing this fragment as listener, and onFetchableUpdate then builds one Glide-loaded
 * ImageView per camera view. cycleImage shows one image at a time by index, driven by a Timer
 * whose task posts back through a Handler. Because the instance is retained, image views, index
 * and visibility flags outlive the view and are reattached in onCreateView.
 */
package crc.carsapp.modules.rwis;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.cameras.models.CameraView;
import crc.carsapp.modules.rwis.models.EssField;
import crc.carsapp.modules.rwis.models.RwisValueConverter;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.util.EventReportViewHelper;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Album page for a single StationReport; it also listens for the nearby camera's fetch results and
 * can cycle that camera's images on a timer.
 */
public class RwisAlbumItemFragment extends AlbumItemFragment implements AlbumItemFragmentWithCyclingContent, Fetchable.FetchableListener
{
    private static final String LOG_TAG = "RwisAlbumItemFragment";

    /**
     * Bundle key under which newInstance stores the report and onCreate reads it back.
     */
    private static final String RWIS_ALBUM_ITEM_STATION_KEY = "station";

    /**
     * Report shown by this page; onCreate sets it and never leaves it null, since it falls back to
     * an empty report.
     */
    private StationReport m_stationReport;

    /**
     * Rebuilt in every onCreateView; the list's item click listener swaps its field list.
     */
    private RwisDataFieldAdapter m_dataFieldAdapter;

    /**
     * Top fields first, then every other report field once, as built by buildStationDataFields.
     */
    private ArrayList<EssField> m_allDataFields;
    /**
     * Fields named by the report's top-field names, in that order, skipping names the report
     * cannot resolve.
     */
    private ArrayList<EssField> m_topFields;

    /**
     * Null means images are not cycling; toggleCycleTimer, startCycleTimer and stopCycleTimer all
     * rely on this.
     */
    private Timer m_cycleImageTimer;

    /**
     * Null until the camera fetch completes in onFetchableUpdate, and set back to null in
     * onDestroy; getImageDownloadCount treats null as zero images.
     */
    private ArrayList<ImageView> m_cameraImageViews;
    /**
     * Index of the only image view left VISIBLE; every place that moves it wraps it to 0 once it
     * reaches the image count.
     */
    private int m_currentImageIndex;

    /**
     * Timer tasks run on the Timer's own thread, so the task only posts cycleImage to the Handler,
     * which was created on the thread that started the timer. The weak reference lets the fragment
     * be collected while the timer still holds the task.
     */
    private static class CycleImageTimerTask extends TimerTask
    {
        private final Handler m_handler;
        private final WeakReference<RwisAlbumItemFragment> m_weakFragment;

        private CycleImageTimerTask(Handler handler, RwisAlbumItemFragment fragment)
        {
            m_handler = handler;
            m_weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run()
        {
            // Cycle the image on the handler's thread
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null referent means the fragment has already been collected, so the tick
                    // does nothing.
                    if (m_weakFragment.get() != null)
                    {
                        m_weakFragment.get().cycleImage();
                    }
                }
            });
        }
    }

    /**
     * True shows only the top fields and puts a show-more row at the end; false shows all fields
     * and a show-less row.
     */
    private boolean m_showTopFieldsOnly;

    /**
     * Retaining the instance means that on configuration changes onCreate is not run again, while
     * onCreateView is, so the fields set up here and in onCreate carry over to the new view.
     */
    public static RwisAlbumItemFragment newInstance(StationReport report)
    {
        final RwisAlbumItemFragment fragment = new RwisAlbumItemFragment();
        fragment.setRetainInstance(true);

        final Bundle args = new Bundle(1);
        args.putParcelable(RWIS_ALBUM_ITEM_STATION_KEY, report);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Assumes arguments exist, which holds for fragments built by newInstance.
        StationReport report = getArguments().getParcelable(RWIS_ALBUM_ITEM_STATION_KEY);

        // Falls back to an empty report so later calls such as getNearbyCamera have an object to
        // work on.
        if (report == null)
        {
            report = new StationReport();
            CrcLogger.LOG_WARNING(LOG_TAG, "Station Report was null in onCreate()");
        }

        m_stationReport = report;
        // Each new instance starts in the short, top-fields-only list.
        m_showTopFieldsOnly = true;

        buildStationDataFields();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rwis_album_item, container, false);

        View header = view.findViewById(R.id.album_header);
        // m_isHeaderVisible keeps its value across view recreation, so a page whose overlays were
        // tapped away comes back without its header.
        header.setVisibility(m_isHeaderVisible ? View.VISIBLE : View.GONE);

        ImageView imageView = view.findViewById(R.id.header_icon);
        RwisValueConverter converter = new RwisValueConverter();
        imageView.setImageResource(converter.iconResourceIdForStation(m_stationReport));

        // Stations with alerts get high-impact colors for both the page background and the header.
        if (m_stationReport.stationHasAlerts())
        {
            view.setBackgroundResource(R.color.album_background_high_impact);
            header.setBackgroundResource(R.color.album_header_high_impact_priority);
        }

        TextView titleView = view.findViewById(R.id.album_view_title);
        titleView.setText(getTitleText());

        TextView temperatureView = view.findViewById(R.id.temperature_view_title);
        temperatureView.setText(m_stationReport.stationTemperature());

        // Without a nearby camera the camera panel is hidden at once, without a fade.
        if (m_stationReport.getNearbyCamera() == null)
        {
            RelativeLayout cameraPanel = view.findViewById(R.id.rwis_album_camera_panel);
            setViewVisible(cameraPanel, false, false);
        }
        else
        {
            // Keeps the saved index inside the current image count. With 3 images, index 3 becomes
            // 0; with no image views the count is 0, so any index becomes 0.
            if (m_currentImageIndex >= getImageDownloadCount())
                m_currentImageIndex = 0;

            if (m_cameraImageViews != null)
            {
                LinearLayout cameraViewContainer = view.findViewById(R.id.camera_image_view_container);
                if (cameraViewContainer != null)
                {
                    for (ImageView imageIt : m_cameraImageViews)
                    {
                        // The retained image views may still sit in the previous view's container,
                        // and a view can have only one parent, so each is detached before being
                        // added to the new container.
                        ViewGroup parent = (ViewGroup) imageIt.getParent();
                        if (parent != null)
                            parent.removeView(imageIt);

                        cameraViewContainer.addView(imageIt);
                    }
                }
            }
        }

        ImageButton cycleImagesButton = view.findViewById(R.id.cycle_image_button);
        if (cycleImagesButton != null)
        {
            cycleImagesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleCycleTimer();
                }
            });
        }

        ListView listView = view.findViewById(R.id.data_fields_list_view);

        // buildStationDataFields always sets this, so the guard only matters if onCreateView ever
        // ran without it.
        if (m_topFields == null)
            m_topFields = new ArrayList<>();

        // The list given to the constructor only feeds ArrayAdapter's internal list; rows come
        // from the list set through setDataFields.
        m_dataFieldAdapter = new RwisDataFieldAdapter(m_topFields);

        ArrayList<EssField> fieldArray = m_showTopFieldsOnly ? m_topFields : m_allDataFields;
        m_dataFieldAdapter.setDataFields(fieldArray, m_showTopFieldsOnly);

        listView.setAdapter(m_dataFieldAdapter);

        // Without station data the single extra row reads "no data", so no toggle is attached.
        if (m_stationReport.stationHasData())
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Only the extra last row toggles the list. With 3 top fields getCount is 4,
                    // so a tap at position 3 switches to all fields.
                    if (position == m_dataFieldAdapter.getCount() - 1)
                    {
                        m_showTopFieldsOnly = !m_showTopFieldsOnly;

                        ArrayList<EssField> updatedFields = m_showTopFieldsOnly ? m_topFields : m_allDataFields;
                        m_dataFieldAdapter.setDataFields(updatedFields, m_showTopFieldsOnly);
                        // setDataFields only swaps the reference, so the list must be told to
                        // redraw here.
                        m_dataFieldAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        final TextView lastUpdatedView = view.findViewById(R.id.last_updated_timestamp_view);

        if (m_stationReport.stationHasData())
        {
            // The date is formatted in the time zone named by the events_origintimezone resource.
            String timeZone = getActivity().getString(R.string.events_origintimezone);
            String formattedTime = EventReportViewHelper.getStringForDate(m_stationReport.getDataLastUpdatedTimestamp(), timeZone, false, true);
            String updateTimeText = getString(R.string.rwis_last_updated) + " " + formattedTime;
            lastUpdatedView.setText(updateTimeText);
        }
        else
            lastUpdatedView.setText("");

        final TextView disclaimerWebView = view.findViewById(R.id.disclaimer_webview);

        String disclaimerUrl = getActivity().getApplicationContext().getString(R.string.rwis_disclaimerurl);
        // Builds an HTML anchor; LinkMovementMethod below is what makes the link respond to taps
        // in a TextView.
        String linkText = "<a href = \""+ disclaimerUrl + "\">Disclaimer</a> ";

        disclaimerWebView.setText(Html.fromHtml(linkText));
        disclaimerWebView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (m_stationReport.getNearbyCamera() == null)
            return;

        // Skips the camera request when a retained instance already holds image views from an
        // earlier fetch.
        if (m_cameraImageViews == null)
            m_stationReport.getNearbyCamera().updateNonCurrentViews(getActivity(), this);

        // Assumes the host activity is RwisAlbumActivity; only the page currently on screen starts
        // cycling.
        RwisAlbumActivity albumActivity = (RwisAlbumActivity) getActivity();
        if (this == albumActivity.getCurrentItemFragment())
            startCycleTimer();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Moves to the next image and reapplies visibility, so a restarted page shows one image
        // view rather than stale states.
        if (m_stationReport.getNearbyCamera() != null)
            cycleImage();
    }

    @Override
    public void onDestroy()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Destroying RwisAlbumItemFragment. Image Views will be cleared.");

        // Unregisters in case the camera fetch is still pending, so a late result is not delivered
        // to a destroyed fragment.
        if (m_stationReport.getNearbyCamera() != null)
            m_stationReport.getNearbyCamera().removeListener(this);

        if (m_cycleImageTimer != null)
        {
            // Cancelling the Timer ends its thread; tasks already posted to the Handler find a
            // null or cleared image list, which cycleImage handles.
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        if (m_cameraImageViews != null)
        {
            // Drops each image view's bitmap before the list is discarded.
            for (ImageView imageView : m_cameraImageViews)
                imageView.setImageBitmap(null);

            m_cameraImageViews.clear();
            m_cameraImageViews = null;
        }

        super.onDestroy();
    }

    @Override
    public void onHideInAlbum()
    {
        super.onHideInAlbum();
        // Restores the header and panels without animation, so a page hidden with its overlays
        // tapped away returns fully shown.
        setCompleteViewVisible(true, false);
    }

    // Internal Methods -- Setup Methods

    private void buildStationDataFields()
    {
        // Setup Top Fields First
        ArrayList<String> topFieldNames = m_stationReport.getTopFields();
        // Example: top names [A, C] and data [A, B, C, D] give top fields [A, C] and all fields
        // [A, C, B, D]. The contains check compares by EssField.equals, so a field matching a top
        // field is not listed twice. A null data list leaves only the top fields.
        m_topFields = new ArrayList<>();

        for (String name : topFieldNames)
        {
            EssField field = m_stationReport.findFieldWithName(name);
            if (field != null)
                m_topFields.add(field);
        }

        // Setup All Data Fields -- top fields first.
        ArrayList<EssField> dataFields = m_stationReport.getStationReportDataList();
        m_allDataFields = new ArrayList<>();

        m_allDataFields.addAll(m_topFields);

        if (dataFields != null)
        {
            for (EssField dataField : dataFields)
            {
                if (!m_topFields.contains(dataField))
                    m_allDataFields.add(dataField);
            }
        }
    }

    // Internal Methods -- Cycle Images

    public void toggleCycleTimer()
    {
        // Called from the cycle button; the timer field alone decides whether it starts or stops.
        if (m_cycleImageTimer == null)
            startCycleTimer();
        else
            stopCycleTimer();
    }

    @Override
    public void startCycleTimer()
    {
        // Does nothing while a timer already runs, so repeated calls never stack timers. The first
        // tick comes one camera_cycle_duration after the start, then one every duration, in
        // milliseconds. The Handler binds to the calling thread's looper, so this must be called
        // on a looper thread such as the main thread.
        if (m_cycleImageTimer == null)
        {
            int maxDuration = getResources().getInteger(R.integer.camera_cycle_duration);
            Handler handler = new Handler();

            m_cycleImageTimer = new Timer();
            CycleImageTimerTask cycleImageTimerTask = new CycleImageTimerTask(handler, this);
            m_cycleImageTimer.schedule(cycleImageTimerTask, maxDuration, maxDuration);

            Drawable stopIcon = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_stop);
            ImageButton cycleImagesButton = getCycleImagesButton();

            if (cycleImagesButton != null)
                cycleImagesButton.setImageDrawable(stopIcon);
        }
    }

    @Override
    public void stopCycleTimer()
    {
        // Resets the button icon to "start" even when no timer was running.
        if (m_cycleImageTimer != null)
        {
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        Drawable startIcon = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_start);
        ImageButton cycleImagesButton = getCycleImagesButton();

        if (cycleImagesButton != null)
            cycleImagesButton.setImageDrawable(startIcon);
    }

    public void cycleImage()
    {
        // Advances and wraps the index. With 3 images at index 2 it becomes 3, then wraps to 0;
        // with no images it ends at 0.
        int downloadCount = getImageDownloadCount();
        m_currentImageIndex++;

        if (m_currentImageIndex >= downloadCount)
            m_currentImageIndex = 0;

        if (m_cameraImageViews != null)
        {
            // Every view except the current one is set GONE, so at most one image shows.
            for (int imageIt = 0; imageIt < m_cameraImageViews.size(); imageIt++)
            {
                ImageView imageView = m_cameraImageViews.get(imageIt);

                if (imageIt == m_currentImageIndex)
                    imageView.setVisibility(View.VISIBLE);
                else
                    imageView.setVisibility(View.GONE);
            }

            // Re-evaluates whether the cycle button should show, since the image count may have
            // changed.
            setupCycleButton();
        }

        TextView titleText = getTitleTextView();
        if (titleText != null)
            titleText.setText(getTitleText());
    }

    // Fetchable Listener Methods

    @Override
    public void onFetchableUpdate(Fetchable who, Object what)
    {
        // Only the station's nearby camera is handled; updates from any other Fetchable are
        // ignored.
        if (who == m_stationReport.getNearbyCamera())
        {
            List<CameraView> cameraViews = m_stationReport.getNearbyCamera().getImageViewsForAlbum();
            // Replaces the list with one new image view per camera view, in the order
            // getImageViewsForAlbum returns them.
            m_cameraImageViews = new ArrayList<>(cameraViews.size());

            for (CameraView cameraImageSource : cameraViews)
            {
                // Each new view starts GONE and is added to the container only if the fragment's
                // view exists; otherwise onCreateView attaches it later.
                ImageView cameraImageView = createImageView();
                m_cameraImageViews.add(cameraImageView);

                Uri baseImageAsUri = Uri.parse(cameraImageSource.getUrl());

                // Loads each image with no disk cache; the loading drawable shows during the load
                // and the unavailable drawable on failure.
                Glide.with(getContext())
                        .load(baseImageAsUri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.image_loading)
                        .error(R.drawable.image_unavailable)
                        .into(cameraImageView);
            }

            // The new image count may be smaller than the saved index, so it is wrapped to 0
            // before use.
            if (m_currentImageIndex >= m_cameraImageViews.size())
                m_currentImageIndex = 0;

            // Guards the get call, which would fail on an empty list when the camera has no views.
            if (!m_cameraImageViews.isEmpty())
                m_cameraImageViews.get(m_currentImageIndex).setVisibility(View.VISIBLE);

            setupCycleButton();

            // One result is enough, so the fragment stops listening after the first update.
            m_stationReport.getNearbyCamera().removeListener(this);
        }
    }

    private ImageView createImageView()
    {
        // Built with the application context rather than the activity.
        ImageView imageView = new ImageView(getActivity().getApplicationContext());
        imageView.setImageResource(R.drawable.image_loading);
        imageView.setVisibility(View.GONE);

        // Fills the container in both directions; FIT_CENTER with adjusted bounds keeps the
        // image's aspect ratio.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(params);

        LinearLayout container = getCameraImageViewContainer();
        if (container != null)
            container.addView(imageView);

        // Tapping an image hides or shows the header, list and footer with a fade, leaving the
        // image view itself visible.
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setCompleteViewVisible(!m_isHeaderVisible, true);
            }
        });

        return imageView;
    }

    @Override
    public void onFetchableFailure(Fetchable who, int what)
    {
        // Logs the error code and stops listening; the camera panel keeps whatever it showed
        // before.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera for station failed. Error code is " + what);

        if (who == m_stationReport.getNearbyCamera())
            m_stationReport.getNearbyCamera().removeListener(this);
    }

    // Convenience Functions

    private String getTitleText()
    {
        // Formats as "route: name", for example route "I-80" and name "Summit" give "I-80:
        // Summit".
        StringBuilder builder = new StringBuilder();

        builder.append(m_stationReport.getLocation().getRouteId()).append(": ");
        builder.append(m_stationReport.getName());

        return builder.toString();
    }

    /**
     * Returns null before the view is created or after it is destroyed; callers check for that.
     */
    private TextView getTitleTextView()
    {
        TextView titleTextView = null;
        View view = getView();

        if (view != null)
            titleTextView = view.findViewById(R.id.album_view_title);

        return titleTextView;
    }

    /**
     * Returns null without a view, which lets createImageView run before onCreateView.
     */
    private LinearLayout getCameraImageViewContainer()
    {
        LinearLayout linearLayout = null;
        View view = getView();

        if (view != null)
            linearLayout = view.findViewById(R.id.camera_image_view_container);

        return linearLayout;
    }

    /**
     * Returns null without a view; the timer and setup methods check for that before changing the
     * icon or visibility.
     */
    private ImageButton getCycleImagesButton()
    {
        ImageButton imageButton = null;
        View view = getView();

        if (view != null)
            imageButton = view.findViewById(R.id.cycle_image_button);

        return imageButton;
    }

    private int getImageDownloadCount()
    {
        // Counts created image views, not finished downloads; null counts as zero.
        return (m_cameraImageViews != null ? m_cameraImageViews.size() : 0);
    }

    /**
     * Cycling needs at least two images, so with 0 or 1 the button is hidden.
     */
    private void setupCycleButton()
    {
        ImageButton cycleImagesButton = getCycleImagesButton();
        if (cycleImagesButton != null)
        {
            if (getImageDownloadCount() < 2)
                cycleImagesButton.setVisibility(View.GONE);
            else
                cycleImagesButton.setVisibility(View.VISIBLE);

            // Image views are added to the layout after the button, so it is raised to stay drawn
            // and tappable above them.
            if (cycleImagesButton.getVisibility() == View.VISIBLE)
                cycleImagesButton.bringToFront();
        }
    }

    /**
     * Defaults to shown; kept across view recreation of the retained fragment and read by
     * onCreateView and by image taps.
     */
    private boolean m_isHeaderVisible = true;

    /**
     * Records the state before touching views, so onCreateView can apply it when no view exists
     * yet. Each child is looked up by id and skipped if the layout lacks it; the camera panel and
     * image views are not touched.
     */
    private void setCompleteViewVisible(boolean visible, boolean animate)
    {
        m_isHeaderVisible = visible;

        View v = getView();

        if (v != null)
        {
            View album_header = v.findViewById(R.id.album_header);
            if (album_header != null)
                setViewVisible(album_header, visible, animate);

            View temperatureView = v.findViewById(R.id.temperature_view_title);
            if (temperatureView != null)
                setViewVisible(temperatureView, visible, animate);

            View leftPanel = v.findViewById(R.id.rwis_album_left_panel);
            if (leftPanel != null)
                setViewVisible(leftPanel, visible, animate);

            View dataFieldsListView = v.findViewById(R.id.data_fields_list_view);
            if (dataFieldsListView != null)
                setViewVisible(dataFieldsListView, visible, animate);

            View disclaimerWebView = v.findViewById(R.id.disclaimer_webview);
            if (disclaimerWebView != null)
                setViewVisible(disclaimerWebView, visible, animate);

            View lastUpdatedTimestampView = v.findViewById(R.id.last_updated_timestamp_view);
            if (lastUpdatedTimestampView != null)
                setViewVisible(lastUpdatedTimestampView, visible, animate);

            View footerView = v.findViewById(R.id.album_footer);
            if (footerView != null)
                setViewVisible(footerView, visible, animate);
        }
    }

    /**
     * Sets a view VISIBLE or GONE, optionally with a fade.
     */
    private void setViewVisible(View viewToFade, boolean visible, boolean animate)
    {
        int visibility = (visible ? View.VISIBLE : View.GONE);

        if (animate)
        {
            int animResource = (visible ? R.anim.fade_in : R.anim.fade_out);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), animResource);

            // Fading in, the view must be visible first for the animation to be seen. Fading out,
            // GONE is set only when the animation ends, via the listener; setting it now would cut
            // the fade.
            if (visible)
                viewToFade.setVisibility(visibility);
            else
                animation.setAnimationListener(new ChangeVisibilityOnCompleteAnimationListener(viewToFade, visibility));

            viewToFade.startAnimation(animation);
        }
        else
            viewToFade.setVisibility(visibility);
    }

    // Data Field Adapter Class

    private class RwisDataFieldAdapter extends ArrayAdapter<EssField>
    {
        /**
         * List shown by the rows; the list that setDataFields last gave replaces the one from the
         * constructor.
         */
        private ArrayList<EssField> m_dataFields;
        /**
         * True while the short list is shown, making the extra row read "show more" rather than
         * "show less".
         */
        private boolean m_showMoreButton;

        RwisDataFieldAdapter(ArrayList<EssField> dataFields)
        {
            // Resource id 0 is never used because getView inflates its own row layout.
            super(getActivity(), 0, dataFields);
            m_dataFields = dataFields;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.rwis_list_item, parent, false);

            EssField dataField = getItem(position);
            TextView fieldNameView = view.findViewById(R.id.rwis_station_field_name);
            TextView valueView = view.findViewById(R.id.rwis_station_value);
            ImageView alertLabelView = view.findViewById(R.id.rwis_alert_label);

            // Padding depends only on whether a camera exists, and each row sets it afresh because
            // recycled row views carry the last row's padding.
            if (m_stationReport.getNearbyCamera() != null)
            {
                alertLabelView.setPadding(convertDPtoPX(4), convertDPtoPX(4), convertDPtoPX(4), convertDPtoPX(4));
                fieldNameView.setPadding(convertDPtoPX(4), convertDPtoPX(8), convertDPtoPX(4), convertDPtoPX(8));
                valueView.setPadding(convertDPtoPX(0), convertDPtoPX(8), convertDPtoPX(4), convertDPtoPX(8));
            }
            else
            {
                alertLabelView.setPadding(convertDPtoPX(44), convertDPtoPX(4), convertDPtoPX(4), convertDPtoPX(4));

                // Fields that are part of an alert get less left padding, since the alert icon precedes them.
                int leftPadding = dataField != null && m_stationReport.isFieldPartOfAlert(dataField) ? 4 : 44;
                fieldNameView.setPadding(convertDPtoPX(leftPadding), convertDPtoPX(8), convertDPtoPX(4), convertDPtoPX(8));
                valueView.setPadding(convertDPtoPX(0), convertDPtoPX(8), convertDPtoPX(44), convertDPtoPX(8));
            }

            // A null item marks the extra last row, which is either the show more/less toggle or
            // the no-data notice.
            if (dataField != null)
            {
                fieldNameView.setText(dataField.getDisplayName());
                fieldNameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                valueView.setText(dataField.getConvertedDisplayValue());

                // Bold text and the alert icon mark fields tied to a station alert; the else
                // branch resets both, since a recycled row may have been an alert row.
                if (m_stationReport.isFieldPartOfAlert(dataField))
                {
                    alertLabelView.setImageResource(R.drawable.rwis_alert);
                    alertLabelView.setVisibility(View.VISIBLE);
                    fieldNameView.setTypeface(Typeface.DEFAULT_BOLD);
                    valueView.setTypeface(Typeface.DEFAULT_BOLD);
                    CrcLogger.LOG_INFO(LOG_TAG, "Setting alert icon for field " + dataField.getName());
                }
                else
                {
                    alertLabelView.setVisibility(View.GONE);
                    fieldNameView.setTypeface(Typeface.DEFAULT);
                    valueView.setTypeface(Typeface.DEFAULT);
                }
            }
            else if (m_stationReport.stationHasData())
            {
                // Labels the row with the opposite of the current mode, so the short list offers
                // "show more".
                fieldNameView.setText(m_showMoreButton ?
                        getActivity().getString(R.string.rwis_show_more_data) :
                        getActivity().getString(R.string.rwis_show_less_data));
                fieldNameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
                valueView.setText("");
                fieldNameView.setTypeface(Typeface.DEFAULT);
            }
            else if (!m_stationReport.stationHasData())
            {
                fieldNameView.setText(getActivity().getString(R.string.rwis_no_data_available));
                fieldNameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                valueView.setText("");
                fieldNameView.setTypeface(Typeface.DEFAULT);
            }

            return view;
        }

        @Override
        public int getCount()
        {
            // Example: 3 fields give 4 rows; a null list still gives 1 row.
            int count = (m_dataFields != null ? m_dataFields.size() : 0);
            count++; // One extra row for the show more/less or no-data entry.
            return count;
        }

        @Override
        public EssField getItem(int position)
        {
            // Any position past the list returns null, which getView treats as the extra row.
            if (m_dataFields != null && position < m_dataFields.size())
                return m_dataFields.get(position);
            else
                return null;
        }

        /**
         * Only swaps the list and mode; the caller must call notifyDataSetChanged for the list to
         * redraw.
         */
        void setDataFields(ArrayList<EssField> dataFields, boolean withMoreButton)
        {
            m_dataFields = dataFields;
            m_showMoreButton = withMoreButton;
        }

        private int convertDPtoPX(int dp)
        {
            // Rounds to the nearest pixel: 4 dp at density 2.625 gives 10.5 + 0.5 = 11.0, so 11
            // px.
            return (int)(dp * getActivity().getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
