/*
 * Feeds a LegendScrollView one horizontal view per legend group that a privately created
 * MapLegendManager currently reports as displayed. Each group view is inflated fresh, filled with
 * one image-and-text item per legend entry, and followed by a divider unless it is the last group.
 * When no groups are displayed, a single placeholder view stands in. The manager notifies this
 * adapter when its displayed groups change, and the adapter then tells the scroll view to reload.
 */
package crc.carsapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.models.mapLegend.MapLegendGroup;
import crc.carsapp.models.mapLegend.MapLegendItem;
import crc.carsapp.models.mapLegend.MapLegendManager;
import crc.carsapp.views.LegendScrollView;

import java.util.List;

public class MapLegendAdapter implements LegendScrollView.LegendAdapter, MapLegendManager.LegendManagerListener
{
    private final LegendScrollView m_legendScrollView;

    private final MapLegendManager m_mapLegendManager;

    public MapLegendAdapter(LegendScrollView legendScrollView)
    {
        m_legendScrollView = legendScrollView;

        Context context = legendScrollView.getContext();
        // Each adapter owns its own manager and is the manager's only listener, set right here.
        m_mapLegendManager = new MapLegendManager(context);
        m_mapLegendManager.setLegendManagerListener(this);
    }

    @Override
    public int getCount()
    {
        Context context = m_legendScrollView.getContext();

        // The displayed groups are queried from the manager on every call, so the count follows
        // the manager's current state.
        int count = m_mapLegendManager.getDisplayedMapLegendGroups(context).size();
        count = (count == 0) ? 1 : count;  // a single placeholder view is shown when no groups are displayed

        return count;
    }

    @Override
    public View getView(int i)
    {
        Context context = m_legendScrollView.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent drops the layout root's XML layout params. This is why
        // items and dividers are added with explicit params below.
        View legendGroupView = inflater.inflate(R.layout.legend_group, null, false);

        LinearLayout legendGroupItems = (LinearLayout)legendGroupView.findViewById(R.id.legend_group_items);
        // Any children declared in the legend_group layout are cleared so only this group's items
        // appear.
        legendGroupItems.removeAllViews();

        // This is null only when no groups are displayed, which happens when getCount reported its
        // single placeholder slot (i is 0).
        MapLegendGroup mapLegendGroup = this.getItem(i);
        if (mapLegendGroup == null) // handle no legends displayed
        {
            View emptyView = inflater.inflate(R.layout.legend_no_content, null, false);
            return emptyView;
        }

        // One params object, full height and content width, is shared by every item and the
        // divider in this group.
        LinearLayout.LayoutParams legendItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        List<MapLegendItem> mapLegendItems = mapLegendGroup.getItems();
        for (MapLegendItem item : mapLegendItems)
        {
            View legendItemView = inflater.inflate(R.layout.legend_item, null, false);
            ImageView itemImageView = (ImageView)legendItemView.findViewById(R.id.legend_item_image);
            itemImageView.setImageResource(item.getImageResource());

            TextView itemTextView = (TextView)legendItemView.findViewById(R.id.legend_item_textview);
            itemTextView.setText(item.getText());

            legendGroupItems.addView(legendItemView, legendItemParams);
        }

        int count = this.getCount();
        // The divider goes only between groups. With 3 groups, groups 0 and 1 get one and group 2
        // does not.
        if (i < (count - 1))
        {
            // add the divider
            LinearLayout sectionDivider = (LinearLayout)inflater.inflate(R.layout.legend_section_divider, null, false);
            legendGroupItems.addView(sectionDivider, legendItemParams);
        }

        return legendGroupView;
    }

    /**
     * Returns null for an empty list. Otherwise i must be a valid index into the displayed groups,
     * since get throws on an out-of-range index.
     */
    private MapLegendGroup getItem(int i)
    {
        Context context = m_legendScrollView.getContext();
        List<MapLegendGroup> displayedMapLegendGroups = m_mapLegendManager.getDisplayedMapLegendGroups(context);

        MapLegendGroup mapLegendGroup = null;

        if (displayedMapLegendGroups.size() != 0)
        {
            mapLegendGroup = displayedMapLegendGroups.get(i);
        }

        return mapLegendGroup;
    }

    // MapLegendManager.LegendManagerListener
    @Override
    public void onLegendManagerChangeDisplayedGroups(MapLegendManager legendManager)
    {
        // Runs when the manager's displayed groups change, so the legend is rebuilt from the new
        // count and views.
        m_legendScrollView.reloadChildren();
    }
}
