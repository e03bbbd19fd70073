/*
 * A titled group of StaticContentItemInfo rows with its own display settings. It is bound from
 * JSON, where the rows arrive under "kvPairs", and travels as a Parcelable through a Bundle.
 * toJSON produces the display object: the title, a distance flag taken from the display settings,
 * and each row's own toJSON output under "items".
 */
package crc.carsapp.modules.staticContent.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.carsapp.modules.staticContent.models.json.TGDisplaySettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticContentItemInfoSection implements Parcelable {

    private static final String STATIC_CONTENT_ITEM_INFO_SECTION_TITLE_KEY = "title";
    private static final String STATIC_CONTENT_ITEM_INFO_SECTION_DISPLAY_SETTINGS_KEY = "displaySettings";
    private static final String STATIC_CONTENT_ITEM_INFO_SECTION_KV_PAIRS_KEY = "kvPairs";

    private String m_title = "";
    /**
     * These defaults give JSON-bound sections settings and a row list even when the keys are
     * absent.
     */
    private TGDisplaySettings m_displaySettings = new TGDisplaySettings();
    private ArrayList<StaticContentItemInfo> m_infoObjects = new ArrayList<>();

    StaticContentItemInfoSection() { }

    //
    // Parcelable
    //

    private StaticContentItemInfoSection(Parcel source) {
        // The class loader lets the display settings and row Parcelables be rebuilt.
        Bundle bundle = source.readBundle(StaticContentItemInfoSection.class.getClassLoader());
        m_title = bundle.getString(STATIC_CONTENT_ITEM_INFO_SECTION_TITLE_KEY, "");
        m_displaySettings = bundle.getParcelable(STATIC_CONTENT_ITEM_INFO_SECTION_DISPLAY_SETTINGS_KEY);
        m_infoObjects = bundle.getParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTION_KV_PAIRS_KEY);
    }

    public static final Parcelable.Creator<StaticContentItemInfoSection> CREATOR = new Parcelable.Creator<StaticContentItemInfoSection>() {

        @Override
        public StaticContentItemInfoSection createFromParcel(Parcel source) {
            return new StaticContentItemInfoSection(source);
        }

        @Override
        public StaticContentItemInfoSection[] newArray(int size) {
            return new StaticContentItemInfoSection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(3);

        bundle.putString(STATIC_CONTENT_ITEM_INFO_SECTION_TITLE_KEY, m_title);
        bundle.putParcelable(STATIC_CONTENT_ITEM_INFO_SECTION_DISPLAY_SETTINGS_KEY, m_displaySettings);
        bundle.putParcelableArrayList(STATIC_CONTENT_ITEM_INFO_SECTION_KV_PAIRS_KEY, m_infoObjects);

        dest.writeBundle(bundle);
    }

    //
    // Getters / Setters
    //

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public TGDisplaySettings getDisplaySettings() {
        return m_displaySettings;
    }

    public void setDisplaySettings(TGDisplaySettings displaySettings) {
        m_displaySettings = displaySettings;
    }

    /**
     * The JSON key "kvPairs" is bound to this list, which pairs with setKvPairs.
     */
    @SuppressWarnings("WeakerAccess")
    @JsonProperty(STATIC_CONTENT_ITEM_INFO_SECTION_KV_PAIRS_KEY)
    public List<StaticContentItemInfo> getInfoObjects() {
        return m_infoObjects;
    }

    public void setKvPairs(ArrayList<StaticContentItemInfo> infoObjects) {
        m_infoObjects = infoObjects;
    }

    @JsonIgnore
    public boolean shouldUIDisplayUserDistance() {
        // This is the same flag that toJSON writes as "displayDistanceUI".
        return getDisplaySettings().getDisplayDistance();
    }

    //
    // Other
    //

    @JsonIgnore
    public boolean hasInfoWithImage() {
        // Returns true at the first row with a non-empty icon URL; an empty list gives false.
        for (StaticContentItemInfo info : m_infoObjects) {
            String iconUrl = info.getIconUrl();
            if (iconUrl != null && iconUrl.length() > 0) {
                return true;
            }
        }
        return false;
    }

    public JSONObject toJSON(Context context) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put(STATIC_CONTENT_ITEM_INFO_SECTION_TITLE_KEY, m_title);

        // The output key differs from the input structure: the flag is read from the display
        // settings and written at the top level.
        obj.put("displayDistanceUI", getDisplaySettings().getDisplayDistance());

        JSONArray infoArray = new JSONArray();

        // Rows keep their list order, and a JSONException from any row stops the build and
        // propagates.
        for (StaticContentItemInfo info : m_infoObjects) {
            JSONObject infoObject = info.toJSON(context);
            infoArray.put(infoObject);
        }

        // The result looks like {"title": ..., "displayDistanceUI": true, "items": [{"label": ...,
        // "value": ...}]}.
        obj.put("items", infoArray);

        return obj;
    }
}
