package crc.apikit;

import android.os.Parcelable;

/**
 * A Fetchable item placed on a route (events, cameras, snowplows). Items sort by their distance
 * weight when both have one (the weight a geometry filter gives), and otherwise by route and then
 * by position along the route.
 */
public abstract class ItemWithLocation extends Fetchable implements Parcelable, Comparable<ItemWithLocation>
{
    public abstract String getIconName();

    public abstract String getRouteDesignator();

    public abstract Double getPrimaryPointLinearReference();

    public abstract Double getDistanceWeight();

    public abstract String getShortDescription();

    public abstract int getIconImageResource();

    /**
     * True when the icon is a resource of the app (getIconImageResource), false when it is fetched
     * by name.
     */
    public boolean hasLocalIcon()
    {
        return true;
    }

    @Override
    public int compareTo(ItemWithLocation other)
    {
        Double weight = getDistanceWeight();
        Double otherWeight = other.getDistanceWeight();
        if (weight != null && otherWeight != null)
        {
            return Double.compare(weight, otherWeight);
        }
        int result = SortUtils.routeDesignatorComparison(getRouteDesignator(), other.getRouteDesignator());
        return result != 0 ? result
                : SortUtils.linearReferenceComparator(getPrimaryPointLinearReference(), other.getPrimaryPointLinearReference());
    }
}
