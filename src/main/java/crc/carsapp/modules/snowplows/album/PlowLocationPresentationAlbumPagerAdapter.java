/*
 * Builds one item fragment per presentation item in collection order and records each instantiated
 * fragment by position in m_registeredFragments, where the activity and scroll listener look pages
 * up.
 */
package crc.carsapp.modules.snowplows.album;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.snowplows.collections.PlowLocationPresentationCollection;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;

class PlowLocationPresentationAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<PlowLocationPresentationItem>{
    PlowLocationPresentationAlbumPagerAdapter(FragmentManager fragmentManager, PlowLocationPresentationCollection collection){
        super(fragmentManager, collection);
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the collection's model list directly, and each call builds a new
        // fragment.
        return PlowLocationPresentationAlbumItemFragment.newInstance(m_modelCollection.getAllModels().get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Registering the fragment returned by super, rather than in getItem, records whichever
        // fragment super supplies for this position, so getRegisteredFragment finds it.
        PlowLocationPresentationAlbumItemFragment fragment = (PlowLocationPresentationAlbumItemFragment) super.instantiateItem(container, position);
        m_registeredFragments.put(position, fragment);
        return fragment;
    }
}
