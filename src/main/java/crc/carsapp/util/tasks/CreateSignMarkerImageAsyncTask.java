package crc.carsapp.util.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.BitmapDescriptor;

import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The following task tries to create the image for all the signs on the map. Once all the signs have been
 * processed for the area, in the post execute step, all relevant markers are marked visible.
 */
public class CreateSignMarkerImageAsyncTask extends AsyncTask<List<SignMarkerImageAsyncTaskDataWrapper>, Void,
        List<SignsMarkerImageTaskResultWrapper>> {
    private final WeakReference<Context> m_context;

    public CreateSignMarkerImageAsyncTask(final Context context) {
        m_context = new WeakReference<>(context);
    }

    @Override
    protected List<SignsMarkerImageTaskResultWrapper> doInBackground(List<SignMarkerImageAsyncTaskDataWrapper>... inputDataWrapperListArray) {
        // Exactly one list of sign wrappers must be passed to execute. Anything else throws.
        if (inputDataWrapperListArray.length != 1) {
            throw new IllegalArgumentException("A single SignMarkerImageAsyncTaskDataWrapper should " +
                    "be passed to execute CreateSignMarkerImageAsyncTask");
        }

        final Context context = m_context.get();
        final ImageCache imageCache = ImageCache.getSharedInstance();
        final List<SignMarkerImageAsyncTaskDataWrapper> inputDataWrapperList = inputDataWrapperListArray[0];
        final List<SignsMarkerImageTaskResultWrapper> resultWrapperArray =
                new ArrayList<>(inputDataWrapperList.size());

        // Unlike the camera task, the context may be null here and markers are not checked for
        // removal. Both cases are left to the image cache and to onPostExecute.
        for (SignMarkerImageAsyncTaskDataWrapper wrapper : inputDataWrapperList) {
            final BitmapDescriptor bitmapDescriptor =
                    imageCache.getSignIconForRoadSign(context, wrapper.getRoadSign());
            resultWrapperArray.add(new SignsMarkerImageTaskResultWrapper(wrapper.getMarker(), bitmapDescriptor));
        }

        return resultWrapperArray;
    }

    @Override
    protected void onPostExecute(List<SignsMarkerImageTaskResultWrapper> inputDataWrapperList) {
        // Markers stay hidden until their icon is set, so users do not see a default pin first.
        for (SignsMarkerImageTaskResultWrapper wrapper : inputDataWrapperList) {
            try {
                final GoogleMapsMarkerWrapper marker = wrapper.m_marker;
                marker.setIcon(wrapper.m_bitmapDescriptor);
                // Visibility is set only after the icon, so the marker first appears with its sign
                // image.
                marker.setVisible(true);
            } catch (RuntimeException e) {
                // If this occurs, then the marker was removed in the time it took to process the
                // image.
            }
        }
    }
}
