/*
 * Describes one view of a camera: its name, type, main URL, video preview URL and image time. The
 * type decides each URL's role. For STILL_IMAGE, m_url is the image. For FLASH or WMP, m_url is
 * the video and the preview URL stands in as the image. isCurrent compares the image's age with a
 * threshold in minutes. The Parcel round trip uses a Bundle, where a missing timestamp is shown by
 * an absent key that is read back as no date.
 */
package crc.carsapp.modules.cameras.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;

import java.util.Date;

public class CameraView extends ImageWithLocationView implements Parcelable {

    private static final String LOG_TAG = "CameraView";

    private static final String CAMERA_VIEW_NAME_KEY = "name";
    private static final String CAMERA_VIEW_TYPE_KEY = "type";
    private static final String CAMERA_VIEW_URL_KEY = "url";
    private static final String CAMERA_VIEW_VIDEO_PREVIEW_URL_KEY = "videoPreviewUrl";
    private static final String CAMERA_VIEW_IMAGE_TIMESTAMP_KEY = "imageTimestamp";

    public static final Parcelable.Creator<CameraView> CREATOR = new Parcelable.Creator<CameraView>() {
        public CameraView createFromParcel(Parcel in) {
            return new CameraView(in);
        }

        public CameraView[] newArray(int size) {
            return new CameraView[size];
        }
    };

    /**
     * The three strings start as "" so their getters do not return null before being set; the
     * preview URL and timestamp start as null.
     */
    private String m_name = "";
    private String m_type = "";
    private String m_url = "";
    private String m_viewPreviewUrl;
    private Date m_timestamp;

    CameraView() {

    }

    private CameraView(Parcel inParcel) {
        // getLong gives 0 for an absent key. Only positive values become a Date, so 0 or less
        // leaves the timestamp null, which isCurrent treats as current.
        Bundle parcelBundle = inParcel.readBundle(CameraView.class.getClassLoader());
        m_name = parcelBundle.getString(CAMERA_VIEW_NAME_KEY, "");
        m_type = parcelBundle.getString(CAMERA_VIEW_TYPE_KEY, "");
        m_url = parcelBundle.getString(CAMERA_VIEW_URL_KEY, "");
        m_viewPreviewUrl = parcelBundle.getString(CAMERA_VIEW_VIDEO_PREVIEW_URL_KEY);
        long timestampFromParcel = parcelBundle.getLong(CAMERA_VIEW_IMAGE_TIMESTAMP_KEY);
        if ( timestampFromParcel > 0 ) {
            m_timestamp = new Date(timestampFromParcel);
        }
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String type) {
        m_type = type;
    }

    public String getUrl() {
        return m_url;
    }

    public void setUrl(String url) {
        // Trimmed, so a URL of only spaces becomes "" and isValidImage then reports false.
        m_url = url.trim();
    }

    public String getVideoPreviewUrl() {
        return m_viewPreviewUrl;
    }

    public void setVideoPreviewUrl(String videoPreviewUrl) {
        m_viewPreviewUrl = videoPreviewUrl;
    }

    @Override
    public String getVideoURL() {
        // The type match is case-sensitive, and the literal comes first so a null type simply
        // yields null.
        if ( "FLASH".equals(getType()) || "WMP".equals(getType()) ) {
            return m_url;
        } else {
            return null;
        }
    }

    public long getImageTimestamp() {
        // Returns 0 when no timestamp is known.
        return (m_timestamp != null) ? m_timestamp.getTime() : 0;
    }

    public void setImageTimestamp(long imageTimeStamp) {
        // Always stores a Date, so after this call isCurrent uses the age check rather than the
        // no-timestamp case.
        m_timestamp = new Date(imageTimeStamp);
    }

    @JsonIgnore
    @Override
    public String getId() {
        return m_name;
    }

    @JsonIgnore
    @Override
    public String getFullURL(Context applicationContext) {

        // Tried in order: m_url for STILL_IMAGE, then the preview URL, then "". The result is
        // never null; e.g. a WMP view with no preview gives "".
        String imageURL = null;
        if ("STILL_IMAGE".equals(getType())) {
            imageURL = m_url;
        }

         /* FIXME what do we do in case of WMP camera views OTHER than streaming.
         * What should the user see in this case? */
        if ( imageURL == null ) {
            imageURL = m_viewPreviewUrl;
        }

        if ( imageURL == null ) {
            imageURL = "";
        }

        return imageURL;
    }

    @Override
    public boolean isValidImage() {
        // Checks only that m_url is not empty, whatever the view type.
        return ! "".equals(m_url);
    }

    @Override
    public boolean isCurrent(int currentCameraImageThresholdMinutes) {
        if ( m_timestamp == null ) {
            // Not enough info to make a decision on. Be optimistic
            return true;
        }

        Date rightNow = new Date();
        long millisBetween = rightNow.getTime() - m_timestamp.getTime();
        boolean isCurrent = millisBetween < currentCameraImageThresholdMinutes * 60 * 1000;

        CrcLogger.LOG_INFO(LOG_TAG, "Camera view is " + (isCurrent ? "" : "NOT ") + "current");

        return isCurrent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        Bundle parcelBundle = new Bundle(5);

        parcelBundle.putString(CAMERA_VIEW_NAME_KEY, m_name);
        parcelBundle.putString(CAMERA_VIEW_TYPE_KEY, m_type);
        parcelBundle.putString(CAMERA_VIEW_URL_KEY, m_url);
        parcelBundle.putString(CAMERA_VIEW_VIDEO_PREVIEW_URL_KEY, m_viewPreviewUrl);
        // The timestamp is written only when present; the reader turns the missing key into a null
        // date.
        if ( m_timestamp != null ) {
            parcelBundle.putLong(CAMERA_VIEW_IMAGE_TIMESTAMP_KEY, m_timestamp.getTime());
        }
        outParcel.writeBundle(parcelBundle);
    }
}
