/*
 * Assigns the given mode id to the layout params' preferredDisplayModeId field.
 */
package com.pellalix.device;

import android.view.WindowManager;

public final class DeviceInfo$$ExternalSyntheticApiModelOutline0 {
    public static void m(WindowManager.LayoutParams layoutParams, int modeId) {
        layoutParams.preferredDisplayModeId = modeId;
    }
}
