package com.pellalix.oaid;

/**
 * Receives the result of DeviceID.getOAID.
 */
public interface IGetter {
    void onOAIDGetComplete(String id);

    void onOAIDGetError(Exception e);
}
