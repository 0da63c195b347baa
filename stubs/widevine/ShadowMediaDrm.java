/*
 * Stand-in for the Widevine DRM module behind android.media.MediaDrm, which Robolectric lacks: a
 * Robolectric shadow whose device-unique id is 32 random bytes, made once and kept for the run.
 */
package widevine;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.UUID;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final byte[] DEVICE_UNIQUE_ID = new byte[32];

    static {
        new SecureRandom().nextBytes(DEVICE_UNIQUE_ID);
    }

    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    /** There is no native session to free. */
    @Implementation
    protected void release() {
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        return DEVICE_UNIQUE_ID.clone();
    }
}
