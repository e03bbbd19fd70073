/*
 * Handles paging in a rest area album whose pages differ by type, looked up per position in the
 * adapter's item type map. Image pages run cycling content and map pages receive the activity's
 * shared map fragment. All other pages get only the base hide/show step. Every path first detaches
 * the shared map from whichever page holds it, so it can move to another container.
 */
package crc.carsapp.listeners;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.restAreas.RestAreaAlbumItemMapFragment;
import crc.carsapp.modules.restAreas.RestAreaAlbumItemType;
import crc.carsapp.modules.restAreas.RestAreaAlbumPagerAdapter;

public class OnRestAreaAlbumScrollListener extends OnAlbumViewScrollListener
{
	private static final String LOG_TAG = "OnRAAlbumScrollListener";

	private RestAreaAlbumPagerAdapter m_restAreaAlbumPagerAdapter;

	public OnRestAreaAlbumScrollListener(AlbumActivity albumActivity,
	                                     RestAreaAlbumPagerAdapter pagerAdapter)
	{
		super(albumActivity, pagerAdapter);
		m_restAreaAlbumPagerAdapter = pagerAdapter;
	}

	@Override
	public void onPageSelected(int position)
	{
		RestAreaAlbumItemType adapterItem =
				m_restAreaAlbumPagerAdapter.getRestAreaAlbumItemTypeMap().get(position);
		// CLOSED and any other type take the same path: base handling, then removing the map.
		switch (adapterItem)
		{
			case IMAGES:
				handleImagesFragment(position);
				break;
			case MAP:
				handleMapItemFragment(position);
				break;
			case CLOSED:
				super.onPageSelected(position);
				removeMapFragmentFromParent();
				break;
			default:
				super.onPageSelected(position);
				removeMapFragmentFromParent();
				break;
		}
	}

	private void handleMapItemFragment(int position) {
		// Make sure to hide/reset the child map fragment
		super.onPageSelected(position);

		// Detaching first lets setMapFragment find the map unadded and add it to this page's
		// container.
		removeMapFragmentFromParent();

		// Show the mapfragment in the map view
		RestAreaAlbumItemMapFragment mapFragment =
				(RestAreaAlbumItemMapFragment) m_pagerAdapter.getRegisteredFragment(position);
		if (mapFragment != null) {
			CrcLogger.LOG_INFO(LOG_TAG, "Setting map fragment inside onPageSelected");
			mapFragment.setMapFragment(m_albumActivity.getMapFragment());
		}

	}

	private void removeMapFragmentFromParent()
	{
		// Remove the map fragment from this container
		SupportMapFragment mapFragment = m_albumActivity.getMapFragment();

		Fragment parentFragment = mapFragment.getParentFragment();
		// Acts only when the map sits inside a page fragment; executePendingTransactions applies
		// the removal immediately instead of on a later pass.
		if (parentFragment != null && mapFragment.isAdded())
		{
			CrcLogger.LOG_INFO(LOG_TAG, "Removing map fragment inside onPageSelected");
			FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
			fragmentManager.beginTransaction().remove(mapFragment).commit();
			fragmentManager.executePendingTransactions();
		}
	}

	private void handleImagesFragment(int position) {
		removeMapFragmentFromParent();
		// The previous page is cast to the cycling interface only when it was an IMAGES page,
		// since other page types need not implement it. For example, going from MAP page 1 to
		// IMAGES page 0 skips the stop, hides page 1, shows page 0 and starts its timer.
		if (m_restAreaAlbumPagerAdapter.getRestAreaAlbumItemTypeMap().get(m_selectedIndex)
				== RestAreaAlbumItemType.IMAGES)
		{
			// Stop the cycle timer on the previous fragment (if applicable)
			AlbumItemFragmentWithCyclingContent prevFragment =
					(AlbumItemFragmentWithCyclingContent) m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
			if (prevFragment != null)
			{
				prevFragment.stopCycleTimer();
			}
		}

		// Runs after the stop, because super replaces m_selectedIndex, which the check above reads
		// as the previous page.
		super.onPageSelected(position);

		// Start the cycle timer on the fragment (if applicable)
		AlbumItemFragmentWithCyclingContent currFragment =
				(AlbumItemFragmentWithCyclingContent) m_pagerAdapter.getRegisteredFragment(position);
		if (currFragment != null)
		{
			currFragment.startCycleTimer();
		}
	}
}
