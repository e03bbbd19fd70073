/*
 * Shows one static content item as an album page. The page holds a WebView loaded from a bundled
 * HTML template, which is filled through JavaScript with the item's info sections, background
 * colour and distance. It also holds an optional map centred on the item with a marker. The
 * distance comes from the last known location of the activity's location client: a
 * driving-directions fetch runs to the item, and its trip distance in meters is kept in
 * m_distanceFromUserLocation and pushed into the page. The location lookup starts when the page is
 * shown in the album, when the activity connects, or when page script calls the "Android" bridge.
 */
package crc.carsapp.modules.staticContent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.InputStreamHelper;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.carsapp.modules.staticContent.models.StaticContentItemInfoSection;
import crc.carsapp.util.ImageCache;
import crc.usertripskit.collections.DrivingDirectionsRequest;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static Content Album Activity Item Fragment
 *
 * Fragment that handles management of specific static content album item
 */
public class StaticContentAlbumItemFragment extends MapAlbumItemFragment implements Fetchable.FetchableListener {

    private static final String LOG_TAG = "StaticContentAlbumItem";

    /**
     * This is the argument key under which newInstance stores the parcelable item that onCreate
     * reads back.
     */
    private static final String STATIC_CONTEXT_ALBUM_ITEM_FRAGMENT_ITEM_KEY = "item";
    private static final String WEBVIEW_MIME_TYPE = "text/html";
    private static final String WEBVIEW_TEXT_ENCODING = "utf-8";

    // distance from current user's location
    private double          m_distanceFromUserLocation;

    // static content item for this album fragment
    private StaticContentItem m_item;


    /* FACTORY METHODS */
    public static StaticContentAlbumItemFragment newInstance(StaticContentItem item, boolean shouldHideMap) {
        StaticContentAlbumItemFragment f = new StaticContentAlbumItemFragment();
        // Retaining the instance keeps m_item and any fetched distance across configuration
        // changes instead of rebuilding the fragment.
        f.setRetainInstance(true);

        Bundle args = new Bundle(2);
        args.putParcelable(STATIC_CONTEXT_ALBUM_ITEM_FRAGMENT_ITEM_KEY, item);
        args.putBoolean("shouldHideMap", shouldHideMap);
        f.setArguments(args);

        return f;
    }


    /* FRAGMENT */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing item is replaced by a blank StaticContentItem, so the rest of the class can
        // use m_item without null checks on the item itself.
        StaticContentItem item = (StaticContentItem)getArguments().getParcelable(STATIC_CONTEXT_ALBUM_ITEM_FRAGMENT_ITEM_KEY);
        if (item == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Item is null. Creating a blank static content item.");
            item = new StaticContentItem();
        }
        m_item = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.static_content_album_item, container, false);

        WebView webview = (WebView) root.findViewById(R.id.static_content_webview);
        // JavaScript is enabled and this fragment is exposed to the page as "Android". Page script
        // can then call the @JavascriptInterface requestUserLocation() below.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(this, "Android");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The template's script functions exist only after the page has loaded. For that
                // reason the info sections, colour and distance are injected here rather than
                // right after loading.
                executeJavascriptInWebview(view);
            }
        });

        // The load starts only after the WebViewClient is set, so onPageFinished is sure to reach
        // the client above.
        loadDataInWebview(webview);

        // handle hiding map if necessary
        if (m_shouldHideMap) {
            // With the map region gone, the WebView gets side margins from album_view_side_margin.
            // The cast assumes the WebView's parent is a LinearLayout.
            root.findViewById(R.id.map_region).setVisibility(View.GONE);

            int sideMargin = (int) getResources().getDimension(R.dimen.album_view_side_margin);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webview.getLayoutParams();
            layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
        }

        // Title
        TextView title = (TextView) root.findViewById(R.id.album_view_title);

        title.setText(m_item.getTitle());

        // header icon
        String iconName = m_item.getIconName();
        if (iconName != null) {
            ImageCache cache = ImageCache.getSharedInstance();
            // The header icon is taken only from ImageCache. Nothing is fetched here, so an icon
            // that is not cached leaves the layout's default image.
            Bitmap bitmap = cache.getImage(iconName);
            if (bitmap != null) {
                ((ImageView) root.findViewById(R.id.header_icon)).setImageBitmap(bitmap);
            }
        }

        // map zoom controls
        ZoomInOutClickListener listener = new ZoomInOutClickListener();

        // The same ZoomInOutClickListener instance handles both zoom buttons.
        ImageButton b;
        b = (ImageButton) root.findViewById(R.id.map_zoom_in_btn);
        b.setOnClickListener(listener);

        b = (ImageButton) root.findViewById(R.id.map_zoom_out_btn);
        b.setOnClickListener(listener);

        return root;
    }

    @Override
    public void onShowInAlbum() {
        // A location request runs only while no positive distance is held. Returning to a page
        // that already has a distance does not fetch again. A failed fetch leaves 0, and an
        // invalid result leaves -1; both cases retry on the next showing.
        super.onShowInAlbum();

        // a user may navigate back to the fragment after previously viewing it
        if (m_distanceFromUserLocation <= 0) {
            // request user's current location
            requestUserLocation(false);
        }
    }


    /* JAVASCRIPT CALLBACK HANDLERS */
    @JavascriptInterface
    public void requestUserLocation() {
        // alert dialog will be shown in case there is a problem
        requestUserLocation(true);
    }


    /* MY METHODS */
    public void requestUserLocation(final boolean showDialogOnFailure) {
        // simple method to acquire user's location synchronously from the location client
        // will inform the user if there is a problem
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the request is dropped.
        if (activity == null) {
            return;
        }
        // Methods called from page JavaScript run on a WebView background thread. The work is
        // therefore posted to the UI thread, where the dialog and the fetch can be started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is read again inside the Runnable because the fragment may detach
                // before it runs. The cast assumes the host is StaticContentAlbumActivity.
                StaticContentAlbumActivity a = (StaticContentAlbumActivity)getActivity();
                if (a == null) {
                    return;
                }
                GoogleApiClient locationClient = a.getLocationClient();
                Location userLocation = null;
                try {
                    // getLastLocation returns the cached fix, which can be null. A
                    // SecurityException means the location permission is missing; it is logged and
                    // also leaves userLocation null.
                    userLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                }
                catch (SecurityException ex) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
                }

                if (userLocation != null) {
                    // request driving directions from user's location to this content's location to deteremine distance
                    requestUserDistanceFromContentItem(userLocation);
                }
                else if (showDialogOnFailure) {
                    String message = getResources().getString(R.string.cannot_find_location_body);
                    // From Android M on, location permission is granted at runtime, so the message
                    // format string is filled with the app name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // let the user know that the app may be denied permission to location
                        message = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m),
                                getResources().getString(R.string.app_name));
                    }
                    // The alert is shown only when showDialogOnFailure is true. Automatic requests
                    // fail silently.
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.cannot_find_location_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.cannot_find_location_button, null)
                            .show();
                }
            }
        });

    }

    private void requestUserDistanceFromContentItem(Location userLocation) {
        CrcLogger.LOG_INFO(LOG_TAG, "Attempting to determine distance of current item from user's current location.");

        final Context context = getActivity();
        // get origin lat lng from user's current location object
        LatLng originLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        String googleApiKey = context.getResources().getString(R.string.google_maps_places_api_key);
        String googleChannelId = context.getString(R.string.google_channel_id);

        // The fetch runs from the user's fix to the item's position. This fragment is registered
        // as listener, so the trip comes back through onFetchableUpdate or onFetchableFailure.
        DrivingDirectionsRequest req = new DrivingDirectionsRequest(googleApiKey);
        req.setOriginLatLng(originLatLng);
        req.setDestinationLocation(m_item.getLatLng());
        req.setGoogleChannelId(googleChannelId);
        req.addListener(this);

        try {
            // An IllegalStateException from fetch is logged and dropped, which leaves the stored
            // distance unchanged.
            req.fetch(context);
        }
        catch (IllegalStateException ex) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error fetching user distance from content item");
        }
    }


    @Override
    protected void configureMap() {
        // A hidden map needs no camera or marker.
        if (m_shouldHideMap) {
            return;
        }

        final View fragmentView = getView();
        if (m_mapFragment != null && fragmentView != null) {
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    final int mapWidth = fragmentView.findViewById(R.id.mapview_container).getWidth();
                    // The container width is 0 until layout has run. configureAfterDelay retries
                    // later, as it also does when the map fragment or view is not yet available.
                    if (mapWidth == 0) {
                        // mapwidth is zero, so try again using delayhandler
                        CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Will try again to configure the map");
                        configureAfterDelay();
                        return;
                    }

                    // Clearing first keeps repeated configuration from stacking markers.
                    googleMap.clear();

                    // calculate zoom level for map
                    float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                    // Converts pixels to dp. For example, 1080 px at a scaledDensity of 3.0 gives
                    // 360 dp.
                    double widthInDp = mapWidth / scaledDensity;
                    final LatLng latLng = m_item.getLatLng();
                    final double defaultAreaVisibleMeters = 25749.5;
                    // GeoUtils.getZoomForMetersWide turns the 25749.5 meter span, the width in dp
                    // and the item's latitude into the value that newLatLngZoom uses as the zoom
                    // level. Despite its name, METERS_PER_DP holds that zoom.
                    final float METERS_PER_DP = (float) GeoUtils.getZoomForMetersWide(defaultAreaVisibleMeters, widthInDp, latLng.latitude);

                    // SET INITIAL CAMERA
                    CameraUpdate cUpdate = CameraUpdateFactory.newLatLngZoom(m_item.getLatLng(), METERS_PER_DP);
                    googleMap.moveCamera(cUpdate);

                    // add marker for selected place if needed
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(m_item.getLatLng());

                    // look up marker icon if available
                    String iconName = m_item.getIconName();
                    Bitmap markerIcon = null;
                    if (iconName != null) {
                        ImageCache cache = ImageCache.getSharedInstance();
                        markerIcon = cache.getImage(iconName);
                        if (markerIcon != null) {
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
                            // A cached icon is centred on the item's position. Without one, the
                            // marker keeps the default pin and anchor.
                            markerOptions.anchor(0.5f, 0.5f);
                        }
                    }

                    googleMap.addMarker(markerOptions);
                }
            });
        }
        else {
            configureAfterDelay();
        }
    }


    private void loadDataInWebview(WebView webview) {
        String html;
        AssetManager am = getActivity().getAssets();
        try {
            // The template is read from app assets on every view creation. On an IOException the
            // error is logged and nothing is loaded.
            html = InputStreamHelper.getStringFromInputStream(am.open("staticContentAmenitiesSection.html"));
            webview.loadDataWithBaseURL("file://", html, WEBVIEW_MIME_TYPE, WEBVIEW_TEXT_ENCODING, null);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Could not load HTML for static content item view\n" + e);
        }
    }

    private void executeJavascriptInWebview(WebView webview) {
        FragmentActivity context = getActivity();
        if (context != null) {
            // list of info sections as json array
            JSONArray infoSectionsJson = new JSONArray();
            try {
                // Each info section is serialized with the activity as context. A JSONException
                // ends the loop, and the sections added before the failure are still sent.
                for (StaticContentItemInfoSection curr : m_item.getInfoSections()) {
                    JSONObject json = curr.toJSON(context);
                    infoSectionsJson.put(json);
                }
            }
            catch (JSONException ex) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error serializing static content data as JSON text\n" + ex);
            }

            // The JSON array text is inserted directly as the argument of the template's
            // fillTemplate function.
            webview.loadUrl("javascript:fillTemplate(" + infoSectionsJson.toString() + ")");

            // The mask drops the alpha byte, and %06X pads to six hex digits. For example,
            // 0xFF1A2B3C becomes "#1A2B3C".
            String colorStr = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.album_background)));
            webview.loadUrl("javascript:setBackgroundColor(\"" + colorStr + "\")");

            // The distance is pushed on every page load, so a distance fetched before the page
            // finished still appears. If no distance is held, "0" is shown.
            updateDistanceUI(webview);
        }
        else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot update distance ui and other elements.");
        }
    }

    private void updateDistanceUI(WebView webview) {
        // A null argument comes from the fetch callback, which has no WebView at hand. The page's
        // own WebView is used instead, and nothing happens if the view is already gone.
        if (null == webview) {
            // fall back to the webview of this fragment's view
            View view = getView();
            if (view != null) {
                webview = (WebView) view.findViewById(R.id.static_content_webview);
            }
        }
        if(null == webview) {
            return;
        }

        // distance from user
        Context context = getActivity();
        String distanceText;
        // A positive meter value is converted to miles by GeoUtils and formatted with
        // distance_text_format. Zero and -1 both show as "0".
        if (m_distanceFromUserLocation > 0) {
            double milesFromUserLocation = GeoUtils.getMilesFromMeters(m_distanceFromUserLocation);
            distanceText = String.format(context.getString(R.string.distance_text_format), milesFromUserLocation);
        }
        else {
            distanceText = "0";
        }
        // The text is placed inside double quotes as the argument of the page's updateDistanceUI
        // function.
        webview.loadUrl("javascript:updateDistanceUI(\""+distanceText+"\")");
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object object) {
        // Any result that is not a GoogleUserTrip, including null, is logged and ignored. The
        // stored distance is left as it was.
        if (object == null || !(object instanceof GoogleUserTrip)) {
            String details = (object == null) ? "empty" : "not GoogleUserTrip";
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetchable update is " + details);
            return;
        }

        // set distance value
        GoogleUserTrip trip = (GoogleUserTrip)object;
        // The value is stored before it is checked. An invalid -1 therefore stays stored, which
        // makes onShowInAlbum request the location again next time.
        m_distanceFromUserLocation = trip.getDistanceMeters();

        if (m_distanceFromUserLocation != -1.0) {
            updateDistanceUI(null);
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Google User Trip returned an invalid distance");
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode) {
        // A failure is only logged. The distance keeps its old value, so a page without a positive
        // distance retries when it is shown again.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of driving directions failed. Error code is " + errorCode);
    }
}
