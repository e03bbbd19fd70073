/*
 * Full-screen host for a streaming video, started by the album item fragment with the URL and
 * title extras. It hides the framework action bar and, on first creation only, adds a
 * StreamingVideoFragment built from those extras to its container. Any result from an activity it
 * starts closes it.
 */
package crc.carsapp.modules.imageWithLocation;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

/**
 * An activity which hosts the streaming video.
 */
public class StreamingVideoActivity extends FragmentActivity
{
    private static final String LOG_TAG = "StreamingVideoActivity";
    /**
     * Extra keys the launching fragment uses, so both sides must share these constants.
     */
    public static final String VIDEO_URL = "video_url";
    public static final String SCREEN_TITLE = "screen_title";

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.streaming_video_activity);

        String videoURL = getIntent().getStringExtra(VIDEO_URL);
        String title = getIntent().getStringExtra(SCREEN_TITLE);
        // This is the framework action bar, not a support one; it is null when the theme has none,
        // hence the check.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        // After recreation, the FragmentManager restores the fragment it already holds, so adding
        // another would stack a duplicate player.
        if (savedInstanceState == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            StreamingVideoFragment streamingVideoFragment = StreamingVideoFragment.newInstance(videoURL, title);
            transaction.add(R.id.streaming_video_fragment_container, streamingVideoFragment);
            transaction.commit();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up navigation returns to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "User is done viewing the video and wants to go back");
        // Finishes for any request or result code, returning the user to the album.
        finish();
    }
}
