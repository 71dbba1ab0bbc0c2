package com.philips.codedlightcommon

/**
 * The position of the active camera.
 */
enum class CameraPosition(val value: Int) {

    FRONT(0),

    BACK(1),

    EXTERNAL(2);

    /**
     * fromValue matches these integers exactly; any other value throws IllegalArgumentException.
     */
    companion object {

        /*
         * @param value the integer value to match
         * @return the matching enum value
         */
        @JvmStatic
        fun fromValue(value: Int): CameraPosition = values().find { it.value == value }
            ?: throw IllegalArgumentException("No CameraPosition matches the given integer value.")
    }
}
