/*
 * Tracks the current album page. On each page change it refreshes the activity's previous/next
 * buttons, tells the old page's fragment it is hidden and tells the new one it is shown.
 */
package crc.carsapp.listeners;

import androidx.viewpager.widget.ViewPager;

import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;
import crc.carsapp.fragments.AlbumItemFragment;

public class OnAlbumViewScrollListener extends ViewPager.SimpleOnPageChangeListener
{
	/**
	 * Starts at 0, so the first selection hides page 0 before showing the new page.
	 */
	protected int m_selectedIndex;

	protected final AlbumActivity m_albumActivity;
	protected final AbstractAlbumPagerAdapter m_pagerAdapter;

	public OnAlbumViewScrollListener(AlbumActivity albumActivity, AbstractAlbumPagerAdapter pagerAdapter)
	{
		this.m_albumActivity = albumActivity;
		this.m_pagerAdapter = pagerAdapter;
	}

	@Override
	public void onPageSelected(int position)
	{
		m_albumActivity.setPreviousAndNextButtonVisibility();
		AlbumItemFragment previousFragment =
				m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
		if (previousFragment != null)
		{
			previousFragment.onHideInAlbum();
		}

		AlbumItemFragment selectedFragment =
				m_pagerAdapter.getRegisteredFragment(position);
		if (selectedFragment != null)
		{
			selectedFragment.onShowInAlbum();
		}

		// Stored last, so subclasses must read m_selectedIndex before calling super to reach the
		// page being left. For example, going from page 2 to page 3 hides fragment 2, shows
		// fragment 3, then stores 3.
		m_selectedIndex = position;
	}
}
