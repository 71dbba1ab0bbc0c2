/*
 * A process-wide Context slot held in the companion object; it is null until something assigns it.
 */
package com.philips.codedlightcommon

import android.content.Context

/**
 * Holds the context that IndoorPositioning hands to the native engine's Camera1 helper.
 */
class Camera1 {
    companion object {
        @JvmField
        var context : Context? = null
    }
}
