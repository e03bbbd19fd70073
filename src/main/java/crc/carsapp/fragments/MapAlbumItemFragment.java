package crc.carsapp.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;

/**
 * An abstract {@code AlbumItemFragment} that shows a map.
 */
public abstract class MapAlbumItemFragment extends AlbumItemFragment
{
	private static final String LOG_TAG = MapAlbumItemFragment.class.getSimpleName();

	protected static final String SHOULD_HIDE_MAP_KEY = "shouldHideMap";

	private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";

	public static final double MAP_MINIMUM_METER_SPAN = 25749.5;

	/**
	 * The MapFragment that we should show on this MapFragmentAlbumItem. If this is null, then nothing should be shown.
	 */
	protected SupportMapFragment m_mapFragment;

	/**
	 * Whether or not the map fragment should be hidden. This can be set by passing the appropriate parameter into this
	 * AlbumItemFragment's arguments.
	 */
	protected boolean m_shouldHideMap;

	/**
	 * Sets the map fragment to display and configures the map.
	 *
	 * @param mapFragment The SupportMapFragment to display.
	 */
	public void setMapFragment(SupportMapFragment mapFragment)
	{
		// Check whether map should be hidden
		if (m_shouldHideMap)
		{
			// When hidden, m_mapFragment stays unset and configureMap is not called.
			return;
		}

		// A map fragment that is already added somewhere is not added again; it is only recorded
		// and configured.
		if (mapFragment != null && !mapFragment.isAdded())
		{
			CrcLogger.LOG_INFO(LOG_TAG, "Adding the map view to the current view");
			// We need to move the map fragment into this fragment
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.mapview_container, mapFragment, MAP_FRAGMENT_TAG).commit();
			// Executed at once so the map fragment is attached before configureMap runs below.
			fragmentManager.executePendingTransactions();
		}

		// May store null, which subclasses must handle in configureMap.
		m_mapFragment = mapFragment;

		configureMap();
	}

	/**
	 * Configures the map to reflect the elements inside this AlbumItemFragment. Implementers of this method must
	 * <b>NOT</b> assume that the map exists. Check that {@code m_mapFragment} isn't null and returns a map before
	 * attempting to configure the map.
	 */
	protected abstract void configureMap();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Check whether the AlbumItemFragment's arguments specify to hide the map
		Bundle args = getArguments();
		// getArguments must be non-null; a fragment created without arguments throws here.
		m_shouldHideMap = args.getBoolean(SHOULD_HIDE_MAP_KEY, false);
	}

	/**
	 * Sets or resets the map fragment from the containing AlbumActivity when this fragment resumes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		AlbumActivity activity = (AlbumActivity) getActivity();

		/**
		 * - Determine if this is the current fragment
		 * - if so set the map fragment
		 * - if not then RESET the map fragment on the Activity to ensure that we don't have a child map fragment
		 * 		that has had it's map torn down
		 */

		Fragment currentItemFragment = activity.getCurrentItemFragment();

		// Only the page currently shown takes the shared map fragment when it has none yet.
		if (m_mapFragment == null && this == currentItemFragment)
		{
			CrcLogger.LOG_INFO(LOG_TAG, "Setting Map Fragment from within onResume()");
			// We need to set the map fragment
			setMapFragment(activity.getMapFragment());
		}
		else if (m_mapFragment != null)
		{
			// Reset the map fragment
			CrcLogger.LOG_INFO(LOG_TAG, "RESETTING Map Fragment from within onResume()");
			setMapFragment(activity.getMapFragment());
		}
		else
		{
			// Pages that are not current and hold no map still get configured, with m_mapFragment
			// null.
			configureMap();
		}
	}

	protected void configureAfterDelay()
	{
		final Runnable configure = new Runnable() {
			@Override
			public void run() {
				configureMap();
			}
		};

		// Run the configuration 100ms  later
		android.os.Handler handler = new Handler();
		// The Handler binds to the calling thread's looper, so this must be called from a thread
		// with a looper, normally the main thread.
		handler.postDelayed(configure, 100);
	}

	public class ZoomInOutClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (m_mapFragment == null)
			{
				return;
			}

			// Determine the zoom cameraUpdate
			final CameraUpdate cameraUpdate;
			switch (v.getId())
			{
				case R.id.map_zoom_in_btn:
					cameraUpdate = CameraUpdateFactory.zoomIn();
					break;
				case R.id.map_zoom_out_btn:
					cameraUpdate = CameraUpdateFactory.zoomOut();
					break;
				default:
					// Clicks from views other than the two zoom buttons are ignored.
					return;
			}

			// Animate the zoom
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap)
				{
					googleMap.animateCamera(cameraUpdate);
				}
			});
		}
	}
}
