/*
 * Decides whether an image's location lies on the same route as an event or milepost, and within
 * its milepost span. A filter is built either from an event report, which may give one or two
 * linear references, or from a route and a single milepost. Two references form a closed range.
 * One reference forms a point, widened by a configured inclusion distance on each side.
 * isItemInRange checks that the filter is valid first, then matches the route, then applies the
 * milepost test.
 */
package crc.carsapp.modules.imageWithLocation.collections;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.models.EventReport;

public class CollectionFilter
{
    private static final String LOG_TAG = "CollectionFilter";
    private final String m_routeDesignator;
    /**
     * Lower bound of the span, or the point itself for point events; null when the report gave no
     * primary reference.
     */
    private Double m_startMilepost;
    private Double m_endMilepost;
    private boolean m_isPointEvent;
    /**
     * Half-width in miles around a point event, read once from the shared configurator when the
     * filter is built.
     */
    private final double m_pointEventInclusionRange = AppModuleConfigurator.getSharedInstance().getPointEventIncludingRangeInMiles();

    public CollectionFilter(EventReport report)
    {
        m_routeDesignator = report.getRouteDesignator();
        Double mpStart = report.getPrimaryPointLinearReference();
        Double mpEnd = report.getSecondaryPointLinearReference();
        // Two references give a range, and min/max order it so the span always runs low to high;
        // references 12.4 and 9.1 give start 9.1 and end 12.4.
        if (mpStart != null && mpEnd != null)
        {
            // swap the values if necessary
            m_startMilepost = Math.min(mpStart, mpEnd);
            m_endMilepost = Math.max(mpStart, mpEnd);
            m_isPointEvent = false;
        }
        else if (mpStart != null)
        {
            m_startMilepost = mpStart;
            m_isPointEvent = true;
        }
        else
        {
            // With no primary reference both mileposts stay null and the point flag stays false,
            // so isFilterValid rejects every later check; this includes a report that has only a
            // secondary reference.
            CrcLogger.LOG_ERROR(LOG_TAG, "Invalid geometry for event " + report.getId());
        }
    }

    public CollectionFilter(String routeDesignator, double milepost)
    {
        m_routeDesignator = routeDesignator;
        m_startMilepost = milepost;
        m_isPointEvent = true;
    }

    /**
     * @return If this filter is valid
     */
    private boolean isFilterValid()
    {
        // Point filters need no end milepost; range filters need both ends.
        if (this.m_isPointEvent)
        {
            return this.m_routeDesignator != null && this.m_startMilepost != null;
        }
        else
        {
            return this.m_routeDesignator != null && this.m_startMilepost != null
                    && this.m_endMilepost != null;
        }
    }

    /**
     * @param model to check if in range
     * @return if this image in range of the filter
     */
    public boolean isItemInRange(ImageWithLocation model)
    {
        boolean returnVal = false;
        if (!this.isFilterValid())
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Invalid filter. Cannot check");
            return returnVal;
        }
        String inputRouteDesignator = model.getRouteDesignator();
        Double inputLinearReference = model.getPrimaryPointLinearReference();
        // Items without a linear reference can't be placed on a route and never match.
        if (inputLinearReference == null)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null linear reference in item to check.");
            return false;
        }
        // Route designators must match exactly, case included, before any mileposts are compared.
        if (m_routeDesignator != null && m_routeDesignator.equals(inputRouteDesignator))
        {
            // Both bounds are inclusive: with milepost 10.0 and a 0.5-mile range, items from 9.5
            // through 10.5 match and 10.6 does not.
            if (m_isPointEvent)
            {
                // Point events match anything within the inclusion range on either side
                if (m_startMilepost != null && inputLinearReference >= m_startMilepost - m_pointEventInclusionRange
                        && inputLinearReference <= m_startMilepost + m_pointEventInclusionRange)
                {
                    returnVal = true;
                }
            }
            else
            {
                // Range events get no extra margin; an item must lie between start and end,
                // inclusive.
                if (m_startMilepost != null && m_endMilepost != null
                        && inputLinearReference >= m_startMilepost
                        && inputLinearReference <= m_endMilepost)
                {
                    returnVal = true;
                }
            }
        }
        return returnVal;
    }
}
