/*
 * Extends map album paging for event reports. After the shared map moves to the new page, the web
 * view of that page's EventAlbumItemFragment is made visible.
 */
package crc.carsapp.listeners;

import android.view.View;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.eventReports.EventAlbumItemFragment;
import crc.carsapp.modules.eventReports.EventReportAlbumActivity;

public class OnEventAlbumViewScrollListener extends OnMapAlbumScrollListener
{
	public OnEventAlbumViewScrollListener(EventReportAlbumActivity eventReportAlbumActivity,
	                                      ModelCollectionAlbumPagerAdapter pagerAdapter)
	{
		super(eventReportAlbumActivity, pagerAdapter);
	}

	@Override
	public void onPageSelected(int position)
	{
		super.onPageSelected(position);

		EventAlbumItemFragment fragment =
				(EventAlbumItemFragment) m_pagerAdapter.getRegisteredFragment(position);
		// Pages the adapter has not registered yet are skipped; the cast requires every page to be
		// an EventAlbumItemFragment.
		if (fragment != null)
		{
			fragment.setWebViewVisibility(View.VISIBLE);
		}
	}
}
