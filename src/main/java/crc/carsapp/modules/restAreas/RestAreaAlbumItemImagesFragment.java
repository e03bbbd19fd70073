/*
 * Shows one rest area's images as an album page and cycles through them on a timer. onCreate
 * builds one hidden ImageView per image, sorted by weight, and starts a Glide load into each. Once
 * the page view exists, setupDisplayContainer inflates the image layout, moves those views into
 * its container and starts the timer. Each timer tick is posted back to the handler's thread and
 * calls cycleImage, which advances m_currentImageIndex, shows only the view at that index and
 * refreshes the cycle button. Tapping an image toggles the header, status message and info panel,
 * and the cycle button starts or stops the timer.
 */
package crc.carsapp.modules.restAreas;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.restAreas.models.RestAreaImage;
import crc.uikit.ChangeVisibilityOnCompleteAnimationListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the images for a given rest area in the album. The images could be cycling.
 *
 */
public class RestAreaAlbumItemImagesFragment extends RestAreaAlbumItemBaseFragment
        implements AlbumItemFragmentWithCyclingContent {

    private static final String LOG_TAG = "RAAlbumItemImagesFragment";
    /**
     * Argument key under which newInstance stores the RestArea parcel and onCreate reads it back.
     */
    private static final String REST_AREA_ALBUM_ITEM_STATION_KEY = "restArea";

    /**
     * Non-null exactly while cycling runs: startCycleTimer and toggleCycleTimer use it as the
     * running flag, and it is set to null whenever it is cancelled.
     */
    private Timer m_cycleImageTimer;
    /**
     * Index into m_cameraImageViews of the visible image; it is kept across page setups and reset
     * to 0 in setupImageViewContainer when it is out of range.
     */
    private int m_currentImageIndex;
    /**
     * One view per rest-area image, in weight order; stays null when the rest area has no images
     * and is set to null again in onDestroy.
     */
    private ArrayList<ImageView> m_cameraImageViews;

    /**
     * Builds a retained page for the given rest area; the area travels in the arguments bundle so
     * onCreate can read it back.
     */
    public static RestAreaAlbumItemImagesFragment newInstance(RestArea restArea) {
        RestAreaAlbumItemImagesFragment fragment = new RestAreaAlbumItemImagesFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        args.putParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY, restArea);
        fragment.setArguments(args);

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate((savedInstanceState));

        // A missing area is replaced by an empty RestArea so later calls on m_restArea do not hit
        // null.
        RestArea restArea = getArguments().getParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY);
        if (restArea == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Rest Area was null in onCreate()");
            restArea = new RestArea();
        }

        m_restArea = restArea;

        // If the page view is not set up yet, createImageView finds no container, and
        // setupImageViewContainer attaches the views later.
        loadCameraImages();
    }

    private void loadCameraImages() {

        ArrayList<RestAreaImage> images = m_restArea.getImages();

        // With no images the method leaves m_cameraImageViews null, which later code treats as
        // having nothing to show.
        if (images == null || images.size() == 0) {
            return;
        }

        // Sorts the list returned by getImages in place, ascending by weight, so view index 0
        // holds the lowest-weight image.
        Collections.sort(images, new Comparator<RestAreaImage>() {
            @Override
            public int compare(RestAreaImage image1, RestAreaImage image2) {
                return image1.getWeight().compareTo(image2.getWeight());
            }
        });

        m_cameraImageViews = new ArrayList<>();

        for (RestAreaImage image : images) {
            // Views are appended in sorted order, so each index in m_cameraImageViews matches the
            // same index in the sorted image list.
            ImageView imageView = createImageView();
            m_cameraImageViews.add(imageView);

            // Each image is loaded straight into its own view with Glide's disk cache off. The
            // loading drawable shows until the load finishes, and the unavailable drawable shows
            // if it fails.
            Uri uri = Uri.parse(image.getImageUrl());
            // load the images for the current camera
            Glide.with(getContext().getApplicationContext())
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.image_loading)
                    .error(R.drawable.image_unavailable)
                    .into(imageView);
        }
    }

    /**
     * Makes a full-size, center-cropped view that starts hidden and shows the loading drawable;
     * cycleImage decides later which view becomes visible.
     */
    private ImageView createImageView() {
        final ImageView imageView = new ImageView(getActivity().getApplicationContext());
        imageView.setImageResource(R.drawable.image_loading);
        imageView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(params);

        // The view is added only when the page view already exists; otherwise
        // setupImageViewContainer adds it later.
        LinearLayout container = getCameraImageViewContainer();

        if (container != null) {
            container.addView(imageView);
        }

        // A tap flips m_isHeaderVisible and fades the header, status message and info panel in or
        // out together.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide/show the header and info panel
                boolean visible = !m_isHeaderVisible;

                setCompleteViewVisible(visible, true);
            }
        });

        return imageView;
    }

    /**
     * The new state is recorded first, so the next tap flips it even when no views are found. The
     * status message is toggled only when the rest area has one, which keeps an empty message
     * hidden.
     */
    private void setCompleteViewVisible(boolean visible, boolean animate) {

        m_isHeaderVisible = visible;

        View rootView = getView();

        // header
        if (rootView != null) {
            View viewToBeToggled = rootView.findViewById(R.id.rest_area_album_header);

            if (viewToBeToggled != null) {
                setViewVisible(viewToBeToggled, visible, animate);
            }

            // status message
            if (!m_restArea.isStatusMessageEmpty()) {
                viewToBeToggled = rootView.findViewById(R.id.status_message_text_view);

                if (viewToBeToggled != null) {
                    setViewVisible(viewToBeToggled, visible, animate);
                }
            }
            // info panel
            viewToBeToggled = rootView.findViewById(R.id.info_panel_scroll_view);

            if (viewToBeToggled != null) {
                setViewVisible(viewToBeToggled, visible, animate);
            }

        }
    }

    /**
     * Showing sets the visibility before the fade-in starts. Hiding defers GONE to the animation
     * listener, so the view stays visible while the fade-out plays. Without animation the
     * visibility changes at once.
     */
    private void setViewVisible(View viewToBeToggled, boolean visible, boolean animate) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        if (animate) {
            int animId = visible ? R.anim.fade_in : R.anim.fade_out;
            Animation anim = AnimationUtils.loadAnimation(getActivity(), animId);

            if (visible) {
                // immediately set the visibility to visible so that the header and panels
                // react immediately to the touch response rather than waiting for the fade-in to
                // complete
                viewToBeToggled.setVisibility(visibility);
            } else {
                anim.setAnimationListener(new ChangeVisibilityOnCompleteAnimationListener(viewToBeToggled, visibility));
            }

            viewToBeToggled.startAnimation(anim);
        } else {
            viewToBeToggled.setVisibility(visibility);
        }
    }

    /**
     * Runs once the page view exists. The image layout must be inflated into the display stub
     * first, because the container that setupImageViewContainer fills only exists after inflation;
     * cycling then starts.
     */
    @Override
    public void setupDisplayContainer() {
        final ViewStub stub = (ViewStub) view.findViewById(R.id.display_container);
        stub.setLayoutResource(R.layout.rest_area_images);
        stub.inflate();

        setupImageViewContainer();

        startCycleTimer();
    }

    /**
     * Returns null until the inherited page view is set, so callers skip adding views.
     */
    private LinearLayout getCameraImageViewContainer() {
        if (view != null) {
            return (LinearLayout) view.findViewById(R.id.camera_image_view_container);
        }

        return null;
    }

    private ImageButton getCycleImagesButton() {
        if (view != null)
            return (ImageButton) view.findViewById(R.id.cycle_image_button);

        return null;
    }

    private void setupImageViewContainer() {
        // Example: the index was 4 but this area has 3 image views, so it resets to 0. With no
        // views the count is 0, and any index resets to 0.
        if (m_currentImageIndex >= getImageDownloadCount()) {
            // user may had selected images on a last image
            // and, when changing rest areas, the latter one does
            // not have that many images to display
            // ensure we start cycling from the first one
            m_currentImageIndex = 0;
        }

        if (m_cameraImageViews != null) {
            // there are non-null image views
            LinearLayout container = getCameraImageViewContainer();

            if (container != null) {
                // A view can have only one parent, and addView on a view that still has one throws
                // IllegalStateException, so each view is first detached from any earlier
                // container.
                for (ImageView imageView : m_cameraImageViews) {
                    ViewGroup parentView = (ViewGroup) imageView.getParent();
                    if (parentView != null) {
                        parentView.removeView(imageView);
                    }

                    container.addView(imageView);
                }
            }
        } else {
            // no image views were created
            CrcLogger.LOG_INFO(LOG_TAG, "Currently no images were downloaded...");
        }

        // toggle the cycle timer when the cycle button is clicked
        ImageButton cycleImageButton = getCycleImagesButton();
        if (cycleImageButton != null) {
            // The cycle button starts or stops the timer through toggleCycleTimer.
            cycleImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCycleTimer();
                }
            });
        }
    }

    /**
     * The timer field is the running flag: when it is null, a press starts cycling; otherwise the
     * press stops it.
     */
    public void toggleCycleTimer() {
        if (m_cycleImageTimer == null) {
            startCycleTimer();
        } else {
            stopCycleTimer();
        }
    }

    /**
     * Counts the created views, not the rest area's images; returns 0 when none were created.
     */
    private int getImageDownloadCount() {
        return m_cameraImageViews != null ? m_cameraImageViews.size() : 0;
    }

    /**
     * Does nothing while a timer is already running, so repeated calls never stack timers.
     */
    public void startCycleTimer() {
        //set up the cycle timer
        if (m_cycleImageTimer == null) {

            int cycleDuration = getResources().getInteger(R.integer.camera_cycle_duration);
            // The Handler binds to the calling thread's looper, so ticks posted by the task run
            // cycleImage on that thread rather than on the Timer's background thread.
            final Handler handler = new Handler();
            m_cycleImageTimer = new Timer();
            crc.carsapp.modules.restAreas.RestAreaAlbumItemImagesFragment.CycleImageTimerTask cycleImageTimerTask =
                    new crc.carsapp.modules.restAreas.RestAreaAlbumItemImagesFragment.CycleImageTimerTask(handler, this);
            // The first tick comes after one cycle duration and the next ones follow every cycle
            // duration, in milliseconds as Timer expects.
            m_cycleImageTimer.schedule(cycleImageTimerTask, cycleDuration, cycleDuration);

            // set stop image
            final Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_stop);

            // The button shows the stop icon while cycling runs.
            final ImageButton btn = getCycleImagesButton();
            if (btn != null) {
                btn.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Cancels and drops the timer so startCycleTimer can create a new one; the play icon is set
     * even if no timer was running.
     */
    public void stopCycleTimer() {
        if (m_cycleImageTimer != null) {
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        // set play image
        final Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.cycle_phase_start);

        final ImageButton btn = getCycleImagesButton();
        if (btn != null) {
            btn.setImageDrawable(drawable);
        }
    }

    /**
     * The image count comes from the rest area's image list, while the showing is driven by the
     * view list; after loadCameraImages both have one entry per image.
     */
    public void cycleImage() {
        int imagesCount = 0;

        if (m_restArea.getImages() != null) {
            imagesCount = m_restArea.getImages().size();
        }

        if (imagesCount == 0) {
            return;
        }

        // cycle the image
        m_currentImageIndex++;
        // Wraps past the last image. Example with three images: index 2 becomes 3, which resets to
        // 0. Starting from the initial 0, the first call shows index 1.
        if (m_currentImageIndex >= imagesCount) {
            m_currentImageIndex = 0;
        }

        if (m_cameraImageViews != null) {
            // display the current camera image and hide the others
            for (int i = 0; i < m_cameraImageViews.size(); i++) {
                final ImageView imageView = m_cameraImageViews.get(i);
                // Only the view at the current index is visible; every other view is GONE.
                if (i == m_currentImageIndex) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

            // Rechecked on each tick, so the button follows the rest area's open state.
            setupCycleButton();
        }
    }

    private void setupCycleButton() {
        final ImageButton cycleButton = getCycleImagesButton();

        if (cycleButton != null) {
            // Example: two views and an open area show the button; one view, or a closed area,
            // hides it.
            boolean visible = getImageDownloadCount() > 1
                    && m_restArea.isOpen();

            // show the cycle button only if there is more than
            // one image and the rest area is open
            cycleButton.setVisibility(visible ? View.VISIBLE : View.GONE);

            // Brought to the front so it draws above the image views that were added to the
            // layout.
            if (cycleButton.getVisibility() == View.VISIBLE)
                cycleButton.bringToFront();
        }
    }

    /**
     * Restores the header and panels without animation, so they are showing the next time this
     * page is seen.
     */
    @Override
    public void onHideInAlbum() {
        super.onHideInAlbum();
        setCompleteViewVisible(true, false);
    }

    /**
     * Shows an image as soon as the page starts, rather than waiting one cycle duration for the
     * first tick.
     */
    @Override
    public void onStart() {
        super.onStart();
        cycleImage();
    }

    @Override
    public void onDestroy() {

        // Cancelling here stops ticks that would otherwise keep posting to this destroyed
        // fragment.
        if (m_cycleImageTimer != null) {
            m_cycleImageTimer.cancel();
            m_cycleImageTimer = null;
        }

        if (m_cameraImageViews != null) {
            for (ImageView imageView : m_cameraImageViews) {
                // Clears each view's image before the list is dropped.
                imageView.setImageBitmap(null);
            }
            m_cameraImageViews.clear();
            m_cameraImageViews = null;
        }

        super.onDestroy();
    }

    /**
     * Timer task that holds the fragment only weakly, so a pending task does not keep a destroyed
     * fragment in memory; each tick is forwarded to the handler's thread.
     */
    private static class CycleImageTimerTask extends TimerTask {
        private final Handler m_handler;
        private final WeakReference<RestAreaAlbumItemImagesFragment> m_weakFragment;

        private CycleImageTimerTask(Handler handler, RestAreaAlbumItemImagesFragment fragment) {
            m_handler = handler;
            m_weakFragment = new WeakReference<>(fragment);
        }

        public void run() {
            // Views must be changed on the handler's thread, not the Timer thread, so the tick is
            // posted there; once the fragment has been collected, a tick does nothing.
            m_handler.post(new Runnable() {
                public void run() {
                    if (m_weakFragment.get() != null) {
                        m_weakFragment.get().cycleImage();
                    }
                }
            });
        }
    }
}
