package com.velrotor.reader.fragments.dialogs;

import com.velrotor.reader.R;

/**
 * Offers to install the text to speech voice data, which the device lacks.
 */
public class InstallT2SDialogFragment extends YesNoDialogFragment {

    public static InstallT2SDialogFragment newInstance() {
        return new InstallT2SDialogFragment();
    }

    @Override
    protected int getMessage() {
        return R.string.no_t2s_plugin_install;
    }
}
