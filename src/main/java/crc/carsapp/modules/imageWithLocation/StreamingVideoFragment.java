package crc.carsapp.modules.imageWithLocation;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to display a streaming video located at the URL passed in.
 */
public class StreamingVideoFragment extends Fragment implements SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {
	private static final String LOG_TAG = "StreamingVideoFragment";
	private static final int MAX_CONTINUOUS_PLAYBACK_IN_MILLISECONDS = 60 * 1000;
	private String m_screenTitle = "";
	private Timer m_playTimer;

	/** Enumeration used to indicate status of the video playback. */
	private enum VideoStatus {
		LOADING,
		PLAYING,
		PAUSED,
		ERROR
	}

	private VideoStatus m_status = VideoStatus.LOADING;

	/**
	 * Creates a new instance of the StreamingVideoFragment. The video url and
	 * screen title are passed as arguments so that recreated fragment instances
	 * can determine them.
	 *
	 * @param videoUrl       The url of the video stream.
	 * @param screenTitle    The title of the screen.
	 * @return               The newly created Fragment instance.
	 */
	public static StreamingVideoFragment newInstance(String videoUrl, String screenTitle) {
		StreamingVideoFragment streamContentFragment = new StreamingVideoFragment();

		// The fragment is retained so the MediaPlayer made in onCreate is not rebuilt and
		// re-buffered on every configuration change. onCreate runs only once per retained
		// instance.
		streamContentFragment.setRetainInstance(true);

		Bundle args = new Bundle(2);
		args.putString("video_url", videoUrl);
		args.putString("screen_title", screenTitle);
		streamContentFragment.setArguments(args);

		return streamContentFragment;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Missing arguments fall back to an empty URL and title. An empty URL reaches
		// setDataSource and ends in the catch block in prepareMediaPlayer.
		String videoUrl = getArguments().getString("video_url", "");
		m_screenTitle = getArguments().getString("screen_title", "");
		prepareMediaPlayer(videoUrl);
	}

	/**
	 * Inflates the layout and shows the current m_status through setMediaPlayer. With a retained
	 * instance, the player and status survive a rotation, so a new view takes up the state the
	 * player already has.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.streaming_video_fragment, container, false);

		// Set icon and title
		ImageView iconView = (ImageView) view.findViewById(R.id.header_icon);
		iconView.setImageResource(R.drawable.streaming_video_icon);
		TextView titleView = (TextView) view.findViewById(R.id.album_view_title);
		titleView.setText(m_screenTitle);

		m_playPauseButton = (Button) view.findViewById(R.id.play_pause_video);
		m_playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_status == VideoStatus.PAUSED) {
					setMediaPlayer(VideoStatus.PLAYING);
				} else if (m_status == VideoStatus.PLAYING) {
					setMediaPlayer(VideoStatus.PAUSED);
				}
			}
		});

		// Set surface view and surface holder.
		getActivity().getWindow().setFormat(PixelFormat.UNKNOWN);
		m_videoRelativeLayout = (RelativeLayout) view.findViewById(R.id.video_relative_layout);
		m_videoLoadingMsg = (TextView) view.findViewById(R.id.video_is_loading_msg);
		m_videoErrorMsg = (TextView) view.findViewById(R.id.video_not_available_msg);
		m_surfaceView = (SurfaceView) view.findViewById(R.id.video_player);
		m_surfaceHolder = m_surfaceView.getHolder();
		m_surfaceHolder.addCallback(this);

		Button closeStreamingVideoButton = view.findViewById(R.id.streaming_video_close_btn);
		closeStreamingVideoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeVideo(v);
			}
		});

		// This runs after every view field above has been assigned, because setMediaPlayer touches
		// each of them. If the player is prepared before onCreateView, its callbacks would hit
		// null views.
		setMediaPlayer(m_status);

		return view;
	}

	@Override
	public void onDestroy() {
		CrcLogger.LOG_INFO(LOG_TAG, "onDestroy() called in Streaming Video Fragment");
		stopPlayback();
		// The fragment is handed to the application's object monitor only after playback has been
		// stopped and the player released.
		CarsApplication.INSTANCE.monitorObject(this);
		super.onDestroy();
	}

	/** Callback used when the user clicks on the close button */
	public void closeVideo(View v) {
		stopPlayback();
		((StreamingVideoActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, null);
	}

	/*
	 * (non-Javadoc)
	 * @see Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int arg1, int arg2, int arg3) {
		// Does nothing currently.
	}

	/*
	 * (non-Javadoc)
	 * @see Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (m_mediaPlayer != null) {
			m_mediaPlayer.setDisplay(holder);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (m_mediaPlayer != null) {
			m_mediaPlayer.setDisplay(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int what, int extra) {
		CrcLogger.LOG_ERROR(LOG_TAG, "Unable to play media. Code is " + what + " with extra " + extra);
		setMediaPlayer(VideoStatus.ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not also call an
		// OnCompletionListener.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(android.media.MediaPlayer, int, int)
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer arg0, int videoWidth, int videoHeight) {
		CrcLogger.LOG_INFO(LOG_TAG, "onVideoSizeChanged called with width = " + videoWidth + " and height = "
				+ videoHeight);
		// A zero dimension means the size is not known yet, and dividing by it below would give an
		// infinite scale. Such calls are skipped.
		if (videoWidth == 0 || videoHeight == 0) {
			CrcLogger.LOG_ERROR(LOG_TAG, "invalid video width(" + videoWidth + ") or height(" + videoHeight + ")");
			return;
		}

		// Get screen dimensions.
		int screenWidth = m_videoRelativeLayout.getWidth();
		int screenHeight = m_videoRelativeLayout.getHeight();

		// Get scaled video width and height to fit screen.
		float scaledWidth, scaledHeight;
		// This branch and the next one compute the same thing: a uniform scale that fits the video
		// inside the layout and keeps its aspect ratio. For example, a 1280x720 video in a
		// 1080x1920 layout uses min(0.84375, 2.67) = 0.84375, giving 1080x607.
		if (videoWidth > screenWidth || videoHeight > screenHeight) {
			// Scale video to fit screen when it is bigger than screen.
			float xScale = (float) screenWidth / videoWidth;
			float yScale = (float) screenHeight / videoHeight;
			float scale = Math.min(xScale, yScale);
			scaledHeight = videoHeight * scale;
			scaledWidth = videoWidth * scale;
		} else if (screenWidth > videoWidth || screenHeight > videoHeight) {
			// Scale video to fit screen when it is smaller than screen.
			float xScale = (float) screenWidth / videoWidth;
			float yScale = (float) screenHeight / videoHeight;
			float scale = Math.min(xScale, yScale);
			scaledHeight = videoHeight * scale;
			scaledWidth = videoWidth * scale;
		} else {
			// When perfectly fit, no need to scale it.
			scaledHeight = videoHeight;
			scaledWidth = videoWidth;
		}

		CrcLogger.LOG_INFO(LOG_TAG, "Scaled height = " + (int) scaledHeight + ", Scaled width = " + (int) scaledWidth);
		// The casts truncate the scaled size toward zero, so the surface can end up one pixel
		// smaller than the exact fit.
		m_surfaceHolder.setFixedSize((int) scaledWidth, (int) scaledHeight);

		// Playback the media only when the play or pause button has not been clicked already
		if (m_status != VideoStatus.PLAYING && m_status != VideoStatus.PAUSED) {
			setMediaPlayer(VideoStatus.PLAYING);
		}
	}

	private void stopPlayback() {
		if (m_mediaPlayer != null) {
			if (m_mediaPlayer.isPlaying()) {
				m_mediaPlayer.stop();
			}
			// The timer is stopped only when a player existed. If no player was ever created, no
			// timer can have been started either.
			releasePlayer();
			stopPlayTimer();
		}
	}

	private void releasePlayer() {
		if (m_mediaPlayer != null) {
			// reset comes before release, and the field is cleared so later calls to stopPlayback
			// or releasePlayer do nothing.
			m_mediaPlayer.reset();
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
	}

	/*
	 *  Returns a URL suitable for HLS streaming (for LA and Iowa).
	 *  If the URL being passed in does not match, assume url has been fixed already and return the url as is.
	 */
	private String fixVideoUrl(String originalVideoUrl) {
		String fixedUrl = originalVideoUrl;

		// Any URL containing "rtmp" anywhere has every occurrence replaced with "http".
		// "/playlist.m3u8" is appended only when it is not already present. A URL that has already
		// been converted passes through unchanged.
		if (originalVideoUrl.contains("rtmp")) {
			fixedUrl = originalVideoUrl.replace("rtmp", "http");
			if (!fixedUrl.contains("playlist.m3u8")) {
				fixedUrl += "/playlist.m3u8";
			}
			CrcLogger.LOG_DEBUG(LOG_TAG, "Video fix for LA invoked. Raw Url (" + originalVideoUrl +
					") ; Fixed url (" + fixedUrl + ")");
		} else if (originalVideoUrl.contains("manifest.f4m")) {
			fixedUrl = originalVideoUrl.replace("manifest.f4m", "playlist.m3u8");
			CrcLogger.LOG_DEBUG(LOG_TAG, "Video fix for Iowa invoked. Raw Url (" + originalVideoUrl +
					") ; Fixed url (" + fixedUrl + ")");
		} else {
			CrcLogger.LOG_DEBUG(LOG_TAG, "No video fix required. Raw Url (" + originalVideoUrl +
					") ; Fixed url (" + originalVideoUrl + ")");
		}
		return fixedUrl;
	}

	private void prepareMediaPlayer(String videoUrl) {
		// A player whose data source or prepareAsync throws is released here, so m_mediaPlayer is
		// null afterwards. Every later use of m_mediaPlayer is therefore guarded against null.
		m_mediaPlayer = new MediaPlayer();

		try {
			// Video URL may need to have http replace rtmp.
			m_mediaPlayer.setDataSource(fixVideoUrl(videoUrl));
			m_mediaPlayer.setOnErrorListener(this);
			m_mediaPlayer.setOnVideoSizeChangedListener(this);
			m_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					setMediaPlayer(VideoStatus.PLAYING);
				}
			});

			// Preparation is asynchronous. Playback starts from onPrepared or onVideoSizeChanged,
			// whichever comes first, and the other call only restarts an already playing player.
			m_mediaPlayer.prepareAsync();
		} catch (Exception e) {
			CrcLogger.LOG_ERROR(LOG_TAG, "Unable to play media source " + videoUrl + ". Reason is " + e);
			// The status is set directly, without setMediaPlayer, because this runs in onCreate
			// before any views exist. onCreateView later shows the error from m_status.
			m_status = VideoStatus.ERROR;
			releasePlayer();
		}
	}

	/**
	 * This updates the views to match the status and starts or pauses the player. It needs the
	 * views from onCreateView and must run on the UI thread.
	 */
	private void setMediaPlayer(VideoStatus status) {
		m_status = status;

		switch (m_status) {
			case LOADING:
				m_videoLoadingMsg.setVisibility(View.VISIBLE);
				m_surfaceView.setVisibility(View.GONE);
				m_videoErrorMsg.setVisibility(View.GONE);
				m_playPauseButton.setVisibility(View.GONE);
				break;

			case ERROR:
				indicateErrorToUser();
				break;

			case PLAYING:
				indicateVideoAvailable();
				m_playPauseButton.setText(R.string.pause_video);
				if (m_mediaPlayer != null) {
					m_mediaPlayer.start();
					startPlayTimer();
				}
				break;

			case PAUSED:
				indicateVideoAvailable();
				m_playPauseButton.setText(R.string.play_video);
				if (m_mediaPlayer != null) {
					m_mediaPlayer.pause();
					stopPlayTimer();
				}
				break;
		}
	}

	private void indicateVideoAvailable() {
		m_videoLoadingMsg.setVisibility(View.GONE);
		m_surfaceView.setVisibility(View.VISIBLE);
		m_videoErrorMsg.setVisibility(View.GONE);
		m_playPauseButton.setVisibility(View.VISIBLE);
	}

	private void indicateErrorToUser() {
		m_videoLoadingMsg.setVisibility(View.GONE);
		m_surfaceView.setVisibility(View.GONE);
		m_videoErrorMsg.setVisibility(View.VISIBLE);
		m_playPauseButton.setVisibility(View.GONE);
		stopPlayTimer();
	}

	/** Creates a timer to pause stream if max playback time is exceeded */
	private void startPlayTimer() {
		// Only one timer runs at a time. The 60-second limit counts from the first start and is
		// not restarted by repeated play calls. Pausing cancels it, so each resume gets a fresh 60
		// seconds.
		if (m_playTimer == null) {
			CrcLogger.LOG_INFO(LOG_TAG, "Creating a new player timer");
			m_playTimer = new Timer();
			// TimerTask runs on a background thread, so the pause is posted to the UI thread. A
			// null activity means the fragment is detached and nothing is done.
			m_playTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (m_mediaPlayer != null) {
						Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CrcLogger.LOG_INFO(LOG_TAG, "60 second timer hit. Pausing video player");
									setMediaPlayer(VideoStatus.PAUSED);
									displayUserHitMaxPlaybackToast();
									// This clears m_playTimer so a later play can schedule a new
									// timer. Cancelling a Timer from inside its own task is
									// allowed.
									stopPlayTimer();
								}
							});
						}
					}
				}
			}, MAX_CONTINUOUS_PLAYBACK_IN_MILLISECONDS);
		} else {
			CrcLogger.LOG_INFO(LOG_TAG, "Player timer already running. Not creating a new one");
		}
	}

	private void stopPlayTimer() {
		if (m_playTimer != null) {
			CrcLogger.LOG_INFO(LOG_TAG, "Stopping the play timer.");
			m_playTimer.cancel();
			m_playTimer = null;
		}
	}

	private void displayUserHitMaxPlaybackToast() {
		if (isAdded()) { // Fragment may no longer be attached
			Toast playbackExceedToast = Toast.makeText(getActivity(), R.string.max_video_playback_exceeded,
					Toast.LENGTH_SHORT);
			playbackExceedToast.setGravity(Gravity.CENTER, 0, 0);
			playbackExceedToast.show();
		} else {
			CrcLogger.LOG_INFO(LOG_TAG, "Fragment no longer added. No max playback warning shown");
		}
	}

	private MediaPlayer m_mediaPlayer;
	private SurfaceView m_surfaceView;
	private SurfaceHolder m_surfaceHolder;
	private TextView m_videoLoadingMsg;
	private TextView m_videoErrorMsg;
	private RelativeLayout m_videoRelativeLayout;
	private Button m_playPauseButton;
}
