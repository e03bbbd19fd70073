/*
 * Downloads an icon through GetIconImageAsyncTask and, once it is done, places it in the header
 * icon view of an event album fragment. The fragment is held weakly, so a fragment that has been
 * collected, or that has no view, is left untouched.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import crc.carsapp.R;
import crc.carsapp.modules.eventReports.EventAlbumItemFragment;

import java.lang.ref.WeakReference;

/**
 * Populates the header icon view of the event album fragment with the image downloaded
 */
public class GetEventAlbumIconAsyncTask extends GetIconImageAsyncTask {
    private final WeakReference<EventAlbumItemFragment> m_fragment;

    public GetEventAlbumIconAsyncTask(final Context context, final EventAlbumItemFragment fragment) {
        super(context);
        m_fragment = new WeakReference<>(fragment);
    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        final EventAlbumItemFragment fragment = m_fragment.get();

        if (fragment != null) {
            final View fragmentView = fragment.getView();

            // A null bitmap means no image could be loaded, so the current header image is kept.
            if (fragmentView != null && result != null) {
                ((ImageView)fragmentView.findViewById(R.id.header_icon)).setImageBitmap(result);
            }
        }
    }
}
