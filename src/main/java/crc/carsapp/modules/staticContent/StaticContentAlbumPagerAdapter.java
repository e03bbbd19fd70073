/*
 * Builds one StaticContentAlbumItemFragment per item of a StaticContentCollection, passing the
 * collection's hide-map flag to every page, and records each instantiated page by its position.
 */
package crc.carsapp.modules.staticContent;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.staticContent.models.StaticContentItem;

public class StaticContentAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<StaticContentItem> {

    public StaticContentAlbumPagerAdapter(FragmentManager fm, StaticContentCollection collection) {
        super(fm, collection);
    }

    @Override
    public Fragment getItem(int position) {
        StaticContentCollection collection = (StaticContentCollection)m_modelCollection;
        return StaticContentAlbumItemFragment.newInstance(m_modelCollection.getAllModels().get(position), collection.getShouldHideMap());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StaticContentAlbumItemFragment fragment = (StaticContentAlbumItemFragment) super.instantiateItem(container, position);
        // instantiateItem can return a fragment restored by the fragment manager instead of one
        // from getItem. Recording it here registers both kinds by position.
        m_registeredFragments.put(position, fragment);
        return fragment;
    }
}
