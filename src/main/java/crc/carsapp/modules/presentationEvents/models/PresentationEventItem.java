/*
 * Wraps one EventReport, the primary event, together with child camera, snowplow, RWIS and
 * auxiliary feature collections that are handed to and held by the PresentationItem base class.
 * The item's presentation id and its sort order both come from the report. When parcelled, the
 * base state is written first and then a one-entry Bundle holding the report, and the private
 * Parcel constructor reads them back in that same order. finish detaches all listeners from the
 * report before the base class does its own cleanup.
 */
package crc.carsapp.modules.presentationEvents.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.models.presentations.PresentationItem;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;
import crc.eventreportskit.models.EventReport;

/**
 * Comparable lets a collection of these items be sorted by their primary reports.
 */
public class PresentationEventItem extends PresentationItem implements Parcelable, Comparable<PresentationEventItem>
{
    // *********************************************************************************************
    // Public Constants
    // *********************************************************************************************
    public static final Creator<PresentationEventItem> CREATOR = new Creator<PresentationEventItem>()
    {
        @Override
        public PresentationEventItem createFromParcel(Parcel parcel)
        {
            // Delegates to the private Parcel constructor, which must read fields in the exact
            // order writeToParcel wrote them.
            return new PresentationEventItem(parcel);
        }


        @Override
        public PresentationEventItem[] newArray(int i)
        {
            // The returned array holds i null slots, as the Parcelable contract expects.
            return new PresentationEventItem[i];
        }
    };


    // *********************************************************************************************
    // Private Constants
    // *********************************************************************************************
    private static final String PRIMARY_EVENT_KEY = "primaryEvent";


    // *********************************************************************************************
    // Private Member Variables
    // *********************************************************************************************
    private final EventReport m_primaryEventReport;


    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************
    public PresentationEventItem(EventReport primaryEventReport,
                                 CameraCollection childCameraCollection,
                                 SnowplowCollection childSnowplowCollection,
                                 RwisCollection childRwisCollection,
                                 AuxiliaryEventMapFeatureCollection childEventMapFeatureCollection)
    {
        // The child collections belong to the base class, which also parcels and finishes them.
        super(childCameraCollection, childSnowplowCollection, childRwisCollection, childEventMapFeatureCollection);
        // The report must be non-null: getPresentationId, finish and compareTo all call methods on
        // it without a check.
        this.m_primaryEventReport = primaryEventReport;
    }


    // *********************************************************************************************
    // Public Getters / Setters
    // *********************************************************************************************
    public EventReport getPrimaryEventReport()
    {
        return this.m_primaryEventReport;
    }
    @Override
    public String getPresentationId()
    {
        // Two items built around reports with the same id get the same presentation id.
        return this.m_primaryEventReport.getId();
    }


    // *********************************************************************************************
    // Public Methods
    // *********************************************************************************************
    @Override
    public void finish()
    {
        // Listeners are removed from the report first, then the base class finishes the child
        // collections.
        this.m_primaryEventReport.removeAllListeners();
        super.finish();
    }


    // *********************************************************************************************
    // PresentationEventItem (Parcelable) Methods
    // *********************************************************************************************
    private PresentationEventItem(Parcel parcel)
    {
        // Base fields come first in the Parcel, so this read must stay ahead of the Bundle read,
        // mirroring writeToParcel.
        super(parcel);
        // The class loader is passed so the Bundle can create the EventReport object it holds.
        Bundle bundle = parcel.readBundle(PresentationEventItem.class.getClassLoader());
        EventReport parcelablePrimaryEventReport = bundle.getParcelable(PresentationEventItem.PRIMARY_EVENT_KEY);
        // If the Bundle holds no report, an empty EventReport is used so the field never ends up
        // null.
        this.m_primaryEventReport = (parcelablePrimaryEventReport != null ? parcelablePrimaryEventReport : new EventReport());
    }


    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);
        // Capacity 1 because the Bundle holds only the primary report.
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(PresentationEventItem.PRIMARY_EVENT_KEY, m_primaryEventReport);
        parcel.writeBundle(bundle);
    }


    // *********************************************************************************************
    // PresentationEventItem (Comparable) Methods
    // *********************************************************************************************
    @Override
    public int compareTo(PresentationEventItem another)
    {
        // Ordering depends only on the primary reports, so items whose reports compare equal get 0
        // whatever their child collections hold.
        return this.m_primaryEventReport.compareTo(another.m_primaryEventReport);
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcelled contents hold no file descriptors.
        return 0;
    }
}
