/*
 * Holds one sign's record as plain fields and passes it between Android components as a
 * Parcelable. writeToParcel packs every field into a single Bundle under the keys below, and the
 * private Parcel constructor, called only from CREATOR, reads them back by those same keys.
 * Location, properties and display are nested Parcelables, so each writes and reads its own inner
 * Bundle inside this one. Getters and setters neither check nor copy, so an object returned by a
 * getter is shared with this instance.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGRoadSign implements Parcelable {
    /**
     * Bundle keys used by both writeToParcel and the Parcel constructor; a value written under one
     * key and read under another comes back as the read-side default.
     */
    public static final String SIGN_ID_KEY = "id";
    public static final String SIGN_ID_FOR_DISPLAY_KEY = "idForDisplay";
    public static final String SIGN_NAME_KEY = "name";
    public static final String SIGN_AGENCY_ID_KEY = "agencyId";
    public static final String SIGN_AGENCY_NAME_KEY = "agencyName";
    public static final String SIGN_STATUS_KEY = "status";
    public static final String SIGN_LOCATION_KEY = "location";
    public static final String SIGN_PROPERTIES_KEY = "properties";
    public static final String SIGN_DISPLAY_KEY = "display";
    public static final String SIGN_RELATED_SITUATION_KEY = "relatedSituationKey";
    public static final String SIGN_LAST_UPDATED_KEY = "lastUpdated";

    /**
     * Strings start empty, so a newly built sign returns no null from these getters, though the
     * setters accept null.
     */
    private String m_id = "";
    private String m_idForDisplay = "";
    private String m_name = "";
    private String m_agencyId = "";
    private String m_agencyName = "";
    private String m_status = "";
    /**
     * Nested objects start as empty instances, so their getters return a usable object before any
     * setter runs.
     */
    private TGRoadSignLocation m_location = new TGRoadSignLocation();
    private TGRoadSignProperties m_properties = new TGRoadSignProperties();
    private TGRoadSignDisplay m_display = new TGRoadSignDisplay();
    private String m_relatedSituationKey  = "";
    private long m_lastUpdated = 0;


    public TGRoadSign() {

    }

    public String getId() {
        return m_id;
    }
    public void setId(String id) {
        m_id = id;
    }

    public String getIdForDisplay() {
        return m_idForDisplay;
    }
    public void setIdForDisplay(String idForDisplay) {
        m_idForDisplay = idForDisplay;
    }

    public String getName() {
        return m_name;
    }
    public void setName(String name) {
        m_name = name;
    }

    public String getAgencyId() {
        return m_agencyId;
    }
    public void setAgencyId(String agencyId) {
        m_agencyId = agencyId;
    }

    public String getAgencyName() {
        return m_agencyName;
    }
    public void setAgencyName(String agencyName) {
        m_agencyName = agencyName;
    }

    public String getStatus() {
        return m_status;
    }
    public void setStatus(String status) {
        m_status = status;
    }

    public TGRoadSignLocation getLocation() {
        return m_location;
    }
    public void setLocation(TGRoadSignLocation location) {
        m_location = location;
    }

    public TGRoadSignProperties getProperties() {
        return m_properties;
    }
    public void setProperties(TGRoadSignProperties properties) {
        m_properties = properties;
    }

    public TGRoadSignDisplay getDisplay() {
        return m_display;
    }
    public void setDisplay(TGRoadSignDisplay display) {
        m_display = display;
    }

    public String getRelatedSituationKey() {
        return m_relatedSituationKey;
    }
    public void setRelatedSituationKey(String relatedSituationKey) {
        m_relatedSituationKey = relatedSituationKey;
    }

    public long getLastUpdated() {
        return m_lastUpdated;
    }
    public void setLastUpdated(long lastUpdated) {
        m_lastUpdated = lastUpdated;
    }

    //Init with Parcel data
    private TGRoadSign(Parcel in) {
        // Passing this class's loader lets the Bundle find the nested Parcelable classes when it
        // unparcels them.
        Bundle bundle = in.readBundle(TGRoadSign.class.getClassLoader());

        // The two-argument getString returns the default both for a missing key and for a stored
        // null, so a name set to null before writing comes back as "".
        m_id = bundle.getString(SIGN_ID_KEY, "");
        m_idForDisplay = bundle.getString(SIGN_ID_FOR_DISPLAY_KEY, "");
        m_name = bundle.getString(SIGN_NAME_KEY, "");
        m_agencyId = bundle.getString(SIGN_AGENCY_ID_KEY, "");
        m_agencyName = bundle.getString(SIGN_AGENCY_NAME_KEY, "");
        m_status = bundle.getString(SIGN_STATUS_KEY, "");
        // No default here: a missing entry leaves the field null rather than a new empty object.
        m_location = (TGRoadSignLocation)bundle.getParcelable(SIGN_LOCATION_KEY);
        m_properties = (TGRoadSignProperties)bundle.getParcelable(SIGN_PROPERTIES_KEY);
        m_display = (TGRoadSignDisplay)bundle.getParcelable(SIGN_DISPLAY_KEY);
        m_relatedSituationKey = bundle.getString(SIGN_RELATED_SITUATION_KEY, "");
        // A missing key yields 0, matching the field's initial value.
        m_lastUpdated = bundle.getLong(SIGN_LAST_UPDATED_KEY);
    }

    //safe writing of class to parcel object
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Capacity 11 matches the eleven entries put below.
        Bundle bundle = new Bundle(11);
        bundle.putString(SIGN_ID_KEY, m_id);
        bundle.putString(SIGN_ID_FOR_DISPLAY_KEY, m_idForDisplay);
        bundle.putString(SIGN_NAME_KEY, m_name);
        // Entries are found by key on read, so this order, which differs from the constructor's,
        // has no effect.
        bundle.putString(SIGN_AGENCY_NAME_KEY, m_agencyName);
        bundle.putString(SIGN_AGENCY_ID_KEY, m_agencyId);
        bundle.putString(SIGN_STATUS_KEY, m_status);
        bundle.putParcelable(SIGN_LOCATION_KEY, m_location);
        bundle.putParcelable(SIGN_PROPERTIES_KEY, m_properties);
        bundle.putParcelable(SIGN_DISPLAY_KEY, m_display);
        bundle.putString(SIGN_RELATED_SITUATION_KEY, m_relatedSituationKey);
        bundle.putLong(SIGN_LAST_UPDATED_KEY, m_lastUpdated);

        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are among the written contents.
        return 0;
    }

    //Parcelable functionality
    public static final Parcelable.Creator<TGRoadSign> CREATOR = new Parcelable.Creator<TGRoadSign>() {
        // Android looks up this public static CREATOR when unparcelling a TGRoadSign; it is the
        // only caller of the private Parcel constructor.
        public TGRoadSign createFromParcel(Parcel in) {
            return new TGRoadSign(in);
        }

        public TGRoadSign[] newArray(int size) {
            return new TGRoadSign[size];
        }
    };
}
