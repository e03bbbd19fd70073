/*
 * Adds cycle-timer control to album paging: the page being left stops cycling and the newly
 * selected page starts cycling, around the base hide/show handling. Every registered fragment must
 * implement AlbumItemFragmentWithCyclingContent, or the casts throw ClassCastException.
 */
package crc.carsapp.listeners;

import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;

public class OnCyclingContentAlbumViewScrollListener extends OnAlbumViewScrollListener
{
	public OnCyclingContentAlbumViewScrollListener(AlbumActivity albumActivity, ModelCollectionAlbumPagerAdapter pagerAdapter)
	{
		super(albumActivity, pagerAdapter);
	}

	@Override
	public void onPageSelected(int position)
	{
		// Stop the cycle timer on the previous fragment (if applicable)
		AlbumItemFragmentWithCyclingContent fragment =
				(AlbumItemFragmentWithCyclingContent) m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
		if (fragment != null)
		{
			fragment.stopCycleTimer();
		}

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
