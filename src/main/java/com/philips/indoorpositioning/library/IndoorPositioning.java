package com.philips.indoorpositioning.library;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.philips.codedlightcommon.Camera;
import com.philips.codedlightcommon.Camera1;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one native positioning object, addressed through nativeCookie. The native side calls the
 * did...Signal methods on its own thread, and they repost to mHandler. getInstance shares one
 * object, but the public constructor can build more, each with its own native object.
 */
@SuppressWarnings("unused")
public class IndoorPositioning {

    static {
        // Runs once when the class is initialized, before any native method here can be bound. If
        // the library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("indoorpositioning");
    }

    /**
     * Error messages.
     */
    private static final String NULL_LISTENER_OR_HANDLER_MESSAGE = "Listener or Handler parameter is null.";
    /**
     * start and stop throw NullPointerException with this message, not IllegalArgumentException
     * like the other checks.
     */
    private static final String NULL_CONTEXT_LISTENER_OR_HANDLER_MESSAGE = "Context, listener or handler is null.";
    private static final String NULL_CONTEXT = "Context parameter is null.";

    /**
     * This is the size of the buffer that is shared with the native object.
     */
    private static final int BYTE_BUFFER_SIZE = 1024 * 4;

    /**
     * This is the singleton instance of the indoor positioning class.
     */
    protected static IndoorPositioning instance;

    /**
     * This is the indoor positioning listener that will be called back for indoor positioning callbacks.
     */
    protected Listener mListener;

    /**
     * This is the handler on which listener callbacks are posted, to avoid making
     * callbacks on the native thread.
     */
    protected Handler mHandler = null;

    /**
     * This buffer is handed to the native object when it is initialized.
     */
    protected final ByteBuffer buffer = ByteBuffer.allocateDirect(BYTE_BUFFER_SIZE);

    /**
     * This is the context of the application.
     */
    private Context mContext;

    /**
     * This is the native cookie which is the pointer to the native indoor positioning object.
     */
    protected long nativeCookie;

    /**
     * This initializes the native indoor positioning object and sets the Context for camera access.
     * @param context This is the context that is handed to the camera, location, platform and bluetooth helpers.
     */
    public IndoorPositioning(Context context) {

        // Save the context for camera access.
        Camera.context = context;
        // These helpers keep the context in static fields. Each new instance therefore replaces
        // the context they use, including for any instance built earlier.
        Camera1.context = context;
        IPLocation.context = context;
        IPPlatform.context = context;
        IPBluetooth.context = context;

        // Save the application context.
        mContext = context;

        // Call into the native init method to initialize the native object.
        nativeCookie = init(this, buffer);
    }

    /**
     * This static method returns the indoor positioning singleton instance.
     * @param context This is the required context.
     * @return IndoorPositioning This is a shared IndoorPositioning object instance.
     * @exception IllegalArgumentException This error is thrown if the context parameter is null.
     */
    public static synchronized IndoorPositioning getInstance(Context context) {

        // Check that the context parameter is null.
        if ( context == null ) {
            // Throw runtime exception for use by internal android functionality.
            throw new IllegalArgumentException(NULL_CONTEXT);
        }

        // Check that an instance has not already been created.
        if ( instance == null ) {
            // Allocate the singleton instance and assign it to the static instance value.
            instance = new IndoorPositioning(context);
        }

        // Return the singleton instance.
        return instance;
    }

    /**
     * Finalize method releases the native indoor positioning object, if necessary.
     */
    @Override
    protected void finalize() throws Throwable {

        // Release the native indoor positioning object.
        deinit();

        // Call the finalize method in the superclass.
        super.finalize();
    }

    /**
     * Release the native indoor positioning object.
     */
    public synchronized void deinit() {

        // Check that the native cookie has not already been expired.
        if ( nativeCookie != 0 ) {
            // The nonzero check makes a second deinit, or finalize after an explicit deinit, do
            // nothing. After this, getInstance allocates a new object instead of returning this
            // one, if this was the singleton.
            deinit(nativeCookie, this);

            // Clear the static reference if it is this object, so that an instance built with the
            // public constructor leaves the singleton in place.
            if ( instance == this ) {
                instance = null;
            }

            // Clear any references to the Context.
            mContext = null;

            // Expire the native cookie pointer.
            nativeCookie = 0;
        }
    }

    /**
     * This method registers an indoor positioning listener and handler with the indoor positioning service.
     * @param listener This is the callback listener that receives indoor positioning data.
     * @param handler This is the handler on which listener callbacks are posted.
     * @exception IllegalArgumentException This error is thrown if the listener or handler is null.
     */
    public void register(Listener listener, Handler handler) {

        // Check that the listener or handler is null.
        if ( (listener == null) || (handler == null) ) {
            // Throw runtime exception for use by internal android functionality.
            throw new IllegalArgumentException(NULL_LISTENER_OR_HANDLER_MESSAGE);
        }

        // Save the indoor positioning listener and handler.
        mListener = listener;
        // A new listener and handler replace the old ones without clearing messages already queued
        // on the old handler. Those messages read mListener when they run, so they reach the new
        // listener.
        mHandler = handler;

        // Call the native method to register with the positioning service.
        register(nativeCookie);
    }

    /**
     * This method unregisters the positioning listener with the indoor positioning service, but does
     * not stop positioning if it is running.
     */
    public void unregister() {

        // Call the native method to unregister with the positioning service.
        unregister(nativeCookie);

        // Clear the indoor positioning listener.
        mListener = null;

        // Clear possible pending handler calls.
        if ( mHandler != null ) {
            // Clear any pending handler calls for error and positioning callbacks.
            mHandler.removeCallbacksAndMessages(null);

            // Clear the handler.
            mHandler = null;
        }
    }

    /**
     * This method starts the indoor positioning service.
     */
    public synchronized void start() {

        // Check that the context, listener or handler is null.
        if ( (mContext == null) || (mListener == null) || (mHandler == null) ) {
            // Throw runtime exception for use by internal android functionality.
            throw new NullPointerException(NULL_CONTEXT_LISTENER_OR_HANDLER_MESSAGE);
        }

        // Call the native method to start the positioning service.
        startPositioning(nativeCookie);
    }

    /**
     * This method stops the indoor positioning service.
     */
    public synchronized void stop() {

        // Check that the context, listener or handler is null.
        if ( (mContext == null) || (mListener == null) || (mHandler == null) ) {
            // Throw runtime exception for use by internal android functionality.
            throw new NullPointerException(NULL_CONTEXT_LISTENER_OR_HANDLER_MESSAGE);
        }

        // Call the native method to stop the positioning service.
        stopPositioning(nativeCookie);
    }

    /**
     * This method returns true if indoor positioning is currently running and false otherwise.
     * @return boolean True if indoor positioning is running and false if it is not running.
     */
    public synchronized boolean isRunning() {

        // Return true if indoor positioning is running and false if it is not.
        return isRunning(nativeCookie);
    }

    /**
     * This callback, called from native code, informs the listener of the heading signal.
     * @param headingDegrees This is the heading to magnetic north in units of degrees.
     * @param headingAccuracy This is the heading accuracy in units of degrees.
     * @param arbitraryNorthDegrees This is the heading to arbitrary device north in units of degrees.
     */
    protected void didUpdateHeadingSignal(float headingDegrees, final float headingAccuracy, final float arbitraryNorthDegrees) {

        // Read the handler once, as unregister may clear it on another thread.
        final Handler handler = mHandler;

        // Verify the handler is valid.
        if ( handler != null ) {

            // Create a map to report to the listener.
            final Map<String, Object> headingMap = new HashMap<String, Object>();
            // The floats are boxed as Float, so readers must compare against Float, not Double.
            // The map is built on the native thread and not changed after it is posted.
            headingMap.put(Listener.HEADING_DEGREES, headingDegrees);
            headingMap.put(Listener.HEADING_ACCURACY, headingAccuracy);
            headingMap.put(Listener.HEADING_ARBITRARY_NORTH_DEGREES, arbitraryNorthDegrees);

            // Send the heading to the listener.
            handler.post(new Runnable() {
                // mListener is read when the runnable runs, not when it is posted. An unregister
                // in between drops the update, and unregister also removes queued messages from
                // the handler.
                @Override
                public void run() {

                    // Verify the listener has not been unregistered.
                    if (mListener != null) {
                        // Send the heading to the listener.
                        mListener.didUpdateHeading(headingMap);
                    }
                }
            });
        }
    }

    /**
     * This callback, called from native code, informs the listener of the location signal.
     * @param latitudeDegrees This is the latitude in units of degrees.
     * @param longitudeDegrees This is the longitude in units of degrees.
     * @param altitudeMeters This is the altitude in units of meters.
     * @param horizontalAccuracyDegrees This is the horizontal position accuracy.
     * @param verticalAccuracyMeters This is the vertical position accuracy.
     * @param floorLevel This is the floor level of the location update.
     * @param hasFloorLevel This is non-zero if the floor level is known.
     * @param expectedAccuracyLevel This is the expected accuracy level of the location update.
     */
    protected void didUpdateLocationSignal(double latitudeDegrees, double longitudeDegrees, double altitudeMeters, final float horizontalAccuracyDegrees, final float verticalAccuracyMeters, final int floorLevel, final int hasFloorLevel, final int expectedAccuracyLevel) {

        // Read the handler once, as unregister may clear it on another thread.
        final Handler handler = mHandler;

        // Verify the handler is valid.
        if ( handler != null ) {

            // Create a map to report to the listener.
            final Map<String, Object> locationMap = new HashMap<String, Object>();
            ((Buffer) buffer).rewind();
            // Latitude, longitude and altitude box as Double, the two accuracies as Float, and the
            // accuracy level as Integer.
            locationMap.put(Listener.LOCATION_LATITUDE, latitudeDegrees);
            locationMap.put(Listener.LOCATION_LONGITUDE, longitudeDegrees);
            locationMap.put(Listener.LOCATION_ALTITUDE, altitudeMeters);
            locationMap.put(Listener.LOCATION_HORIZONTAL_ACCURACY, horizontalAccuracyDegrees);
            locationMap.put(Listener.LOCATION_VERTICAL_ACCURACY, verticalAccuracyMeters);
            locationMap.put(Listener.LOCATION_EXPECTED_ACCURACY_LEVEL, expectedAccuracyLevel);
            // The floor key is present only when the native side reports a known floor. A missing
            // key means the floor is unknown, so a value of 0 is a real floor.
            if ( hasFloorLevel != 0 ) {
                locationMap.put(Listener.LOCATION_FLOOR_LEVEL, floorLevel);
            }

            // Send the location to the listener.
            handler.post(new Runnable() {
                // As with heading, the listener is checked at run time, so updates queued before
                // unregister are dropped.
                @Override
                public void run() {

                    // Verify the listener has not been unregistered.
                    if (mListener != null) {
                        // Send the location to the listener.
                        mListener.didUpdateLocation(locationMap);
                    }
                }
            });
        }
    }

    /**
     * This callback, called from native code, informs the listener of indoor positioning errors.
     * @param error This is the numerical value of the error code, defined for error callbacks.
     */
    protected void didFailWithErrorSignal(final int error) {

        // Read the handler once, as unregister may clear it on another thread.
        final Handler handler = mHandler;

        // Verify the handler is valid.
        if ( handler != null ) {

            // Send the error to the listener.
            handler.post(new Runnable() {
                // The raw code is mapped to the enum on the handler thread. Codes with no matching
                // constant arrive as UNKNOWN_ERROR.
                @Override
                public void run() {
                    // Verify the listener has not been unregistered.
                    if (mListener != null) {
                        // Send the error to the listener.
                        mListener.didFailWithError(Listener.Error.fromInteger(error));
                    }
                }
            });
        }
    }

    /**
     * This method sets the mode in which the positioning service runs.
     * @param mode This is the indoor positioning mode to be set, either DEFAULT, SIMULATION or MOBILESETUP.
     */
    public void setMode(IndoorPositioningMode mode) {

        // Call the native method to set the positioning mode.
        setMode(nativeCookie, mode.getValue());
    }

    /**
     * This method allows callers to indicate an orientation reference for the heading updates provided.
     * @param orientation This is the clockwise rotation of the heading, if applicable, relative to the default portrait orientation.
     */
    public void setHeadingOrientation(IndoorPositioningHeadingOrientation orientation) {

        // Call the native method to set the heading orientation.
        setHeadingOrientation(nativeCookie, IndoorPositioningHeadingOrientation.toInteger(orientation));
    }

    /**
     * This method stores the configuration data into the positioning service.
     * @param configuration This is the configuration data as a base64 encoded string.
     */
    public void setConfiguration(String configuration) {

        // Call the native method to set the configuration.
        setConfigurationInternal(nativeCookie, Base64.decode(configuration, Base64.DEFAULT));
    }

    /**
     * This is the native initialization method which returns a cookie to a native object.
     * @param obj This is the calling object.
     * @param buffer This is the buffer shared with the native object.
     */
    private native long init(Object obj, ByteBuffer buffer);

    /**
     * This is the native function that returns a Java string of the SDK build version.
     */
    public native String getVersion();

    /**
     * This is the native function that returns a Java string of the SDK build date.
     */
    public native String getBuildDate();

    /**
     * This is the native function that returns a Java int of the SDK build major version.
     */
    public native int getVersionMajor();

    /**
     * This is the native function that returns a Java int of the SDK build minor version.
     */
    public native int getVersionMinor();

    /**
     * This is the native function that returns a Java int of the SDK build fix version.
     */
    public native int getVersionFix();

    /**
     * This is the native register method that registers with the indoor positioning service.
     * @param cookie This is the pointer to the native indoor positioning object.
     */
    private native void register(long cookie);

    /**
     * This is the native unregister method that unregisters with the indoor positioning service.
     * @param cookie This is the pointer to the native indoor positioning object.
     */
    private native void unregister(long cookie);

    /**
     * This is the native deinit method that destroys the native object.
     * @param cookie This is the pointer to the native indoor positioning object.
     * @param obj This is the calling object.
     */
    private native int deinit(long cookie, Object obj);

    /**
     * This is the native start method that starts the positioning service.
     * @param cookie This is the pointer to the native indoor positioning object.
     */
    private native int startPositioning(long cookie);

    /**
     * This is the native stop method that stops the positioning service.
     * @param cookie This is the pointer to the native indoor positioning object.
     */
    private native int stopPositioning(long cookie);

    /**
     * This is the native method that returns whether the indoor positioning service is running.
     * @param cookie This is the pointer to the native indoor positioning object.
     */
    private native boolean isRunning(long cookie);

    /**
     * This is the native method used to set the positioning mode.
     * @param cookie This is the pointer to the native indoor positioning object.
     * @param mode This is the numerical value of the indoor positioning mode.
     */
    private native void setMode(long cookie, int mode);

    /**
     * This is the native method used to indicate the heading semantics when using a non-default device orientation.
     * @param cookie This is the pointer to the native indoor positioning object.
     * @param orientation This is the heading orientation in degrees.
     */
    private native void setHeadingOrientation(long cookie, int orientation);

    /**
     * This is the native method to set configuration data.
     * @param cookie This is the pointer to the native indoor positioning object.
     * @param configuration This is the decoded configuration data.
     */
    private native void setConfigurationInternal(long cookie, byte[] configuration);

    /**
     * This listener interface is to be implemented by callers of the indoor positioning service who
     * wish to receive indoor positioning callbacks.
     */
    public interface Listener {

        /**
         * Location update keys.
         */
        public static final String LOCATION_LATITUDE = "kIPLocationLatitude";                                       // Value: Number
        /**
         * Values are boxed as Double for latitude, longitude and altitude, and as Float for both
         * accuracies.
         */
        public static final String LOCATION_LONGITUDE = "kIPLocationLongitude";                                     // Value: Number
        public static final String LOCATION_ALTITUDE = "kIPLocationAltitude";                                       // Value: Number
        public static final String LOCATION_HORIZONTAL_ACCURACY = "kIPLocationHorizontalAccuracy";                  // Value: Number
        public static final String LOCATION_VERTICAL_ACCURACY = "kIPLocationVerticalAccuracy";                      // Value: Number
        /**
         * This key is absent when the floor level is unknown.
         */
        public static final String LOCATION_FLOOR_LEVEL = "kIPLocationFloorLevel";                                  // Value: Number
        /**
         * Holds the raw Integer. Convert it with ExpectedAccuracyLevel.fromInteger, which returns
         * UNKNOWN for values it does not know.
         */
        public static final String LOCATION_EXPECTED_ACCURACY_LEVEL = "kIPLocationExpectedAccuracyLevel";           // Value: Number

        /**
         * Heading update keys.
         */
        public static final String HEADING_DEGREES = "kIPHeadingDegrees";                                           // Value: Number
        /**
         * Both heading values are boxed Float in degrees.
         */
        public static final String HEADING_ACCURACY = "kIPHeadingAccuracy";                                         // Value: Number
        public static final String HEADING_ARBITRARY_NORTH_DEGREES = "kIPHeadingArbitraryNorthDegrees";             // Value: Number

        /**
         * Errors that can occur using indoor positioning.
         */
        public enum Error {
            /**
             * The device is not supported.
             */
            DEVICE_NOT_SUPPORTED(0),

            /**
             * The camera could not be accessed.
             */
            CAMERA_ACCESS_ERROR(1),

            /**
             * The location could not be accessed.
             */
            LOCATION_ACCESS_ERROR(2),

            /**
             * Determining the location timed out.
             */
            LOCATION_TIMEOUT(3),

            /**
             * Location is disabled.
             */
            LOCATION_DISABLED(4),

            /**
             * The indoor positioning service was attempted to be started when it was already running.
             */
            ALREADY_RUNNING(5),

            /**
             * The indoor positioning service was attempted to be stopped when it was already not running.
             */
            ALREADY_STOPPED(6),

            /**
             * The developer attempted to change a property while the indoor positioning service was running.
             */
            CANNOT_SET_PROPERTY_WHILE_RUNNING(7),

            /**
             * The connection failed.
             */
            CONNECTION_FAILED(8),

            /**
             * The configuration failed.
             */
            CONFIGURATION_FAILED(9),

            /**
             * Bluetooth is not available.
             */
            BLUETOOTH_NOT_AVAILABLE(10),

            /**
             * Bluetooth is powered off.
             */
            BLUETOOTH_POWERED_OFF(11),

            /**
             * The camera is not supported.
             */
            CAMERA_NOT_SUPPORTED(12),

            /**
             * Unknown error.
             */
            UNKNOWN_ERROR(-1);

            /**
             * The code received from native. Values must stay unique, because fromInteger returns
             * the first constant that matches.
             */
            private final int value;

            /**
             * This method converts integer values to error enums.
             */
            public static Error fromInteger(int value) {
                // Search for the enumerator for this value.
                for (Error state : Error.values()) {
                    // Linear search over values(). Any unlisted code, such as 13 or -2, falls
                    // through to UNKNOWN_ERROR, while -1 matches UNKNOWN_ERROR directly.
                    if (state.value == value) {
                        return state;
                    }
                }
                // Return the unknown error value.
                return UNKNOWN_ERROR;
            }

            /**
             * Initializes value during creation.
             * @param value This is the numerical value of the error code, defined for error callbacks.
             */
            private Error(int value) { this.value = value; }
        }

        /**
         * Expected accuracy level bands.
         */
        public enum ExpectedAccuracyLevel {
            /**
             * Unknown expected accuracy level.
             */
            UNKNOWN(0),

            /**
             * Low expected accuracy level.
             */
            LOW(1),

            /**
             * Medium expected accuracy level.
             */
            MEDIUM(2),

            /**
             * High expected accuracy level.
             */
            HIGH(3);

            /**
             * Must stay unique per constant, because fromInteger returns the first match.
             */
            private final int value;

            /**
             * This method converts integer values to expected accuracy level enums.
             */
            public static ExpectedAccuracyLevel fromInteger(int value) {
                // Search for the enumerator for this value.
                for (ExpectedAccuracyLevel state : ExpectedAccuracyLevel.values()) {
                    // Any unlisted value, such as 4 or -1, returns UNKNOWN, which is the same
                    // result as an explicit 0.
                    if (state.value == value) {
                        return state;
                    }
                }
                // Return the unknown accuracy level value.
                return UNKNOWN;
            }

            /**
             * Initializes value during creation.
             * @param value This is the numerical value of the expected accuracy level.
             */
            private ExpectedAccuracyLevel(int value) { this.value = value; }
        }

        /**
         * This callback is triggered whenever the heading or accuracy of the heading estimate changes.
         * @param headingInfo This is a dictionary containing the heading update values.
         */
        public void didUpdateHeading(Map<String, Object> headingInfo);

        /**
         * This callback is triggered whenever the location or accuracy of the location of this device changes.
         * @param locationInfo This is a dictionary containing location update values.
         */
        public void didUpdateLocation(Map<String, Object> locationInfo);

        /**
         * This callback is triggered whenever an error with the indoor positioning service occurs.
         * @param error This is the error that occurred.
         */
        public void didFailWithError(Listener.Error error);
    }

    /**
     * The indoor positioning heading orientation enum indicates the device orientation
     * the heading signal refers to.
     */
    public enum IndoorPositioningHeadingOrientation {
        /**
         * The ordinal is never sent to native. toInteger converts each constant to clockwise
         * degrees instead.
         */
        PORTRAIT,               // The heading values refer to a device orientation of portrait.
        PORTRAIT_UPSIDE_DOWN,   // The heading values refer to a device orientation of portrait upside down.
        LANDSCAPE_LEFT,         // The heading values refer to a device orientation of landscape left.
        LANDSCAPE_RIGHT;        // The heading values refer to a device orientation of landscape right.

        /**
         * This method converts a IndoorPositioningHeadingOrientation object value to an integer for the JNI layer.
         * @param orientation This is the heading orientation.
         * @return int This is the rotation in degrees.
         */
        public static int toInteger(IndoorPositioningHeadingOrientation orientation) {

            // Map the orientation to its rotation in degrees.
            switch(orientation) {
                // Passing null here throws NullPointerException from the switch. PORTRAIT reaches
                // the default branch and yields 0.
                case PORTRAIT_UPSIDE_DOWN: return 180;
                case LANDSCAPE_LEFT: return 90;
                case LANDSCAPE_RIGHT: return 270;
                default: return 0;
            }
        }
    }

    /**
     * The indoor positioning mode enum determines the IndoorPositioning Service mode of operation.
     */
    public enum IndoorPositioningMode {
        /**
         * The numbers passed to the constructor are what setMode sends to native. Changing them
         * changes the native meaning.
         */
        DEFAULT(0),             // This is the default positioning mode.
        SIMULATION(1),          // This is the simulation positioning mode.
        MOBILESETUP(2);         // This is the mobile setup positioning mode.

        /**
         * Returned by getValue and passed unchanged to the native setMode.
         */
        private final int value;

        /**
         * Initializes value during creation.
         * @param value This is the numerical value of the positioning mode.
         */
        private IndoorPositioningMode(int value) { this.value = value; }

        /**
         * Returns the indoor positioning mode value.
         */
        public int getValue() { return value; }

        /**
         * This method converts integer values to positioning mode enums.
         */
        public static IndoorPositioningMode fromValue(int value) {

            // Return the positioning mode.
            switch (value) {
                // Anything outside 0..2 maps to DEFAULT, so for example fromValue(7) returns
                // DEFAULT rather than failing.
                case 0: return DEFAULT;
                case 1: return SIMULATION;
                case 2: return MOBILESETUP;
                default: return DEFAULT;
            }
        }
    }
}
