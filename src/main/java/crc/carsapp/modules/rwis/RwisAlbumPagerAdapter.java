/*
 * Supplies the album pager with one RwisAlbumItemFragment per station report, in the order the
 * collection lists its models.
 */
package crc.carsapp.modules.rwis;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;

public class RwisAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<StationReport>
{
    public RwisAlbumPagerAdapter(FragmentManager fragmentManager, RwisCollection rwisCollection)
    {
        super(fragmentManager, rwisCollection);
    }

    @Override
    public Fragment getItem(int position)
    {
        // The page position indexes straight into the collection's model list.
        StationReport stationReport = m_modelCollection.getAllModels().get(position);

        return RwisAlbumItemFragment.newInstance(stationReport);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Records the fragment the base adapter returns under its position in
        // m_registeredFragments, so the page can be looked up later.
        RwisAlbumItemFragment fragment = (RwisAlbumItemFragment) super.instantiateItem(container, position);
        m_registeredFragments.put(position, fragment);
        return fragment;
    }
}
