package crc.usertripskit.models;

import android.content.Context;
import android.text.TextUtils;

import crc.carsapp.R;
import crc.usertripskit.models.json.GoogleUserTrip;

/**
 * The turn-by-turn directions of a routed trip as one HTML page: per leg its end points, distance
 * and time, then its numbered steps.
 */
public class TripDirections {

    /**
     * Both the trip and the context are held for the life of this object; the context is used only
     * to read the leg-title string resource.
     */
    private final UserTrip m_userTrip;
    private final Context m_context;

    public TripDirections(UserTrip userTrip, Context context) {
        m_userTrip = userTrip;
        m_context = context;
    }

    /**
     * The HTML, or null when the trip has no route.
     */
    public String getFullInstructions() {
        // A null leg list means the trip was never routed and an empty one means the route was
        // cleared or none was found. Both give null rather than an empty page.
        if (m_userTrip.getTripLegs() == null || m_userTrip.getTripLegs().isEmpty()) {
            return null;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        for (GoogleUserTrip.GoogleLeg leg : m_userTrip.getTripLegs()) {
            // Addresses, distance and duration are plain text, so they are escaped before they go
            // into the markup. The title resource gets the escaped addresses as its two format
            // arguments.
            html.append("<h3>")
                    .append(m_context.getString(R.string.your511_directions_leg_title,
                            TextUtils.htmlEncode(leg.getStartAddress()), TextUtils.htmlEncode(leg.getEndAddress())))
                    .append("</h3><p>")
                    .append(TextUtils.htmlEncode(leg.getDistance().getText())).append(", ")
                    .append(TextUtils.htmlEncode(leg.getDuration().getText()))
                    .append("</p><ol>");
            for (GoogleUserTrip.GoogleStep step : leg.getSteps()) {
                // Google's step instructions are HTML already
                html.append("<li>").append(step.getHtmlInstructions())
                        .append(" (").append(TextUtils.htmlEncode(step.getDistance().getText())).append(")</li>");
            }
            // Each leg closes its own list, so legs never nest inside one another.
            html.append("</ol>");
        }
        return html.append("</body></html>").toString();
    }
}
