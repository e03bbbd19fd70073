/*
 * Models one floodgate ticker entry with an id, a primary key, a title and a message, which
 * Jackson can fill through the bean getters and setters and the ticker tape reads through getTitle
 * and getMessage. Items pass between Android components as a Parcel holding one Bundle, written by
 * writeToParcel and read back by the private Parcel constructor through CREATOR, so both sides
 * must use the same four keys.
 */
package crc.carsapp.modules.floodgates.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Class used to model a floodgate ticker item
 *
 */
public class FloodgateItem implements Parcelable, TickerTapeItem {

    /** Keys used for reading information from serialized data */
    private static final String FLOODGATE_ID_KEY = "id";
    /**
     * These keys name Bundle entries, not JSON fields; writeToParcel and the Parcel constructor
     * must use identical strings, or values read back fall to their defaults.
     */
    private static final String FLOODGATE_PRIMARY_KEY_KEY = "floodgatePk";
    private static final String FLOODGATE_TITLE_KEY = "title";
    private static final String FLOODGATE_MESSAGE_KEY = "message";

    /** Private instance variables that store the data for this object */
    private int m_id;
    private int m_floodgatePk;
    private String m_floodgateTitle;
    private String m_floodgateMessage;

    public FloodgateItem() {
        m_id = 0;
        m_floodgatePk = 0;
        m_floodgateTitle = "";
        m_floodgateMessage = "";
    }

    /**
     * Constructor used by the CREATOR interface
     *
     * @param in - Parcel containing our serialized floodgate data
     */
    private FloodgateItem(Parcel in) {
        // Start from the same defaults as the public constructor before reading the Bundle.
        m_id = 0;
        m_floodgatePk = 0;
        m_floodgateTitle = "";
        m_floodgateMessage = "";

        Bundle floodgatesBundle = in.readBundle(FloodgateItem.class.getClassLoader());
        // Bundle.getInt yields 0 when a key is absent, matching the defaults above; only the title
        // read supplies an empty-string fallback, while the message uses getString without one.
        m_id = floodgatesBundle.getInt(FLOODGATE_ID_KEY);
        m_floodgatePk = floodgatesBundle.getInt(FLOODGATE_PRIMARY_KEY_KEY);
        m_floodgateTitle = floodgatesBundle.getString(FLOODGATE_TITLE_KEY, "");
        m_floodgateMessage = floodgatesBundle.getString(FLOODGATE_MESSAGE_KEY);
    }

    public int getId() {
        return m_id;
    }
    public void setId(int id) {
        m_id = id;
    }
    public int getFloodgatePk() {
        return m_floodgatePk;
    }
    public void setFloodgatePk(int pk) {
        m_floodgatePk = pk;
    }
    public String getFloodgateTitle() {
        return m_floodgateTitle;
    }
    public void setFloodgateTitle(String title) {
        m_floodgateTitle = title;
    }
    public String getFloodgateMessage() {
        return m_floodgateMessage;
    }
    public void setFloodgateMessage(String message) {
        m_floodgateMessage = message;
    }

    /**
     * JsonIgnore keeps Jackson from treating these interface getters as bean properties of their
     * own; they return the same fields as getFloodgateTitle and getFloodgateMessage.
     */
    @Override
    @JsonIgnore
    public String getTitle() {
        return m_floodgateTitle;
    }
    @Override
    @JsonIgnore
    public String getMessage() {
        return m_floodgateMessage;
    }

    /**
     * Create a copy of this object
     * @return Identical copy of this object
     */
    public FloodgateItem copy() {
        // Builds a new item field by field through the setters; the two strings are shared
        // references rather than duplicated.
        FloodgateItem item = new FloodgateItem();
        item.setId(m_id);
        item.setFloodgatePk(m_floodgatePk);
        item.setFloodgateTitle(m_floodgateTitle);
        item.setFloodgateMessage(m_floodgateMessage);
        return item;
    }

    /**
     * Parcelable interface methods
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Capacity of four matches the four entries stored, and the whole item is written as one
        // Bundle so the reader fetches each value by key.
        Bundle floodgatesBundle = new Bundle(4);
        floodgatesBundle.putInt(FLOODGATE_ID_KEY, m_id);
        floodgatesBundle.putInt(FLOODGATE_PRIMARY_KEY_KEY, m_floodgatePk);
        floodgatesBundle.putString(FLOODGATE_TITLE_KEY, m_floodgateTitle);
        floodgatesBundle.putString(FLOODGATE_MESSAGE_KEY, m_floodgateMessage);
        parcel.writeBundle(floodgatesBundle);
    }

    public static final Parcelable.Creator<FloodgateItem> CREATOR = new Parcelable.Creator<FloodgateItem>() {

        @Override
        public FloodgateItem createFromParcel(Parcel in) {
            return new FloodgateItem(in);
        }

        @Override
        public FloodgateItem[] newArray(int size) {
            return new FloodgateItem[size];
        }
    };
}
