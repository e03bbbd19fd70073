/*
 * Holds one plow as delivered by the plow API: its ID, its list of status reports and an optional
 * distance weight. getLatestView picks the status with the greatest timestamp, and getLocation
 * copies that status's position and route into a fresh RwisLocation. Both of them, and getViews,
 * handle a missing status list. Parceling stores the three fields in a Bundle and leaves out the
 * weight when it is null.
 */
package crc.carsapp.modules.snowplows.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.carsapp.modules.rwis.models.RwisLocation;

import java.util.ArrayList;
import java.util.List;

public class TGSnowplow implements Parcelable
{
	private static final String SNOWPLOW_ID_KEY = "id";
	private static final String SNOWPLOW_VIEWS_KEY = "statuses";
	private static final String DISTANCE_WEIGHT_KEY = "distanceWeight";

	private String m_id = "";
	/**
	 * May be null; getStatuses returns it as is, while getViews and getLatestView treat null as
	 * empty.
	 */
	private ArrayList<PlowStatusEntity> m_views;
	private Double m_distanceWeight;

	TGSnowplow()
	{

	}

	private TGSnowplow(Parcel source)
	{
		Bundle bundle = source.readBundle(TGSnowplow.class.getClassLoader());

		m_id =  bundle.getString(SNOWPLOW_ID_KEY, "");
		m_views = bundle.getParcelableArrayList(SNOWPLOW_VIEWS_KEY);
		// getDouble yields 0.0 for a missing key, so a weight that was null when parceled comes
		// back as 0.0 rather than null.
		m_distanceWeight =  bundle.getDouble(DISTANCE_WEIGHT_KEY);
	}

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public List<PlowStatusEntity> getStatuses()
	{
		return m_views;
	}

	public void setStatuses(ArrayList<PlowStatusEntity> views)
	{
		m_views = views;
	}

	Double getDistanceWeight()
	{
		return m_distanceWeight;
	}

	public void setDistanceWeight(Double distanceWeight)
	{
		m_distanceWeight = distanceWeight;
	}

	@JsonIgnore
	public List<PlowStatusEntity> getViews()
	{
		if(m_views == null)
		{
			// Returns a fresh list on each call, so anything added to it is not kept on the plow.
			return new ArrayList<>();
		}
		else
		{
			return m_views;
		}
	}

	@JsonIgnore
	public RwisLocation getLocation()
	{
		// With no status, the location keeps the defaults of a new RwisLocation.
		RwisLocation location = new RwisLocation();
		PlowStatusEntity view = getLatestView();

		if(view != null)
		{
			location.setLatitude(view.getLatitude());
			location.setLongitude(view.getLongitude());
			location.setLinearReference(view.getLinearReference());
			location.setRouteId(view.getRouteId());
		}

		return location;
	}

	@JsonIgnore
	PlowStatusEntity getLatestView()
	{
		PlowStatusEntity latest = null;
		if(m_views != null)
		{
			for(PlowStatusEntity view : m_views)
			{
				// The strict comparison keeps the earliest of equal timestamps: for 100, 300, 300
				// the second status wins.
				if(latest == null || view.getImageTimestamp() > latest.getImageTimestamp())
				{
					latest = view;
				}
			}
		}

		return latest;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		Bundle bundle = new Bundle(2);
		bundle.putString(SNOWPLOW_ID_KEY, m_id);
		bundle.putParcelableArrayList(SNOWPLOW_VIEWS_KEY, m_views);
		// The check is needed because putDouble takes a primitive, and unboxing a null weight
		// would throw.
		if(m_distanceWeight != null)
		{
			bundle.putDouble(DISTANCE_WEIGHT_KEY, m_distanceWeight);
		}
		dest.writeBundle(bundle);
	}

	public static final Creator<TGSnowplow> CREATOR = new Creator<TGSnowplow>()
	{
		@Override
		public TGSnowplow createFromParcel(Parcel source)
		{
			return new TGSnowplow(source);
		}

		@Override
		public TGSnowplow[] newArray(int size)
		{
			return new TGSnowplow[size];
		}
	};
}
