/*
 * Holds the static content items for one map layer, fetched from that layer's static items URL.
 * The map-layer constructor copies the URL and layer id, registers the listener and starts a
 * fetch. The fetched JSON is parsed into a second StaticContentCollection, and processJSONResponse
 * moves that collection's hide-map flag and items into this one, numbers the items and sorts them.
 * Only the id, URL and display settings go into a Parcel.
 */
package crc.carsapp.modules.staticContent.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.carsapp.modules.staticContent.models.json.TGDisplaySettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class StaticContentCollection extends ModelCollection<StaticContentItem> implements Parcelable {

    private static final String LOG_TAG = "StaticContentCollection";

    private static final String STATIC_CONTENT_COLLECTION_ID_KEY = "id";
    private static final String STATIC_CONTENT_COLLECTION_URL_KEY = "url";
    private static final String STATIC_CONTENT_COLLECTION_DISPLAY_SETTINGS_KEY = "displaySettings";

    /**
     * Layer id, used as the prefix of every item id assigned in processJSONResponse.
     */
    private String m_id = "";
    /**
     * getURL returns this value as the fetch address; it stays empty unless a non-null URL was
     * supplied.
     */
    private String m_url = "";
    private TGDisplaySettings m_displaySettings = new TGDisplaySettings();

    public StaticContentCollection() {
        super();
    }

    public StaticContentCollection(Context context, MapLayerModel layerModel, Fetchable.FetchableListener listener) {
        super();

        String url = layerModel.getStaticItemsURL();
        // Without a URL the collection only logs an error: no listener is added and no fetch is
        // started, so the id also stays empty.
        if (url == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "StaticLayerItemCollection requires a URL");
        } else {
            m_url = url;
            m_id  = layerModel.getId();

            // The listener is added before fetch is called so it is already registered when the
            // fetch reports back.
            addListener(listener);
            fetch(context, StaticContentCollection.class, null, null);
        }
    }

    //
    // Parcelable
    //

    private StaticContentCollection(Parcel source) {
        // This class's loader is passed so the nested display settings Parcelable can be rebuilt.
        Bundle bundle = source.readBundle(getClass().getClassLoader());
        // Reads back the same three keys that writeToParcel stores, falling back to empty strings
        // for the id and URL.
        m_id                = bundle.getString(STATIC_CONTENT_COLLECTION_ID_KEY, "");
        m_url               = bundle.getString(STATIC_CONTENT_COLLECTION_URL_KEY, "");
        m_displaySettings   = bundle.getParcelable(STATIC_CONTENT_COLLECTION_DISPLAY_SETTINGS_KEY);
    }

    public static final Parcelable.Creator<StaticContentCollection> CREATOR = new Parcelable.Creator<StaticContentCollection>() {

        @Override
        public StaticContentCollection createFromParcel(Parcel source) {
            return new StaticContentCollection(source);
        }

        @Override
        public StaticContentCollection[] newArray(int size) {
            return new StaticContentCollection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The capacity of three matches the three entries written below.
        Bundle bundle = new Bundle(3);

        bundle.putString(STATIC_CONTENT_COLLECTION_ID_KEY, m_id);
        bundle.putString(STATIC_CONTENT_COLLECTION_URL_KEY, m_url);
        bundle.putParcelable(STATIC_CONTENT_COLLECTION_DISPLAY_SETTINGS_KEY, m_displaySettings);

        parcel.writeBundle(bundle);
    }

    //
    // Getters / Setters
    //

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public TGDisplaySettings getDisplaySettings() {
        return m_displaySettings;
    }

    public void setDisplaySettings(TGDisplaySettings displaySettings) {
        m_displaySettings = displaySettings;
    }

    public ArrayList<StaticContentItem> getRecords() {
        return m_models;
    }

    public void setRecords(ArrayList<StaticContentItem> models) {
        m_models = models;
    }

    /**
     * Kept out of JSON mapping; the flag lives inside m_displaySettings, which this getter and
     * setter read and write.
     */
    @JsonIgnore
    public boolean getShouldHideMap() {
        return m_displaySettings.getHideMap();
    }

    public void setShouldHideMap(boolean shouldHideMap) {
        m_displaySettings.setHideMap(shouldHideMap);
    }

    //
    // ModelCollection
    //

    @Override
    @JsonIgnore
    public String getURL(Context context) {
        return m_url;
    }

    @Override
    public void fetch(Context context) {
        fetch(context, StaticContentCollection.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> params) {
        fetch(context, StaticContentCollection.class, params, null);
    }

    @Override
    public CollectionUpdateData<StaticContentItem> processJSONResponse(ApiResponseWrapper wrapper) {

        // Only a parsed StaticContentCollection is accepted here; anything else returns null and
        // leaves this collection untouched.
        Object raw = wrapper.getFirstInstance();

        if (raw == null || !(raw instanceof StaticContentCollection)) {
            return null;
        }

        StaticContentCollection collection = (StaticContentCollection) raw;

        // Collection's values: displaySettings, and models
        setShouldHideMap(collection.getShouldHideMap());
        // Keeps a reference to the current list before m_models is replaced, so the previous items
        // can be passed as the third argument of the update.
        ArrayList<StaticContentItem> toRemove = getRecords();

        // give each item an id built from the layer model id and its index
        m_models  = (ArrayList<StaticContentItem>) collection.getAllModels();
        // Ids are assigned in response order, before sorting. Layer id "roads" with index 2 gives
        // "roads2". Locale.US keeps the digits ASCII whatever the device locale is.
        for (int i = 0; i < m_models.size(); i++) {
            StaticContentItem item = m_models.get(i);
            item.setId(String.format(Locale.US, "%s%d", m_id, i));
        }

        // The sort uses StaticContentItem.compareTo, which orders by route designator and then by
        // linear reference.
        Collections.sort(m_models);

        return new CollectionUpdateData<>(
                m_models,
                null,
                toRemove);
    }

    @JsonIgnore
    public StaticContentItem getItem(String id) {
        // Linear scan that returns the first match or null. id must be non-null because equals is
        // called on it.
        for (StaticContentItem item: this.m_models) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
