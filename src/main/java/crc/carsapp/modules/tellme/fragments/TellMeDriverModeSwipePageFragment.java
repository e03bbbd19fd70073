/*
 * Shows the display text of one announced event as a large label and speaks the event when the
 * label is tapped. The feature arrives as a parcelable argument and is read back in onCreate.
 * While a view exists, this fragment listens for distance and direction updates on the feature and
 * rebuilds the label on each one. Taps reach the service through the hosting activity, so the host
 * must be a TellMeDriverModeAlbumActivity.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.modules.tellme.TellMeDriverModeAlbumActivity;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.modules.tellme.TellMeStringHelper;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

/**
 * A Fragment containing information of an EventMapFeature to be used in TellMeDriverMode
 */
public class TellMeDriverModeSwipePageFragment extends AlbumItemFragment implements EventMapFeature.EventMapFeatureDistanceAndDirectionListener {

    /**
     * Bundle key, used both to write the feature in newInstance and to read it in onCreate.
     */
    private static final String TELL_ME_DRIVER_MODE_EVENT_MAP_FEATURE_KEY = "eventMapFeature";

    private EventMapFeature m_eventMapFeature;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param eventMapFeature the eventMapFeature to put on the fragment
     * @return A new instance of fragment TellMeDriverModeSwipePageFragment.
     */
    static TellMeDriverModeSwipePageFragment newInstance(EventMapFeature eventMapFeature) {
        TellMeDriverModeSwipePageFragment fragment = new TellMeDriverModeSwipePageFragment();
        fragment.setRetainInstance(true);
        Bundle args = new Bundle(1);
        args.putParcelable(TELL_ME_DRIVER_MODE_EVENT_MAP_FEATURE_KEY, eventMapFeature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_eventMapFeature = getArguments().getParcelable(TELL_ME_DRIVER_MODE_EVENT_MAP_FEATURE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tellme_drivermode_speaking_layout, container, false);
        view.setOnClickListener(new OnClickListener()); // Make the layout speak the tellme string when user touches the screen
        updateTextLabel(view);
        // Registered only after the first fill and cleared in onDestroyView, so updates arrive
        // only while the view exists.
        m_eventMapFeature.setDistanceAndDirectionListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_eventMapFeature.setDistanceAndDirectionListener(null);
    }

    @Override
    public void onEventMapFeatureUpdatedDistanceAndDirection(EventMapFeature eventMapFeature) {
        // An identity check, so callbacks for any other feature object are ignored, even for an
        // equal one.
        if (m_eventMapFeature == eventMapFeature) {
            updateTextLabel();
        }
    }

    private void updateTextLabel() {
        View view = getView();
        // Updates that arrive without a view are dropped.
        if (view == null) {
            return;
        }

        updateTextLabel(view);
    }

    private void updateTextLabel(View view) {
        EventReport eventReport = m_eventMapFeature.getEventReport();
        if (eventReport == null) {
            // A feature without a report makes the view creation fail here instead of showing
            // empty text.
            throw new IllegalArgumentException("Can not create TellMeDriverModeSwipePageFragment before event map feature is set");
        }

        TextView textLabel = (TextView) view.findViewById(R.id.large_text_label);
        // This is display text, not speech text. In distance mode it keeps only the part of the
        // TellMe text before the first comma.
        String tellMeString = TellMeStringHelper.getDisplayStringForEventMapFeatureAndReport(getActivity(), m_eventMapFeature, eventReport);
        textLabel.setText(tellMeString);

        textLabel.setBackgroundResource(R.color.album_background);
    }

    /**
     * Translates a tap into a request to speak the event map feature
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Assumes the host activity type. When the binder is null, the tap does nothing.
            TellMeSessionService.TellMeServiceBinder serviceBinder = ((TellMeDriverModeAlbumActivity) getActivity()).getTellMeServiceBinder();
            if (serviceBinder != null) {
                serviceBinder.speakAudioForEventMapFeature(m_eventMapFeature);
            }
        }
    }
}
