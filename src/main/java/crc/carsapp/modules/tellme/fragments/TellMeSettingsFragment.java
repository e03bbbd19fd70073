/*
 * Shows the TellMe preference screen from an XML resource and replaces the host activity's action
 * bar with a custom header that holds a back button and a title. A fragment built by the factory
 * method is retained across configuration changes. Each time its view is created, it sets up the
 * action bar of whichever activity it is attached to, and pressing the back button finishes that
 * activity.
 */
package crc.carsapp.modules.tellme.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import crc.carsapp.R;

/**
 * Displays TellMe settings.
 */
public class TellMeSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Retaining the instance keeps this fragment object when the activity is recreated, so the
     * view callbacks run again against the new activity.
     */
    public static TellMeSettingsFragment newInstance() {
        TellMeSettingsFragment fragment = new TellMeSettingsFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action bar is set up each time the view is created, so that every activity the
        // retained fragment is attached to gets the custom header.
        configureActionBar();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.tellme_preferences);
    }

    private void configureActionBar() {
        // This uses the framework action bar. When the activity has none, getActionBar returns
        // null and nothing is configured.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // The default title, logo, home and up affordances are hidden so that only the custom
            // view shows.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            LayoutInflater inflator = LayoutInflater.from(getActivity());
            // The view is inflated with a null parent, so the root layout parameters of the layout
            // file are not applied here.
            View v = inflator.inflate(R.layout.custom_back_header_with_title, null);

            ImageButton backButton = (ImageButton) v.findViewById(R.id.public_account_custom_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This finishes the whole host activity rather than popping a fragment back
                    // stack.
                    getActivity().finish();
                }
            });

            TextView title = (TextView) v.findViewById(R.id.public_account_custom_back_header_title);
            title.setText(R.string.tellme_settings_screen_title);

            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.show();
        }
    }
}
