/*
 * Shows an album page with a map centred on one rest area and a marker chosen by the area's
 * status. In onResume the page takes a shared SupportMapFragment from AlbumActivity and adds it to
 * its own map container through the child fragment manager. It then sets up the map
 * asynchronously: configureMap clears the map, moves the camera to the rest area and adds the
 * marker. It retries after 100 ms whenever the container has no width yet or the camera move
 * throws. The zoom buttons animate the same map in or out.
 */
package crc.carsapp.modules.restAreas;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.modules.restAreas.models.RestArea;

/**
 * Displays the map view in the album for a given rest area.
 *
 */
public class RestAreaAlbumItemMapFragment extends RestAreaAlbumItemBaseFragment {

    private static final String LOG_TAG = "RAAlbumItemMapFragment";
    /**
     * Argument key shared by newInstance and onCreate.
     */
    private static final String REST_AREA_ALBUM_ITEM_STATION_KEY = "restArea";
    /**
     * Tag under which the map fragment is added to the child fragment manager.
     */
    private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";
    /**
     * The map fragment this page shows. It is null until setMapFragment is called, and
     * configureMap and the zoom listener do nothing while it is null.
     */
    private SupportMapFragment m_mapFragment;

    public static RestAreaAlbumItemMapFragment newInstance(RestArea restArea) {
        RestAreaAlbumItemMapFragment fragment = new RestAreaAlbumItemMapFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        args.putParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY, restArea);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate((savedInstanceState));

        // Missing arguments fall back to an empty RestArea, so later calls on m_restArea do not
        // hit null.
        RestArea restArea = getArguments().getParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY);
        if (restArea == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Rest Area was null in onCreate()");
            restArea = new RestArea();
        }

        m_restArea = restArea;
    }

    @Override
    public void setupDisplayContainer() {

        // Inflates the map layout into the display stub; the zoom buttons and the map container
        // only exist after this.
        ViewStub stub = (ViewStub) view.findViewById(R.id.display_container);

        stub.setLayoutResource(R.layout.rest_area_map);
        stub.inflate();

        // hook up the zoom buttons
        ZoomInOutClickListener zoomClickListener = new ZoomInOutClickListener();
        // One listener serves both zoom buttons and picks the zoom direction by view id.
        ImageButton zoomButton = (ImageButton) view.findViewById(R.id.map_zoom_in_btn);
        zoomButton.setOnClickListener(zoomClickListener);

        zoomButton = (ImageButton) view.findViewById(R.id.map_zoom_out_btn);
        zoomButton.setOnClickListener(zoomClickListener);
    }

    public void onResume() {
        super.onResume();

        // The hosting activity must be an AlbumActivity, or this cast throws.
        final AlbumActivity activity = (AlbumActivity) getActivity();
        final Fragment currentFragment = activity.getCurrentItemFragment();

        // A page without a map takes the shared one only when it is the page currently shown, and
        // a page that already had a map fetches it again from the activity. In the remaining case
        // m_mapFragment is null, so configureMap returns at once.
        if (m_mapFragment == null && this == currentFragment) {
            CrcLogger.LOG_INFO(LOG_TAG, "Setting Map Fragment from within onResume()");
            setMapFragment(activity.getMapFragment());
        } else if (m_mapFragment != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "RESETTING Map Fragment from within onResume()");
            setMapFragment(activity.getMapFragment());
        } else {
            configureMap();
        }
    }

    /**
     * Adds the map fragment only if it is not already added, then stores it, even when it is null,
     * and sets up the map.
     */
    public void setMapFragment(SupportMapFragment mapFragment) {
        if (mapFragment != null && !mapFragment.isAdded()) {
            CrcLogger.LOG_INFO(LOG_TAG, "Adding the map view to the current view");

            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction()
                    .add(R.id.mapview_container, mapFragment, MAP_FRAGMENT_TAG)
                    .commit();
            // Runs the add now rather than later, so the map fragment is attached before
            // configureMap asks it for the map.
            fm.executePendingTransactions();
        }

        m_mapFragment = mapFragment;

        configureMap();
    }

    /**
     * Needs both the map fragment and this page's view; without either it returns and waits for a
     * later call.
     */
    void configureMap() {

        final View view = getView();

        if (m_mapFragment == null || view == null) {
            return;
        }

        // map fragment was added to the view
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                final View viewContainer = view.findViewById(R.id.mapview_container);

                // A width of zero means the container has not been laid out yet, so setup is
                // retried later instead of moving the camera.
                if (viewContainer.getWidth() == 0) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Returning");
                    configureAfterDelay();
                    return;
                }

                // A camera move that throws one of the three caught exceptions is logged to both
                // loggers and retried after 100 ms; the camera centres on the rest area at zoom
                // level 16.
                try {
                    Log.d(LOG_TAG, "Attemp to display the map");
                    // Clearing first removes the marker left by an earlier run, so a retry or a
                    // resume does not stack markers.
                    map.clear();

                    // center the map on the rest area
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(m_restArea.getPosition(), 16.0f));
                } catch (NullPointerException e) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Null Pointer Exception\n" + e);
                    Log.e(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Null Pointer Exception\n" + e);
                    configureAfterDelay();
                } catch (IllegalStateException e) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal State Exception\n" + e);
                    Log.e(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal State Exception\n" + e);
                    configureAfterDelay();
                } catch (IllegalArgumentException e) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal Argument Exception\n" + e);
                    Log.e(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal Argument Exception\n" + e);
                    configureAfterDelay();
                }

                // Runs after the try block whether or not the camera move failed; the clear in the
                // retry removes this marker again.
                addMarkerToMap(map);
            }
        });
    }

    /**
     * The icon name depends on the rest area's status and is looked up by name among the app's
     * drawables, so each status icon needs a drawable with exactly that name.
     */
    private void addMarkerToMap(GoogleMap map) {
        RestArea.RestAreaStatusType restAreaStatus = m_restArea.getStatus();

        // set the appropriate marker icon
        String markerIconName = m_restArea.getIconName(restAreaStatus);

        final int resId = getResources().getIdentifier(markerIconName,
                "drawable", getContext().getPackageName());
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(resId);

        // Anchor 0.5, 0.5 centres the icon on the rest area's position.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(m_restArea.getPosition())
                .icon(markerIcon).anchor(0.5f, 0.5f);


        map.addMarker(markerOptions);
    }

    /**
     * Schedules configureMap 100 ms later on the calling thread's looper; each failed attempt
     * schedules the next one.
     */
    private void configureAfterDelay() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                configureMap();
            }
        };

        final Handler h = new Handler();
        h.postDelayed(runnable, 100);
    }

    /**
     * Clicks are ignored until a map fragment is set, and clicks from other views return without a
     * camera update.
     */
    public class ZoomInOutClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (m_mapFragment == null) {
                return;
            }

            CameraUpdate cameraUpdate;

            switch (v.getId()) {
                case R.id.map_zoom_in_btn:
                    cameraUpdate = CameraUpdateFactory.zoomIn();
                    break;
                case R.id.map_zoom_out_btn:
                    cameraUpdate = CameraUpdateFactory.zoomOut();
                    break;
                default:
                    return;
            }

            // The chosen zoom step is animated once the map is available.
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    map.animateCamera(cameraUpdate);
                }
            });
        }
    }
}
