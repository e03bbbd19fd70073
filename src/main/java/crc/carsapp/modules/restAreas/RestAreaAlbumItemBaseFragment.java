package crc.carsapp.modules.restAreas;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.InputStreamHelper;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.restAreas.models.RestArea.RestAreaStatusType;
import crc.carsapp.modules.restAreas.models.RestAreaAmenity;
import crc.usertripskit.collections.DrivingDirectionsRequest;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the base class for all fragment views that display rest area content. It sets up the
 * albumView header that is common to all fragment views. It is also the java script interface that
 * is used by the web view control to interact with the Java code.
 *
 * @see    RestAreaAlbumActivity
 * @see    RestAreaAlbumItemClosedFragment
 *
 * @depends - R.id.album_view_title                  (R.id)
 * @depends - R.id.album_line                        (R.id)
 * @depends - R.id.album_view_status                 (R.id)
 * @depends - R.string.distance_text_format          (R.string)
 *
 */

public abstract class RestAreaAlbumItemBaseFragment
    extends AlbumItemFragment implements Fetchable.FetchableListener
{
    // region [Constants]
    private static final String LOG_TAG = "RAAlbumItemBaseFragment";

    /**
     * These settings are passed to loadDataWithBaseURL when the info panel HTML asset is loaded.
     */
    private static final String WEBVIEW_MIME_TYPE = "text/html";
    private static final String WEBVIEW_TEXT_ENCODING = "utf-8";
    // endregion / Constants /

    // region [Members]
    // The "view" member stores the root layout for the Fragment. It makes it possible to get
    // references to the other views that are managed by the fragment
    protected View view;
    // The rest area data that this view will display.
    protected RestArea m_restArea;
    /// The distance, in meters, between the rest area and user's current location.
    private double m_distanceFromUserLocation;
    // Flag to indicate whether the album header is viewable.
    protected boolean m_isHeaderVisible = true;
    // endregion / Members /

    // region [Properties]
    /**
     * The {@link RestArea} object to be managed by this instance of a {@link Fragment}.
     *
     * @return The rest area data that the view is displaying.
     */
    public RestArea getRestArea() {
        return m_restArea;
    }

    // endregion / Properties /

    // region [Abstract Methods]
    /**
     * All subclasses have to override this method so they can add the appropriate layout element depending on
     * if the view is of a closed or open Rest Area type.
     */
    public abstract void setupDisplayContainer();
    // endregion / Abstract Methods /

    // region [Public Methods]
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the base view of the fragment. This view has placeholders for all the content parts.
        view = inflator.inflate(R.layout.rest_area_album_item_base, container, false);

        // Set the background color depending on if the Rest Area is open.
        int backgroundColorID = m_restArea.isOpen()
                ? R.color.album_background_rest_area_open
                : R.color.album_background_rest_area_closed;
        // m_restArea must already be set, by the subclass's onCreate, before the view is created.
        view.setBackgroundResource(backgroundColorID);

        // Initialize all the content into the view.
        setupHeaderView();
        // Each of these setup steps reads view, so none of them may run before the inflate above.
        setupHeaderBar();
        setupCameraPanel();
        setupInfoPanel();
        setupDisclaimerFooter();

        return(view);
    }
    // endregion / Public Methods /

    // region [Private Methods]
    /**
     * This method is called by the <code>onCreateView</code> method. It initializes the header
     * bar, icon, and description for the albumView. It is outside of the webview so no need
     * to send it as arguments to the webview.
     */
    private void setupHeaderView() {
        // Set the background color for the fragment's header.
        View header = view.findViewById( R.id.rest_area_album_header );
        header.setBackgroundResource( R.color.rest_area_album_header_background );

        // See if the header should be visible or not.
        header.setVisibility( m_isHeaderVisible ? View.VISIBLE : View.GONE );

        // Display the disclaimer layout if the Rest Area is private.
        RelativeLayout disclaimerLayout = (RelativeLayout) view.findViewById( R.id.disclaimer_layout );
        if (m_restArea.isPrivate()) {
            disclaimerLayout.setVisibility( View.VISIBLE );
            ImageButton questionBtn = (ImageButton) view.findViewById( R.id.question_button );
            questionBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    new AlertDialog.Builder( getContext() )
                            .setTitle( R.string.rest_area_private_alert_dialog_title )
                            .setMessage( R.string.rest_area_private_alert_dialog_message )
                            .setNeutralButton( R.string.rest_area_private_action_title, null )
                            .show();
                }
            });


        } else {
            disclaimerLayout.setVisibility(View.GONE);
        }
        // Set the top header Icon
        RestAreaStatusType statusType = m_restArea.getStatus();
        ImageView iconView = (ImageView)view.findViewById(R.id.header_icon);
        // Get the image that displays the icon representing its status.
        String resourceName = m_restArea.getIconName(statusType);
        // getIdentifier returns 0 when no drawable has that name.
        int iconResId = getContext().getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
        iconView.setImageResource(iconResId);

        // Set the top header Album View Title
        TextView titleView = view.findViewById( R.id.album_view_title );
        titleView.setText(m_restArea.getTitle());


        // Set the top header flame icon
        ImageView flameIconView = view.findViewById(R.id.flame_icon);
        // The flame view is hidden only when the flag is false; otherwise the layout's own
        // visibility is left as it is.
        if (m_restArea.shouldShowFlame()) {
            flameIconView.setImageResource( R.drawable.rest_area_flame );
        } else {
            flameIconView.setVisibility(View.GONE);
        }

        // Set the top header Album View Status
        TextView statusView = view.findViewById( R.id.album_view_status );
        statusView.setText(m_restArea.getStatusText( statusType ));
        statusView.setTextColor(ContextCompat.getColor(getContext() , getStatusColor(statusType)));
    }


    /**
     * Returns -1 for any status not listed here, and callers pass that result straight to
     * ContextCompat.getColor, so every new status type needs a case.
     */
    private int getStatusColor(RestAreaStatusType statusType) {
        int colorID = -1;

        switch ( statusType ) {
            case STATIC_REST_AREA_OPEN:
            case STATIC_PARKING_LOT_OPEN:
            case STATIC_PRIVATE_REST_AREA_OPEN:
            case DYNAMIC_REST_AREA_OPEN:
            case DYNAMIC_PARKING_LOT_OPEN:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN:
                colorID = R.color.rest_area_open_status;
                break;

            case DYNAMIC_REST_AREA_OPEN_BUSY:
            case DYNAMIC_PARKING_LOT_OPEN_BUSY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY:
                colorID = R.color.rest_area_open_busy_status;
                break;

            case DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY:
                colorID = R.color.rest_area_open_low_availability_status;
                break;

            case STATIC_REST_AREA_CLOSED:
            case STATIC_PARKING_LOT_CLOSED:
            case STATIC_PRIVATE_REST_AREA_CLOSED:
            case DYNAMIC_REST_AREA_CLOSED:
            case DYNAMIC_PARKING_LOT_CLOSED:
            case DYNAMIC_PRIVATE_REST_AREA_CLOSED:
                colorID = R.color.rest_area_closed_status;
                break;

            default:
                break;
        }

        return colorID;
    }

    /**
     * This method sets up the CaRS "line separator" colored bar at the top of the album item view.
     * It does it by setting the background color of the album view title bar. It is outside of the
     * webview so no need to send it as arguments to the webview.
     */
    private void setupHeaderBar() {
        // Get the status line.
        TextView statusLine = view.findViewById( R.id.album_line );

        // Set the background color of the status line. The color depends on the status of the Rest Area.
        RestAreaStatusType statusType = m_restArea.getStatus();
        statusLine.setBackgroundColor(ContextCompat.getColor(getContext() , getStatusColor(statusType)));
    }

    /**
     * This method sets up the rest area "camera panel", which is whatever is going to be displayed
     * as the main attraction on the album item, followed by the rest area's status message. For
     * <em>closed</em> rest areas, this is a static image of a closed rest area sign.
     */
    private void setupCameraPanel() {
        // Set up the display container.
        setupDisplayContainer();

        // Set up the rest area's status message.
        setupTvStatusMessage();
    }

    /**
     * This method sets up the text view that shows the rest area's status message.
     */
    private void setupTvStatusMessage() {
        // Get the text view.
        TextView statusMessageTextView = view.findViewById( R.id.status_message_text_view );

        // Set up the status message depending on whether there is content.
        if ( m_restArea.isStatusMessageEmpty() ) {
            // The view is hidden rather than left blank so that it takes up no layout space.
            statusMessageTextView.setVisibility( View.GONE );
        } else {
            statusMessageTextView.setText( m_restArea.getStatusMessage() );
            statusMessageTextView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * This method sets up the rest area "information panel", which is the webview that displays
     * the info for the album: amenities and additional info.
     */
    private void setupInfoPanel() {
        // Get the web view that shows the information.
        WebView infoPanel = view.findViewById( R.id.rest_area_info_web_view );

        // JavaScript is required for this instance of WebView. Set it to be enabled.
        infoPanel.getSettings().setJavaScriptEnabled(true);

        // Set up the JavaScript interface.
        infoPanel.addJavascriptInterface(this, "Android");

        // Set a WebViewClient so we can know when the view is ready;
        infoPanel.setWebViewClient( new WebViewClient() {
            /**
             * Notification sent by the {@link WebView} when it finishes loading a page.
             *
             * @param view The {@link WebView} object that has completed its loading.
             * @param url The URL that was loaded or attempted to load (unused).
             */
            @Override
            public void onPageFinished( WebView view, String url ) {
                // The template functions exist only after the page has loaded, so filling the
                // template has to wait for this callback.
                executeJavascriptInWebview( view );
            }
        } );

        // Set up the HTML.
        loadDataInWebView( infoPanel );
    }
    /**
     * This method sets up the album disclaimer footer for open rest areas that do not have any images.
     */

    private void setupDisclaimerFooter() {
        // See if there is a disclaimer message that should be displayed in this fragment.
        TextView disclaimerFooter = (TextView)view.findViewById( R.id.disclaimer_footer );
        if (m_restArea.isOpenButNoImages()) {
            disclaimerFooter.setText( getResources().getText( R.string.rest_area_satellite_view_disclaimer_text) );
        }
        else {
            disclaimerFooter.setVisibility( View.GONE );
        }
    }

    /**
     * This method fills the web view's template with the amenities and additional info content,
     * sets its background color and updates the distance UI.
     *
     * @param webView The web view that finished loading.
     */
    private void executeJavascriptInWebview(WebView webView)
    {
        // The fragment can be detached by the time the page finishes loading; in that case nothing
        // is pushed into the page.
        Context context = getActivity();

        if (context != null )
        {
            JSONArray dynamicStaticContent = new JSONArray();

            // Create the amenities and additional info JSON objects to serialize
            try
            {
                // Add the amenities only if there are some.
                if ( !m_restArea.getAmenities().isEmpty() )
                {
                    // The amenities block is added only when the list is non-empty, so the
                    // template then gets just one section.
                    JSONObject amenities = new JSONObject();
                    amenities.put( "title", m_restArea.getAmenityHeader() );

                    JSONArray amenityItems = new JSONArray();
                    for ( RestAreaAmenity amenity : m_restArea.getAmenities() )
                    {
                        JSONObject amenityObj = new JSONObject();
                        amenityObj.put( "label", amenity.getLabel() );
                        // Each icon path is the icon_base_path string plus "/restAreas/amenities/"
                        // plus the amenity's file name.
                        String iconPath = context.getString( R.string.icon_base_path ) + "/restAreas/amenities/" + amenity.getIconFilename();
                        amenityObj.put( "icon", iconPath );
                        amenityItems.put( amenityObj );
                    }
                    amenities.put( "items", amenityItems );
                    dynamicStaticContent.put( amenities );
                }

                // Create the object for the "Additional Information" header for the content in the
                // HTML template.
                JSONObject information = new JSONObject();
                information.put( "title", m_restArea.getAdditionalInfoHeader() );

                // Set up the display distance data.
                information.put( "displayDistanceUI", m_restArea.getDisplayDistance() );

                JSONArray infoItems = new JSONArray();
                List<Pair<String, String>> infoList = m_restArea.getAdditionalInfoList( getContext() );
                if ( !infoList.isEmpty() )
                {
                    // First item pair in the list is never given to the template as a list item.
                    // Add the first item pair to the "information" object.
                    information.put( "label", infoList.get( 0 ).first );
                    information.put( "value", infoList.get( 0 ).second );

                    // If there are additional items after the first item, build them properly and save to
                    // the "information" object.
                    if ( infoList.size() > 1 ) {
                        for ( Pair<String, String> info : infoList.subList( 1, infoList.size() ) ) {
                            JSONObject infoObj = new JSONObject();
                            infoObj.put( "label", info.first );
                            infoObj.put( "value", info.second );
                            infoItems.put( infoObj );
                        }
                        information.put( "items", infoItems );
                    }
                }

                dynamicStaticContent.put( information );
            }
            catch ( JSONException ex )
            {
                // If the JSON cannot be built, whatever sections are already complete are still
                // sent to the template, which may mean an empty array.
                CrcLogger.LOG_ERROR( LOG_TAG, "Error serializing static content data as JSON text\n" + ex );
            }

            // Build the template for the "static content" view.
            webView.loadUrl( "javascript:fillTemplate(" + dynamicStaticContent.toString() + ")" );

            // Set the web view's background color programatically.
            int backgroundColor;
            if ( m_restArea.isOpen() ) {
                backgroundColor = ContextCompat.getColor(context, R.color.white);
            } else {
                backgroundColor = ContextCompat.getColor(context, R.color.album_background_rest_area_closed);
            }

            // Get the hexadecimal string for the color and ensure the alpha channel is non-existent.
            String overrideColorText = String.format("#%06X", ( 0xFFFFFF & backgroundColor ));
            webView.loadUrl( "javascript:setBackgroundColor(\"" + overrideColorText + "\")" );

            // The distance is pushed after fillTemplate, which suggests the template has to exist
            // before the distance can be shown.
            updateDistanceUI(webView);
        }
        else
        {
            CrcLogger.LOG_WARNING( LOG_TAG, "Context is null. Cannot update distance ui and other elements." );
        }
    }

    /**
     * This method calls a JS function in the webview to update the distance.
     * @param webView The WebView, or null to look it up in the fragment's view.
     */
    private void updateDistanceUI(WebView webView) {
        // A null argument means this was called from a fetch callback, so the web view is looked
        // up from the inflated layout.
        if (webView == null && view != null) {
            webView = (WebView)view.findViewById( R.id.rest_area_info_web_view );
        }

        if (webView == null) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        // Argument we'll send to function in webview.
        String callArg;

        // Was a valid distance reported?
        if (m_distanceFromUserLocation > 0.0) {
            String distanceFormat = context.getString( R.string.distance_text_format );
            // The format receives the distance in miles, converted from the stored meters.
            callArg = String.format(distanceFormat, GeoUtils.getMilesFromMeters(m_distanceFromUserLocation));
        } else {
            // Use '0' when no valid distance is known.
            callArg = "0";
        }
        // The argument sits inside double quotes in the script, so the formatted string must never
        // contain a double quote.
        webView.loadUrl( "javascript:updateDistanceUI(\"" + callArg + "\")" );
    }

    /**
     * This method loads the appropriate HTML content into the WebView.
     *
     * @param infoPanel The webview with the information about the restArea to be loaded.
     */
    private void loadDataInWebView(WebView infoPanel) {
        // Get the HTML file that defines the layout for the web view.
        String htmlLayout;
        try {
            // The stream is not closed here.
            InputStream htmlStream = getActivity().getAssets().open( "restAreaInfoPanel.html" );
            htmlLayout = InputStreamHelper.getStringFromInputStream( htmlStream );
            infoPanel.loadDataWithBaseURL( "file://", htmlLayout, WEBVIEW_MIME_TYPE, WEBVIEW_TEXT_ENCODING, null );
        } catch ( IOException ex ) {
            CrcLogger.LOG_ERROR( LOG_TAG, "Could not load HTML for static content item view\n" + ex );
        }
    }

    /**
     * This method is called to notify the receiver that it received new data from a Fetchable object. In this
     * implementation, the method receives parsed driving directions data that is between the user's current
     * location and the current rest area that is displayed in the fragment instance.
     * <p/>
     * The method assumes that the passed-in object is of the type {@linkplain GoogleUserTrip}. It will do a type-check
     * on it, and log an error if the type is wrong.
     *
     * @param fetchable The object that the controller is calling the method
     * @param fetchableObject A parsed model that was the result of the call to
     *                        {@linkplain Fetchable#fetch(Context)}.
     */
    @Override
    public void onFetchableUpdate( Fetchable fetchable, Object fetchableObject ) {
        // Assume that the passed-in object is a driving directions object. If it isn't, log an
        // error and get out.
        if ( !( fetchableObject instanceof GoogleUserTrip ) ) {
            CrcLogger.LOG_ERROR( LOG_TAG, "Fetchable update is " + ( ( fetchableObject == null ) ? "empty" : "not GoogleUserTrip" ) );
            return;
        }

        // Grab the distance between the user's current location and the item displayed in the view.
        m_distanceFromUserLocation = ( (GoogleUserTrip) fetchableObject ).getDistanceMeters();

        // Log an error if the distance was invalid.
        if ( m_distanceFromUserLocation != -1 ) {
            updateDistanceUI( null );
        } else {
            CrcLogger.LOG_ERROR( LOG_TAG, "Google User Trip returned an invalid distance" );
        }
    }

    @Override
    public void onFetchableFailure( Fetchable fetchable, int failureCode ) {
        // This content item has no further action to take except logging the pertinent info.
        CrcLogger.LOG_ERROR( LOG_TAG, "Fetch of driving directions failed. Error code is " + failureCode );
    }

    @Override
    public void onShowInAlbum() {
        super.onShowInAlbum();
        // A distance that is already known is not fetched again each time the page is shown.
        if ( m_distanceFromUserLocation <= 0 ) {
            requestUserLocation( false );
        }
    }

    /**
     * This method requests the user's last known location from the activity's location client.
     *
     * @param shouldDisplayNotFoundAlert Whether to alert the user when the location could not be found.
     */
    public void requestUserLocation( final boolean shouldDisplayNotFoundAlert ) {
        // This assumes the fragment is attached to a RestAreaAlbumActivity, and the work always
        // runs on the UI thread.
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Cast the activity to a restarea album activity.
                RestAreaAlbumActivity activity = (RestAreaAlbumActivity) getActivity();

                // Grab the location client and then get its location.
                GoogleApiClient locationClient = activity.getLocationClient();
                Location userLocation = null;
                try {
                    // Without location permission this throws SecurityException, and the result is
                    // then treated as no location.
                    userLocation = LocationServices.FusedLocationApi.getLastLocation( locationClient );
                } catch ( SecurityException ex ) {
                    CrcLogger.LOG_ERROR( LOG_TAG, "Unable to determine location as user has not granted permission" );
                }

                // If we got the location, request user's distance from the current rest area.
                if ( userLocation != null ) {
                    requestUserDistanceFromCurrentRestArea( userLocation );
                } else if ( shouldDisplayNotFoundAlert ) {
                    String dlgMsg = getResources().getString( R.string.cannot_find_location_body );
                    // From Android M the message uses a format with the app's name filled in.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        dlgMsg = String.format( Locale.US, getResources().getString( R.string.cannot_find_location_body_android_m ), getResources().getString( R.string.app_name ) );
                    }

                    // Display an alert dialog telling the user that their location could not be found.
                    new AlertDialog.Builder( activity )
                            .setTitle( R.string.cannot_find_location_title )
                            .setMessage( dlgMsg )
                            .setPositiveButton( R.string.cannot_find_location_button, null )
                            .show();
                }
            }
        });
    }
    // endregion / Private Methods /

    // region [User Distance Retrieval Methods]
    /**
     * This method requests the driving distance between the user's location and the rest area that
     * is currently being viewed by the fragment.
     * <p/>
     * The result is delivered to {@link #onFetchableUpdate(Fetchable, Object)}, which extracts the
     * total driving distance from the driving directions object.
     *
     * @param userLocation The user's current location.
     */
    private void requestUserDistanceFromCurrentRestArea( Location userLocation ) {
        CrcLogger.LOG_INFO( LOG_TAG, "Attempting to determine distance of current item from user's current location." );

        RestAreaAlbumActivity activity = (RestAreaAlbumActivity) getActivity();

        // Turn the user's current location into a Google object, then request the driving path between
        // the user's current location and the rest area.
        LatLng userLatLng = new LatLng( userLocation.getLatitude(), userLocation.getLongitude() );
        // The API key comes from string resources and is passed to the directions request.
        String serverKey = activity.getResources().getString( R.string.google_maps_places_api_key );
        DrivingDirectionsRequest request = new DrivingDirectionsRequest( serverKey );
        request.setOriginLatLng( userLatLng );
        request.setDestinationLocation( m_restArea.getPosition() );

        // Set this current instance as the receiver of the results of the route fetch.
        request.addListener( this );

        // Start the fetch; it may throw an IllegalStateException.
        try {
            // A fetch that cannot start is logged, and the distance stays unknown.
            request.fetch( activity );
        } catch ( IllegalStateException ex ) {
            CrcLogger.LOG_ERROR( LOG_TAG, "Error fetching user distance from content item" );
        }
    }
    // endregion / User Distance Retrieval Methods /
}
