/*
 * Hosts a Tickertape that scrolls floodgate titles. onCreateView inflates the layout, gives the
 * ticker the fragment manager it needs for detail dialogs, then updateTicker fetches a
 * FloodgateCollection with this fragment as its listener. A fetch update logs each item and hands
 * the list to the ticker on the UI thread, which rebuilds the ticker and restarts scrolling.
 * Destroying the view or fragment, or going back, stops auto scrolling. Going back also reports a
 * cancelled SHOW_FLOODGATE result to FloodgatesActivity, which then finishes.
 */
package crc.carsapp.modules.floodgates;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.collections.FloodgateCollection;
import crc.carsapp.modules.floodgates.models.FloodgateItem;
import crc.uikit.CustomBackButtonFragment;

import java.util.List;

public class FloodgateFragment extends CustomBackButtonFragment implements Fetchable.FetchableListener
{
	private static final String LOG_TAG = "FloodgateFragment";
	private Tickertape m_floodgateTicker;
	private FloodgateCollection m_floodgateCollection;

	public static FloodgateFragment newInstance()
	{
		FloodgateFragment fragment = new FloodgateFragment();
		// A retained instance keeps m_floodgateCollection across configuration changes, so
		// updateTicker reuses it instead of building a new one.
		fragment.setRetainInstance(true);
		return fragment;
	}

	public FloodgateFragment()
	{
		// required constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_view = inflater.inflate(R.layout.floodgates_fragment, container, false);

		setupFragment("Floodgates Demo");

		m_floodgateTicker = (Tickertape) m_view.findViewById(R.id.floodgateTicker);
		// The ticker uses this manager to show the detail dialog when a message button is clicked.
		m_floodgateTicker.setFragmentManager(getFragmentManager());

		updateTicker();

		return m_view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_floodgateTicker.stopAutoScrolling();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		m_floodgateTicker.stopAutoScrolling();
	}

	/**
	 * The collection is created and registered only once. Later calls, such as a recreated view on
	 * the retained instance, only fetch again with the same listener.
	 */
	private void updateTicker()
	{
		if (m_floodgateCollection == null) {
			m_floodgateCollection = new FloodgateCollection();
			m_floodgateCollection.addListener(this);
		}

		m_floodgateCollection.fetch(getActivity());
	}

	@Override
	protected void goBack()
	{
		super.goBack();
		// The cast requires the host to be FloodgatesActivity. Passing SHOW_FLOODGATE with
		// RESULT_CANCELED makes that activity finish.
		m_floodgateTicker.stopAutoScrolling();
		((FloodgatesActivity) getActivity()).onActivityResult(FloodgatesActivity.FloodgateActivityRequestCode.SHOW_FLOODGATE.getValue(), Activity.RESULT_CANCELED, null);
	}

	/***********************************************
	 *                 Fetchable Methods
	 **********************************************/

	@Override
	public void onFetchableUpdate(Fetchable fetchable, Object ref)
	{
		CrcLogger.LOG_INFO(LOG_TAG, "onFetchableUpdate from our floodgate collection");
		if (fetchable instanceof FloodgateCollection) {
			// The collection that sent the update replaces the stored reference.
			m_floodgateCollection = (FloodgateCollection) fetchable;
			CrcLogger.LOG_INFO(LOG_TAG, "We found " + m_floodgateCollection.getAllModels().size() + " messages");

			final List<FloodgateItem> items = m_floodgateCollection.getAllModels();
			for (FloodgateItem item : items)
			{
				CrcLogger.LOG_INFO(LOG_TAG, "Floodgate id(" + item.getId() + "), pk(" + item.getFloodgatePk() + "), title '" + item.getFloodgateTitle() + "', message '" + item.getFloodgateMessage() + "'");
			}

			final Activity activity = getActivity();
			// The activity is null when the update arrives after the fragment is detached, and in
			// that case the ticker is left untouched.
			if (activity == null) {
				return;
			}
			// setItems removes and adds views, so it is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_floodgateTicker.setItems(items, activity);
				}
			});
		}
	}

	@Override
	public void onFetchableFailure(Fetchable fetchable, int statusCode)
	{
		// The ticker keeps whatever items it already shows.
		CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of floodgate item failed. Error code is " + statusCode);
	}
}
