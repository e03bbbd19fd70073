/*
 * The models of a RouteStatisticsCollection are copied into the adapter's own list when it is
 * built, so later updates to the collection leave the rows unchanged until a new adapter is made.
 * Each row uses the platform's two-line layout, with the route designator above and a pluralised
 * report count below.
 */
package crc.carsapp.modules.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.collections.RouteStatisticsCollection;
import crc.carsapp.models.routes.RouteStatisticsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The roads found by a roadway search, each row showing the route and how many reports it has.
 * A null collection shows no rows.
 */
public class SearchResultsListViewAdapter extends BaseAdapter
{
    private final Context m_context;
    private final List<RouteStatisticsModel> m_models;

    public SearchResultsListViewAdapter(Context context, RouteStatisticsCollection collection)
    {
        m_context = context;
        // Copying the list keeps getCount and getItem consistent with each other even while the
        // collection is refetched.
        m_models = (collection == null) ? new ArrayList<RouteStatisticsModel>() : new ArrayList<>(collection.getAllModels());
    }

    @Override
    public int getCount()
    {
        return m_models.size();
    }

    @Override
    public RouteStatisticsModel getItem(int position)
    {
        return m_models.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            // Recycled rows share this layout, so text1 and text2 are always found below.
            view = LayoutInflater.from(m_context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // The total count is passed twice: once to pick the plural form and once as the format
        // argument. In English, 1 gives the singular string, while 0 or 5 give the plural.
        RouteStatisticsModel model = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(model.getRouteDesignator());
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                m_context.getResources().getQuantityString(R.plurals.search_results_report_count, model.getTotalCount(), model.getTotalCount()));
        return view;
    }
}
