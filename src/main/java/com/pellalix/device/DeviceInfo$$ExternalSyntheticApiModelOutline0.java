/*
 * Assigns the given mode id to the layout params' preferredDisplayModeId field.
 */
package com.pellalix.device;

import android.view.WindowManager;

public final /* synthetic */ class DeviceInfo$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.preferredDisplayModeId = i;
    }
}
