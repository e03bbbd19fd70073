package crc.carsapp.modules.restAreas;

import android.os.Bundle;
import android.view.ViewStub;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.restAreas.models.RestArea;

/**
 * Album page for a closed rest area, which puts a closed sign in the display container.
 */
public class RestAreaAlbumItemClosedFragment extends RestAreaAlbumItemBaseFragment {
    // region [Constants]
    private static final String LOG_TAG = "RAAlbumItemClosedFragment";

    /**
     * Arguments key for the parcelled RestArea, written by newInstance and read back in onCreate.
     */
    private static final String REST_AREA_ALBUM_ITEM_STATION_KEY = "restArea";
    // endregion / Constants /

    // region [Constructor]
    public static RestAreaAlbumItemClosedFragment newInstance( RestArea restArea ) {
        RestAreaAlbumItemClosedFragment fragment = new RestAreaAlbumItemClosedFragment();

        // Retain the fragment instance across configuration changes.
        fragment.setRetainInstance( true );

        // Construct a bundle to pass the Rest Area data to the new fragment instance.
        Bundle albumItemExtras = new Bundle( 1 );
        albumItemExtras.putParcelable( REST_AREA_ALBUM_ITEM_STATION_KEY, restArea );
        // Store the bundle as the fragment's arguments.
        fragment.setArguments( albumItemExtras );

        return fragment;
    }
    // endregion / Constructor /

    // region [Overridden Methods]
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // getArguments() must not be null, so the fragment has to be created through newInstance.
        RestArea restArea = getArguments().getParcelable( REST_AREA_ALBUM_ITEM_STATION_KEY );
        if ( restArea == null ) {
            // An empty RestArea keeps the base view code free of null checks when the argument is
            // missing.
            restArea = new RestArea();
            CrcLogger.LOG_WARNING( LOG_TAG, "Rest Area was null in onCreate()" );
        }
        m_restArea = restArea;
    }
    // endregion / Overridden Methods /

    // region [Inherited Methods]
    @Override
    public void setupDisplayContainer() {
        // Get the view stub in the base view and inflate the closed sign layout into it.
        ViewStub viewStub = (ViewStub) view.findViewById( R.id.display_container );
        viewStub.setLayoutResource( R.layout.rest_area_closed_sign );
        // A ViewStub can be inflated only once, so this method must run at most once per inflated
        // view.
        viewStub.inflate();
    }
    // endregion / Inherited Methods /
}
