/*
 * Draws one icon for each selected map layer in a container, rebuilding the row from the shared
 * MapLayerCollection on every resume and on every model change the collection reports. The
 * fragment subscribes as a listener in onCreate, so change callbacks can arrive while it has no
 * view. In that case reloadView logs the problem and does nothing, and the next resume rebuilds
 * the row.
 */
package crc.carsapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;

public class SelectedLayersIconsFragment extends Fragment implements MapLayerCollection.MapLayerCollectionListener
{
	private static final String LOG_TAG = "SelectedLayersIconFragment";

	public SelectedLayersIconsFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Because the instance is retained, onCreate does not run again when the activity is
		// recreated, so the listener is not registered a second time.
		setRetainInstance(true);

		MapLayerCollection layerCollection = MapLayerCollection.getSharedInstance(getActivity());
		layerCollection.addModelChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.selected_layer_icons_fragment, container, false);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds on resume to pick up selection changes made while no view existed.
		reloadView();
	}

	@Override
	public void onMapLayerCollectionModelChange(MapLayerCollection mapLayerCollection,
	                                            MapLayerModel changedLayerModel)
	{
		reloadView();
	}

	public void reloadView()
	{
		View view = getView();
		// getView is null before onCreateView and after the view is destroyed.
		if (view == null)
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "View is null. Cannot continue with reload view.");
			return;
		}

		Context context = view.getContext();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null)
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Inflater is null; not reloading the view");
			return;
		}

		// Store reference to the layers container
		LinearLayout selectedLayerIconContainer = (LinearLayout) view.findViewById(R.id.selected_layers_icons_container);
		// Clearing first keeps the row an exact copy of the current selection instead of appending
		// duplicate icons.
		selectedLayerIconContainer.removeAllViews();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                                                                 LinearLayout.LayoutParams.WRAP_CONTENT);

		MapLayerCollection layerCollection = MapLayerCollection.getSharedInstance(context);

		// Add icon for selected map layers
		for (MapLayerModel layerModel : layerCollection.getSelectedLayers())
		{
			int layerIconResId = layerModel.getIconResource();

			// Inflated without attaching, so the view can be added with the wrap-content params
			// built above.
			ImageView imageView = (ImageView) inflater.inflate(R.layout.selected_layer_icon, selectedLayerIconContainer,
			                                                   false);
			imageView.setImageResource(layerIconResId);
			selectedLayerIconContainer.addView(imageView, params);
		}
	}
}
