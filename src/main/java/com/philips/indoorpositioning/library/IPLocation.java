package com.philips.indoorpositioning.library;

import android.content.Context;

/**
 * Holds the context that IndoorPositioning hands to the native engine's location helper.
 */
public class IPLocation {

    /**
     * This is the context of the application, set by the IndoorPositioning constructor.
     */
    public static Context context;
}
