package crc.carsapp.modules.imageWithLocation;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

/**
 * The PagerAdapter implementation for the image with location album.
 */
public class ImageWithLocationAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<ImageWithLocation>
{
    /**
     * Constructor.
     *
     * @param fm              The FragmentManager.
     * @param modelCollection The collection of ImageWithLocation objects to be displayed in the album.
     */
    public ImageWithLocationAlbumPagerAdapter(FragmentManager fm, ImageWithLocationCollection modelCollection)
    {
        super(fm, modelCollection);
    }

    @Override
    public Fragment getItem(int position)
    {
        // The position indexes the collection's full model list, so the pager order follows
        // getAllModels.
        ImageWithLocation model = m_modelCollection.getAllModels().get(position);
        return ImageWithLocationAlbumItemFragment.newInstance(model);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Fragments the FragmentManager restores come back through here without getItem, so
        // registering them here keeps m_registeredFragments complete.
        ImageWithLocationAlbumItemFragment fragment = (ImageWithLocationAlbumItemFragment) super.instantiateItem(container, position);
        m_registeredFragments.put(position, fragment);
        return fragment;
    }
}
