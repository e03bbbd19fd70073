package crc.carsapp.modules.imageWithLocation.models;

import android.content.Context;

// A superclass capable of describing any image-and-location component of a model object.

public abstract class ImageWithLocationView
{

    /**
     * Ids only need to be unique among the views of one model, as
     * getNextCurrentValidImageWithLocationView matches on them.
     */
    public abstract String getId();  // intended to be used to distinguish different views (so no global uniqueness required)

    public abstract String getFullURL (Context context);

    /**
     * @return the URL of the video
     */
    public abstract String getVideoURL();

    /**
     * @param currentImageThresholdInMinutes number of minutes we consider an image to be current
     * @return whether an ImageWithLocationView is current
     */
    public abstract boolean isCurrent(int currentImageThresholdInMinutes);

    public abstract boolean isValidImage();

    /**
     * Null by default; subclasses override to supply an extra label.
     */
    public String getAuxiliaryLabel()
    {
        return null;
    }
}
