/*
 * Plain data holder for one camera as the camera service returns it, with a getter and setter for
 * each field and Parcel support through a Bundle. Camera wraps it and reads its id, name,
 * location, views and distance weight, while CameraCollection reads the public flag. Fields start
 * with an empty name, a new RwisLocation and an empty views list. getViews never returns null.
 */
package crc.carsapp.modules.cameras.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.modules.rwis.models.RwisLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera model returned by tgcameras webservices
 */
public class TGCamera implements Parcelable {

    /**
     * Bundle keys; each one must match between writeToParcel and the Parcel constructor.
     */
    private static final String CAMERA_ID_KEY = "id";
    private static final String CAMERA_PUBLIC_KEY = "public";
    private static final String CAMERA_NAME_KEY = "name";
    private static final String CAMERA_LAST_UPDATED_KEY = "lastUpdated";
    private static final String CAMERA_LOCATION_KEY = "location";
    private static final String CAMERA_VIEWS_KEY = "views";
    private static final String DISTANCE_WEIGHT_KEY = "distanceWeight";

    public static final Parcelable.Creator<TGCamera> CREATOR = new Parcelable.Creator<TGCamera>() {
        public TGCamera createFromParcel(Parcel in) {
            return new TGCamera(in);
        }

        public TGCamera[] newArray(int size) {
            return new TGCamera[size];
        }
    };

	/**
	 * Integer id; Camera formats it as a decimal string for lookups and URLs.
	 */
	private int m_id;
	private boolean m_public;
	private String m_name = "";
    private long m_lastUpdated;
	private RwisLocation m_location = new RwisLocation();
    /**
     * ArrayList rather than List, because Bundle.putParcelableArrayList requires one.
     */
    private ArrayList<CameraView> m_views = new ArrayList<>();
    private Double m_distanceWeight;

    public TGCamera() {

    }

    private TGCamera(Parcel inParcel) {
        // Absent keys read back as 0, false or "" for the simple fields, while location and views
        // come back null. getViews turns null views into an empty list.
        Bundle parcelBundle = inParcel.readBundle(TGCamera.class.getClassLoader());
        m_id = parcelBundle.getInt(CAMERA_ID_KEY);
        m_public = parcelBundle.getBoolean(CAMERA_PUBLIC_KEY);
        m_name = parcelBundle.getString(CAMERA_NAME_KEY, "");
        m_lastUpdated = parcelBundle.getLong(CAMERA_LAST_UPDATED_KEY);
        m_location = parcelBundle.getParcelable(CAMERA_LOCATION_KEY);
        m_views = parcelBundle.getParcelableArrayList(CAMERA_VIEWS_KEY);
        m_distanceWeight = parcelBundle.getDouble(DISTANCE_WEIGHT_KEY);
    }

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	/**
	 * CameraCollection drops every camera for which this is false.
	 */
	public boolean getPublic() {
		return m_public;
	}

	public void setPublic(boolean p) {
		m_public = p;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

    public long getLastUpdated() {
        return m_lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        m_lastUpdated = lastUpdated;
    }

	public RwisLocation getLocation() {
		return m_location;
	}

	public void setLocation(RwisLocation location) {
		m_location = location;
	}

    public List<CameraView> getViews() {
        // Gives a fresh empty list when no views are set, so loops in Camera need no null check;
        // adding to that list does not change the camera.
        return m_views == null? new ArrayList<CameraView>(0) : m_views;
    }

    public void setViews(ArrayList<CameraView> views) {
        // Stores the given list itself, so later changes by the caller show through here.
        m_views = views;
    }

    public Double getDistanceWeight() {
        return m_distanceWeight;
    }

    public void setDistanceWeight(Double distanceWeight) {
        m_distanceWeight = distanceWeight;
    }

     @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // Packs the fields into one Bundle and writes that as a single entry.
        Bundle parcelBundle = new Bundle(6);

        parcelBundle.putInt(CAMERA_ID_KEY, m_id);
        parcelBundle.putBoolean(CAMERA_PUBLIC_KEY, m_public);
        parcelBundle.putString(CAMERA_NAME_KEY, m_name);
        parcelBundle.putLong(CAMERA_LAST_UPDATED_KEY, m_lastUpdated);
        parcelBundle.putParcelable(CAMERA_LOCATION_KEY, m_location);
        parcelBundle.putParcelableArrayList(CAMERA_VIEWS_KEY, m_views);

        outParcel.writeBundle(parcelBundle);
    }
}
