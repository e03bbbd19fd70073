/*
 * Downloads an icon through GetIconImageAsyncTask and sets it on a weakly held image view, keeping
 * the view's existing image when no bitmap was produced or the view has been collected.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Populates the image view with the image downloaded, if valid
 */
public class GetEventIconImageAsyncTask extends GetIconImageAsyncTask {
    private final WeakReference<ImageView> m_imageView;

    public GetEventIconImageAsyncTask(final Context context, final ImageView imageView) {
        super(context);
        m_imageView = new WeakReference<>(imageView);
    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        if (result != null) {
            final ImageView imageView = m_imageView.get();

            if (imageView != null) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
