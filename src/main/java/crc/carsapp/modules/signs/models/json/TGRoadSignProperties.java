/*
 * Describes a sign's capabilities and timing as one boolean, five ints and two strings, and moves
 * them through a Parcel inside a single Bundle keyed by the constants below. A new instance, or a
 * Bundle missing a key, gives false or 0 for the primitives, and the two strings stay null until
 * set. The read and write methods list fields in the same order, but lookup is by key, so that
 * order is not required.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGRoadSignProperties implements Parcelable {
    private static final String SIGN_PROPERTIES_SIZE_KNOWN_KEY = "sizeKnown";
    private static final String SIGN_PROPERTIES_MAX_SIGN_PHASES_KEY = "maxSignPhases";
    private static final String SIGN_PROPERTIES_PHASE_DWELL_TIME_KEY = "phaseDwellTime";
    private static final String SIGN_PROPERTIES_PHASE_BLANK_TIME_KEY = "phaseBlankTime";
    private static final String SIGN_PROPERTIES_MAX_LINES_PER_PAGE_KEY = "maxLinesPerPage";
    private static final String SIGN_PROPERTIES_MAX_CHARACTERS_PER_LINE_KEY = "maxCharactersPerLine";
    private static final String SIGN_PROPERTIES_SIGN_TYPE_KEY = "signType";
    private static final String SIGN_PROPERTIES_SIGN_TECHNOLOGY_KEY = "signTechnology";

    /**
     * sizeKnown defaults to false; nothing here ties it to the other values, so the line and
     * character limits are stored whatever it holds.
     */
    private boolean m_sizeKnown;
    private int m_maxSignPhases;
    /**
     * Dwell and blank times are plain ints that this class neither converts nor checks; they pass
     * through parcelling unchanged.
     */
    private int m_phaseDwellTime;
    private int m_phaseBlankTime;
    private int m_maxLinesPerPage;
    private int m_maxCharactersPerLine;
    private String m_signType;
    private String m_signTechnology;


    public TGRoadSignProperties() {

    }

    public boolean getSizeKnown() {
        return m_sizeKnown;
    }
    public void setSizeKnown(boolean sizeKnown) {
        m_sizeKnown = sizeKnown;
    }

    public int getMaxSignPhases() {
        return m_maxSignPhases;
    }
    public void setMaxSignPhases(int maxSignPhases) {
        m_maxSignPhases = maxSignPhases;
    }

    public int getPhaseDwellTime() {
        return m_phaseDwellTime;
    }
    public void setPhaseDwellTime(int phaseDwellTime) {
        m_phaseDwellTime = phaseDwellTime;
    }

    public int getPhaseBlankTime() {
        return m_phaseBlankTime;
    }
    public void setPhaseBlankTime(int phaseBlankTime) {
        m_phaseBlankTime = phaseBlankTime;
    }

    public int getMaxLinesPerPage() {
        return m_maxLinesPerPage;
    }
    public void setMaxLinesPerPage(int maxLinesPerPage) {
        m_maxLinesPerPage = maxLinesPerPage;
    }

    public int getMaxCharactersPerLine() {
        return m_maxCharactersPerLine;
    }
    public void setMaxCharactersPerLine(int maxCharactersPerLine) {
        m_maxCharactersPerLine = maxCharactersPerLine;
    }

    public String getSignType() {
        return m_signType;
    }
    public void setSignType(String signType) {
        m_signType = signType;
    }

    public String getSignTechnology() {
        return m_signTechnology;
    }
    public void setSignTechnology(String signTechnology) {
        m_signTechnology = signTechnology;
    }


    //Init with Parcel data
    private TGRoadSignProperties(Parcel in) {
        Bundle bundle = in.readBundle(TGRoadSignProperties.class.getClassLoader());

        // getBoolean returns false and getInt returns 0 for an absent key, so a Bundle with no
        // entries reads back as a size-unknown object with every count 0.
        m_sizeKnown = bundle.getBoolean(SIGN_PROPERTIES_SIZE_KNOWN_KEY);
        m_maxSignPhases = bundle.getInt(SIGN_PROPERTIES_MAX_SIGN_PHASES_KEY);
        m_phaseDwellTime = bundle.getInt(SIGN_PROPERTIES_PHASE_DWELL_TIME_KEY);
        m_phaseBlankTime = bundle.getInt(SIGN_PROPERTIES_PHASE_BLANK_TIME_KEY);
        m_maxLinesPerPage = bundle.getInt(SIGN_PROPERTIES_MAX_LINES_PER_PAGE_KEY);
        m_maxCharactersPerLine = bundle.getInt(SIGN_PROPERTIES_MAX_CHARACTERS_PER_LINE_KEY);
        // Strings are read without a default, so a null sign type or technology stays null after
        // the round trip instead of becoming "" as TGRoadSign's strings do.
        m_signType = bundle.getString(SIGN_PROPERTIES_SIGN_TYPE_KEY);
        m_signTechnology = bundle.getString(SIGN_PROPERTIES_SIGN_TECHNOLOGY_KEY);
    }

    //safe writing of class to parcel object
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Capacity 8 matches the eight entries put below: one boolean, five ints and two strings.
        Bundle bundle = new Bundle(8);
        bundle.putBoolean(SIGN_PROPERTIES_SIZE_KNOWN_KEY, m_sizeKnown);
        bundle.putInt(SIGN_PROPERTIES_MAX_SIGN_PHASES_KEY, m_maxSignPhases);
        bundle.putInt(SIGN_PROPERTIES_PHASE_DWELL_TIME_KEY, m_phaseDwellTime);
        bundle.putInt(SIGN_PROPERTIES_PHASE_BLANK_TIME_KEY, m_phaseBlankTime);
        bundle.putInt(SIGN_PROPERTIES_MAX_LINES_PER_PAGE_KEY, m_maxLinesPerPage);
        bundle.putInt(SIGN_PROPERTIES_MAX_CHARACTERS_PER_LINE_KEY, m_maxCharactersPerLine);
        bundle.putString(SIGN_PROPERTIES_SIGN_TYPE_KEY, m_signType);
        bundle.putString(SIGN_PROPERTIES_SIGN_TECHNOLOGY_KEY, m_signTechnology);
        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        // Zero declares no file descriptors; only primitives and strings are written.
        return 0;
    }

    //Parcelable functionality
    public static final Parcelable.Creator<TGRoadSignProperties> CREATOR = new Parcelable.Creator<TGRoadSignProperties>() {
        // Reached when TGRoadSign unparcels its properties entry; builds the object from the
        // nested Bundle.
        public TGRoadSignProperties createFromParcel(Parcel in) {
            return new TGRoadSignProperties(in);
        }

        public TGRoadSignProperties[] newArray(int size) {
            return new TGRoadSignProperties[size];
        }
    };
}
