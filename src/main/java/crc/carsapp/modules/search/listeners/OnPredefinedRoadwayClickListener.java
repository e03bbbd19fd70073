/*
 * Turns a tap on a list of predefined roadways into the chooser fragment's result. The tapped
 * row's PredefinedRoadway is read from the adapter, and its getFips() and getRouteDesignator()
 * values are handed to sendResult.
 */
package crc.carsapp.modules.search.listeners;

import android.view.View;
import android.widget.AdapterView;

import crc.carsapp.models.predefinedRoadways.PredefinedRoadway;
import crc.carsapp.modules.search.ChooseRoadwayFragment;

/**
 * Picks the tapped predefined roadway as the fragment's result.
 */
public class OnPredefinedRoadwayClickListener implements AdapterView.OnItemClickListener
{
    private final ChooseRoadwayFragment m_fragment;

    public OnPredefinedRoadwayClickListener(ChooseRoadwayFragment fragment)
    {
        m_fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The cast is unchecked, so every item of this list's adapter must be a PredefinedRoadway;
        // a header row of any other type would throw ClassCastException.
        PredefinedRoadway roadway = (PredefinedRoadway) parent.getItemAtPosition(position);
        m_fragment.sendResult(roadway.getFips(), roadway.getRouteDesignator());
    }
}
