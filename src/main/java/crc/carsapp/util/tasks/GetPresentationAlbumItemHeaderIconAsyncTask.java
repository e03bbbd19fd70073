/*
 * Downloads an icon through GetIconImageAsyncTask and sets it on the header icon view of a map
 * album fragment. The fragment is held by a strong reference for the life of the task.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.fragments.MapAlbumItemFragment;

/**
 * Populates the header icon view of the presentation album fragment with the image downloaded
 */
public class GetPresentationAlbumItemHeaderIconAsyncTask extends GetIconImageAsyncTask {
    private final static String LOG_TAG = "GetPresentationAlbumItemHeaderIconAsyncTask";
    private final MapAlbumItemFragment m_fragment;

    public GetPresentationAlbumItemHeaderIconAsyncTask(final Context context,
                                                       final MapAlbumItemFragment fragment) {
        super(context);
        m_fragment = fragment;
    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        // getView is null before the fragment's view is created or after it is destroyed, and then
        // nothing is set.
        final View fragmentView = m_fragment.getView();

        if (fragmentView != null && result != null) {
            final ImageView albumHeaderIcon = (ImageView) fragmentView.findViewById(R.id.header_icon);

            // A layout without a header_icon view is logged as a warning instead of failing.
            if (albumHeaderIcon != null) {
                albumHeaderIcon.setImageBitmap(result);
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "Fragment does not have a header icon view");
            }
        }
    }
}
