/*
 * Page-change listener for the plow location album: after the base class handles a selection, it
 * makes the web view of the newly selected page visible, if that page's fragment is registered.
 */
package crc.carsapp.modules.snowplows.album;

import android.view.View;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.listeners.OnMapAlbumScrollListener;

class OnPlowLocationPresentationAlbumViewScrollListener extends OnMapAlbumScrollListener {
    OnPlowLocationPresentationAlbumViewScrollListener(PlowLocationPresentationAlbumActivity parentActivity, ModelCollectionAlbumPagerAdapter pagerAdapter) {
        super(parentActivity, pagerAdapter);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // The cast assumes the adapter registers only PlowLocationPresentationAlbumItemFragment;
        // null means the page has not been instantiated yet.
        PlowLocationPresentationAlbumItemFragment fragment = (PlowLocationPresentationAlbumItemFragment) m_pagerAdapter.getRegisteredFragment(position);

        if (fragment != null)
            fragment.setWebViewVisibility(View.VISIBLE);
    }
}
