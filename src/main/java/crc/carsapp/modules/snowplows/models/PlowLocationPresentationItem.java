/*
 * Wraps one Snowplow and a count of plow locations as a presentation item, alongside the camera,
 * snowplow, Rwis and auxiliary event collections that PresentationItem holds. The item takes its
 * ID and its sort order from its primary snowplow. Parceling writes the superclass state first and
 * then a bundle with the snowplow and the count; the private Parcel constructor reads them back in
 * that same order.
 */
package crc.carsapp.modules.snowplows.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.models.presentations.PresentationItem;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

public class PlowLocationPresentationItem extends PresentationItem implements Parcelable, Comparable<PlowLocationPresentationItem>
{
	private static final String PRIMARY_SNOWPLOW_KEY = "primarySnowplow";
	private static final String TOTAL_PLOW_LOCATIONS_KEY = "totalPlowLocations";
	/**
	 * Holds the constructor argument as given; after unparceling it is replaced by a default
	 * Snowplow when the bundle has none.
	 */
	private final Snowplow m_primarySnowplow;

	public Snowplow getPrimarySnowplow()
	{
		return m_primarySnowplow;
	}


	private final int m_totalPlowLocationInstances;


	public PlowLocationPresentationItem(Snowplow primarySnowplow, int totalPlowLocationInstances,
			CameraCollection cameraCollection, SnowplowCollection snowplowCollection, RwisCollection rwisCollection, AuxiliaryEventMapFeatureCollection auxiliaryEventCollection)
	{
		super(cameraCollection, snowplowCollection, rwisCollection, auxiliaryEventCollection);
		m_primarySnowplow = primarySnowplow;
		this.m_totalPlowLocationInstances = totalPlowLocationInstances;
	}


	@Override
	public String getPresentationId()
	{
		// The item ID is the plow's ID, so two items built around the same plow report the same
		// ID.
		return m_primarySnowplow.getId();
	}

	public int getTotalPlowLocationInstances()
	{
		return m_totalPlowLocationInstances;
	}

	@Override
	public void finish()
	{
		// Clears every listener registered on the plow before the superclass finishes.
		m_primarySnowplow.removeAllListeners();
		super.finish();
	}

	private PlowLocationPresentationItem(Parcel source)
	{
		// Superclass state must be read first because writeToParcel writes it before the bundle;
		// reading in any other order would misread the parcel.
		super(source);
		Bundle bundle = source.readBundle(PlowLocationPresentationItem.class
				.getClassLoader());
		Snowplow primarySnowplow = bundle.getParcelable(PRIMARY_SNOWPLOW_KEY);
		m_primarySnowplow =  primarySnowplow != null ? primarySnowplow : new Snowplow();
		// A bundle without the count yields 0.
		m_totalPlowLocationInstances = bundle.getInt(TOTAL_PLOW_LOCATIONS_KEY, 0);
	}

	/* Parcelable implementation */

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		Bundle bundle = new Bundle(2);
		bundle.putParcelable(PRIMARY_SNOWPLOW_KEY, m_primarySnowplow);
		bundle.putInt(TOTAL_PLOW_LOCATIONS_KEY, m_totalPlowLocationInstances);
		dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<PlowLocationPresentationItem> CREATOR = new Parcelable.Creator<PlowLocationPresentationItem>()
	{
		public PlowLocationPresentationItem createFromParcel(Parcel source)
		{
			return new PlowLocationPresentationItem(source);
		}

		public PlowLocationPresentationItem[] newArray(int size)
		{
			return new PlowLocationPresentationItem[size];
		}
	};

	@Override
	public int compareTo(PlowLocationPresentationItem another)
	{
		// Ordering is delegated entirely to the snowplows' own comparison.
		return this.m_primarySnowplow.compareTo(another.m_primarySnowplow);
	}

}
