/*
 * Shows one ImageWithLocation as a page of a swipeable album, with one ImageView per album image
 * stacked in a container so that only one is visible at a time. The model comes from the arguments
 * bundle in onCreate. onActivityCreated builds the ImageViews once and asks the model to refresh,
 * with this fragment as listener. onFetchableUpdate then fills each view through Glide or marks it
 * unavailable. A Timer posts cycleImage to the main thread, which advances m_currentImageIndex and
 * updates the visible view, title, cycle button and video button. Because the instance is
 * retained, the ImageViews survive view recreation and onCreateView re-parents them.
 */
package crc.carsapp.modules.imageWithLocation;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for displaying details about an ImageWithLocation model in an album for ImageWithLocation models.
 */
public class ImageWithLocationAlbumItemFragment extends AlbumItemFragment implements AlbumItemFragmentWithCyclingContent,
    Fetchable.FetchableListener
{
    private static final String LOG_TAG = "ImageWithLocationAlbumItemFragment";
    /**
     * Bundle key under which newInstance stores the model and onCreate reads it back.
     */
    private static final String IMAGE_WITH_LOCATION_ALBUM_ITEM_FRAGMENT_CAMERA_KEY = "imageWithLocation";

    /**
     * Model shown by this page, set in onCreate and used for the title, icon, refresh request and
     * logging.
     */
    private ImageWithLocation m_imageWithLocation;
    /**
     * Remembered apart from the view so that onCreateView can restore the header after the view is
     * recreated, and so setHeaderVisible can record a change even before a view exists.
     */
    private boolean m_isHeaderVisible = true;
    /**
     * Index of the visible image in m_cameraImageViews, kept in the range 0 to count minus 1 by
     * the wrap in cycleImage and the clamp in onCreateView.
     */
    private int m_currentImageIndex;
    /**
     * Non-null exactly while cycling is running, so toggleCycleTimer uses its nullness as the
     * on/off state.
     */
    private Timer m_cycleImageTimer;
    /**
     * Set when a refresh is requested from the model and cleared in onFetchableUpdate, so
     * onActivityCreated does not ask for a second refresh while one is pending.
     */
    private boolean m_downloadInProgress = false;

    /**
     * Image views index-aligned with m_imageWithLocationImageViewsForAlbum when that list is
     * non-empty; for an empty album it holds one placeholder view. It is null before
     * onActivityCreated and after onDestroy.
     */
    private ArrayList<ImageView> m_cameraImageViews;

    /**
     * Album entries captured once in onActivityCreated, so later index lookups in cycleImage,
     * loadVideo and onFetchableUpdate see the same list the views were built from.
     */
    List<? extends ImageWithLocationView> m_imageWithLocationImageViewsForAlbum;

    /**
     * A public no-argument constructor lets the framework re-instantiate the fragment; data must
     * go through newInstance's arguments bundle.
     */
    public ImageWithLocationAlbumItemFragment()
    {
    }

    /**
     * Create a new instance of ImageWithLocationAlbumItemFragment, providing the ImageWithLocation to be displayed
     * via the arguments bundle.
     */
    public static ImageWithLocationAlbumItemFragment newInstance(ImageWithLocation imageWithLocation)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Creating " + LOG_TAG + " instance");
        ImageWithLocationAlbumItemFragment f = new ImageWithLocationAlbumItemFragment();
        // The retained instance keeps its fields, including the built ImageViews and the timer,
        // across activity recreation, so onCreate does not run again then.
        f.setRetainInstance(true);

        // The bundle is sized for the single model entry.
        Bundle args = new Bundle(1);
        args.putParcelable(IMAGE_WITH_LOCATION_ALBUM_ITEM_FRAGMENT_CAMERA_KEY, imageWithLocation);

        f.setArguments(args);

        CrcLogger.LOG_INFO(LOG_TAG, "Finished creating " + LOG_TAG + " instance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; otherwise getArguments returns null and this line
        // throws.
        m_imageWithLocation = getArguments().getParcelable(IMAGE_WITH_LOCATION_ALBUM_ITEM_FRAGMENT_CAMERA_KEY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Builds the views only on first creation; on a retained recreation the list already
        // exists and onCreateView moves it into the new layout instead.
        if (m_cameraImageViews == null)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Setting up image views for camera " + m_imageWithLocation.getName());

            m_imageWithLocationImageViewsForAlbum = m_imageWithLocation.getImageViewsForAlbum();
            m_cameraImageViews = new ArrayList<>(m_imageWithLocationImageViewsForAlbum.size());
            // With album entries, one loading-state view is made per entry; with none, a single
            // unavailable view is made so the page still shows something.
            if (m_imageWithLocationImageViewsForAlbum.size() > 0)
            {
                //Create image views based on the number of image views for the camera album
                CrcLogger.LOG_INFO(LOG_TAG, "Setting up " + m_imageWithLocationImageViewsForAlbum.size() + " image views.");
                for (int i = 0; i < m_imageWithLocationImageViewsForAlbum.size(); i++)
                {
                    ImageView cameraImageView = createImageView();
                    cameraImageView.setImageResource(R.drawable.image_loading);
                    m_cameraImageViews.add(cameraImageView);
                }
                //Update the image
                if (m_imageWithLocation != null && !m_downloadInProgress)
                {
                    // The flag is set before the call so that a synchronous callback into
                    // onFetchableUpdate can clear it.
                    m_downloadInProgress = true;
                    // Passes this fragment as the listener; results arrive in onFetchableUpdate
                    // and failures in onFetchableFailure.
                    m_imageWithLocation.updateNonCurrentViews(getActivity(), this);
                }
                //Start the cycling if we're currently viewing this camera
                if (this == ((ImageWithLocationAlbumActivity) getActivity()).getCurrentItemFragment())
                {
                    startCycleTimer();
                }
            } else
            {
                // With a single view, getImageDownloadCount is 1, so setupCycleButton hides the
                // cycle button and cycleImage always wraps back to index 0.
                CrcLogger.LOG_WARNING(LOG_TAG, "There are no images to be shown even though the item is considered valid");

                //Just throw in a default image
                ImageView cameraImageView = createImageView();
                cameraImageView.setImageResource(R.drawable.image_unavailable);
                m_cameraImageViews.add(cameraImageView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.image_with_location_album_item, container, false);

        // Applies the remembered header state, since a previous tap may have hidden it before the
        // view was recreated.
        rootView.findViewById(R.id.album_header).setVisibility(m_isHeaderVisible ? View.VISIBLE : View.GONE);
        ((ImageView) rootView.findViewById(R.id.header_icon)).setImageResource(m_imageWithLocation.getIconImageResource());
        ((TextView) rootView.findViewById(R.id.album_view_title)).setText(getTitleText());

        // Resets an out-of-range index, for example when no views exist yet and the count is 0.
        if (m_currentImageIndex >= getImageDownloadCount())
        {
            m_currentImageIndex = 0;
        }

        //Setup image views
        if (m_cameraImageViews != null)
        {
            // Find the container and move the image views into it
            RelativeLayout imageContainer = (RelativeLayout) rootView.findViewById(R.id.image_view_container);
            // On first creation the list is still null here because onCreateView runs before
            // onActivityCreated, and createImageView attaches the views instead.
            if (imageContainer != null)
            {
                for (ImageView iv : m_cameraImageViews)
                {
                    // Remove the ImageView from its parent
                    ViewGroup parent = (ViewGroup) iv.getParent();
                    // A View can have only one parent, and addView throws if the child is still
                    // attached to the old layout from before recreation.
                    if (parent != null)
                    {
                        parent.removeView(iv);
                    }
                    // Add the ImageView back to the new container
                    imageContainer.addView(iv);
                }
            }
        }

        ImageButton cycleImagesButton = (ImageButton) rootView.findViewById(R.id.cycle_image_button);
        if (cycleImagesButton != null)
        {
            cycleImagesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleCycleTimer();
                }
            });
        }

        Button loadVideoButton = (Button) rootView.findViewById(R.id.load_video_button);
        // The click handler is attached even when the button is hidden; configureLoadVideoButton
        // decides its visibility for each image.
        loadVideoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadVideo();
            }
        });

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // All views start GONE, so this call makes one visible. Starting from index 0 with three
        // images, it shows index 1; with one image, the index wraps back to 0.
        cycleImage();
    }

    @Override
    public void onDestroy()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Destroying fragment for camera " + m_imageWithLocation.getName());

        // Hands this fragment and its view list to the application's monitorObject before they are
        // released below.
        CarsApplication.INSTANCE.monitorObject(this);
        CarsApplication.INSTANCE.monitorObject(m_cameraImageViews);

        //Cancel the cycle timer
        if (m_cycleImageTimer != null)
        {
            // Cancelling stops further posts of cycleImage to a fragment that is being destroyed.
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        //Clear this list
        if (m_cameraImageViews != null)
        {
            // Clearing and dropping the list releases the ImageViews, which were created with the
            // application context and would otherwise outlive this fragment.
            m_cameraImageViews.clear();
            m_cameraImageViews = null;
        }

        super.onDestroy();
    }

    @Override
    public void onHideInAlbum()
    {
        // Shows the header again without animation, so the page reappears with its title when the
        // user swipes back.
        super.onHideInAlbum();
        //Restore the header
        setHeaderVisible(true, false);
    }

    /**
     * Toggles the cycle timer, updating the state of the cycle button.
     */
    public void toggleCycleTimer()
    {
        if (m_cycleImageTimer == null)
        {
            // A null timer means cycling is stopped, so this call starts it; otherwise it stops
            // it.
            startCycleTimer();
        } else
        {
            stopCycleTimer();
        }
    }

    /**
     * Starts the timer to cycle through images.
     */
    @Override
    public void startCycleTimer()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting cycle timer for camera " + m_imageWithLocation.getName());

        // Guarded so that repeated calls, for example from onActivityCreated and the album, do not
        // create a second timer.
        if (m_cycleImageTimer == null)
        {
            // The configured value is used both as the first delay and as the repeat period, so
            // the first cycle happens one full period after starting.
            int duration = getResources().getInteger(R.integer.camera_cycle_duration);
            // Created on the calling main thread, so the task posted from the Timer's background
            // thread runs cycleImage on the UI thread, where views may be touched.
            final Handler handler = new Handler();
            m_cycleImageTimer = new Timer();
            TimerTask task = new CycleImageTimerTask(handler);
            m_cycleImageTimer.schedule(task, duration, duration);

            //Update button drawable
            {
                // While running, the button shows the stop drawable, so a tap through
                // toggleCycleTimer stops cycling.
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_stop);

                ImageButton button = getCycleImagesButton();
                if (button != null)
                {
                    button.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Stops the timer for cycling through images.
     */
    @Override
    public void stopCycleTimer()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Stopping cycle timer for camera " + m_imageWithLocation.getName());

        // The button is reset to the start drawable even when no timer was running.
        if (m_cycleImageTimer != null)
        {
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        {
            //Update button drawable
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_start);

            ImageButton button = getCycleImagesButton();
            if (button != null)
            {
                button.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Cycles through the image to be shown in the fragment (if there are multiple images).
     */
    public void cycleImage()
    {
        // Example with three views: index 2 increments to 3, which is not less than 3, so it wraps
        // to 0. With no views the count is 0 and the index stays 0.
        int imageDownloadCount = getImageDownloadCount();

        m_currentImageIndex++;
        if (m_currentImageIndex >= imageDownloadCount)
        {
            m_currentImageIndex = 0;
        }

        //Toggle visibility based on the current index
        if (m_cameraImageViews != null)
        {
            // Exactly one view is VISIBLE, the one at the current index; all others are GONE.
            for (int i = 0; i < m_cameraImageViews.size(); i++)
            {
                ImageView view = m_cameraImageViews.get(i);
                if (i == m_currentImageIndex)
                {
                    view.setVisibility(View.VISIBLE);
                } else
                {
                    view.setVisibility(View.GONE);
                }
            }

            //Update the button for cycling
            setupCycleButton();
        }

        //Update title
        {
            // The title depends on the current index, so it changes with each cycle.
            TextView titleTextView = getTitleTextView();
            if (titleTextView != null)
            {
                titleTextView.setText(getTitleText());
            }
        }

        //See if we need to render the video button
        if (m_imageWithLocationImageViewsForAlbum != null && m_currentImageIndex < m_imageWithLocationImageViewsForAlbum.size())
        {
            ImageWithLocationView selectedImage = m_imageWithLocationImageViewsForAlbum.get(m_currentImageIndex);
            configureLoadVideoButton(selectedImage);
        }
    }

    /**
     * Launches activity to view a video.
     */
    public void loadVideo()
    {
        if (m_imageWithLocationImageViewsForAlbum != null)
        {
            // Uses the same index as the visible view, so the video belongs to the image on
            // screen.
            ImageWithLocationView currentImage = m_imageWithLocationImageViewsForAlbum.get(m_currentImageIndex);
            if (null != currentImage && null != currentImage.getVideoURL())
            {
                String url = currentImage.getVideoURL();
                CrcLogger.LOG_INFO(LOG_TAG, "Starting streaming video for camera " + m_imageWithLocation.getName());

                Intent intent = new Intent(getActivity(), StreamingVideoActivity.class);
                intent.putExtra(StreamingVideoActivity.VIDEO_URL, url);
                // Passes the current image's title so the video screen shows the same heading.
                intent.putExtra(StreamingVideoActivity.SCREEN_TITLE, getTitleText());

                startActivityForResult(intent, 99);
            }
        }
    }

    //***************************************************************
    // Instance Members
    //***************************************************************

    /**
     * Task triggered when the cycle timer kicks off.
     */
    private class CycleImageTimerTask extends TimerTask
    {
        /**
         * Handler bound to the thread that created it, normally the main thread from
         * startCycleTimer.
         */
        private final Handler m_handler;

        private CycleImageTimerTask(Handler handler)
        {
            m_handler = handler;
        }

        @Override
        public void run()
        {
            // Timer tasks run on the Timer's own thread, so the view changes are posted to the
            // handler rather than run here.
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    //Now cycle image
                    cycleImage();
                }
            });
        }
    }

    //***************************************************************************
    // Fetchable.FetchableListener Implementation
    //***************************************************************************

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object object)
    {
        //Load the image from web
        if (fetchable == m_imageWithLocation && isAdded())
        {
            // Clearing this allows a later refresh request from onActivityCreated.
            m_downloadInProgress = false;
            if (m_imageWithLocationImageViewsForAlbum != null && m_cameraImageViews != null)
            {
                // Indexes both lists with the same i, which relies on onActivityCreated having
                // built one view per album entry.
                for (int i = 0; i < m_imageWithLocationImageViewsForAlbum.size(); i++)
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "Loading an image for camera " + m_imageWithLocation.getName());

                    ImageWithLocationView imageWithLocationView = m_imageWithLocationImageViewsForAlbum.get(i);
                    ImageView cameraImageView = m_cameraImageViews.get(i);

                    // Images older than the model's threshold in minutes are shown as unavailable
                    // instead of being downloaded.
                    if (imageWithLocationView.isCurrent(m_imageWithLocation.getCurrentImageThresholdInMinutes()))
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "Attempting to download current image");

                        Uri uri = Uri.parse(imageWithLocationView.getFullURL(getContext()));

                        // With disk caching turned off, each load goes to the network; the loading
                        // drawable shows meanwhile and the unavailable drawable replaces it on
                        // error.
                        Glide.with(getContext())
                                .load(uri)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.drawable.image_loading)
                                .error(R.drawable.image_unavailable)
                                .into(cameraImageView);
                    } else
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "Image is not current");
                        cameraImageView.setImageResource(R.drawable.image_unavailable);
                    }
                }

                // Unregisters after one successful update, so later fetches of the same model no
                // longer call back into this fragment.
                m_imageWithLocation.removeListener(this);
            } else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Containers for camera images are null!");
            }
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        // Failure is only logged; the image views keep their loading drawable and
        // m_downloadInProgress stays set.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of images failed. Error code is " + errorCode);
    }

    /**
     * Creates an ImageView for use in the album and adds it to the fragment layout.
     */
    private ImageView createImageView()
    {
        // Create the ImageView
        ImageView cameraImageView = new ImageView(getActivity().getApplicationContext());
        cameraImageView.setImageResource(R.drawable.image_loading);
        // Starts hidden so that cycleImage alone decides which view is shown.
        cameraImageView.setVisibility(View.GONE);

        // Full-size views overlap in the RelativeLayout, which is why only one may be visible at a
        // time.
        RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

        cameraImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cameraImageView.setAdjustViewBounds(true);
        cameraImageView.setLayoutParams(imageViewLayoutParams);

        //Add view to the fragment
        {
            RelativeLayout container = getImageViewContainer();
            // The container exists only once a view has been created, as it has been during
            // onActivityCreated on first creation.
            if (container != null)
            {
                container.addView(cameraImageView);
            }
        }

        //Listener to toggle the header visibility
        cameraImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the image flips the header with a fade, hiding the title for a clearer
                // view of the picture.
                setHeaderVisible(!m_isHeaderVisible, true);
            }
        });

        return cameraImageView;
    }

    //***************************************************************************
    // Utility Methods
    //***************************************************************************

    private String getTitleText()
    {
        // The title is chosen from the model by the current image index, so it follows the
        // cycling.
        return m_imageWithLocation.getTitle(m_currentImageIndex, getContext());
    }

    private TextView getTitleTextView()
    {
        // Returns null before onCreateView and after the view is destroyed; callers must check, as
        // the timer can fire at those times.
        View rootView = getView();
        if (rootView != null)
        {
            return (TextView) rootView.findViewById(R.id.album_view_title);
        }
        return null;
    }

    private RelativeLayout getImageViewContainer()
    {
        View rootView = getView();
        if (rootView != null)
        {
            return (RelativeLayout) rootView.findViewById(R.id.image_view_container);
        }
        return null;
    }

    private ImageButton getCycleImagesButton()
    {
        View rootView = getView();
        if (rootView != null)
        {
            return (ImageButton) rootView.findViewById(R.id.cycle_image_button);
        }
        return null;
    }

    private void configureLoadVideoButton(ImageWithLocationView imageWithLocationView)
    {
        View rootView = getView();
        if (rootView != null)
        {
            Button videoButton = (Button) rootView.findViewById(R.id.load_video_button);

            // A missing image, streaming turned off in the app modules, or a null or empty URL
            // each hide the button; it is shown only when all three checks pass.
            if (imageWithLocationView == null) //If the image doesn't exist, neither does the video button
            {
                videoButton.setVisibility(View.GONE);
            } else if (!AppModuleConfigurator.isStreamingVideoEnabled(getActivity())) //Need to have this enabled as well
            {
                videoButton.setVisibility(View.GONE);
            } else             //Make sure that the camera has a video url
            {
                String videoUrl = imageWithLocationView.getVideoURL();
                if (videoUrl != null && !videoUrl.isEmpty())
                {
                    videoButton.setVisibility(View.VISIBLE);
                } else
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "No video url for selected camera image");
                    videoButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Get the number of images to be downloaded and displayed for the camera.
     *
     * @return The number of images that this item fragment represents.
     */
    private int getImageDownloadCount()
    {
        // Counts image views rather than album entries, so an empty album counts as 1 because of
        // its placeholder view.
        return m_cameraImageViews != null ? m_cameraImageViews.size() : 0;
    }

    /**
     * Updates the cycle images button based on whether or not there is more than one image for this camera's album.
     */
    private void setupCycleButton()
    {
        ImageButton cycleImagesButton = getCycleImagesButton();
        if (cycleImagesButton != null)
        {
            // Example: with 1 view the button is GONE; with 2 or more it is VISIBLE.
            cycleImagesButton.setVisibility(getImageDownloadCount() < 2 ? View.GONE : View.VISIBLE);
            if (cycleImagesButton.getVisibility() == View.VISIBLE)
            {
                // The image views are added to the container after the button, so it is raised to
                // stay drawn above them.
                cycleImagesButton.bringToFront();
            }
        }
    }

    /**
     * Toggles whether  the header bar of our fragment is visible. This is normally just the title.
     *
     * @param visible  Flag indicating whether the header should be visible.
     * @param animated Flag that indicates if this change in visibility should be animated.
     */
    private void setHeaderVisible(boolean visible, boolean animated)
    {
        // Stored before the view check so that the state survives even when no view exists yet.
        m_isHeaderVisible = visible;
        View rootView = getView();
        if (rootView != null)
        {
            //Find header
            View headerView = rootView.findViewById(R.id.album_header);
            if (headerView != null)
            {
                int header_visibility = visible ? View.VISIBLE : View.GONE;

                if (animated)
                {
                    // Fading in makes the header visible before animating, so the fade can be
                    // seen; fading out hands GONE to the listener instead of hiding the header at
                    // once.
                    int animationResource = visible ? R.anim.fade_in : R.anim.fade_out;
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), animationResource);

                    //Set listener
                    if (!visible)
                    {
                        anim.setAnimationListener(new ChangeVisibilityOnCompleteAnimationListener(headerView, header_visibility));
                    } else
                    {
                        headerView.setVisibility(header_visibility);
                    }

                    headerView.startAnimation(anim);
                } else
                {
                    headerView.setVisibility(header_visibility);
                }
            }
        }
    }
}
