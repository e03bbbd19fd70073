/*
 * Describes a route-statistics collection that is fetched from the events API rather than the base
 * endpoint. It inherits its fields and parcel layout from RouteStatisticsCollection, overriding
 * only the URL and supplying the Parcelable creator.
 */
package crc.carsapp.modules.eventReports.collections;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.R;
import crc.carsapp.collections.RouteStatisticsCollection;

public class EventRouteStatisticsCollection extends RouteStatisticsCollection {

    public EventRouteStatisticsCollection() {}

    @Override
    public String getURL(Context context){
        // The path is built from the base URL resource plus a fixed suffix, so changing the
        // resource moves every request.
        return context.getString(R.string.tgevents_api_base)+"/routeStatistics";
    }

    protected EventRouteStatisticsCollection(Parcel in) {
        super(in);
    }

    /**
     * The creator rebuilds instances through the protected Parcel constructor, which defers all
     * field reading to the superclass.
     */
    public static final Parcelable.Creator<EventRouteStatisticsCollection> CREATOR = new Parcelable.Creator<EventRouteStatisticsCollection>() {
        @Override
        public EventRouteStatisticsCollection createFromParcel(Parcel in) {
            return new EventRouteStatisticsCollection(in);
        }

        @Override
        public EventRouteStatisticsCollection[] newArray(int size) {
            return new EventRouteStatisticsCollection[size];
        }
    };
}
