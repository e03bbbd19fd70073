/*
 * Builds a single-choice dialog of travel modes from two parallel string arrays: one holds the
 * labels shown and the other the values stored. Each row is drawn with the icon TravelMode maps to
 * its value. The row whose value maps to the current TravelMode starts checked. Tapping a row
 * writes that row's value to the default shared preferences and closes the dialog.
 */
package crc.carsapp.modules.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import crc.carsapp.R;

/**
 * Asks how the user travels (driver or passenger), with the current travel mode checked; the
 * choice is stored in the "pref_travelModeSetting" preference, which the settings screen shares.
 */
public class SettingsDialogFragment extends DialogFragment
{
    private static final String TRAVEL_MODE_PREFERENCE_KEY = "pref_travelModeSetting";

    public static SettingsDialogFragment newInstance()
    {
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        // Keeps this instance across activity recreation; onDestroyView checks getRetainInstance()
        // before clearing the dismiss message.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // entries, values and icons are indexed together, so row i shows entries[i], stores
        // values[i] and draws icons[i]; the arrays must be the same length, or getView and onClick
        // index out of bounds.
        final String[] entries = getResources().getStringArray(R.array.travel_mode_entries);
        final String[] values = getResources().getStringArray(R.array.travel_mode_values);
        final int[] icons = TravelMode.mapValuesToImageResources(values);
        TravelMode current = TravelMode.getCurrentTravelMode(getActivity());
        // Stays -1, leaving no row checked, when no value maps to the current mode. The loop does
        // not break, so with duplicate matches the last matching index wins.
        int checkedItem = -1;
        for (int i = 0; i < values.length; i++)
        {
            if (TravelMode.getByPreferencesValue(values[i]) == current)
            {
                checkedItem = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice, entries)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // The framework's single-choice row is a text view, so the icon goes in as its
                // left compound drawable with its own size; 0 leaves the other three sides empty.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
                return view;
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.travel_mode_dialog_title)
                .setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putString(TRAVEL_MODE_PREFERENCE_KEY, values[which]).apply();
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView()
    {
        // A retained dialog would otherwise be dismissed when its view goes on rotation.
        if ((getDialog() != null) && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
