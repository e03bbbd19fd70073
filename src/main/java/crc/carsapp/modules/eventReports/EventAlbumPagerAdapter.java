/*
 * Supplies event report pages to the album pager: getItem builds an EventAlbumItemFragment from
 * the report at the same position in the collection's model list. instantiateItem records each
 * page fragment under its position in m_registeredFragments, so the activity can later look up the
 * live page for a position.
 */
package crc.carsapp.modules.eventReports;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.eventreportskit.collections.EventReportCollection;
import crc.eventreportskit.models.EventReport;

import java.util.List;

public class EventAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<EventReport>
{
    public EventAlbumPagerAdapter(FragmentManager fm, EventReportCollection reports)
    {
        super(fm, reports);
    }

    @Override
    public Fragment getItem(int position)
    {
        List<EventReport> allEvents = m_modelCollection.getAllModels();
        return EventAlbumItemFragment.newInstance(allEvents.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EventAlbumItemFragment eventAlbumItemFragment = (EventAlbumItemFragment) super.instantiateItem(container, position);
        m_registeredFragments.put(position, eventAlbumItemFragment);
        return eventAlbumItemFragment;
    }
}
