package crc.carsapp.modules.imageWithLocation;

import android.content.Intent;
import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnCyclingContentAlbumViewScrollListener;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

/**
 * Activity that allows the user to browse a collection of ImageWithLocation instances.
 */
public class ImageWithLocationAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {

    /** Identifier for logging messages */
    private static final String LOG_TAG = "ImageWithLocationAlbumActivity";

    /** Intent key used to fetch ID of the selected image when starting the Activity */
    public static final String IMAGE_WITH_LOCATION_ALBUM_SELECTED_ID_KEY = "selectedId";

    /**
     * Callback that is executed once this Activity has been completely created
     * @param savedInstanceState - Previously saved instance bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrcLogger.LOG_INFO(LOG_TAG, "Creating the Image With Location Album");
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent();
        String selectedId = myIntent.getStringExtra(IMAGE_WITH_LOCATION_ALBUM_SELECTED_ID_KEY);

        // Shared data is looked up by this activity's class name, so the caller must store the
        // collection under that exact key before starting it.
        Object sharedData = SharedDataWrapper.getInstance().getData(getClass().getName());
        ImageWithLocationCollection cameraCollection = null;
        // Anything missing or of another type falls back to an empty collection, which leads to
        // the error dialog below.
        if (sharedData != null && sharedData instanceof ImageWithLocationCollection) {
            cameraCollection = (ImageWithLocationCollection) sharedData;
        }
        else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Can't open album with null image collection");
            cameraCollection = new ImageWithLocationCollection();
        }

        List<ImageWithLocation> cameraModels = cameraCollection.getAllModels();

        // The pager is set up only with at least one image and a non-empty selected id; otherwise
        // the user gets a dialog that closes the album.
        if ((cameraModels.size() > 0) && (selectedId != null) && (!selectedId.isEmpty())) {
            ImageWithLocationAlbumPagerAdapter imageAdapter = new ImageWithLocationAlbumPagerAdapter(getSupportFragmentManager(), cameraCollection);
            m_viewPager.setAdapter(imageAdapter);
            m_viewPager.addOnPageChangeListener(new OnCyclingContentAlbumViewScrollListener(this, imageAdapter));

            // If no model matches the id, the pager stays on its first page; the first match wins
            // when ids repeat.
            for (int cIndex = 0; cIndex < cameraModels.size(); cIndex++) {
                if (selectedId.equals(cameraModels.get(cIndex).getId())) {
                    // False skips the scroll animation so the album opens directly on the chosen
                    // image.
                    m_viewPager.setCurrentItem(cIndex, false);
                    break;
                }
            }
        }
        else {
            // Present an error dialog if there are no images or no selected image to display
            DialogMessageData errorMessageData = new DialogMessageData();
            errorMessageData.setTitle(getResources().getString(R.string.cannot_load_image_with_location_album_title));
            errorMessageData.setDetailMessage(getResources().getString(R.string.cannot_load_image_with_location_album_body));
            UserMessageDialogFragment messageDialog = UserMessageDialogFragment.newInstance(errorMessageData);
            messageDialog.setListener(this);
            messageDialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }

        CrcLogger.LOG_INFO(LOG_TAG, "Finished creating the Camera Album");
    }

    /**
     * Callback that is executed when the user responds to our error dialog
     * @param requestCode - Request code identifying the dialog window being cleared
     * @param userInput - True if user tapped positive button
     */
    @Override
    public void onUserMessageDialogResult(int requestCode, boolean userInput) {
        // Any answer to the error dialog, positive or not, closes the album.
        closeAlbum(null);
    }

    /**
     * Callback that is executed when this Activity is about to be destroyed - we need to make sure
     * all listeners on m_viewPager get cleared
     */
    @Override
    public void onDestroy() {
        // Listeners are cleared before the superclass teardown so the scroll listener holding this
        // activity and adapter is not kept alive.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }
}
