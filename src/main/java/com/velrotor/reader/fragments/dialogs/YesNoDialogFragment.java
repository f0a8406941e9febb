/*
 * Builds a yes/no alert whose message comes from the subclass and hands each answer, tagged with
 * this dialog's tag, to a HandleDialogInteractions handler.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.HandleDialogInteractions;

/**
 * A question answered yes or no. The answer goes, with this dialog's tag, to the target fragment
 * if it handles dialogs, else to the activity.
 */
abstract class YesNoDialogFragment extends DialogFragment {

    /** The question's string resource. */
    protected abstract int getMessage();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getMessage())
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is passed so that one handler serving several dialogs can tell
                        // which one was answered.
                        getHandler().positiveButtonClick(getTag());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getHandler().negativeButtonClick(getTag());
                    }
                })
                .create();
    }

    /**
     * The handler is looked up on every click rather than kept, so it follows the current target
     * fragment and activity.
     */
    private HandleDialogInteractions getHandler() {
        if (getTargetFragment() instanceof HandleDialogInteractions) {
            return (HandleDialogInteractions) getTargetFragment();
        }
        // With no handling target fragment, the activity must implement HandleDialogInteractions
        // or this cast throws.
        return (HandleDialogInteractions) getActivity();
    }
}
