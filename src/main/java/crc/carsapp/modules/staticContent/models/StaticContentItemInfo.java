/*
 * One label/value row inside an info section, with an optional icon URL. It travels as a
 * Parcelable through a Bundle. toJSON builds the row's display object and prefixes icon paths that
 * start with a slash with a base path string resource.
 */
package crc.carsapp.modules.staticContent.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import crc.carsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticContentItemInfo implements Parcelable {

    private static final String STATIC_CONTENT_ITEM_LABEL_KEY = "label";
    private static final String STATIC_CONTENT_ITEM_VALUE_KEY = "value";
    private static final String STATIC_CONTENT_ITEM_ICON_KEY = "icon";

    private String m_label = "";
    private String m_value = "";
    /**
     * Null means no icon; toJSON and hasInfoWithImage treat null and empty the same way.
     */
    private String m_iconUrl;

    StaticContentItemInfo() { }

    //
    // Parcelable
    //

    private StaticContentItemInfo(Parcel source) {
        // The label and value fall back to empty strings; the icon may come back null.
        Bundle bundle = source.readBundle(StaticContentItemInfo.class.getClassLoader());
        m_label = bundle.getString(STATIC_CONTENT_ITEM_LABEL_KEY, "");
        m_value = bundle.getString(STATIC_CONTENT_ITEM_VALUE_KEY, "");
        m_iconUrl = bundle.getString(STATIC_CONTENT_ITEM_ICON_KEY);
    }

    public static final Parcelable.Creator<StaticContentItemInfo> CREATOR = new Parcelable.Creator<StaticContentItemInfo>() {

        @Override
        public StaticContentItemInfo createFromParcel(Parcel source) {
            return new StaticContentItemInfo(source);
        }

        @Override
        public StaticContentItemInfo[] newArray(int size) {
            return new StaticContentItemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(3);

        bundle.putString(STATIC_CONTENT_ITEM_LABEL_KEY, m_label);
        bundle.putString(STATIC_CONTENT_ITEM_VALUE_KEY, m_value);
        bundle.putString(STATIC_CONTENT_ITEM_ICON_KEY, m_iconUrl);

        dest.writeBundle(bundle);
    }

    //
    // Getters / Setters
    //

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    /**
     * The JSON key "icon" is bound to m_iconUrl.
     */
    @SuppressWarnings("WeakerAccess")
    @JsonProperty(STATIC_CONTENT_ITEM_ICON_KEY)
    public String getIconUrl() {
        return m_iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        m_iconUrl = iconUrl;
    }

    //
    // Other
    //

    public JSONObject toJSON(Context context) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put(STATIC_CONTENT_ITEM_LABEL_KEY, m_label);
        obj.put(STATIC_CONTENT_ITEM_VALUE_KEY, m_value);

        // The icon key is left out of the object entirely when there is no icon.
        if (m_iconUrl != null && m_iconUrl.length() > 0) {
            // A value starting with "/" is appended directly to the base path resource, so
            // "/img/a.png" becomes base path + "/img/a.png". Any other value, such as
            // "icons/a.png", is passed through unchanged.
            if (m_iconUrl.charAt(0) == '/') {
                String baseUrl = context.getString(R.string.icon_base_path);
                obj.put(STATIC_CONTENT_ITEM_ICON_KEY, baseUrl + m_iconUrl);
            } else {
                obj.put(STATIC_CONTENT_ITEM_ICON_KEY, m_iconUrl);
            }
        }

        return obj;
    }
}
