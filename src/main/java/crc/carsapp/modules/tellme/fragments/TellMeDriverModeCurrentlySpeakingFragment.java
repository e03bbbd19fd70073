/*
 * Shows the text driver mode is speaking in a single large label. setText may be called before or
 * after the view exists: the text is kept in m_text and copied into the label by onCreateView, and
 * it is also set on the live label when there is one.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import crc.carsapp.R;

/**
 * Shows, in large text, what driver mode is saying now.
 */
public class TellMeDriverModeCurrentlySpeakingFragment extends Fragment
{
    /**
     * Starts empty, so a view created before any setText shows a blank label.
     */
    private String m_text = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tellme_drivermode_speaking_layout, container, false);
        TextView textLabel = (TextView) view.findViewById(R.id.large_text_label);
        textLabel.setText(m_text);
        textLabel.setBackgroundResource(R.color.album_background);
        return view;
    }

    /**
     * @param text what is about to be spoken
     */
    public void setText(String text)
    {
        // Null is stored as "". When the view is not created yet, getView() returns null and the
        // text waits for onCreateView.
        m_text = (text == null) ? "" : text;
        View view = getView();
        if (view != null)
        {
            ((TextView) view.findViewById(R.id.large_text_label)).setText(m_text);
        }
    }
}
