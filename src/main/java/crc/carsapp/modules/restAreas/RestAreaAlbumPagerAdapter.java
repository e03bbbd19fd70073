/*
 * Pages through a rest area collection and gives each rest area an album page whose kind depends
 * on its state. The constructor takes the collection's models and fixes each position's page kind
 * once. getItem and instantiateItem both read that map, so a position always gets the same kind of
 * fragment. Closed areas get a closed page, open areas without images get a map, and all others
 * get an image page.
 */
package crc.carsapp.modules.restAreas;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.List;

public class RestAreaAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<RestArea> {

    /**
     * Models in page order; page positions index into this list.
     */
    private final List<RestArea> m_restAreas;
    /**
     * Page kind by position, filled once at construction; later changes to a rest area do not
     * change its page kind.
     */
    private SparseArray<RestAreaAlbumItemType> m_restAreaAlbumItemTypeMap = new SparseArray<>();

    public RestAreaAlbumPagerAdapter(FragmentManager fragmentManager, RestAreaCollection restAreaCollection) {
        super(fragmentManager, restAreaCollection);
        // m_modelCollection is set by the superclass constructor, which runs first, so the list is
        // available here.
        m_restAreas = m_modelCollection.getAllModels();
        initRestAreaAlbumItemTypeMap();
    }

    public SparseArray<RestAreaAlbumItemType> getRestAreaAlbumItemTypeMap() {
        return m_restAreaAlbumItemTypeMap;
    }

    private void initRestAreaAlbumItemTypeMap() {
        for (int i = 0; i < m_restAreas.size(); i++) {
            // Example: a closed area maps to CLOSED even if it has images, and an open area with
            // no images maps to MAP.
            RestAreaAlbumItemType restAreaItemType =
                    !m_restAreas.get(i).isOpen() ? RestAreaAlbumItemType.CLOSED : m_restAreas.get(i).isOpenButNoImages() ? RestAreaAlbumItemType.MAP : RestAreaAlbumItemType.IMAGES;
            m_restAreaAlbumItemTypeMap.put(i, restAreaItemType);
        }
    }

    @Override
    public Fragment getItem(int position) {
        final RestArea restArea = m_restAreas.get(position);
        // The position must be one filled at construction; SparseArray.get returns null otherwise,
        // and a switch on null throws NullPointerException.
        final RestAreaAlbumItemType itemType = m_restAreaAlbumItemTypeMap.get(position);

        switch (itemType) {
            case IMAGES:
                return RestAreaAlbumItemImagesFragment.newInstance(restArea);
            case CLOSED:
                return RestAreaAlbumItemClosedFragment.newInstance(restArea);
            case MAP:
                return RestAreaAlbumItemMapFragment.newInstance(restArea);
        }

        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The fragment the superclass returns for this position is cast to its page kind and
        // recorded in m_registeredFragments under that position.
        final RestAreaAlbumItemType itemType = m_restAreaAlbumItemTypeMap.get(position);
        final Object albumItem;

        switch (itemType) {
            case IMAGES:
                albumItem = (RestAreaAlbumItemImagesFragment) super.instantiateItem(container, position);
                m_registeredFragments.put(position, (RestAreaAlbumItemImagesFragment) albumItem);
                break;
            case CLOSED:
                albumItem = (RestAreaAlbumItemClosedFragment) super.instantiateItem(container, position);
                m_registeredFragments.put(position, (RestAreaAlbumItemClosedFragment) albumItem);
                break;
            case MAP:
                albumItem = (RestAreaAlbumItemMapFragment) super.instantiateItem(container, position);
                m_registeredFragments.put(position, (RestAreaAlbumItemMapFragment) albumItem);
                break;
            default:
                albumItem = null; // unknown...
        }

        return albumItem;
    }
}
