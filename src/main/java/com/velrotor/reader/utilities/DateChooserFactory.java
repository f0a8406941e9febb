package com.velrotor.reader.utilities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.OnDateChosenListener;

import java.util.Calendar;

/**
 * Creates the date chooser dialogs: either the sliding (spinner) chooser, with the
 * date_slider_title and the date picker button texts, or the platform's date picker dialog.
 */
public final class DateChooserFactory {
    private static final String KEY_SLIDER = "com.velrotor.reader.date_chooser.slider";
    private static final String KEY_FIRST = "com.velrotor.reader.date_chooser.first";
    private static final String KEY_MAX = "com.velrotor.reader.date_chooser.max";
    private static final String KEY_SELECTED = "com.velrotor.reader.date_chooser.selected";

    private DateChooserFactory() {
        // It is a helper class
    }

    /**
     * @param useSlider
     *            true for the sliding (spinner) chooser
     * @param first
     *            the earliest date that can be chosen
     * @param max
     *            the latest date that can be chosen
     * @param selected
     *            the date shown when the chooser opens
     * @param listener
     *            gets the chosen date, with a 1-based month
     */
    public static DialogFragment getDateChooser(boolean useSlider, Calendar first, Calendar max, Calendar selected,
            OnDateChosenListener listener) {
        DateChooserDialogFragment fragment = new DateChooserDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_SLIDER, useSlider);
        arguments.putLong(KEY_FIRST, first.getTimeInMillis());
        arguments.putLong(KEY_MAX, max.getTimeInMillis());
        arguments.putLong(KEY_SELECTED, selected.getTimeInMillis());
        fragment.setArguments(arguments);
        fragment.listener = listener;
        return fragment;
    }

    public static class DateChooserDialogFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {
        /** Not kept when the fragment is recreated; a recreated chooser then reports nothing. */
        private OnDateChosenListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            Calendar selected = Calendar.getInstance();
            selected.setTimeInMillis(arguments.getLong(KEY_SELECTED));
            int year = selected.get(Calendar.YEAR);
            int month = selected.get(Calendar.MONTH);
            int day = selected.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog;
            if (arguments.getBoolean(KEY_SLIDER)) {
                dialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
                dialog.setTitle(R.string.date_slider_title);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.date_picker_ok_button), dialog);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.date_picker_anuller_button),
                        dialog);
            } else {
                dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            }
            dialog.getDatePicker().setMinDate(arguments.getLong(KEY_FIRST));
            dialog.getDatePicker().setMaxDate(arguments.getLong(KEY_MAX));
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (listener != null) {
                // DatePicker months are 0-based
                listener.onDateChosen(year, monthOfYear + 1, dayOfMonth);
            }
        }
    }
}
