package crc.carsapp.util;

import android.content.Context;
import android.text.TextUtils;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.delay.EventDelay;
import crc.carsapp.modules.delay.EventDelayCollection;
import crc.eventreportskit.models.EventReport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the event pages show of an event report: its icon name (with the delay feed), its
 * description page and its dates.
 */
public class EventReportViewHelper {
    private static final String LOG_TAG = "EventReportViewHelper";

    /**
     * The delay icon is used only when the delay feed reports a current delay for the event and
     * the report has a delay icon; otherwise the regular icon is used.
     */
    public static String getIconNameForEventReport(EventReport report) {
        // Looked up by the report's id; null means the delay feed has no entry for this event.
        EventDelay eventDelay = EventDelayCollection.getSharedInstance().getEventDelay(report.getId());

        if (eventDelay != null && eventDelay.hasCurrentDelay()) {
            String iconName = report.getDelayIconName();
            // An empty delay icon name counts as none and falls back to the regular icon.
            if (iconName != null && !iconName.isEmpty()) {
                return iconName;
            }
            CrcLogger.LOG_INFO(LOG_TAG, "There is a delay for " + report.getId() + " but no delay icon. Using regular icon.");
        }

        return report.getIconName();
    }

    /**
     * @return the event page: the header, the full description, the agency that reported it and
     * when it was last updated; every text is HTML-encoded
     */
    public static String buildHTMLForEventReportDescription(Context context, EventReport report) {
        // The fixed head sets all text to 15px, headings to 17px, and limits images to 32px high.
        StringBuilder builder = new StringBuilder("<!DOCTYPE html><html>" +
                "<head>" +
                "<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\">" +
                "<meta name=\"viewport\" content=\"initial-scale=1.0\"/>" +
                "<style type=\"text/css\"> " +
                "* {font-family: \"HelveticaNeue\";font-size: 15px;}" +
                "p { margin-top : 0; } h1 { font-size:17px;} img { max-height:32px; } </style></head>" +
                "<body>");

        String header = report.getDescriptionHeader();
        if (header != null && !header.isEmpty()) {
            // Every text from the report is HTML-encoded, so markup in it shows as text instead of
            // changing the page.
            builder.append("<h1>").append(TextUtils.htmlEncode(header)).append("</h1>");
        }

        String full = report.getDescriptionFull();
        if (full != null && !full.isEmpty()) {
            builder.append("<p>").append(TextUtils.htmlEncode(full)).append("</p>");
        }

        String agencyName = report.getAgencyName();
        if (agencyName != null && !agencyName.isEmpty()) {
            builder.append("<p>").append(TextUtils.htmlEncode(context.getString(R.string.event_report_reported_by))).append(" ");
            String agencyIconURL = report.getAgencyIconURL();
            if (agencyIconURL != null && !agencyIconURL.isEmpty()) {
                // htmlEncode also encodes quotes, so a URL cannot end the src attribute early.
                builder.append("<img src=\"").append(TextUtils.htmlEncode(agencyIconURL)).append("\" alt=\"\"/> ");
            }
            String agencyURL = report.getAgencyURL();
            if (agencyURL != null && !agencyURL.isEmpty()) {
                // With a URL the agency name becomes a link; without one it is plain text.
                builder.append("<a href=\"").append(TextUtils.htmlEncode(agencyURL)).append("\">")
                        .append(TextUtils.htmlEncode(agencyName)).append("</a>");
            } else {
                builder.append(TextUtils.htmlEncode(agencyName));
            }
            builder.append("</p>");
        }

        String timeZoneId = report.getTimeZoneId();
        // Only a null zone falls back to the app's configured origin zone.
        if (timeZoneId == null) {
            timeZoneId = context.getString(R.string.events_origintimezone);
        }
        builder.append("<p>").append(TextUtils.htmlEncode(context.getString(R.string.event_report_last_updated))).append(" ")
                .append(TextUtils.htmlEncode(getStringForDate(report.getLastUpdatedTimestamp(), timeZoneId, true, true)))
                .append("</p>");

        // Feedback (when the page's host offers it): the button shown by showFeedbackBtn() calls
        // the host's Android.startFeedback(); renderFeedbackSummary(summaries, formats, iconPath)
        // shows the aggregate icon and one line per answer, "{count}" replaced by its count.
        builder.append("<button id=\"feedbackButton\" style=\"display:none\" onclick=\"Android.startFeedback()\">")
                .append(TextUtils.htmlEncode(context.getString(R.string.event_feedback_button))).append("</button>")
                .append("<div id=\"feedbackSummary\"></div>")
                .append("<script>")
                .append("function showFeedbackBtn(){document.getElementById('feedbackButton').style.display='block';}")
                .append("function renderFeedbackSummary(summaries,formats,iconPath){")
                .append("var box=document.getElementById('feedbackSummary');box.innerHTML='';")
                .append("var icon=document.createElement('img');icon.src=iconPath;box.appendChild(icon);")
                .append("for(var i=0;i<summaries.length;i++){var format=formats[summaries[i].responseId];if(!format){continue;}")
                .append("var line=document.createElement('p');line.textContent=format.replace('{count}',summaries[i].count);box.appendChild(line);}}")
                .append("</script>");

        builder.append("</body></html>");
        return builder.toString();
    }

    /**
     * @param epochMillis     the time
     * @param timeZoneId      the zone the time is shown in (that of the place it happened)
     * @param alwaysShowDate  show the date also when the time is today in that zone
     * @param showTimeZone    follow the time with the zone's short name
     * @return e.g. "3:04 PM CST", or "Jan 2, 2020 3:04 PM CST"
     */
    public static String getStringForDate(long epochMillis, String timeZoneId, boolean alwaysShowDate, boolean showTimeZone) {
        // A null id means the device's zone; TimeZone.getTimeZone turns an id it does not know
        // into GMT.
        TimeZone timeZone = (timeZoneId != null) ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault();

        Calendar then = Calendar.getInstance(timeZone);
        then.setTimeInMillis(epochMillis);
        // "now" is read in the same zone, so "today" means the day in that zone, not on the
        // device.
        Calendar now = Calendar.getInstance(timeZone);
        boolean isToday = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);

        // Without alwaysShowDate, a time on any other day still gets its date; only a time from
        // today is shown alone.
        String pattern = (alwaysShowDate || !isToday) ? "MMM d, yyyy h:mm a" : "h:mm a";
        if (showTimeZone) {
            pattern += " z";
        }
        // Locale.US keeps month names and AM/PM in English whatever the device's language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Without this the formatter would use the device's zone instead of the event's.
        format.setTimeZone(timeZone);
        return format.format(new Date(epochMillis));
    }
}
