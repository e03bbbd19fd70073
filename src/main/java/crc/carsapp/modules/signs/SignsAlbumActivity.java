/*
 * Shows road signs as a swipeable album. It reuses a RoadSignCollection handed over through
 * SharedDataWrapper under this class's name, or builds a new one. The album opens at the sign
 * whose id came in the launch intent. With no signs at all, it shows a message dialog, and any
 * answer to that dialog closes the album.
 */
package crc.carsapp.modules.signs;

import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnCyclingContentAlbumViewScrollListener;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

public class SignsAlbumActivity extends AlbumActivity
        implements UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    private static final String LOG_TAG = "SignsAlbumActivity";

    /**
     * Used for opening specific album items starting from the
     * item specified by the selected id.
     */
    public static final String SIGNS_ALBUM_SELECTED_ID_KEY = "selectedId";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retrieve collection -- use a new instance if the shared
        // data is null or of the incorrect type.
        RoadSignCollection collection;
        // The shared data is looked up under this class's fully qualified name.
        Object snippetData = SharedDataWrapper.getInstance().getData(getClass().getName());
        if(snippetData != null && snippetData instanceof RoadSignCollection)
        {
            collection = (RoadSignCollection) snippetData;
        }
        else
        {
            collection = new RoadSignCollection(this);
        }

        SignsAlbumPagerAdapter mAdapter = new SignsAlbumPagerAdapter(getSupportFragmentManager(), collection);
        m_viewPager.setAdapter(mAdapter);
        // The scroll listener holds the adapter; onDestroy clears it.
        m_viewPager.addOnPageChangeListener(new OnCyclingContentAlbumViewScrollListener(this, mAdapter));

        String initialKey = getIntent().getStringExtra(SIGNS_ALBUM_SELECTED_ID_KEY);
        List<RoadSign> signs = collection.getAllModels();

        // An empty collection gets the dialog instead of a page choice.
        if (signs.size() > 0)
        {
            for (int i = 0; i < signs.size(); i++)
            {
                RoadSign currentSign = signs.get(i);
                // A null or unmatched id never equals a sign id, so the pager then stays on the
                // first page.
                if (currentSign.getId().equals(initialKey))
                {
                    // false jumps straight to the page without a scroll animation.
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }
        else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Signs Album opened, but there was no signs data. Letting user know.");
            DialogMessageData messageData = new DialogMessageData();
            messageData.setTitle(getResources().getString(R.string.cannot_load_signs_album_title));
            messageData.setDetailMessage(getResources().getString(R.string.cannot_load_signs_album_body));
            UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(messageData);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onDestroy()
    {
        // Remove the page change listeners, which hold a reference to the adapter.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @Override
    public void onUserMessageDialogResult(int requestCode, boolean isPositiveButtonPressed)
    {
        // Whichever button is pressed, the album closes.
        closeAlbum(null);
    }
}
