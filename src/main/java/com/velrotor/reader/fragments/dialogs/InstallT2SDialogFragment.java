package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.HandleDialogInteractions;

/**
 * Offers to install the text to speech voice data, which the device lacks. The answer goes,
 * with this dialog's tag, to the target fragment if it handles dialogs, else to the activity.
 */
public class InstallT2SDialogFragment extends DialogFragment {

    public static InstallT2SDialogFragment newInstance() {
        return new InstallT2SDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_t2s_plugin_install)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

    private HandleDialogInteractions getHandler() {
        if (getTargetFragment() instanceof HandleDialogInteractions) {
            return (HandleDialogInteractions) getTargetFragment();
        }
        return (HandleDialogInteractions) getActivity();
    }
}
