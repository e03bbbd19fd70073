/*
 * Moves the activity's single SupportMapFragment onto the newly selected album page. After the
 * base hide/show step, the map is removed from whichever page fragment holds it. It is then handed
 * to the new page's MapAlbumItemFragment, which adds it to its own container.
 */
package crc.carsapp.listeners;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.fragments.MapAlbumItemFragment;

public class OnMapAlbumScrollListener extends OnAlbumViewScrollListener
{
	private static final String LOG_TAG = OnMapAlbumScrollListener.class.getSimpleName();

	public OnMapAlbumScrollListener(AlbumActivity albumActivity,
	                                ModelCollectionAlbumPagerAdapter pagerAdapter)
	{
		super(albumActivity, pagerAdapter);
	}

	@Override
	public void onPageSelected(int position)
	{
		// Make sure to hide/reset the child map fragment
		super.onPageSelected(position);

		SupportMapFragment mapFragment = m_albumActivity.getMapFragment();

		Fragment parentFragment = mapFragment.getParentFragment();
		// A parent fragment and the added state mean the map is attached to a page. Executing
		// pending transactions applies the removal now, so setMapFragment finds the map unadded
		// and can add it again.
		if (parentFragment != null && mapFragment.isAdded())
		{
			CrcLogger.LOG_INFO(LOG_TAG, "Removing map fragment inside onPageSelected");
			FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
			fragmentManager.beginTransaction().remove(mapFragment).commit();
			fragmentManager.executePendingTransactions();
		}

		MapAlbumItemFragment fragment =
				(MapAlbumItemFragment) m_pagerAdapter.getRegisteredFragment(position);
		if (fragment != null)
		{
			CrcLogger.LOG_INFO(LOG_TAG, "Setting map fragment inside onPageSelected");
			fragment.setMapFragment(mapFragment);
		}
	}
}
