/*
 * Shows a list of floodgate messages carried by the launching intent as a parcelable
 * FloodgateCollection. onCreate registers the activity as the collection's listener, starts a
 * fetch and binds an adapter that reads models straight from that collection. When the fetch
 * reports an update, the adapter is told to redraw and updateUI switches between the list and the
 * no-alert text. A failed fetch is only logged.
 */
package crc.carsapp.modules.floodgates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.collections.FloodgateCollection;

public class FloodgateActivity extends FragmentActivity implements Fetchable.FetchableListener
{
	public static final String FLOODGATE_MESSAGE = "floodgateMessage";

	private static final String LOG_TAG = "FloodgateActivity";
	private FloodgateCollection m_floodgateCollection;
	private FloodgateAdapter m_floodgateAdapter;
	private ListView m_floodgateListView;
	private TextView m_noAlertTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floodgate);
		// The collection comes from the intent extra stored under FLOODGATE_MESSAGE. The listener
		// is added before fetch, so any update the fetch reports reaches onFetchableUpdate.
		m_floodgateCollection = (FloodgateCollection) getIntent().getParcelableExtra(FLOODGATE_MESSAGE);
		m_floodgateCollection.addListener(this);
		m_floodgateCollection.fetch(this);

		m_floodgateListView = (ListView) findViewById(R.id.floodgate_list_view);
		m_floodgateAdapter = new FloodgateAdapter();
		m_floodgateListView.setAdapter(m_floodgateAdapter);

		m_noAlertTextView = (TextView) findViewById(R.id.no_alert_text_view);

		// This first call runs before any fetch result, so it reflects only the models the parcel
		// already held.
		updateUI();
	}

	/**
	 * With one or more models the list is shown and the text hidden. With zero models, for example
	 * an empty collection, the list is gone and the no-alert text appears.
	 */
	private void updateUI() {
		if (m_floodgateCollection.getAllModels().size() > 0) {
			m_floodgateListView.setVisibility(View.VISIBLE);
			m_noAlertTextView.setVisibility(View.GONE);
		} else {
			m_floodgateListView.setVisibility(View.GONE);
			m_noAlertTextView.setVisibility(View.VISIBLE);
		}
	}

	public void goBack(View view)
	{
		finish();
	}

	/**
	 * The adapter keeps no copy of the data. Every call reads getAllModels() from the activity's
	 * collection, so notifyDataSetChanged after a fetch is enough to redraw the rows.
	 */
	private class FloodgateAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Guards the case where the collection has not been set, which reports no rows.
			if (m_floodgateCollection == null) {
				return 0;
			}
			return m_floodgateCollection.getAllModels().size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * A recycled convertView is reused as it is, and only its title and message texts are
		 * overwritten from the model at position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Check if we can reuse a view
			if(convertView == null) {
				// Inflate a new view
				LayoutInflater inflater = LayoutInflater.from(FloodgateActivity.this);
				convertView = inflater.inflate(R.layout.floodgate_message_cell, null);
			}

			// Configure the view as the data
			((TextView) convertView.findViewById(R.id.floodgate_title_text_view))
				.setText(m_floodgateCollection.getAllModels().get(position).getFloodgateTitle());

			((TextView) convertView.findViewById(R.id.floodgate_message_text_view))
			.setText(m_floodgateCollection.getAllModels().get(position).getFloodgateMessage());

			return convertView;
		}
	}

	/**
	 * On a collection update the rows are refreshed and visibility is recomputed. For example, a
	 * fetch yielding 3 models shows the list with 3 rows.
	 */
	@Override
	public void onFetchableUpdate(Fetchable fetchable, Object ref)
	{
		if (fetchable instanceof FloodgateCollection) {
			CrcLogger.LOG_INFO(LOG_TAG, "We found " + m_floodgateCollection.getAllModels().size() + " messages");
			m_floodgateAdapter.notifyDataSetChanged();
			updateUI();
		}
	}

	/**
	 * On failure nothing on screen changes, so the previous list or empty text stays visible.
	 */
	@Override
	public void onFetchableFailure(Fetchable fetchable, int statusCode)
	{
		if (fetchable instanceof FloodgateCollection) {
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of floodgate message failed. Error code is " + statusCode);
		}
	}
}
