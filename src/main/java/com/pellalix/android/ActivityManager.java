/*
 * Finds the running application's Context by itself: the current Application that the hidden
 * ActivityThread.currentApplication() returns, or null when there is none.
 */
package com.pellalix.android;

import android.content.Context;

public class ActivityManager {
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
