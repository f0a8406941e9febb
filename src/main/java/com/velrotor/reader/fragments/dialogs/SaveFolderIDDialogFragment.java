/*
 * Builds the alert from fixed strings. newInstance only stores the issue in the arguments, and the
 * buttons report to the host that is read once, when the dialog is built.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.HandleDialogInteractions;
import com.velrotor.reader.model.content.Provisional;

/**
 * Asks whether the chosen edition's folder shall be the default one. The host activity hears the
 * answer through HandleDialogInteractions, with this dialog's tag, and dismisses the dialog.
 */
public class SaveFolderIDDialogFragment extends DialogFragment {

    public static SaveFolderIDDialogFragment newInstance(Provisional provisional) {
        SaveFolderIDDialogFragment fragment = new SaveFolderIDDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.velrotor.reader.provisional", provisional);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement HandleDialogInteractions, or this cast throws when the dialog is
        // created.
        final HandleDialogInteractions host = (HandleDialogInteractions) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.save_folder_id_as_default)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getTag returns the tag the fragment was shown with, so the host can tell
                        // this dialog from others it handles; the boolean result is ignored.
                        host.positiveButtonClick(getTag());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.negativeButtonClick(getTag());
                    }
                })
                .create();
    }
}
