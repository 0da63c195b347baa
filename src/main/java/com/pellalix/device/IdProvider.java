/*
 * Reads the advertising id from the phone's system OAID provider, through DeviceID, on the
 * caller's thread. A failure is thrown to the caller.
 */
package com.pellalix.device;

import android.content.Context;

import com.pellalix.oaid.DeviceID;
import com.pellalix.oaid.IGetter;

public class IdProvider {
    public static IdResult getIdResult(Context context) throws Exception {
        final IdResult result = new IdResult();
        final Exception[] error = new Exception[1];
        DeviceID.getOAID(context, new IGetter() {
            @Override
            public void onOAIDGetComplete(String id) {
                result.oaid = id;
            }

            @Override
            public void onOAIDGetError(Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) throw error[0];
        return result;
    }

    public static class IdResult {
        private String oaid = "";

        public String getOaid() {
            return oaid;
        }
    }
}
