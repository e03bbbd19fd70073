package crc.carsapp.modules.presentationEvents.album;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.presentationEvents.collections.PresentationEventCollection;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;

/**
 * Adapter class for use with ViewPager class. Used to display event reports
 * in a pager structure.
 */
public class PresentationEventAlbumPagerAdapter
        extends ModelCollectionAlbumPagerAdapter<PresentationEventItem>
{
    public PresentationEventAlbumPagerAdapter(
            FragmentManager fragmentManager,
            PresentationEventCollection eventCollection)
    {
        super(fragmentManager, eventCollection);
    }

    /**
     * getItem Method that returns fragment at a particular position.
     *
     * @param position the position of the fragment we want to get
     * @return the fragment for the desired position
     */
    @Override
    public Fragment getItem(int position)
    {
        // Position indexes directly into the collection's models, so the pager count must match
        // the model list size.
        PresentationEventItem currentReport =
                m_modelCollection.getAllModels()
                        .get(position);
        // Each page gets a new fragment for its report; the second argument is always false here.
        return PresentationEventAlbumItemFragment.newInstance(currentReport,
                false);
    }

    /**
     * instantiateItem method that instantiates a view for a given position.
     *
     * @param container the view group containing items being displayed
     * @param position the position in the view pager for this item
     * @return the fragment registered for this position
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        PresentationEventAlbumItemFragment fragment =
                (PresentationEventAlbumItemFragment) super.instantiateItem(
                        container, position);
        // Registering on instantiation, including fragments restored by the fragment manager, lets
        // the scroll listener and activity find the fragment for a position.
        m_registeredFragments.put(position, fragment);
        return fragment;
    }
}
