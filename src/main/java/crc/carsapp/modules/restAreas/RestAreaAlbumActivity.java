package crc.carsapp.modules.restAreas;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnRestAreaAlbumScrollListener;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

/**
 * This activity pages through rest areas taken from the shared data store under its own class
 * name, optionally opening on the one whose ID arrives in the intent extra, and closes itself if
 * that dialog is dismissed.
 */
@SuppressWarnings("unused")
public class RestAreaAlbumActivity extends AlbumActivity
    implements UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    // region [Constants]
    private static final String LOG_TAG = "RestAreaAlbumActivity";
    /**
     * Intent extra key for the rest area ID to open on; a value of -1 or no extra opens on the
     * first page.
     */
    public static final String REST_AREA_ALBUM_SELECTED_ID_KEY = "selectedId";
    // endregion [Constants]

    // region [Public Methods]
    @Override

    // region [Overridden methods]
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Grab the Intent in case we were passed a selected Rest Area ID.
        Intent intent = getIntent();

        // Get the rest area collection from the shared data store.
        RestAreaCollection restAreas;
        // The collection is looked up by this class's name, so whoever launches the album must
        // store it under that exact key.
        Object obj = SharedDataWrapper.getInstance().getData( getClass().getName() );
        if ( obj != null && obj instanceof RestAreaCollection ) {
            restAreas = (RestAreaCollection) obj;
        } else {
            // An empty collection stands in for missing or wrongly typed data, so the code below
            // never deals with null and the empty case shows the error dialog.
            restAreas = new RestAreaCollection();
        }

        // Create the fragment adapter and add it to the view pager.
        RestAreaAlbumPagerAdapter pagerAdapter = new RestAreaAlbumPagerAdapter( getSupportFragmentManager(), restAreas );
        // The adapter has to be set before the selected page is chosen, because setCurrentItem
        // needs the adapter's page count.
        m_viewPager.setAdapter( pagerAdapter );
        m_viewPager.addOnPageChangeListener( new OnRestAreaAlbumScrollListener( this, pagerAdapter ) );

        // See if we were told to open with a specific restarea.
        int selectedId = intent.getIntExtra( REST_AREA_ALBUM_SELECTED_ID_KEY, -1 );
        // Without a selected ID the album stays on page 0, and no empty-data dialog is shown even
        // when there are no rest areas.
        if ( selectedId == -1 ) {
            return;
        }

        // Find the selected rest area in the collection and scroll to that page.
        List<RestArea> allRestAreas = restAreas.getAllModels();
        // When the ID matches no rest area, the pager simply stays on the first page.
        if ( allRestAreas.size() > 0 ) {
            for ( int ii = 0; ii < allRestAreas.size(); ii++ ) {
                if ( selectedId == allRestAreas.get( ii ).getId() ) {
                    // Jumping without animation means the pages in between are not scrolled
                    // through.
                    m_viewPager.setCurrentItem( ii, false );
                    break;
                }
            }
        } else {
            // The list of rest areas was empty. Log it and let the user know there was a problem.
            CrcLogger.LOG_INFO(LOG_TAG, "Rest Area Album opened, but there was no rest area data. Letting user know.");
            // Construct the parameters for the dialog.
            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setTitle(getResources().getString(R.string.cannot_load_rest_area_album_title) );
            dialogMessageData.setDetailMessage( getResources().getString( R.string.cannot_load_rest_area_album_body ) );

            // Create the dialog to display.
            UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance( dialogMessageData );
            // The activity listens for the result so that dismissing the dialog closes the album.
            dialogFragment.setListener( this );
            dialogFragment.show( getSupportFragmentManager(), "UserMessageDialogFragment" );
        }
    }

    /**
     * Clearing the listeners keeps the pager from calling back into the scroll listener, which
     * holds this activity and adapter, while the activity is being torn down.
     */
    @Override
    protected void onDestroy() {
        // Remove the page change listeners before the activity is destroyed.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    /**
     * Once the location client connects, only the page showing now asks for a distance, and it
     * does so quietly, without a not-found alert.
     */
    @Override
    public void onConnected( Bundle connectionHint ) {
        super.onConnected( connectionHint );

        // Let the album item view know it can request the user's location.
        RestAreaAlbumItemBaseFragment albumItemFragment = (RestAreaAlbumItemBaseFragment) getCurrentItemFragment();
        if ( albumItemFragment != null ) {
            albumItemFragment.requestUserLocation( false );
        }
    }

    /**
     * Every dialog result closes the album, whichever button was pressed.
     */
    @Override
    public void onUserMessageDialogResult( int requestCode, boolean buttonPressed ) {
        // Close the album when the user dismisses the message dialog telling them the data
        // could not be loaded.
        closeAlbum( null );
    }
    // endregion / Overridden methods /

    /**
     * This method retrieves the {@linkplain SupportMapFragment map fragment} that is used to show the user the
     * selected rest area's position, but all controls are disabled.
     *
     * @return The map fragment that shows the position of the selected rest area.
     */
    @Override
    public SupportMapFragment getMapFragment() {
        // The fragment is created lazily, once per activity instance, and is reused on later
        // calls.
        if ( m_mapFragment == null ) {
            // Initialize the Google map using a set of map options where everything is disabled.
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.compassEnabled( false );
            mapOptions.rotateGesturesEnabled( false );
            mapOptions.scrollGesturesEnabled( false );
            mapOptions.tiltGesturesEnabled( false );
            mapOptions.zoomControlsEnabled( false );
            mapOptions.zoomGesturesEnabled( false );
            // Hybrid imagery is shown, and with every gesture and control turned off the map stays
            // fixed on the rest area.
            mapOptions.mapType( GoogleMap.MAP_TYPE_HYBRID );

            // Use the options instance to construct the map fragment instance and save it to a member
            // variable.
            m_mapFragment = SupportMapFragment.newInstance( mapOptions );

            // Retain the map fragment instance across configuration changes.
            m_mapFragment.setRetainInstance( true );
        }
        return m_mapFragment;
    }
    // endregion / Public Methods /
}
