package com.philips.codedlightcommon

import android.util.Log

/**
 * Base class for objects which need some configurable logging.
 */

open class CodedLightLogger protected constructor() {

    /**
     * infoPub compares these values, so a lower value means more output.
     */
    enum class LogLevel(val value: Int) {

        /**
         * Log or provide log info as development would like to.
         */
        INFO(1),

        /**
         * Default release mode, no logging.
         */
        OFF(2);

        companion object {
            fun fromValue(value: Int): LogLevel = values().find { it.value == value }
                ?:throw IllegalArgumentException("No LogLevel matches the given integer value.")
        }
    }

    companion object {
        /**
         * The log level to use for all loggers. Initially [LogLevel.OFF], suitable for release.
         * Shared by all loggers, so it is a global, static log level.
         */
        @JvmStatic
        var logLevel = LogLevel.OFF

        /**
         * Log an info logging line in the appropriate manner.
         */
        @JvmStatic
        fun infoPub(tag: String, format: String, vararg args: Any?) {

            // INFO (1) passes this check and OFF (2) blocks it, so the string is only formatted
            // when logging is on.
            if (logLevel.value <= LogLevel.INFO.value) {
                // If format and args do not match, String.format throws here, but only at INFO
                // level.
                Log.i(tag, String.format(format, *args))
            }
        }

    }
}
