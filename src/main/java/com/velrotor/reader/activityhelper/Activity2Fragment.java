/*
 * Declares one callback, toggleInterfaceEnabled, that switches an implementer's interface on or
 * off.
 */
package com.velrotor.reader.activityhelper;

public interface  Activity2Fragment {
    public void toggleInterfaceEnabled(boolean state);
}
