package com.quadaro.download;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test shadow: SystemClock.sleep waits in real time, as on a device, where Robolectric's own clock
 * would return at once and let the progress loop spin.
 */
@Implements(SystemClock.class)
public class RealTimeSystemClock extends ShadowPausedSystemClock
{
    /**
     * Replaces SystemClock.sleep so the code's waits take real time.
     */
    @Implementation
    protected static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // sleep cannot throw InterruptedException, so the interrupt flag is set again for the
            // caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
