package crc.carsapp.modules.presentationEvents.album;

import android.view.View;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.listeners.OnMapAlbumScrollListener;

/**
 * Custom ViewPager.OnPageChangeListener implementation which responds to view
 * paging events for a PresentationEventAlbumActivity.
 *
 * Extends OnMapAlbumScrollListener, which listens for view paging events in
 * a map album.
 */
public class OnPresentationEventAlbumViewScrollListener
        extends OnMapAlbumScrollListener
{
    /**
     * Constructor retrieving a reference to the PresentationEventAlbumActivity
     * this listener is attached to, along with the modelCollection that is
     * being 'paged' through.
     *
     * @param albumActivity associated PresentationEventAlbumActivity
     * @param pagerAdapter PresentationEventAlbumPagerAdapter for given activity
     */
    public OnPresentationEventAlbumViewScrollListener(
            PresentationEventAlbumActivity albumActivity,
            ModelCollectionAlbumPagerAdapter pagerAdapter)
    {
        super(albumActivity, pagerAdapter);
    }

    /**
     * Updates view displayed based on passed page.
     *
     * @param position view page that user selected
     */
    @Override
    public void onPageSelected(int position)
    {
        // The base class handles the page change first; this only adds making the web view of the
        // newly selected page visible.
        super.onPageSelected(position);
        PresentationEventAlbumItemFragment pagerFragment =
                (PresentationEventAlbumItemFragment) m_pagerAdapter
                        .getRegisteredFragment(position);
        // The adapter registers a fragment only once the pager has instantiated it, so the page
        // may not have one yet and is then left alone.
        if (pagerFragment != null) {
            pagerFragment.setWebViewVisibility(View.VISIBLE);
        }
    }
}
