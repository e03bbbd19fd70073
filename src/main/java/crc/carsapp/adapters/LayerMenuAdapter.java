/*
 * List adapter with sticky section headers for the map layers in the shared MapLayerCollection.
 * Rows are addressed by a flat index across all groups, and each row's header id is its group
 * index, so consecutive rows of one group share a header. A header shows the group title only when
 * the group is titled and has at least two available layers; otherwise it becomes an invisible or
 * thin divider. The adapter registers itself as a collection listener and refreshes the whole list
 * on any model change.
 */
package crc.carsapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerGroup;
import crc.carsapp.models.mapLayer.MapLayerModel;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LayerMenuAdapter extends BaseAdapter implements MapLayerCollection.MapLayerCollectionListener, StickyListHeadersAdapter
{
    private static final String LOG_TAG = "LayerMenuAdapter";

    private final MapLayerCollection m_mapLayerCollection;

    /**
     * The collection is shared, and this adapter subscribes to it on construction, so every later
     * model change reaches onMapLayerCollectionModelChange.
     */
    public LayerMenuAdapter(Context context)
    {
        m_mapLayerCollection = MapLayerCollection.getSharedInstance(context);
        m_mapLayerCollection.addModelChangeListener(this);
    }

    @Override
    public int getCount()
    {
        return m_mapLayerCollection.getMapLayerCount();
    }

    @Override
    public Object getItem(int i)
    {
        // The flat index counts layers across all groups in order. The same index is what
        // getHeaderId maps back to a group.
        return m_mapLayerCollection.getMapLayerAtFlatIndex(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The row position doubles as the id, so ids are not stable across changes to the
        // collection.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        MapLayerModel mapLayerModel = (MapLayerModel)this.getItem(i);
        Context context = viewGroup.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;
        // A recycled row keeps the visibility and padding set for an earlier layer; the icon
        // branch below restores them.
        if (convertView != null)
        {
            view = convertView;
        }
        else
        {
            view = inflater.inflate(R.layout.menu_list_item, viewGroup, false);
        }

        TextView layerNameTextView = (TextView)view.findViewById(R.id.menu_item_textview);
        layerNameTextView.setText(mapLayerModel.getDisplayName());

        ImageView iconImageView = (ImageView)view.findViewById(R.id.menu_item_image);
        // An icon resource of 0 means the layer has no icon, because 0 is never a valid Android
        // resource id.
        if (mapLayerModel.getIconResource() != 0)
        {
            iconImageView.setImageResource(mapLayerModel.getIconResource());
            iconImageView.setVisibility(View.VISIBLE);

            // The tag holds the text view's original left padding, saved the first time this view
            // showed an icon-less layer. Restoring it undoes the indent of 10 that the else branch
            // applied.
            Object originalPaddingLeft = layerNameTextView.getTag(R.id.menu_item_textview);
            if (originalPaddingLeft != null)
            {
                layerNameTextView.setPadding((Integer)originalPaddingLeft, layerNameTextView.getPaddingTop(), layerNameTextView.getPaddingRight(), layerNameTextView.getPaddingBottom());
            }
        }
        else
        {
            iconImageView.setVisibility(View.GONE);

            if (layerNameTextView.getTag(R.id.menu_item_textview) == null)
            {
                // The padding is saved only once, so binding several icon-less layers in a row
                // does not overwrite the original with 10.
                layerNameTextView.setTag(R.id.menu_item_textview, layerNameTextView.getPaddingLeft());
            }

            // do this so there is the space as if there is an icon
            layerNameTextView.setPadding(10, layerNameTextView.getPaddingTop(), layerNameTextView.getPaddingRight(), layerNameTextView.getPaddingBottom());
        }

        ImageView selectedIndicatorImageView = (ImageView)view.findViewById(R.id.selected_indicator);

        // Selection state sets both the row background and the indicator image, so recycled rows
        // never keep a stale selection look.
        if (mapLayerModel.isSelected())
        {
            view.setBackgroundResource(R.color.layer_menu_item_selected);
            selectedIndicatorImageView.setImageResource(R.drawable.layer_menu_item_selected);
        }
        else
        {
            view.setBackgroundResource(R.color.darkGray_with_transparency);
            selectedIndicatorImageView.setImageResource(R.drawable.layer_menu_item_unselected);
        }

        return view;
    }

    @Override
    public void onMapLayerCollectionModelChange(MapLayerCollection mapLayerCollection, MapLayerModel mapLayerModel)
    {
        // Any single-layer change rebinds every visible row, since only the whole data set is
        // invalidated.
        this.notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup)
    {
        Context context = viewGroup.getContext();
        View view = convertView;

        // Here i is a row's flat index, not a header index. The header is built for the group that
        // contains that row.
        int groupIndex = m_mapLayerCollection.getGroupIndexForLayerAtFlatIndex(i);
        MapLayerGroup mapLayerGroup = m_mapLayerCollection.getLayerGroups().get(groupIndex);
        String groupTitle = mapLayerGroup.getTitle();

        // A title is shown only for a titled group with at least two available layers. For
        // example, a titled group with one layer gets a spacer instead.
        if ((groupTitle != null) && (groupTitle.length() != 0) && mapLayerGroup.getAvailableLayers().size() >= 2)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If the inflater service is unavailable, the recycled convertView is returned as it
            // came in.
            if (inflater != null)
            {
                // use the inflated view
                view = inflater.inflate(R.layout.layer_menu_section_header, viewGroup, false);
                ((TextView)view).setText(groupTitle);
            }
        }
        else
        {
            // have a spacer so there is a divider between groups
            if (i == 0)
            {
                // the first
                view = getEmptyHeader(context);
            }
            else
            {
                // Groups after the first are separated by a thin white line instead of a title.
                view = getSpacerHeader(context);
            }
        }

        return view;
    }

    @Override
    public long getHeaderId(int i)
    {
        // StickyListHeaders puts consecutive rows with equal ids under one header, so returning
        // the group index gives one header per group.
        return m_mapLayerCollection.getGroupIndexForLayerAtFlatIndex(i);
    }

    private View getEmptyHeader(Context context)
    {
        View emptyHeader = new View(context);
        // Zero height keeps a divider from appearing above the very first group.
        emptyHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return emptyHeader;
    }

    private View getSpacerHeader(Context context)
    {
        // set up the spacer
        View spacerView = new View(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The height in pixels is the scaled density rounded. For example, 2.75 gives 3 px, about
        // one scaled unit.
        int spacerHeight = Math.round(metrics.scaledDensity);
        spacerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight));
        spacerView.setBackgroundColor(Color.WHITE);

        return spacerView;
    }
}
