/*
 * Loads an icon bitmap by name on a background thread, trying the shared ImageCache first and
 * otherwise downloading, scaling and caching it. Subclasses supply onPostExecute to place the
 * bitmap, which is null whenever no image could be produced. A name starting with '/' is resolved
 * against the icon_base_path resource, and any other name is used as a full URL. The context is
 * held weakly and re-read before each use.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;

public abstract class GetIconImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private static final String LOG_TAG = "GetIconImageAsyncTask";
    /**
     * Protected so that subclasses can reach the same weakly held context.
     */
    protected final WeakReference<Context> m_context;

    protected GetIconImageAsyncTask(final Context context) {
        m_context = new WeakReference<>(context);
    }

    @Override
    protected Bitmap doInBackground(String... urlObjects) {
        if (urlObjects.length != 1) {
            throw new IllegalArgumentException("One image name must be passed to execute GetIconImageAsyncTask");
        }

        String url = null;
        final String imageName = urlObjects[0];

        // A null name returns null without touching the cache or the network.
        if (imageName == null) {
            CrcLogger.LOG_INFO(LOG_TAG, "No image name found. Returning null");
            return null;
        }

        final ImageCache imageCache = ImageCache.getSharedInstance();
        // The cache is keyed by the name as passed, not by the resolved URL, so a hit needs
        // neither context nor network.
        Bitmap image = imageCache.getImage(imageName);

        if (image == null) {
            // A leading slash marks a path on the icon server, e.g. "/a.png" becomes
            // icon_base_path followed by "/a.png"; without a context no URL is built and null is
            // returned.
            if (imageName.charAt(0) == '/') {
                if (m_context.get() != null) {
                    url = m_context.get().getString(R.string.icon_base_path) + imageName;
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Context has gone away, not going to complete the download.");
                }
            } else {
                url = imageName;
            }

            if (url != null) {
                final byte[] data = NetworkingHelper.byteGETRequest(url);

                if (data != null) {
                    // decodeByteArray yields null for bytes that are not a decodable image, so a
                    // bad download also ends in null.
                    image = BitmapFactory.decodeByteArray(data, 0, data.length);
                } else {
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unable to load icon image over network. Using default icon image");
                }

                if (image != null) {
                    // If the context vanishes after the download, the unscaled bitmap is still
                    // returned but is not cached.
                    if (m_context.get() != null) {
                        // The following code scales the bitmap to account for display characteristics before
                        // it is stored in the cache.
                        final DisplayMetrics metrics = m_context.get().getResources().getDisplayMetrics();
                        // Scales by scaledDensity so that cached images are already sized for the
                        // screen: a 24 by 24 icon with scaledDensity 2.0 becomes 48 by 48, and the
                        // cast truncates fractional sizes.
                        image = Bitmap.createScaledBitmap(image,
                                (int) (image.getWidth() * metrics.scaledDensity),
                                (int) (image.getHeight() * metrics.scaledDensity),
                                true);

                        // Only scaled images are cached, so later hits return the screen-sized
                        // bitmap without scaling again.
                        imageCache.setImage(imageName, image);
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Context has gone away, not going to complete the download.");
                    }
                }
            }
        }

        return image;
    }
}
