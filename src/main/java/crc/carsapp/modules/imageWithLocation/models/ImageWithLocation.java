/*
 * Base model for a map item that carries a list of image views, with helpers that pick which view
 * to show. Subclasses supply the views through getAllImageViews. The helpers walk that list in its
 * given order and select views that are both current under a minutes threshold and valid. A viewer
 * can show the first such view and then step to the next one by id.
 */
package crc.carsapp.modules.imageWithLocation.models;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.Fetchable;
import crc.apikit.ItemWithLocation;

import java.util.List;

public abstract class ImageWithLocation extends ItemWithLocation
{
    protected abstract List<? extends ImageWithLocationView> getAllImageViews();

    public abstract LatLng getLocation();

    public abstract String getId();

    public abstract String getName();

    public abstract int getCurrentImageThresholdInMinutes();

    public abstract String getTitle(int maxTitleLength, Context applicationContext);

    public abstract List<? extends ImageWithLocationView> getImageViewsForAlbum();

    public abstract void updateNonCurrentViews(Context context, Fetchable.FetchableListener listener);

    public ImageWithLocationView getFirstCurrentValidImageWithLocationView(int thresholdInMinutes)
    {
        ImageWithLocationView viewForDisplay = null;
        List<? extends ImageWithLocationView> allViews = getAllImageViews();
        for (ImageWithLocationView view : allViews)
        {
            if (view.isCurrent(thresholdInMinutes) && view.isValidImage())
            {
                viewForDisplay = view;
                break;
            }
        }
        // Null when no view passes both checks, including when the list is empty.
        return viewForDisplay;
    }

    public ImageWithLocationView getNextCurrentValidImageWithLocationView(String currentViewId, int thresholdInMinutes)
    {
        ImageWithLocationView nextView = null;
        List<? extends ImageWithLocationView> allViews = getAllImageViews();
        // loop through the views and find the first one with the specified currentViewId
        int currentIndex = -1;
        for (int index = 0; index < allViews.size(); index++)
        {
            ImageWithLocationView thisView = allViews.get(index);
            String thisViewId = thisView.getId();
            // currentViewId must be non-null because equals is called on it. The index is set one
            // past the match, so the scan below starts after the current view.
            if (currentViewId.equals(thisViewId))
            {
                currentIndex = index + 1;
                break;
            }
        }
        // starting with the view AFTER the one we found above (nothing is returned if no view with the
        // specified id was found),
        // loop through until we find one that is current and valid
        if (currentIndex != -1 && currentIndex < allViews.size())
        {
            // Example: views A, B, C with B stale. After A this returns C, after C it returns
            // null, and an unknown id also returns null.
            for (int index = currentIndex; index < allViews.size(); index++)
            {
                ImageWithLocationView thisView = allViews.get(index);
                if (thisView.isCurrent(thresholdInMinutes) && thisView.isValidImage())
                {
                    nextView = thisView;
                    break;
                }
            }
        }
        return nextView;
    }

    public ImageWithLocationView getFirstImageWithLocationView()
    {
        List<? extends ImageWithLocationView> allImages = getAllImageViews();
        // Takes the first view whether or not it is current or valid; the list must hold at least
        // one view, or get(0) throws.
        return allImages.get(0);
    }
}
