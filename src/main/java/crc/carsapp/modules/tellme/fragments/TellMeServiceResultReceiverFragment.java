package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.fragment.app.Fragment;

/**
 * A headless fragment to hold the result receiver
 */
public class TellMeServiceResultReceiverFragment extends Fragment {

    private ResultReceiver m_resultReceiver;

    public TellMeServiceResultReceiverFragment() {

        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created once per retained instance, with the Handler on the main thread so results are
        // delivered there.
        m_resultReceiver = new TellMeSessionResultReceiver(new Handler());
    }

    public ResultReceiver getResultReceiver() {
        return m_resultReceiver;
    }

    /**
     * Handles the ResultReceiver returning from the TellMeService
     */
    private class TellMeSessionResultReceiver extends ResultReceiver {

        public TellMeSessionResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Results arriving while detached, such as during activity recreation, are dropped.
            if (!isAdded()) {
                return;
            }

            // The host activity must implement the listener interface, or this cast throws.
            TellMeServiceResultReceiverFragmentListener eventListener = (TellMeServiceResultReceiverFragmentListener) getActivity();

            switch (resultCode) {
            case 1: // about to speak
                // A missing text extra becomes an empty string.
                String tellMeText = resultData.getString("text", "");
                eventListener.onTellMeServiceWillSpeak(tellMeText);
                break;

            case 0: // done speaking
                eventListener.onTellMeServiceDoneSpeaking();
                break;
            }
        }
    }

    /**
     * Event listener used by the TellMeSessionResultReceiver to indicate that the Tell Me module is speaking or done speaking a report
     */
    public interface TellMeServiceResultReceiverFragmentListener {

        /**
         * Indicates that the service is about to speak an event report
         *
         * @param tellMeText The text of the event report that will be spoken.
         */
        public void onTellMeServiceWillSpeak(String tellMeText);

        /**
         * Indicates that the service is done speaking its current event report
         */
        public void onTellMeServiceDoneSpeaking();
    }

}
