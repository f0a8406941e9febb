package com.velrotor.reader.fragments.dialogs;

import com.velrotor.reader.R;

/**
 * Asks whether text to speech shall read in English, as the device language is not available.
 */
public class ChooseLanguageDialogFragment extends YesNoDialogFragment {

    public static ChooseLanguageDialogFragment newInstance() {
        return new ChooseLanguageDialogFragment();
    }

    @Override
    protected int getMessage() {
        return R.string.use_english_for_t2s;
    }
}
