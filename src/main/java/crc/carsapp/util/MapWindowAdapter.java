package crc.carsapp.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * An info window whose title and snippet wrap over as many lines as they need, so that long
 * descriptions are shown whole.
 */
public class MapWindowAdapter implements GoogleMap.InfoWindowAdapter
{
    private final Context m_context;

    public MapWindowAdapter(Context context)
    {
        m_context = context;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        // Keep the default frame; only the contents change.
        return null;
    }

    /**
     * The map calls this each time the window is shown. A new view is built every time, and the
     * unlimited TextViews wrap to as many lines as the text needs.
     */
    @Override
    public View getInfoContents(Marker marker)
    {
        LinearLayout layout = new LinearLayout(m_context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(m_context);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.getTitle());
        layout.addView(title);

        String snippet = marker.getSnippet();
        // A null or empty snippet leaves only the title, so no blank second line shows.
        if ((snippet != null) && !snippet.isEmpty())
        {
            TextView snippetView = new TextView(m_context);
            snippetView.setText(snippet);
            layout.addView(snippetView);
        }
        return layout;
    }
}
