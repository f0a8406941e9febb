package com.velrotor.reader.activityhelper;

/**
 * Implemented by the activity or fragment that answers a dialog's buttons. The dialog passes its
 * own tag, so one handler can tell its dialogs apart.
 */
public interface HandleDialogInteractions {

    /**
     * @return true if the click for this tag was handled.
     */
    public boolean positiveButtonClick(String tag);

    /**
     * @return true if the click for this tag was handled.
     */
    public boolean negativeButtonClick(String tag);
}
