/*
 * Feeds the sign album's pager: each position maps to the sign at the same index of the
 * collection's live model list and gets a SignsAlbumItemFragment for it. instantiateItem also
 * records each fragment it returns in m_registeredFragments, keyed by position, so the fragment
 * for a page can be looked up later.
 */
package crc.carsapp.modules.signs;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;

public class SignsAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<RoadSign> {

    public SignsAlbumPagerAdapter(FragmentManager fm, RoadSignCollection roadSignCollection) {
        super(fm, roadSignCollection);
    }

    @Override
    public Fragment getItem(int position) {
        RoadSign roadSign = m_modelCollection.getAllModels().get(position);
        return SignsAlbumItemFragment.newInstance(roadSign);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds because getItem only ever creates SignsAlbumItemFragment instances.
        SignsAlbumItemFragment createdFragment = (SignsAlbumItemFragment)super.instantiateItem(container, position);
        m_registeredFragments.put(position, createdFragment);

        return createdFragment;
    }
}
