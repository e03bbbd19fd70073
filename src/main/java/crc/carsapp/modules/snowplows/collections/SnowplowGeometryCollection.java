/*
 * Fetches snowplows along a geometry by POSTing the geometry and a padding value to the
 * geometryFilter endpoint on a background executor. The returned TGSnowplow list is converted to
 * Snowplows, replaces the models, and listeners are notified of the update or the error. Unlike
 * SnowplowCollection, every returned plow is kept, unsorted, whether or not it has views. The URL
 * is built from a Context at construction and stored in the parcel, so an unparcelled instance can
 * fetch without one.
 */
package crc.carsapp.modules.snowplows.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.GeometryCollection;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.modules.snowplows.models.TGSnowplow;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.ArrayList;

// Provides an easy way to fetch individual snowplows that appear along a geometry
public class SnowplowGeometryCollection extends GeometryCollection<Snowplow> implements Parcelable
{
	private static final String SNOWPLOW_GEOMETRY_COLLECTION_SNOWPLOWS_KEY = "Snowplows";
	private static final String SNOWPLOW_GEOMETRY_COLLECTION_URL_KEY = "url";
	private static final String LOG_TAG = "SnowplowGeometryCollection";

	/**
	 * Fixed per instance; the parcel constructor restores it instead of rebuilding it from
	 * resources.
	 */
	private final String m_url;


	public SnowplowGeometryCollection(Context context)
	{
		m_url = context.getString(R.string.tgsnowplows_api_base) + "/plows/geometryFilter";
	}


	public void fetchAlongGeometry(ObjectNode jsonGeometry)
	{
		// Let's build our request body
		JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
		final ObjectNode bodyParams = nodeFactory.objectNode();
		bodyParams.set("geometry", jsonGeometry);
		bodyParams.put("geometryPadding", 0.001);

		CrcLogger.LOG_INFO(LOG_TAG, "body params = " + bodyParams.toString());


		// Set our querystring params
		final ObjectNode queryParams = nodeFactory.objectNode();
		// Thresholds are converted from minutes to milliseconds; for example, 10 minutes gives
		// 600000.
		queryParams.put("lastUpdatedImagePlowOffset", AppModuleConfigurator.getSharedInstance().getSnowplowCurrentImageThresholdInMinutes() * 60 * 1000);
		queryParams.put("lastUpdatedLocationPlowOffset", AppModuleConfigurator.getSharedInstance().getSnowplowCurrentLocationThresholdInMinutes() * 60 * 1000);

		// Fire it off
		m_executorService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				ApiResponseWrapper wrapper = NetworkingHelper.jsonPOSTRequest(m_url, queryParams, bodyParams, TGSnowplow.class);
				processJSONResponse(wrapper);
			}
		});
	}

	/**
	 * Needs a Context because the constructor that the new collection uses rebuilds the URL from
	 * resources.
	 */
	public SnowplowGeometryCollection filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE type, Context context)
	{
		ArrayList<Snowplow> plows = new ArrayList<Snowplow>();

		for (Snowplow plow: m_models)
		{
			if (plow.determinePlowDisplayType() == type)
			{
				plows.add(plow);
			}
		}

		SnowplowGeometryCollection filteredCollection = new SnowplowGeometryCollection(context);
		filteredCollection.m_models = plows;

		return filteredCollection;
	}


	private SnowplowGeometryCollection(Parcel in)
	{
		Bundle fromParcel = in.readBundle(Snowplow.class.getClassLoader());
		ArrayList<Snowplow> models = fromParcel.getParcelableArrayList(SNOWPLOW_GEOMETRY_COLLECTION_SNOWPLOWS_KEY);
		if (models != null)
		{
			m_models =  models;
		}
		else
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "Snowplow models are null in parcel. Setting to empty list");
			m_models = new ArrayList<Snowplow>(0);
		}

		// Falls back to an empty URL when the key is missing.
		m_url = fromParcel.getString(SNOWPLOW_GEOMETRY_COLLECTION_URL_KEY, "");
	}

	public static final Parcelable.Creator<SnowplowGeometryCollection> CREATOR = new Parcelable.Creator<SnowplowGeometryCollection>()
	{
		public SnowplowGeometryCollection createFromParcel(Parcel in)
		{
			return new SnowplowGeometryCollection(in);
		}

		public SnowplowGeometryCollection[] newArray(int size)
		{
			return new SnowplowGeometryCollection[size];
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
		Bundle bundleToParcel = new Bundle(2);
		bundleToParcel.putParcelableArrayList(SNOWPLOW_GEOMETRY_COLLECTION_SNOWPLOWS_KEY, m_models);
		bundleToParcel.putString(SNOWPLOW_GEOMETRY_COLLECTION_URL_KEY, m_url);

		dest.writeBundle(bundleToParcel);
	}

	/**
	 * On success it replaces m_models and notifies listeners of an update. On a failed request or
	 * a bad cast it keeps the old models and notifies listeners of an error.
	 */
	public void processJSONResponse(ApiResponseWrapper wrapper)
	{
		if (wrapper.wasRequestSuccessful())
		{
			ArrayList<TGSnowplow> tgSnowplows = null;
			try
			{
				tgSnowplows =  (ArrayList<TGSnowplow>) wrapper.getObjectArray();
			}
			catch (ClassCastException e)
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of TGSnowplows");
			}


			if (tgSnowplows != null)
			{
				// Convert to our non TG versions
				ArrayList<Snowplow> plows = new ArrayList<Snowplow>(tgSnowplows.size());
				// No views check here, unlike SnowplowCollection; every returned plow is
				// converted.
				for (TGSnowplow tgPlow : tgSnowplows)
				{
					Snowplow plow = new Snowplow(tgPlow);
					plows.add(plow);
				}

				m_models = plows;

				CrcLogger.LOG_INFO(LOG_TAG, "Fetched " + m_models.size() + " snowplows along our route");

				notifyListenersOfUpdate();
			}
			else
			{
				notifyListenersOfError("Internal casting error FIXME");
			}
		}
		else
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetched failed. Reason is " + wrapper.getErrorMessage());

			notifyListenersOfError(wrapper.getErrorMessage());
		}
	}
}
