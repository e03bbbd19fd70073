/*
 * Shows plow location presentations as a swipeable album beside a fixed map. onCreate takes the
 * presentation collection from SharedDataWrapper, keyed by this class's name, builds the pager
 * adapter and its scroll listener, and opens the page whose presentation id matches the intent
 * extra. If the collection is empty or no id was passed, it shows a dialog, and any answer to that
 * dialog closes the album.
 */
package crc.carsapp.modules.snowplows.album;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.modules.snowplows.collections.PlowLocationPresentationCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class PlowLocationPresentationAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {
    private static final String LOG_TAG = "PlowLocationPresentationAlbumActivity";

    public static final int PLOW_LOCATION_PRESENTATION_ALBUM_ACTIVITY_REQUEST_CODE = 17;
    /**
     * Intent extra key holding the presentation id of the page to open first.
     */
    public static final String PLOW_LOCATION_ALBUM_SELECTED_ID_KEY = "selectedId";

    @Override
    public SupportMapFragment getMapFragment() {
        // Created once, with every gesture and control disabled so the map cannot be moved, and
        // retained across configuration changes.
        if (m_mapFragment == null){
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
    public Fragment getCurrentItemFragment() {
        int currentIndex = m_viewPager.getCurrentItem();
        // The cast assumes the adapter set in onCreate; the result is null when the current page's
        // fragment is not registered.
        PlowLocationPresentationAlbumPagerAdapter adapter = (PlowLocationPresentationAlbumPagerAdapter) m_viewPager.getAdapter();
        return adapter.getRegisteredFragment(currentIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The lookup key is the runtime class name, so the collection must have been stored under
        // exactly that name.
        Object sharedData = SharedDataWrapper.getInstance().getData(this.getClass().getName());
        PlowLocationPresentationCollection presentationCollection;

        // Falling back to an empty collection keeps the adapter valid; an empty list then leads to
        // the dialog below.
        if (sharedData == null || !(sharedData instanceof PlowLocationPresentationCollection)){
            CrcLogger.LOG_WARNING(LOG_TAG, "The shared data collection is either null or not the correct type. Creating a blank collection.");
            presentationCollection = new PlowLocationPresentationCollection(new ArrayList<>(0), null, new SnowplowCollection());
        }
        else
            presentationCollection = (PlowLocationPresentationCollection) sharedData;

        PlowLocationPresentationAlbumPagerAdapter adapter = new PlowLocationPresentationAlbumPagerAdapter(getSupportFragmentManager(), presentationCollection);
        m_viewPager.setAdapter(adapter);
        // The listener holds this activity and the adapter; onDestroy clears it.
        m_viewPager.addOnPageChangeListener(new OnPlowLocationPresentationAlbumViewScrollListener(this, adapter));

        List<PlowLocationPresentationItem> presentationItems = presentationCollection.getAllModels();
        int index;
        String selectedId = intent.getStringExtra(PLOW_LOCATION_ALBUM_SELECTED_ID_KEY);

        // Example: items with ids A, B, C and extra "B" jump to page 1 without animation; an id
        // with no match leaves page 0 shown and no dialog.
        if (presentationItems.size() > 0 && selectedId != null) {
            for (index = 0; index < presentationItems.size(); index++) {
                PlowLocationPresentationItem item = presentationItems.get(index);

                if (selectedId.equals(item.getPresentationId())) {
                    m_viewPager.setCurrentItem(index, false);
                    break;
                }
            }
        }
        else{
            // Reached only when the collection is empty or the id extra is missing.
            DialogMessageData d = new DialogMessageData();
            d.setTitle(getResources().getString(R.string.cannot_load_plow_location_album_title));
            d.setDetailMessage(getResources().getString(R.string.cannot_load_plow_location_album_body));

            UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(d);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onUserMessageDialogResult(int dialogId, boolean neutralButtonPressed) {
        // Closes the album whichever button was pressed.
        closeAlbum(null);
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so the pager no longer references the listener and,
        // through it, this activity.
        m_viewPager.clearOnPageChangeListeners();

        super.onDestroy();
    }
}
