/*
 * Holds one display page, a justification string and its text lines, and passes it through a
 * Parcel as a two-entry Bundle.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TGRoadSignDisplayPage implements Parcelable {
    private static final String SIGN_DISPLAY_PAGE_LINES_KEY = "lines";
    private static final String SIGN_DISPLAY_PAGE_JUSTIFICATION_KEY = "justification";

    private String m_justification = "";
    private ArrayList<String> m_lines = new ArrayList<>();


    /**
     * Package-private, so code outside this package cannot create an empty page with new.
     */
    TGRoadSignDisplayPage() {

    }

    public ArrayList<String> getLines() {
        return m_lines;
    }
    /**
     * Replaces null with a new empty list, so after this setter getLines never returns null; a
     * non-null list is stored as is, not copied.
     */
    public void setLines(ArrayList<String> lines) {
        if(lines != null) {
            m_lines = lines;
        }
        else {
            m_lines = new ArrayList<>(0);
        }
    }

    public String getJustification() {
        return m_justification;
    }
    public void setJustification(String justification) {
        m_justification = justification;
    }

    //Init with Parcel data
    private TGRoadSignDisplayPage(Parcel in) {
        Bundle bundle = in.readBundle(TGRoadSignDisplayPage.class.getClassLoader());

        // Justification falls back to "" when the key is absent or holds null.
        m_justification = bundle.getString(SIGN_DISPLAY_PAGE_JUSTIFICATION_KEY, "");
        // This bypasses setLines: a missing key makes getStringArrayList return null, so getLines
        // can return null after reading.
        m_lines = bundle.getStringArrayList(SIGN_DISPLAY_PAGE_LINES_KEY);
    }

    //safe writing of class to parcel object
    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle(2);
        bundle.putString(SIGN_DISPLAY_PAGE_JUSTIFICATION_KEY, m_justification);
        bundle.putStringArrayList(SIGN_DISPLAY_PAGE_LINES_KEY, m_lines);
        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //Parcelable functionality
    public static final Parcelable.Creator<TGRoadSignDisplayPage> CREATOR = new Parcelable.Creator<TGRoadSignDisplayPage>() {
        public TGRoadSignDisplayPage createFromParcel(Parcel in) {
            return new TGRoadSignDisplayPage(in);
        }

        public TGRoadSignDisplayPage[] newArray(int size) {
            return new TGRoadSignDisplayPage[size];
        }
    };
}
