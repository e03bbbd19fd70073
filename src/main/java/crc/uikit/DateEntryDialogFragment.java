/*
 * Holds a time of day between the fragment's arguments and a time picker, and reports the picked
 * time to the target fragment in the same seconds-since-midnight form. newInstance puts the title,
 * time and request code in the arguments, which onCreateDialog reads to set up the picker. Both
 * the picker's callback and onCancel go through sendResult, which reads the request code back from
 * the arguments.
 */
package crc.uikit;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * A time picker titled with the given title and starting at the given time of day. The chosen time
 * goes back to the target fragment's onActivityResult with the given request code, RESULT_OK and
 * extra "date": seconds since midnight (a long). Cancelling sends RESULT_CANCELED with no data.
 */
public class DateEntryDialogFragment extends AbsPreservedDialogFragment
{
    public static final String EXTRA_DATE = "date";

    private static final String ARG_TITLE = "title";
    private static final String ARG_SECONDS_SINCE_MIDNIGHT = "secondsSinceMidnight";
    private static final String ARG_REQUEST_CODE = "requestCode";
    private static final long SECONDS_PER_DAY = 24 * 60 * 60;

    public static DateEntryDialogFragment newInstance(String title, long secondsSinceMidnight, int requestCode)
    {
        DateEntryDialogFragment fragment = new DateEntryDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_SECONDS_SINCE_MIDNIGHT, secondsSinceMidnight);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        // Retaining the instance keeps the target fragment and the shown dialog through a
        // rotation, which AbsPreservedDialogFragment relies on.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The modulo folds a value of a day or more back into one day, e.g. 90000 becomes 3600,
        // which is 1:00. 30600 splits into hour 8 and minute 30; any leftover seconds are dropped.
        long seconds = getArguments().getLong(ARG_SECONDS_SINCE_MIDNIGHT) % SECONDS_PER_DAY;
        int hour = (int) (seconds / 3600);
        int minute = (int) ((seconds % 3600) / 60);

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour)
            {
                Intent data = new Intent();
                // The cast makes the extra a long, as callers read it; 8:30 gives 30600, always a
                // whole minute.
                data.putExtra(EXTRA_DATE, (long) ((hourOfDay * 3600) + (minuteOfHour * 60)));
                sendResult(Activity.RESULT_OK, data);
            }
        }, hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(getArguments().getString(ARG_TITLE));
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        sendResult(Activity.RESULT_CANCELED, null);
    }

    private void sendResult(int resultCode, Intent data)
    {
        Fragment target = getTargetFragment();
        if (target != null)
        {
            // The target's onActivityResult is called directly; with no target fragment set, the
            // result is dropped.
            target.onActivityResult(getArguments().getInt(ARG_REQUEST_CODE), resultCode, data);
        }
    }
}
