/*
 * Reads the OAID from the phone's system OAID provider, com.android.id.impl.IdProviderImpl. It is
 * no SDK class and only some phones ship it, so it is reached by reflection.
 */
package com.pellalix.oaid;

import android.content.Context;
import android.os.Build;

public class DeviceID {
    private static final String PROVIDER = "com.android.id.impl.IdProviderImpl";

    public static boolean supportedOAID(Context context) {
        try {
            Class.forName(PROVIDER);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String deviceInfo() {
        return Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Hands the id to onOAIDGetComplete on the caller's thread, and any failure to onOAIDGetError.
     */
    public static void getOAID(Context context, IGetter getter) {
        String id;
        try {
            Class<?> provider = Class.forName(PROVIDER);
            Object impl = provider.getDeclaredConstructor().newInstance();
            id = (String) provider.getMethod("getOAID", Context.class).invoke(impl, context);
        } catch (Exception e) {
            getter.onOAIDGetError(e);
            return;
        }
        getter.onOAIDGetComplete(id);
    }
}
