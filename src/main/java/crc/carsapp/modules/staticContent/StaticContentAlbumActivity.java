/*
 * Shows a swipeable album of static content items. onCreate reads the collection stored in
 * SharedDataWrapper under this activity's class name, or uses an empty collection, and gives it to
 * a pager adapter. It then moves the pager to the item whose id matches the "selectedId" intent
 * extra. If the collection is empty or no id was passed, a message dialog is shown instead, and
 * any result from that dialog closes the album. When the location connection comes up, the visible
 * page is asked to look up the user's location.
 */
package crc.carsapp.modules.staticContent;

import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnMapAlbumScrollListener;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

/**
 * Static Content Album Activity
 *
 * Class that handles management of album of static content items
 */
public class StaticContentAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {

    private static final String LOG_TAG = "StaticContentAlbumActivity";

    public static final String STATIC_CONTENT_ALBUM_SELECTED_ID_KEY = "selectedId";


    /* ACTIVITY */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup key is this class's fully qualified name, so the caller must store the
        // collection under that name before starting the activity. A missing value, or a value of
        // another type, falls back to an empty collection.
        Object collectionFromActivity = SharedDataWrapper.getInstance().getData(this.getClass().getName());
        StaticContentCollection collection;
        if (collectionFromActivity != null && (collectionFromActivity instanceof StaticContentCollection)) {
            collection = (StaticContentCollection)collectionFromActivity;
        }
        else {
            collection = new StaticContentCollection();
        }

        // init pager adapter
        StaticContentAlbumPagerAdapter pagerAdapter = new StaticContentAlbumPagerAdapter(getSupportFragmentManager(), collection);
        m_viewPager.setAdapter(pagerAdapter);
        // The scroll listener is built with both this activity and the adapter. onDestroy removes
        // it again.
        m_viewPager.addOnPageChangeListener(new OnMapAlbumScrollListener(this, pagerAdapter));

        List<StaticContentItem> items = collection.getAllModels();

        // get selected Id from incoming intent
        String selectedId = getIntent().getStringExtra(STATIC_CONTENT_ALBUM_SELECTED_ID_KEY);

        // set selected album item using pager adapter
        if (items.size() > 0 && selectedId != null) {
            // This is a linear search by id. The return on the first match skips the dialog
            // branch. If no item matches, the pager stays on its first page and no dialog is
            // shown.
            for (int i=0; i<items.size(); i++) {
                StaticContentItem item = items.get(i);
                if (selectedId.equals(item.getId())) {
                    m_viewPager.setCurrentItem(i, false);
                    return;
                }
            }
        }
        else {
            // no static content data available, so let the user know and close the album
            CrcLogger.LOG_INFO(LOG_TAG, "Static Content Album opened, but there was no static content data. Letting user know.");
            // This branch runs when there are no items or when selectedId is null. An album opened
            // with items but without an id therefore also shows this dialog.
            DialogMessageData messageData = new DialogMessageData();
            messageData.setTitle(getResources().getString(R.string.cannot_load_static_content_album_title));
            messageData.setDetailMessage(getResources().getString(R.string.cannot_load_static_content_album_body));
            UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(messageData);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onDestroy() {
        // Page listeners are cleared before the activity is torn down, so the listener that holds
        // this activity is not left attached to the pager.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }


    /* CONNECTION CALLBACKS */
    @Override
    public void onConnected(Bundle savedBundle) {
        super.onConnected(savedBundle);

        // The cast relies on the pager adapter building only StaticContentAlbumItemFragment pages.
        // The result is null when no page is current yet.
        StaticContentAlbumItemFragment currentItem = (StaticContentAlbumItemFragment)getCurrentItemFragment();
        if(null != currentItem) {
            // Passing false means a missing location is not reported to the user, because this
            // request starts automatically rather than from a user action.
            currentItem.requestUserLocation(false);
        }
    }

    @Override
    public void onUserMessageDialogResult(int requestCode, boolean success) {
        // Every result closes the album, whether success is true or false. The only dialog that
        // sets this listener is the no-data message.
        closeAlbum(null);
    }
}
