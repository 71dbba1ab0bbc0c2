package com.philips.codedlightcommon

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition

/* Advanced camera settings: sensor sensitivity (ISO) combined with exposure time
   (frame duration) at the same frame rate. These are not applied. */
private const val DEFAULT_SENSOR_ISO_SENSITIVITY = 100
/**
 * 1,000,000,000 / 30 = 33,333,333 ns per frame; the Long divisor makes the result a Long.
 */
private const val FRAME_DURATION_NS = 1000000000 / 30L  // 30 Hz
private const val EXPOSURE_TIME_LIMIT_NS = 1000000000 / 60L  // 60 Hz

private const val NR_OF_BUFFERS = 15

private const val CAMERA_TIMEOUT_MS = 3000L

/**
 * A wrapper around Condition.
 */
internal fun Condition.awaitSafe() {
    try {
        // The caller must hold the lock. This waits at most 3 s and ignores whether it timed out
        // or was signalled.
        await(CAMERA_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
        // Interruption is logged and swallowed, so the caller returns as if woken.
        Log.d(TAG, e.message, e)
    }
}

private const val TAG = "Camera"
