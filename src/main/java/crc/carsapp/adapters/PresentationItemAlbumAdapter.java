/*
 * RecyclerView adapter that shows a row of fixed-size photo thumbnails, one per
 * ImageWithLocationView, loading each with Glide and without disk caching. It keeps two lists that
 * are parallel by index: entry i of the parents list is the ImageWithLocation that owns image i.
 * When a load fails, the failure callback uses the uri-to-view map and the parent at the same
 * index to swap in the parent's next currently valid image, then rebinds everything so the
 * replacement loads. Image taps reach the supplied listener as adapter positions.
 */
package crc.carsapp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresentationItemAlbumAdapter extends RecyclerView.Adapter<PresentationItemAlbumAdapter.MyViewHolder>
{
    private final static String LOG_TAG = "PresentationItemAlbumAdapter";

    /**
     * Edited in place by the load-failure fallback, so the list passed in must support set.
     */
    private final List<ImageWithLocationView> m_imageWithLocationViews;
    /**
     * Must line up index-by-index with the image list. A failure at an index beyond this list's
     * size is not retried.
     */
    private final List<ImageWithLocation> m_parentsOfImageWithLocationViews;
    private final MyViewHolderClickListener m_myViewHolderClickListener;
    /**
     * Passed to each holder to size thumbnails in pixels.
     */
    private final float m_screenDensity;
    /**
     * The failure callback captures only the uri, so this map lets it find the image view that was
     * bound for that uri.
     */
    private final Map<Uri, ImageWithLocationView> m_uriToImageViewMap; // maps each loaded uri back to its image view

    public PresentationItemAlbumAdapter(List<ImageWithLocationView> imageWithLocationViews, List<ImageWithLocation> parentsOfImageWithLocationViews, MyViewHolderClickListener viewHolderClickListener, float screenDensity)
    {
        m_uriToImageViewMap = new HashMap<>();
        m_imageWithLocationViews = imageWithLocationViews;
        m_parentsOfImageWithLocationViews = parentsOfImageWithLocationViews;
        m_myViewHolderClickListener = viewHolderClickListener;
        m_screenDensity = screenDensity;
    }

    @Override
    public PresentationItemAlbumAdapter.MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // inflates the row layout from xml when needed
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.presentation_event_photo_row, parent, false);
        // return a new holder instance
        PresentationItemAlbumAdapter.MyViewHolder holder = new PresentationItemAlbumAdapter.MyViewHolder(itemView, m_myViewHolderClickListener, m_screenDensity);
        return holder;
    }

    @Override
    public void onBindViewHolder(final PresentationItemAlbumAdapter.MyViewHolder holder, int position)
    {
        // The position indexes the live list, which may already hold a replacement image from an
        // earlier failed load.
        ImageWithLocationView imageWithLocationView = m_imageWithLocationViews.get(position);
        final Context context = holder.m_image.getContext();

        final Uri uri = Uri.parse(imageWithLocationView.getFullURL(context));
        String optionalText = imageWithLocationView.getAuxiliaryLabel();
        // A recycled holder may still carry an earlier item's label, so it is hidden and cleared
        // when this item has none.
        if (optionalText != null)
        {
            holder.m_optionalTextView.setVisibility(View.VISIBLE);
            holder.m_optionalTextView.setText(optionalText);
            // Brings the label in front of the image so it draws over the thumbnail.
            holder.m_optionalTextView.bringToFront();
        }
        else
        {
            holder.m_optionalTextView.setText(null);
            holder.m_optionalTextView.setVisibility(View.GONE);
        }


        // A later bind with the same uri overwrites this entry, so the mapping always reflects the
        // most recent bind.
        m_uriToImageViewMap.put(uri, imageWithLocationView);

        RequestBuilder requestBuilder = Glide.with(context).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)  // images may be served from the same url, so they are not cached
                .placeholder(R.drawable.image_loading)
                .error(R.drawable.image_unavailable);
        // Both callbacks return false, so Glide still applies its own result: the error drawable
        // on failure, or the loaded image on success.
        requestBuilder.listener(new RequestListener<Drawable>()
        {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                // the image failed to load, so try the next valid image from the parent
                CrcLogger.LOG_INFO(LOG_TAG, "Download of a uri failed. Checking if there is another one we can try");
                // If no view is mapped for the uri, the failure is left to Glide's error drawable.
                ImageWithLocationView failedImageWithLocationView = m_uriToImageViewMap.get(uri);
                if (failedImageWithLocationView == null)
                {
                    return false;
                }

                // find the index of this image in our list of ImageWithLocationView
                int imageWithLocationViewIndex = -1;
                // Images are matched by id rather than by identity, so an equal-id copy in the
                // list is also found.
                for (int i = 0; i < m_imageWithLocationViews.size(); i++)
                {
                    ImageWithLocationView iwlv = m_imageWithLocationViews.get(i);
                    if (iwlv.getId().equals(failedImageWithLocationView.getId()))
                    {
                        imageWithLocationViewIndex = i;
                        break;
                    }
                }

                // Guards the parallel lookup. A missing image or an index with no parent ends the
                // fallback.
                if (imageWithLocationViewIndex == -1 || imageWithLocationViewIndex >= m_parentsOfImageWithLocationViews.size())
                {
                    return false;
                }

                ImageWithLocation parentOfImageWithLocationView = m_parentsOfImageWithLocationViews.get(imageWithLocationViewIndex);
                // The threshold in minutes decides which of the parent's images still count as
                // current.
                int validMinutes = AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
                // The next image is searched relative to the failed image's id within its parent,
                // so repeated failures advance through the parent's images one at a time.
                ImageWithLocationView nextIwlv = parentOfImageWithLocationView.getNextCurrentValidImageWithLocationView(failedImageWithLocationView.getId(), validMinutes);

                if (nextIwlv != null)
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "Trying the next image in the parent");

                    // change the image in our current array of results
                    m_imageWithLocationViews.set(imageWithLocationViewIndex, nextIwlv);

                    // A full rebind makes the swapped entry load its new uri. If that load fails
                    // too, this callback runs again for the new image.
                    PresentationItemAlbumAdapter.this.notifyDataSetChanged();
                }
                else
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "No valid image could be found to load");
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                return false;
            }
        }).into(holder.m_image);
    }
    @Override
    public int getItemCount()
    {
        // The size of the live list, which the fallback swaps in place and never resizes.
        return m_imageWithLocationViews.size();
    }

    // holds the views of a single photo row
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        final ImageView m_image;
        // adding the optional text view
        final TextView m_optionalTextView;  // not all presentation item photos have the optional title.
        final MyViewHolderClickListener m_listener;

        MyViewHolder(View itemView, MyViewHolderClickListener listener, float screenDensity)
        {
            super(itemView);
            // Thumbnails are square, at 200 density-independent units rounded up to pixels. For
            // example, density 2.625 gives 525 px.
            int thumbNailSize = (int)Math.ceil(200.0f * screenDensity);

            m_image = (ImageView)itemView.findViewById(R.id.camera_image_view);
            // RelativeLayout params are set on the image, so its parent in the row layout is
            // expected to be a RelativeLayout.
            m_image.setLayoutParams(new RelativeLayout.LayoutParams(thumbNailSize, thumbNailSize));
            // the optional text view
            m_optionalTextView = (TextView)itemView.findViewById(R.id.optional_text_label);
            // setting the listener
            m_listener = listener;
            // Only the image is clickable, not the whole row.
            m_image.setOnClickListener(this);
        }

        // the listener
        @Override
        public void onClick(View view)
        {
            if (m_listener != null)
            {
                // This can be RecyclerView.NO_POSITION (-1) while a data change is pending, and
                // that value is passed on to the listener unchanged.
                int position = getAdapterPosition();
                m_listener.onImageClick(position);

            }

        }
    }
    /**
     * Receives the adapter position of a tapped thumbnail.
     */
    public interface MyViewHolderClickListener
    {
        void onImageClick(int position);
    }
}
