package com.philips.indoorpositioning.library;

import android.content.Context;

/**
 * Holds the context that IndoorPositioning hands to the native engine's bluetooth helper.
 */
public class IPBluetooth {

    /**
     * This is the context of the application, set by the IndoorPositioning constructor.
     */
    public static Context context;
}
