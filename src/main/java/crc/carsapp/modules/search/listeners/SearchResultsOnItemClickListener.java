package crc.carsapp.modules.search.listeners;

import android.view.View;
import android.widget.AdapterView;

import crc.carsapp.models.routes.RouteStatisticsModel;
import crc.carsapp.modules.search.ChooseRoadwayFragment;

/**
 * Picks the tapped road of the search results as the fragment's result; taps on the list's
 * header are ignored.
 */
public class SearchResultsOnItemClickListener implements AdapterView.OnItemClickListener
{
    private final ChooseRoadwayFragment m_fragment;

    public SearchResultsOnItemClickListener(ChooseRoadwayFragment fragment)
    {
        m_fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object item = parent.getItemAtPosition(position);
        // The header row gives an item that is not a RouteStatisticsModel, or null, so this check
        // both skips it and guards the cast below.
        if (item instanceof RouteStatisticsModel)
        {
            RouteStatisticsModel model = (RouteStatisticsModel) item;
            m_fragment.sendResult(model.getFips(), model.getRouteDesignator());
        }
    }
}
