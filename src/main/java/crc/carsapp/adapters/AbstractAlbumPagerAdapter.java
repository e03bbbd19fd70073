/*
 * Base pager adapter that keeps a position-keyed SparseArray of the album item fragments currently
 * alive, so callers can fetch a fragment by page or walk all of them. destroyItem removes a page's
 * entry before the base class tears the page down. The inner iterator reads that same array by
 * storage index.
 */
package crc.carsapp.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import crc.carsapp.fragments.AlbumItemFragment;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractAlbumPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Keyed by pager position. destroyItem drops a position's entry, so a lookup for a torn-down
     * page yields null.
     */
    protected final SparseArray<AlbumItemFragment> m_registeredFragments;

    public AbstractAlbumPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
        m_registeredFragments = new SparseArray<>();
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object)
    {
        // The entry is removed before the base class destroys the page, so no lookup returns a
        // fragment that is being torn down.
        m_registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null when no fragment is registered at the given pager position.
     */
    public AlbumItemFragment getRegisteredFragment(int index)
    {
        AlbumItemFragment fragment = null;

        if (m_registeredFragments.get(index) != null)
        {
            fragment = m_registeredFragments.get(index);
        }
        return fragment;
    }

    public FragmentIterator getFragmentIterator()
    {
        return new FragmentIterator();
    }

    /**
     * Yields the registered fragments in ascending position order, since SparseArray keeps its
     * keys sorted.
     */
    public class FragmentIterator implements Iterator<AlbumItemFragment>
    {
        private final int m_count;
        private int m_idx;

        private FragmentIterator()
        {
            // The size is read once here, and hasNext compares against this snapshot rather than
            // the live array.
            m_count = m_registeredFragments.size();
        }

        @Override
        public boolean hasNext()
        {
            return (m_idx < m_count);
        }

        @Override
        public AlbumItemFragment next()
        {
            if (m_idx >= m_count)
            {
                throw new NoSuchElementException();
            }

            // valueAt takes a storage index, not a pager position. With positions 3 and 7
            // registered, indexes 0 and 1 return those two fragments.
            return m_registeredFragments.valueAt(m_idx++);
        }

        @Override
        public void remove()
        {

        }
    }
}
