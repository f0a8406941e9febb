/*
 * Builds the mobile network warning as an alert with a remember check box below the message. The
 * host activity is cast to MobileNetworkDialogCallback when the dialog is built. It hears every
 * change of the box through setRemember and then one of the two button clicks, so it holds the
 * remember flag before it acts on the answer.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velrotor.reader.R;

/**
 * Asks before an issue is downloaded over the mobile network, with a box to remember the answer.
 * The host activity implements MobileNetworkDialogCallback and dismisses the dialog.
 */
public class MobileNetworkFragmentDialog extends DialogFragment {

    public interface MobileNetworkDialogCallback {
        public void setRemember(boolean remember);

        public void onPositiveClick();

        public void onNegativeClick();
    }

    public static MobileNetworkFragmentDialog newInstance() {
        return new MobileNetworkFragmentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A host that does not implement the callback makes this cast throw when the dialog is
        // created.
        final MobileNetworkDialogCallback callback = (MobileNetworkDialogCallback) getActivity();
        CheckBox remember = new CheckBox(getActivity());
        remember.setText(R.string.remember_choice);
        remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reported on each change, not only when a button is pressed, so unchecking the
                // box again resets the host's flag.
                callback.setRemember(isChecked);
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.warning_download_on_mobile_network)
                .setView(remember)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveClick();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNegativeClick();
                    }
                })
                .create();
    }
}
