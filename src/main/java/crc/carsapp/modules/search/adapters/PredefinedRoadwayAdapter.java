/*
 * The predefined roadways are loaded once, in the constructor, from PredefinedRoadwayFactory. Each
 * one is shown as a single line with its route designator, in recycled cells when the grid offers
 * them. Positions serve as item ids because the list never changes after construction.
 */
package crc.carsapp.modules.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import crc.carsapp.models.predefinedRoadways.PredefinedRoadway;
import crc.carsapp.models.predefinedRoadways.PredefinedRoadwayFactory;

import java.util.List;

/**
 * The grid of predefined roadways (from the app's resources), each cell showing its route.
 */
public class PredefinedRoadwayAdapter extends BaseAdapter
{
    private final Context m_context;
    private final List<PredefinedRoadway> m_roadways;

    public PredefinedRoadwayAdapter(Context context)
    {
        m_context = context;
        // The roadways are read only here, so a change to them is not seen until a new adapter is
        // built.
        m_roadways = PredefinedRoadwayFactory.getPredefinedRoadwaysFromResources(context);
    }

    @Override
    public int getCount()
    {
        return m_roadways.size();
    }

    @Override
    public PredefinedRoadway getItem(int position)
    {
        return m_roadways.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled cells always come from simple_list_item_1, whose root is a TextView, so this
        // cast holds.
        TextView view = (TextView) convertView;
        if (view == null)
        {
            view = (TextView) LayoutInflater.from(m_context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        view.setText(getItem(position).getRouteDesignator());
        return view;
    }
}
