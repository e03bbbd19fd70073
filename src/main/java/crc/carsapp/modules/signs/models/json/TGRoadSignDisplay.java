/*
 * Carries a sign's display content, a list of TGRoadSignDisplayPage objects plus a priority,
 * author and end time, and flattens it to a Parcel through one Bundle. The pages go in as a
 * Parcelable list, so each page writes and later restores its own nested Bundle.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TGRoadSignDisplay implements Parcelable {
    private static final String SIGN_DISPLAY_PAGES_KEY = "pages";
    private static final String SIGN_DISPLAY_PRIORITY_KEY = "priority";
    private static final String SIGN_DISPLAY_AUTHOR_KEY = "author";
    private static final String SIGN_DISPLAY_END_TIME_KEY = "endTime";

    /**
     * Only the pages list has an initial value; author stays null and the numbers stay 0 until
     * set.
     */
    private ArrayList<TGRoadSignDisplayPage> m_pages = new ArrayList<>();
    private int m_priority;
    private String m_author;
    private long m_endTime;

    public TGRoadSignDisplay() {

    }

    public ArrayList<TGRoadSignDisplayPage> getPages() {
        return m_pages;
    }
    /**
     * Stores the given list itself, not a copy, and accepts null.
     */
    public void setPages(ArrayList<TGRoadSignDisplayPage> pages) {
        m_pages = pages;
    }

    public String getAuthor() {
        return m_author;
    }
    public void setAuthor(String author) {
        m_author = author;
    }

    public long getEndTime() {
        return m_endTime;
    }
    public void setEndTime(long endTime) {
        m_endTime = endTime;
    }

    public int getPriority() {
        return m_priority;
    }
    public void setPriority(int priority) {
        m_priority = priority;
    }

    //Init with Parcel data
    private TGRoadSignDisplay(Parcel in) {
        Bundle bundle = in.readBundle(TGRoadSignDisplay.class.getClassLoader());
        // getParcelableArrayList returns null when the key is missing, so pages can be null after
        // reading even though the field starts as an empty list.
        m_pages = bundle.getParcelableArrayList(SIGN_DISPLAY_PAGES_KEY);
        m_author = bundle.getString(SIGN_DISPLAY_AUTHOR_KEY);
        // getLong and getInt give 0 for a missing key, the same as an unset field.
        m_endTime = bundle.getLong(SIGN_DISPLAY_END_TIME_KEY);
        m_priority = bundle.getInt(SIGN_DISPLAY_PRIORITY_KEY);
    }

    //safe writing of class to parcel object
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Capacity 4 matches the four entries put below.
        Bundle bundle = new Bundle(4);
        bundle.putParcelableArrayList(SIGN_DISPLAY_PAGES_KEY, m_pages);
        bundle.putString(SIGN_DISPLAY_AUTHOR_KEY, m_author);
        bundle.putLong(SIGN_DISPLAY_END_TIME_KEY, m_endTime);
        bundle.putInt(SIGN_DISPLAY_PRIORITY_KEY, m_priority);
        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //Parcelable functionality
    public static final Parcelable.Creator<TGRoadSignDisplay> CREATOR = new Parcelable.Creator<TGRoadSignDisplay>() {
        public TGRoadSignDisplay createFromParcel(Parcel in) {
            return new TGRoadSignDisplay(in);
        }

        public TGRoadSignDisplay[] newArray(int size) {
            return new TGRoadSignDisplay[size];
        }
    };
}
