/*
 * Stand-in for the phone's system OAID provider, which only some phones ship and Robolectric
 * lacks. The device's OAID is one random UUID, made once and kept for the run.
 */
package com.android.id.impl;

import android.content.Context;

import java.util.UUID;

public class IdProviderImpl {
    private static final String OAID = UUID.randomUUID().toString();

    public String getOAID(Context context) {
        return OAID;
    }
}
