/*
 * Callback that Authenticate and AuthenticateAndStartDownload call with true to re-enable an
 * interface.
 */
package com.velrotor.reader.activityhelper;

public interface ToggleInterface {
    void toggleInterfaceEnabled(boolean state);
}
