/*
 * Holds one rest area amenity's label and slug and lets it pass between Android components as a
 * Parcelable. The parcel constructor reads the fields in the same order that writeToParcel writes
 * them. The platform uses CREATOR to rebuild instances.
 */
package crc.carsapp.modules.restAreas.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RestAreaAmenity implements Parcelable {
    private static final String LOG_TAG = "RestAreaAmenity";

    private String m_label;
    private String m_slug;
    private String m_iconFilename;

    public String getLabel(){
        return m_label;
    }
    public void setLabel(String label){
        m_label = label;
    }
    public String getSlug(){
        return m_slug;
    }
    public void setSlug(String slug){
        m_slug = slug;
    }
    /**
     * The file name is built from the slug alone, so a null slug gives "null.png".
     */
    public String getIconFilename(){
        return m_slug + ".png";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_label);
        dest.writeString(m_slug);
    }

    public RestAreaAmenity(){

    }
    @Override
    public int describeContents() {
        return 0;
    }
    protected RestAreaAmenity(Parcel in) {
        m_label = in.readString();
        m_slug = in.readString();
    }

    public static final Creator<RestAreaAmenity> CREATOR = new Creator<RestAreaAmenity>() {
        @Override
        public RestAreaAmenity createFromParcel(Parcel in) {
            return new RestAreaAmenity(in);
        }

        @Override
        public RestAreaAmenity[] newArray(int size) {
            return new RestAreaAmenity[size];
        }
    };
}
