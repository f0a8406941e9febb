package com.velrotor.reader.model.spread;

import android.content.Intent;
import android.os.Bundle;

/**
 * The part of the reader's state that follows the activity's life cycle and the user's page flips.
 * SpreadModel forwards each call to its search, zone and ad handlers.
 */
public interface Model {

    /**
     * Callback method used to indicate to the model that all references should be released.
     */
    void onDestroy();

    /**
     * Callback method used to indicate that the Activity was started with a new intent.
     *
     * @param intent             the intent the Activity was started with.
     * @param savedInstanceState the saved state to restore from, may be null.
     */
    void onIntent(Intent intent, Bundle savedInstanceState);

    /**
     * Callback method used to indicate to the Model that it should save its state.
     *
     * @param outState the Bundle that is to hold this model's state.
     */
    void onSaveInstanceState(Bundle outState);

    /**
     * Callback method used to indicate a requested page flip by the user.
     *
     * @param direction the direction of the flip.
     * @return true if this call changed the state of the model, otherwise false.
     */
    boolean onPageFlip(Direction direction);
}
