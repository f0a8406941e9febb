/*
 * Builds alert dialogs from their arguments alone. The public factories store the message as
 * either a string or a resource id. They pass everything else to one private factory, which stores
 * the tag, title, icon and button labels and sets whether the dialog can be canceled.
 * onCreateDialog reads those arguments back when the dialog is built, so a recreated fragment
 * shows the same alert.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert with a title, a message and one or two buttons. A host activity implementing
 * AlertDialog2Activity is told which button was pressed, with the dialog's tag.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Implemented by activities that want to hear the buttons of their alerts.
     */
    public interface AlertDialog2Activity {
        public void doPositiveClick(String tag);

        public void doNegativeClick(String tag);
    }

    /**
     * A one-button alert with a message resource: it is cancelable and has no icon, and a negative
     * label of 0 means there is no second button.
     */
    public static AlertDialogFragment newInstance(String tag, int title, int message, int positive) {
        Bundle args = new Bundle();
        args.putInt("com.velrotor.reader.message_id", message);
        return newInstance(tag, title, true, 0, positive, 0, args);
    }

    /**
     * Same as above but with a message string, which onCreateDialog prefers when present.
     */
    public static AlertDialogFragment newInstance(String tag, int title, String message, int positive) {
        Bundle args = new Bundle();
        args.putString("com.velrotor.reader.message", message);
        return newInstance(tag, title, true, 0, positive, 0, args);
    }

    public static AlertDialogFragment newInstance(String tag, int title, int message, boolean cancelable,
            int icon, int positive, int negative) {
        Bundle args = new Bundle();
        args.putInt("com.velrotor.reader.message_id", message);
        return newInstance(tag, title, cancelable, icon, positive, negative, args);
    }

    private static AlertDialogFragment newInstance(String tag, int title, boolean cancelable, int icon,
            int positive, int negative, Bundle args) {
        // The tag kept in the arguments is what the buttons report; it need not match the fragment
        // tag used when showing the dialog.
        args.putString("com.velrotor.reader.tag", tag);
        args.putInt("com.velrotor.reader.title", title);
        args.putInt("com.velrotor.reader.icon", icon);
        args.putInt("com.velrotor.reader.positive", positive);
        args.putInt("com.velrotor.reader.negative", negative);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String tag = args.getString("com.velrotor.reader.tag");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getInt("com.velrotor.reader.title"));
        // A string message wins over a resource id, and only the string factory stores the string
        // key.
        if (args.containsKey("com.velrotor.reader.message")) {
            builder.setMessage(args.getString("com.velrotor.reader.message"));
        } else {
            builder.setMessage(args.getInt("com.velrotor.reader.message_id"));
        }
        // 0 is the value for no icon, which the single-button factories pass.
        if (args.getInt("com.velrotor.reader.icon") != 0) {
            builder.setIcon(args.getInt("com.velrotor.reader.icon"));
        }
        builder.setPositiveButton(args.getInt("com.velrotor.reader.positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host is checked at click time, so an activity recreated since the dialog was
                // built still gets the click; any other host ignores it.
                if (getActivity() instanceof AlertDialog2Activity) {
                    ((AlertDialog2Activity) getActivity()).doPositiveClick(tag);
                }
            }
        });
        // A negative label of 0 leaves the alert with only the positive button.
        if (args.getInt("com.velrotor.reader.negative") != 0) {
            builder.setNegativeButton(args.getInt("com.velrotor.reader.negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() instanceof AlertDialog2Activity) {
                        ((AlertDialog2Activity) getActivity()).doNegativeClick(tag);
                    }
                }
            });
        }
        return builder.create();
    }
}
