/*
 * Shows one road sign as a page of a swipeable album: a header with the sign's name and type icon,
 * then either a downloaded sign image or the sign's text in a monospace font. newInstance packs
 * the sign into the arguments, onCreate unpacks it, and onCreateView builds the view from the
 * sign's first page. For text signs, a java.util.Timer ticks and posts to a Handler, which steps
 * through the sign's pages and swaps the text in place. The host starts and stops that cycle
 * through startCycleTimer and stopCycleTimer.
 */
package crc.carsapp.modules.signs;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.modules.signs.models.json.TGRoadSignDisplayPage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SignsAlbumItemFragment extends AlbumItemFragment implements AlbumItemFragmentWithCyclingContent {
    private static final String LOG_TAG = "SignsAlbumItemFragment";
    private static final String SIGNS_ALBUM_ITEM_FRAGMENT_SIGN_KEY = "sign";

    private RoadSign m_roadSign;
    private Timer m_cycleMessageTimer;
    /**
     * Index of the page now shown. It starts at 0 because onCreateView displays the first page,
     * and cycleMessage advances it from there.
     */
    private int m_currentMessageIndex;

    public static Fragment newInstance(RoadSign roadSign) {
        SignsAlbumItemFragment fragment = new SignsAlbumItemFragment();

        // Keeps this instance across configuration changes, so m_roadSign and a running
        // m_cycleMessageTimer survive a rotation instead of being rebuilt.
        fragment.setRetainInstance(true);

        Bundle arguments = new Bundle(1);
        arguments.putParcelable(SIGNS_ALBUM_ITEM_FRAGMENT_SIGN_KEY, roadSign);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RoadSign roadSign = getArguments().getParcelable(SIGNS_ALBUM_ITEM_FRAGMENT_SIGN_KEY);

        // Falls back to an empty sign so later methods can use m_roadSign without null checks.
        if (roadSign == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null RoadSign instance passed in to our fragment!");
            m_roadSign = new RoadSign();
        } else {
            m_roadSign = roadSign;
        }

        // Assumes the host is SignsAlbumActivity; with any other host this cast throws.
        SignsAlbumActivity signsActivity = (SignsAlbumActivity)getActivity();
        // Only the page the user is currently on starts cycling, and image signs never do because
        // they show only their first page.
        if ((this == signsActivity.getCurrentItemFragment()) && !m_roadSign.isImageSign()) {
            startCycleTimer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.signs_album_item, container, false);

        ((TextView)rootView.findViewById(R.id.album_view_title)).setText(m_roadSign.getName());
        int iconId;
        if (m_roadSign.isCMSType()) {
            // Looked up by name in the app's package at runtime rather than through a generated R
            // constant.
            iconId = getResources().getIdentifier("sign_dms_active", "drawable", getActivity().getPackageName());
        } else if (m_roadSign.isTravelTimeImageSign()) {
            iconId = R.drawable.sign_active_travel_time;
        } else {
            iconId = R.drawable.sign_active;
        }
        ((ImageView)rootView.findViewById(R.id.header_icon)).setImageResource(iconId);
        List<TGRoadSignDisplayPage> roadSignPages = m_roadSign.getPages();

        if (!roadSignPages.isEmpty()) {
            TGRoadSignDisplayPage firstPage = roadSignPages.get(0);
            if (m_roadSign.isImageSign()) {
                String imageUrl = getTextForPage(firstPage);
                ImageView imageView = (ImageView)rootView.findViewById(R.id.sign_image);

                Uri imageUri = Uri.parse(imageUrl);
                // The image is neither read from nor written to Glide's disk cache. The
                // placeholder shows while the image loads, and the unavailable drawable shows if
                // the load fails.
                Glide.with(this).load(imageUri).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.image_loading).error(R.drawable.image_unavailable).into(imageView);

                // Hide the text for the view
                TextView textView = (TextView)rootView.findViewById(R.id.sign_text);
                textView.setVisibility(View.GONE);
            } else {
                String pageText = getTextForPage(firstPage);

                TextView textView = (TextView)rootView.findViewById(R.id.sign_text);
                textView.setText(pageText);
                // The font is loaded through the container's context, so it is only applied when a
                // parent view was passed in.
                if (container != null) {
                    Typeface typeFace = Typeface.createFromAsset(container.getContext().getAssets(), "Courier_Prime.ttf");
                    textView.setTypeface(typeFace);
                }

                ImageView imageView = (ImageView)rootView.findViewById(R.id.sign_image);
                // Hiding the image leaves the text as the only content; cycleMessage later
                // rewrites this same TextView.
                imageView.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void startCycleTimer() {
        // Guard so repeated calls don't start a second timer; stopCycleTimer clears the field so a
        // later call can start again.
        if (m_cycleMessageTimer == null) {
            int cycleInterval = getResources().getInteger(R.integer.signs_message_cycle_interval);
            // The Handler binds to the looper of the thread calling this method, and that is where
            // cycleMessage will run, not on the Timer's own thread.
            Handler mainThreadHandler = new Handler();
            m_cycleMessageTimer = new Timer();
            CycleMessageTimerTask cycleMessageTimerTask = new CycleMessageTimerTask(mainThreadHandler);
            // The first tick comes one interval after the start, then one every interval.
            m_cycleMessageTimer.schedule(cycleMessageTimerTask, cycleInterval, cycleInterval);
        }
    }

    @Override
    public void stopCycleTimer() {
        if (m_cycleMessageTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startCycleTimer builds a new one.
            m_cycleMessageTimer.cancel();
            m_cycleMessageTimer = null;
        }
    }
    private void cycleMessage() {
        List<TGRoadSignDisplayPage> roadSignPages = m_roadSign.getPages();
        int numPages = roadSignPages.size();

        // Wraps around: with 3 pages the index goes 1, 2, then back to 0. With no pages it resets
        // to 0 and nothing is shown.
        m_currentMessageIndex++;
        if (m_currentMessageIndex >= numPages) {
            m_currentMessageIndex = 0;
        }

        if (numPages > 0) {
            TGRoadSignDisplayPage currentPage = roadSignPages.get(m_currentMessageIndex);
            String pageText = getTextForPage(currentPage);

            // The view may not exist yet or may already be gone, since the timer can start in
            // onCreate before onCreateView and keeps ticking until stopped.
            View rootView = getView();
            if (rootView != null) {
                TextView signTextView = (TextView)rootView.findViewById(R.id.sign_text);

                if (signTextView != null) {
                    signTextView.setText(pageText);
                }
            }
        }
    }

    /**
     * Joins the page's lines with newlines, trims the ends and squeezes runs of spaces. For
     * example, lines "  I-70  EAST " and "CLOSED" become "I-70 EAST \nCLOSED"; the space before
     * the newline survives as one because trim only touches the ends.
     */
    private String getTextForPage(TGRoadSignDisplayPage roadSignPage) {
        String displayPageText = TextUtils.join("\n", roadSignPage.getLines()).trim();
        return displayPageText.replaceAll(" +", " ");
    }

    private class CycleMessageTimerTask extends TimerTask {

        private final Handler m_handler;

        private CycleMessageTimerTask(Handler handler) {
            m_handler = handler;
        }

        @Override
        public void run() {
            // This runs on the Timer's thread, so the view update is handed to the Handler rather
            // than done here.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    cycleMessage();
                }
            });
        }
    }
}
