/*
 * Route-statistics collection that points the inherited RouteStatisticsCollection logic at the
 * camera service; only the URL differs, and parcelling is left to the superclass.
 */
package crc.carsapp.modules.cameras.collections;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.R;
import crc.carsapp.collections.RouteStatisticsCollection;

public class CameraRouteStatisticsCollection extends RouteStatisticsCollection {

    /**
     * Gives this subclass its own CREATOR, so an unparcelled object is rebuilt as this type and
     * not as the parent.
     */
    public static final Parcelable.Creator<CameraRouteStatisticsCollection> CREATOR = new Parcelable.Creator<CameraRouteStatisticsCollection>() {
        public CameraRouteStatisticsCollection createFromParcel(Parcel in) {
            return new CameraRouteStatisticsCollection(in);
        }

        public CameraRouteStatisticsCollection[] newArray(int size) {
            return new CameraRouteStatisticsCollection[size];
        }
    };

    public CameraRouteStatisticsCollection() {

    }

    protected CameraRouteStatisticsCollection(Parcel in) {
        super(in);
    }

    @Override
    public String getURL(Context applicationContext) {
        // Built as the string resource base + "/routeStatistics".
        String url = applicationContext.getString(R.string.tgcameras_api_base) + "/routeStatistics";
        return url;
    }
}
