/*
 * Holds snowplows fetched from the plows endpoint, keeping only those with at least one view,
 * sorted in Snowplow's natural order. It caches how many of them are location-type and how many
 * are camera-type. The filter methods each return a new collection that shares the same Snowplow
 * objects but never computes counts. Parcelling writes only the list, and the counts are
 * recomputed on read.
 */
package crc.carsapp.modules.snowplows.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.imageWithLocation.collections.CollectionWithLocationFilter;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.modules.snowplows.models.TGSnowplow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SnowplowCollection extends CollectionWithLocationFilter<Snowplow> implements Parcelable
{
	private static final String SNOWPLOW_COLLECTION_SNOWPLOWS_KEY = "snowplows";
	private static final String LOG_TAG = "SnowplowCollection";

	/**
	 * Set only by setPlowCounts, so a collection returned by a filter method reports 0 for both
	 * totals.
	 */
	private int m_currentPlowLocationInstances;
	private int m_currentPlowCameraInstances;

	/**
	 * Keeps plows the route filter accepts, in their existing order.
	 */
	@Override
	public SnowplowCollection filterCollection(CollectionFilter filter)
	{
		ArrayList<Snowplow> models = new ArrayList<Snowplow>();

		for (Snowplow plow: m_models)
		{
			if (filter.isItemInRange(plow))
			{
				models.add(plow);
			}
		}

		SnowplowCollection filteredCollection = new SnowplowCollection();
		filteredCollection.m_models = models;

		return filteredCollection;
	}

	@Override
	public SnowplowCollection filterCollectionToBounds(LatLngBounds bounds)
	{
		ArrayList<Snowplow> plows = new ArrayList<Snowplow>();

		for (Snowplow plow: m_models)
		{
			// Uses the LatLngBounds containment test on each plow's location.
			if (bounds.contains(plow.getLocation()))
			{
				plows.add(plow);
			}
		}

		SnowplowCollection filteredCollection = new SnowplowCollection();
		filteredCollection.m_models = plows;

		return filteredCollection;
	}

	/**
	 * Keeps plows whose computed display type equals the given type.
	 */
	public SnowplowCollection filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE type)
	{
		ArrayList<Snowplow> plows = new ArrayList<Snowplow>();

		for (Snowplow plow: m_models)
		{
			if (plow.determinePlowDisplayType() == type)
			{
				plows.add(plow);
			}
		}

		SnowplowCollection filteredCollection = new SnowplowCollection();
		filteredCollection.m_models = plows;

		return filteredCollection;
	}

	/**
	 * Returns the first plow whose id matches in list order, or null when none does.
	 */
	@Override
	public ImageWithLocation findItemById(String id)
	{
		ImageWithLocation foundSnowplow = null;
		for (Snowplow plow: m_models)
		{
			if (plow.getId().equals(id))
			{
				foundSnowplow = plow;
				break;
			}
		}

		return foundSnowplow;
	}

	@Override
	public boolean hasItems()
	{
		return m_models.size() > 0;
	}

	@Override
	public String getURL(Context context)
	{
		// The base comes from a string resource; for example, a base of B gives B/plows.
		return context.getString(R.string.tgsnowplows_api_base) + "/plows";
	}

	@Override
	public void fetch(Context context)
	{
		// TGSnowplow is the element type the response is parsed into, which processJSONResponse
		// then casts to.
		fetch(context, TGSnowplow.class, null, null);
	}

	@Override
	public void fetch(Context context, Map<String, String> params)
	{
		fetch(context, TGSnowplow.class, params, null);
	}

	// The response's object array holds TGSnowplow instances
	@Override
	public CollectionUpdateData<Snowplow> processJSONResponse(ApiResponseWrapper response)
	{
		CollectionUpdateData<Snowplow> snowplowCollectionData = null;

		// Returns null on a failed request or a bad cast; m_models stays unchanged in both cases.
		if (response.wasRequestSuccessful())
		{
			List<TGSnowplow> tgSnowplows = null;
			try
			{
				// The generic cast only checks for a List; element types are checked as the loop
				// below reads them.
				tgSnowplows = (List<TGSnowplow>) response.getObjectArray();
			}
			catch (ClassCastException ex)
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to an array of TGSnowplow instances");
			}


			if (tgSnowplows != null)
			{
				List<Snowplow> plows = new ArrayList<Snowplow>(tgSnowplows.size());

				for (TGSnowplow tgSnowplow: tgSnowplows)
				{
					// Plows with no views are dropped. Example: of 4 returned, one with no views
					// gives 3 models.
					if (tgSnowplow.getViews().size() > 0)
					{
						Snowplow snowplow = new Snowplow(tgSnowplow);
						plows.add(snowplow);
					}
					else
					{
						CrcLogger.LOG_INFO(LOG_TAG, "TGSnowplow with id " + tgSnowplow.getId() + " has no current images. Not adding it to collection");
					}
				}

				// The previous list is kept so the update data can carry both the old and the new
				// models.
				ArrayList<Snowplow> oldCollection = m_models;
				m_models = (ArrayList<Snowplow>) plows;
				Collections.sort(m_models);

				// Must follow the assignment, because setPlowCounts filters the current m_models.
				setPlowCounts();

				snowplowCollectionData = new CollectionUpdateData<Snowplow>(m_models, null, oldCollection);
			}
			else
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "No snowplow instances returned");
			}
		}
		else
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "Snowplow request was not successful. Reason is " + response.getErrorMessage());
		}

		return snowplowCollectionData;
	}

	public SnowplowCollection()
	{
	}

	public int totalPlowLocationInstances()
	{
		return m_currentPlowLocationInstances;
	}

	public int totalPlowCameraInstances()
	{
		return m_currentPlowCameraInstances;
	}

	private SnowplowCollection(Parcel in)
	{
		Bundle fromParcel = in.readBundle(SnowplowCollection.class.getClassLoader());
		m_models = fromParcel.getParcelableArrayList(SNOWPLOW_COLLECTION_SNOWPLOWS_KEY);

		// Counts are not written to the parcel, so they are rebuilt from the restored list.
		setPlowCounts();
	}

	public static final Parcelable.Creator<SnowplowCollection> CREATOR = new Parcelable.Creator<SnowplowCollection>()
	{
		public SnowplowCollection createFromParcel(Parcel in)
		{
			return new SnowplowCollection(in);
		}

		public SnowplowCollection[] newArray(int size)
		{
			return new SnowplowCollection[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		Bundle bundleToParcel = new Bundle(1);
		bundleToParcel.putParcelableArrayList(SNOWPLOW_COLLECTION_SNOWPLOWS_KEY, m_models);

		dest.writeBundle(bundleToParcel);
	}

	/**
	 * Plows of any other display type count toward neither total. Example: 3 location, 2 camera
	 * and 1 other give counts of 3 and 2.
	 */
	private void setPlowCounts()
	{
		SnowplowCollection location = filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.LOCATION);
		m_currentPlowLocationInstances = location.getAllModels().size();

		SnowplowCollection camera = filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA);
		m_currentPlowCameraInstances = camera.getAllModels().size();
	}



}
