/*
 * Records one spoken feedback clip of up to one minute from the microphone into a fixed file in
 * the app cache, then lets the user play it back, scrub through it, and submit or cancel. A
 * four-value state enum drives both the single play/record button, whose click handler dispatches
 * on it, and setState, which re-renders the dialog for each state. The recorder and player are
 * created lazily and released on pause. A single-thread scheduled executor ticks every 200 ms and
 * posts to a UI-thread handler, which moves the seek bar and updates the time labels. The file is
 * deleted on create, and again on destroy unless submit was pressed; outcomes go to the registered
 * listener.
 */
package crc.carsapp.modules.feedback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FeedbackAudioRecorderDialogFragment extends AbsPreservedDialogFragment {

    /**
     * Fixed name, so every instance writes to and deletes the same cache file; onCreate clears any
     * copy left behind.
     */
    private static final String RECORDING_FILENAME = "audioFeedback.m4a";
    /**
     * Limit in milliseconds. It is the recorder's max duration, the seek bar range while idle or
     * recording, and the right-hand label, which formats 60000 as "1:00".
     */
    private static final int MAX_RECORDING_MILLIS = 60 * 1000;
    /**
     * Delay between progress ticks. With scheduleWithFixedDelay it is measured from the end of one
     * tick to the start of the next.
     */
    private static final int RECORDING_TIMER_INTERVAL_MILLIS = 200;
    private static final String LOG_TAG = "FeedbackAudioRecorderFragment";

    private String m_recordingFilePath;
    private MediaRecorder m_mediaRecorder;
    private MediaPlayer m_mediaPlayer;
    private TextView m_topLabel;
    private ImageView m_playRecordButton;
    private TextView m_buttonLabel;
    private TextView m_minTimeTextView;
    private TextView m_maxTimeTextView;
    private SeekBar m_seekBar;
    private Button m_submitButton;
    /**
     * Handle of the current progress ticker; it is replaced on each start and cancelled on stop,
     * pause and destroy.
     */
    private ScheduledFuture m_timerFuture;
    /**
     * Bound to the thread that ran onCreate, so ticks from the executor thread reach the views
     * only through it.
     */
    private Handler m_uiThreadHandler;
    /**
     * True only after a recording stopped cleanly; it makes the time labels read from the player
     * instead of the recording clock.
     */
    private boolean m_mediaRecorded;

    /**
     * Read by the button click handler and by setState; it survives dialog re-creation because the
     * instance is retained.
     */
    private FeedbackRecorderState m_state = FeedbackRecorderState.IDLE;
    private final ScheduledThreadPoolExecutor m_threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Wall-clock start of the current recording, or -1 when not recording; a value above zero
     * makes the ticker show elapsed recording time.
     */
    private long m_recordingStartTime = -1;
    private FeedbackAudioRecorderDialogFragmentListener m_listener;
    /**
     * Cleared by submit, so onDestroy leaves the file for the listener to read through
     * getRecordingFilePath.
     */
    private boolean m_shouldDeleteAudio = true;

    /**
     * Retained so fields such as state and file path survive configuration changes while the
     * dialog itself is rebuilt.
     */
    public static FeedbackAudioRecorderDialogFragment newInstance() {
        FeedbackAudioRecorderDialogFragment fragment = new FeedbackAudioRecorderDialogFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds and drops the remainder: 61500 gives
     * 61 seconds, so "1:01". Minutes do not wrap, so 3600000 gives "60:00".
     */
    private static String getTimeStringFromMillis(long millis)
    {
        long totalSeconds = millis / 1000;
        long min = totalSeconds / 60;
        long sec = totalSeconds % 60;

        return String.format(Locale.US, "%d:%02d", min, sec);
    }

    /**
     * Builds a recorder on first use: mono MPEG-4 from the mic at 44.1 kHz and 64 kbps, writing to
     * the cache file and stopping at MAX_RECORDING_MILLIS. The setters follow MediaRecorder's
     * required order, source before format before encoder and file. Preparing is left to
     * recordAudio.
     */
    private MediaRecorder getMediaRecorder() {
        if (m_mediaRecorder == null) {
            m_mediaRecorder = new MediaRecorder();
            m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            m_mediaRecorder.setAudioChannels(1);
            m_mediaRecorder.setAudioEncodingBitRate(64 * 1000);
            m_mediaRecorder.setAudioSamplingRate(44100);
            m_mediaRecorder.setOutputFile(m_recordingFilePath);
            m_mediaRecorder.setMaxDuration(MAX_RECORDING_MILLIS);
            m_mediaRecorder.setOnInfoListener(new AudioRecorderInfoListener());
        }

        return m_mediaRecorder;
    }

    /**
     * Creates a player for the recorded file on first use and prepares it synchronously. A read
     * failure is logged and rethrown as IllegalStateException, so setState, the labels and the
     * ticker call this only once a recording exists.
     */
    private MediaPlayer getMediaPlayer() {
        if (m_mediaPlayer == null) {
            try {
                m_mediaPlayer = new MediaPlayer();
                m_mediaPlayer.setDataSource(m_recordingFilePath);
                m_mediaPlayer.prepare();
                m_mediaPlayer.setOnCompletionListener(new OnMediaPlayerCompleteListener());
            } catch (IOException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error setting media player data source\n" + e);
                throw new IllegalStateException("Error setting media player data source", e);
            }
        }

        return m_mediaPlayer;
    }

    /**
     * Path of the cached clip; the file outlives destroy only after submit.
     */
    public String getRecordingFilePath() {
        return m_recordingFilePath;
    }

    public void setListener(FeedbackAudioRecorderDialogFragmentListener listener) {
        m_listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the delete below, which needs the path.
        m_recordingFilePath = getActivity().getCacheDir().getAbsolutePath() + File.separator + RECORDING_FILENAME;
        deleteAudioFile(); //Make sure the audio file is deleted from last time, if it wasn't deleted already

        m_uiThreadHandler = new Handler();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        View view = View.inflate(activity, R.layout.feedback_record_play_view, null);

        m_topLabel = (TextView)view.findViewById(R.id.feedback_header_label);
        m_seekBar = (SeekBar)view.findViewById(R.id.feedback_seekbar);
        m_playRecordButton = (ImageView)view.findViewById(R.id.feedback_record_play_btn);
        m_buttonLabel = (TextView)view.findViewById(R.id.feedback_record_play_label);
        m_submitButton = (Button)view.findViewById(R.id.feedback_submit_button);
        m_minTimeTextView = (TextView)view.findViewById(R.id.feedback_mintime_label);
        m_maxTimeTextView = (TextView)view.findViewById(R.id.feedback_maxtime_label);

        m_seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        m_playRecordButton.setOnClickListener(new OnPlayRecordClickListener());
        m_submitButton.setOnClickListener(new OnSubmitClick());
        view.findViewById(R.id.feedback_cancel_button).setOnClickListener(new OnCancelClick());

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();

        // Window sizing and the first render wait for show, when the window exists; the width is
        // stretched to fill the screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                Window window = dialog.getWindow();

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

                setState(m_state); //Render UI according to current state
            }
        });

        return dialog;
    }

    /**
     * Both media objects are released whenever the fragment pauses. A running recording is
     * stopped and playback is paused first, so m_state matches; they are rebuilt lazily when next
     * used.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (m_state == FeedbackRecorderState.RECORDING) {
            stopRecordingAudio();
        } else if (m_state == FeedbackRecorderState.PLAYING) {
            pauseAudio();
        }

        if (m_mediaRecorder != null) {
            m_mediaRecorder.release();
            m_mediaRecorder = null;
        }

        if (m_mediaPlayer != null) {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteAudioFile();

        // Stops the single worker from taking new work; the live ticker handle is then cancelled
        // with interruption as well.
        m_threadPoolExecutor.shutdown();

        ScheduledFuture timerFuture = m_timerFuture;
        if (timerFuture != null) {
            timerFuture.cancel(true); //Interrupt if in progress
        }
    }

    /**
     * A back press or an outside touch reports the same cancel callback as the Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        FeedbackAudioRecorderDialogFragmentListener listener = m_listener;
        if (listener != null) {
            listener.onFeedbackAudioRecorderDialogFragmentCancel(this);
        }
    }

    /**
     * Stores the state, then changes only the views that state affects, so RECORDING and PLAYING
     * keep the prompt and icon of the state before them. DONE_RECORDING sizes the seek bar to the
     * clip length, which opens the player. Every branch ends by refreshing the time labels.
     */
    private void setState(FeedbackRecorderState state) {
        m_state = state;

        switch (m_state) {
            case IDLE:
                m_topLabel.setText(R.string.feedback_record_prompt);
                m_playRecordButton.setImageResource(R.drawable.record_btn);
                m_playRecordButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
                m_buttonLabel.setText(R.string.feedback_record);
                m_submitButton.setVisibility(View.INVISIBLE);
                // Progress is in milliseconds while recording, so the range is 0 to 60000.
                m_seekBar.setMax(MAX_RECORDING_MILLIS);
                m_seekBar.setEnabled(false);
                break;
            case RECORDING:
                m_playRecordButton.setColorFilter(Color.RED);
                m_seekBar.setEnabled(false);
                m_buttonLabel.setText(R.string.feedback_stop);
                break;
            case DONE_RECORDING:
                m_topLabel.setText(R.string.feedback_playback_prompt);
                m_playRecordButton.setImageResource(R.drawable.play_btn);
                m_playRecordButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
                m_buttonLabel.setText(R.string.feedback_play);
                m_submitButton.setVisibility(View.VISIBLE);
                m_seekBar.setEnabled(true);
                m_seekBar.setMax(getMediaPlayer().getDuration());
                break;
            case PLAYING:
                m_playRecordButton.setImageResource(R.drawable.pause_btn);
                m_seekBar.setEnabled(false);
                m_buttonLabel.setText(R.string.feedback_pause);
                break;
        }

        updatePlaybackTimeLabelText();
    }

    /**
     * After a clean recording, both labels come from the player: position and duration. Otherwise
     * they show elapsed recording time, or 0:00 when idle, against the one-minute cap. For
     * example, 12400 ms into a recording shows "0:12" and "1:00".
     */
    private void updatePlaybackTimeLabelText() {
        String minTimeLabel;
        String maxTimeLabel;

        if (m_mediaRecorded) {
            MediaPlayer mediaPlayer = getMediaPlayer();
            int totalDuration = mediaPlayer.getDuration();

            minTimeLabel = getTimeStringFromMillis(mediaPlayer.getCurrentPosition());
            maxTimeLabel = getTimeStringFromMillis(totalDuration);
        }
        else {
            long currentTimeMillis = 0;

            if (m_recordingStartTime > 0) {
                currentTimeMillis = new Date().getTime() - m_recordingStartTime;
            }

            minTimeLabel = getTimeStringFromMillis(currentTimeMillis);
            maxTimeLabel = getTimeStringFromMillis(MAX_RECORDING_MILLIS);
        }

        m_minTimeTextView.setText(minTimeLabel);
        m_maxTimeTextView.setText(maxTimeLabel);
    }

    /**
     * A failure in prepare is logged and the recorder released, so nothing is started.
     */
    private void recordAudio() {
        MediaRecorder mediaRecorder = getMediaRecorder();

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error preparing to record\n" + e);
            mediaRecorder.release();
            m_mediaRecorder = null;
            return;
        }

        // Cleared before starting so the labels use the recording clock for this take.
        m_mediaRecorded = false;
        mediaRecorder.start();
        // Stamped once the recorder has started; the ticker and labels measure elapsed time from
        // it.
        m_recordingStartTime = new Date().getTime();
        startRecordingPlaybackTimer();
        setState(FeedbackRecorderState.RECORDING);
    }

    /**
     * Stops and releases the recorder, stops the ticker and resets the bar; it is also reached
     * from onPause and the info listener. The stop call throws when no audio was captured, and
     * that case returns to IDLE instead of DONE_RECORDING, so the player is not opened on an
     * unusable file.
     */
    private void stopRecordingAudio() {
        boolean captured = true;
        if (m_mediaRecorder != null) {
            try {
                m_mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopping before any audio was captured leaves no usable file.
                CrcLogger.LOG_ERROR(LOG_TAG, "Error stopping recording\n" + e);
                captured = false;
            }
            m_mediaRecorder.release();
            m_mediaRecorder = null;
        }

        if (m_timerFuture != null) {
            m_timerFuture.cancel(false);
        }

        // Set before setState because the labels read it while rendering.
        m_mediaRecorded = captured;
        // Resetting to -1 makes later ticks read the player position instead.
        m_recordingStartTime = -1;

        m_seekBar.setProgress(0);
        setState(captured ? FeedbackRecorderState.DONE_RECORDING : FeedbackRecorderState.IDLE);
    }

    /**
     * Playback resumes from the seek bar position, so a user scrub or the reset to 0 on completion
     * chooses the start point.
     */
    private void playAudio() {
        MediaPlayer mediaPlayer = getMediaPlayer();
        mediaPlayer.seekTo(m_seekBar.getProgress());
        mediaPlayer.start();
        startRecordingPlaybackTimer();
        setState(FeedbackRecorderState.PLAYING);
    }

    /**
     * Used for the button, for completion and from onPause; the player handle is checked because
     * onPause may have released it earlier.
     */
    private void pauseAudio() {
        if (m_mediaPlayer != null) {
            m_mediaPlayer.pause();
        }
        if (m_timerFuture != null) {
            m_timerFuture.cancel(false);
        }
        setState(FeedbackRecorderState.DONE_RECORDING);
    }

    /**
     * Runs ticks on the executor's single worker thread and hands each one to the UI thread, since
     * views may only be changed there. Any earlier ticker is cancelled first, so only one moves
     * the bar.
     */
    private void startRecordingPlaybackTimer() {

        if (m_timerFuture != null) { //Cancel existing if needed
            m_timerFuture.cancel(false);
        }

        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                m_uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRecordingTimerFire();
                    }
                });
            }
        };

        m_timerFuture = m_threadPoolExecutor.scheduleWithFixedDelay(timerTask, RECORDING_TIMER_INTERVAL_MILLIS,
                RECORDING_TIMER_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * While recording, the bar shows milliseconds since the start; otherwise it shows the player
     * position, reopening the player if it was released.
     */
    private void onRecordingTimerFire() {
        updatePlaybackTimeLabelText();

        int currentProgress;

        if (m_recordingStartTime > 0) {
            currentProgress = (int)(new Date().getTime() - m_recordingStartTime);
        }
        else {
            currentProgress = getMediaPlayer().getCurrentPosition();
        }

        m_seekBar.setProgress(currentProgress);
    }

    /**
     * Only marks the file to be kept and notifies the listener; this method does not dismiss the
     * dialog itself.
     */
    private void onSubmitClick() {
        m_shouldDeleteAudio = false; //Keep the audio file after submitting
        FeedbackAudioRecorderDialogFragmentListener listener = m_listener;
        if (listener != null) {
            listener.onFeedbackAudioRecorderDialogFragmentSubmit(this);
        }
    }

    private void onCancelClick() {
        FeedbackAudioRecorderDialogFragmentListener listener = m_listener;
        if (listener != null) {
            listener.onFeedbackAudioRecorderDialogFragmentCancel(this);
        }
    }

    /**
     * Deletes only while m_shouldDeleteAudio holds, and ignores whether the delete succeeded.
     */
    private void deleteAudioFile() {
        File audioFile = new File(m_recordingFilePath);
        if (m_shouldDeleteAudio && audioFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            audioFile.delete();
        }
    }

    /**
     * IDLE starts recording, RECORDING stops it, and DONE_RECORDING and PLAYING toggle each other.
     */
    private class OnPlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (m_state) {
                case IDLE:
                    recordAudio();
                    break;
                case RECORDING:
                    stopRecordingAudio();
                    break;
                case DONE_RECORDING:
                    playAudio();
                    break;
                case PLAYING:
                    pauseAudio();
                    break;
            }
        }
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (b) { //Change was triggered by the user
                MediaPlayer mediaPlayer = getMediaPlayer();
                // Ticker updates arrive with the flag false, so only user drags seek the player,
                // and the bar accepts drags only in DONE_RECORDING.
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class AudioRecorderInfoListener implements MediaRecorder.OnInfoListener {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int i, int i2) {
            stopRecordingAudio();
        }
    }

    private class OnMediaPlayerCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // pauseAudio returns the dialog to DONE_RECORDING; rewinding the bar afterwards makes
            // the next play start from the beginning.
            pauseAudio();
            m_seekBar.setProgress(0);
        }
    }

    private class OnSubmitClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onSubmitClick();
        }
    }

    private class OnCancelClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onCancelClick();
        }
    }

    /**
     * Transitions come from the button handler, from stopping, pausing and playback completion,
     * and from a failed stop, which falls back to IDLE.
     */
    private enum FeedbackRecorderState {
        IDLE,
        RECORDING,
        DONE_RECORDING,
        PLAYING
    }
}
