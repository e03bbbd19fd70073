/*
 * Toggles the selected state of the map layer behind a tapped menu row, looking the layer up in
 * the shared MapLayerCollection by the row's flat position.
 */
package crc.carsapp.listeners;

import android.view.View;
import android.widget.AdapterView;

import crc.apikit.CrcLogger;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;

public class LayerMenuItemClickListener implements AdapterView.OnItemClickListener
{
	private static final String LOG_TAG = LayerMenuItemClickListener.class.getSimpleName();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MapLayerCollection layerCollection = MapLayerCollection.getSharedInstance(parent.getContext());

		try
		{
			MapLayerModel layer = layerCollection.getMapLayerAtFlatIndex(position);
			layer.setSelected(!layer.isSelected());
		}
		catch (IndexOutOfBoundsException e)
		{
			// A position with no matching layer is logged and ignored, and no selection changes.
			CrcLogger.LOG_ERROR(LOG_TAG, "Could not find layer at index " + position);
		}
	}
}
