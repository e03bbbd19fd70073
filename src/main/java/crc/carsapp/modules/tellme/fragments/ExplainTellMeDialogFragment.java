package crc.carsapp.modules.tellme.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

/**
 * A DialogFragment that explains the TellMe feature. This dialog is used when first entering TellMe. When the user clicks the start button, a preference is set to
 * denote that TellMe has had its initial run.
 */
public class ExplainTellMeDialogFragment extends AbsPreservedDialogFragment {
    /**
     * A factory method for generating an instance of this Fragment.
     *
     * @return a new ExplainTellMeDialogFragment
     */
    public static ExplainTellMeDialogFragment newInstance() {
        // Retained and not cancelable, so the user must pick one of the two buttons and the dialog
        // survives configuration changes.
        ExplainTellMeDialogFragment fragment = new ExplainTellMeDialogFragment();
        fragment.setRetainInstance(true);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remember that the user has seen the explanation and started TellMe
                SharedPreferences prefs = getActivity().getSharedPreferences("CARSAPPPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Only the start button records the first run; cancel leaves the flag unset, so
                // the explanation shows again next time.
                editor.putBoolean("HasTellMeRunPreviously", true);
                editor.apply();
            }
        };

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.tellme_first_run_title).setMessage(R.string.tellme_first_run_text)
            .setNegativeButton(R.string.tellme_first_run_button_cancel, null).setPositiveButton(R.string.tellme_first_run_button_start, onClickListener).create();
    }
}
