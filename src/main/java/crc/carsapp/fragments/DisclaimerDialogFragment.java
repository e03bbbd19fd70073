/*
 * Shows a one-button disclaimer that cannot be dismissed by back or outside taps. Accepting it
 * saves the acceptance time in shared preferences and then, when a travel mode can be chosen,
 * opens the settings dialog. The preference key is public, so other code can check whether the
 * disclaimer was accepted.
 */
package crc.carsapp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import crc.carsapp.R;
import crc.carsapp.modules.settings.SettingsDialogFragment;
import crc.carsapp.modules.settings.TravelMode;
import crc.uikit.AbsPreservedDialogFragment;

import java.util.Date;

/**
 * A {@code DialogFragment} for displaying the disclaimer dialog.
 */
public class DisclaimerDialogFragment extends AbsPreservedDialogFragment
{
	/**
	 * Preference key under which the acceptance time is stored as milliseconds since the epoch.
	 */
	public static final String DISCLAIMER_PREFERENCE_KEY = "AcceptedDisclaimerDate";

	public static DisclaimerDialogFragment newInstance()
	{
		DisclaimerDialogFragment fragment = new DisclaimerDialogFragment();
		fragment.setRetainInstance(true);
		// With cancelling turned off, the positive button is the only way to close the dialog.
		fragment.setCancelable(false);
		return fragment;
	}

	public DisclaimerDialogFragment()
	{
		// Required empty public constructor
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.disclaimer_title)
				.setMessage(R.string.disclaimer_text)
				.setPositiveButton(R.string.disclaimer_button_text, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Save that the disclaimer has been accepted
						final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CARSAPPPrefs", 0);
						// Date.getTime() gives epoch milliseconds, the unit stored under
						// DISCLAIMER_PREFERENCE_KEY.
						long time = new Date().getTime();
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putLong(DISCLAIMER_PREFERENCE_KEY, time);
						// apply writes in the background, so the travel mode dialog opens without
						// waiting for the disk write.
						editor.apply();

						// Show the first-time preferences dialog to let the user know about travel modes
						showTravelModeDialog();
					}
				})
				.create();
	}

	private void showTravelModeDialog()
	{
		// When no travel mode can be chosen, accepting the disclaimer only saves the time.
		if (TravelMode.canSelectTravelMode(getActivity()))
		{
			final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			final SettingsDialogFragment settingsDialogFragment = SettingsDialogFragment.newInstance();
			settingsDialogFragment.show(fragmentManager, "SettingsDialogFragment");
		}
	}
}
