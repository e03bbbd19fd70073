/*
 * Shows weather station reports as swipeable album pages. onCreate takes the RwisCollection left
 * in SharedDataWrapper under this class's name, or an empty one, and gives it to a pager adapter.
 * It then jumps to the station whose id came in the intent. An empty collection instead raises a
 * message dialog whose result closes the album, and onDestroy detaches the page listener.
 */
package crc.carsapp.modules.rwis;

import android.content.Intent;
import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnCyclingContentAlbumViewScrollListener;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

public class RwisAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {
    private static final String LOG_TAG = "RwisAlbumActivity";
    public static final String RWIS_ALBUM_SELECTED_ID_KEY = "selectedId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();

        // check for handed in data
        RwisCollection collection;
        // The shared data is keyed by the class name, so the caller must store the collection
        // under that key before launching this activity.
        Object sharedObject = SharedDataWrapper.getInstance().getData(this.getClass().getName());
        if (sharedObject != null && sharedObject instanceof RwisCollection) {
            collection = (RwisCollection) sharedObject;
        }
        else {
            collection = new RwisCollection();
        }
        RwisAlbumPagerAdapter pagerAdapter = new RwisAlbumPagerAdapter(getSupportFragmentManager(), collection);
        m_viewPager.setAdapter(pagerAdapter);

        // setup gesture listener
        m_viewPager.addOnPageChangeListener(new OnCyclingContentAlbumViewScrollListener(this, pagerAdapter));

        // select the page displaying the requested content
        int selectedId = intent.getIntExtra(RWIS_ALBUM_SELECTED_ID_KEY, -1);
        // Without a selected id the method ends here, so the empty-data dialog below is reached
        // only when an id was passed.
        if (selectedId == -1) {
            return;
        }
        List<StationReport> stationReports = collection.getAllModels();
        if(stationReports.size() > 0) {
            // Stops at the first report with a matching station id; with no match, the pager stays
            // on its initial page.
            for (int i=0; i < stationReports.size(); i++ ) {
                if (selectedId == stationReports.get(i).getStationId()) {
                    // Passing false switches the page without smooth scrolling.
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }
        else {
            CrcLogger.LOG_INFO(LOG_TAG, "RWIS Album opened, but there was no weather station data. Letting user know.");
            DialogMessageData msgData = new DialogMessageData();
            msgData.setTitle(getResources().getString(R.string.cannot_load_rwis_album_title));
            msgData.setDetailMessage(getResources().getString(R.string.cannot_load_rwis_album_body));

            UserMessageDialogFragment msgFragment = UserMessageDialogFragment.newInstance(msgData);
            msgFragment.setListener(this);
            msgFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onDestroy() {
        // Remove the listener
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @Override
    public void onUserMessageDialogResult(int requestCode, boolean positive) {
        // Either button closes the album, since there is no station data to show.
        closeAlbum(null);
    }
}
