/*
 * Bridges the native positioning library to React Native, whose JavaScript polls for results
 * instead of receiving events. initialize builds its own IndoorPositioning through the public
 * constructor and registers a listener on a main-looper handler. The listener keeps only the
 * newest heading, location and error, which the getters hand back through callbacks. Pause or
 * destroy stops the service, unregisters it and clears those caches; resume registers it again and
 * restarts it if start had been called.
 */
package com.rensabex.li.personalcontrolapp.indoorPositioning;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.philips.indoorpositioning.library.IndoorPositioning;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class IndoorPositioningModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    private IndoorPositioning.Listener listener;
    private IndoorPositioning indoorPositioning;
    /**
     * Records that JavaScript asked for positioning; pause leaves it set so onHostResume can
     * restart the service.
     */
    private boolean isStarted = false;
    private boolean initialized = false;

    private String lastError;
    private JSONObject lastLocation;
    private JSONObject lastHeading;
    /**
     * Handler given to register, so listener callbacks and the cache writes they make run on the
     * main thread.
     */
    private Handler mainHandler;

    public IndoorPositioningModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        mainHandler = new Handler(Looper.getMainLooper());
        reactContext.addLifecycleEventListener(lifecycleEventListener);
    }
    @ReactMethod
    public void initSdk() {
        // Skips setup when React Native has already called initialize, which would otherwise build
        // a second native object.
        if (!initialized) {
            initialize();
        }
        initialized = true;
    }

    @Override
    public void initialize() {
        super.initialize();
        // React Native calls initialize itself, so the flag is set here as well as in initSdk.
        initialized = true;
        listener = new IndoorPositioning.Listener() {
            @Override
            public void didUpdateHeading(Map<String, Object> headingInfo) {
                lastHeading = new JSONObject(replaceUnserializableValues(headingInfo));
            }

            @Override
            public void didUpdateLocation(Map<String, Object> locationInfo) {
                lastLocation = new JSONObject(replaceUnserializableValues(locationInfo));
            }

            @Override
            public void didFailWithError(IndoorPositioning.Listener.Error error) {
                lastError = error.toString();
            }
        };
        indoorPositioning = new IndoorPositioning(reactContext.getApplicationContext());
        // Registration must come before start, since IndoorPositioning.start throws
        // NullPointerException while no listener or handler is set.
        indoorPositioning.register(listener, mainHandler);
    }

    // Replaces float infinities and NaN, which JSON cannot represent.
    private Map<String, Object> replaceUnserializableValues(Map<String, Object> values) {
        Map<String, Object> body = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            final Object value = entry.getValue();
            // Float.equals compares bit patterns, so the NaN test matches although NaN == NaN is
            // false; only Float values are caught, and Double entries such as latitude pass
            // through unchanged. Example: a heading accuracy of +Infinity is stored as
            // Float.MAX_VALUE.
            if (Objects.equals(Float.NEGATIVE_INFINITY, value)) {
                body.put(entry.getKey(), -Float.MAX_VALUE);
            } else if (Objects.equals( Float.POSITIVE_INFINITY, value)) {
                body.put(entry.getKey(), Float.MAX_VALUE);
            } else if (Objects.equals(Float.NaN, value)) {
                body.put(entry.getKey(), null);
            } else {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        return body;
    }

    @ReactMethod
    public void start() {
        // Needs initSdk or initialize to have run, as indoorPositioning is assigned only there;
        // isStarted is set only if this call returns without throwing.
        indoorPositioning.start();
        isStarted = true;
    }

    @ReactMethod
    public void stop() {
        indoorPositioning.stop();
        isStarted = false;
        // After a stop the getters return null instead of values from before it.
        clearCachedData();
    }

    @ReactMethod
    public void getHeading(Callback callback) {
        // Reads the field once, so the null check and toString use the same object even if the
        // listener replaces it meanwhile.
        JSONObject lastHeading = this.lastHeading;
        if (lastHeading == null) {
            callback.invoke((String)null);
        } else {
            callback.invoke(lastHeading.toString());
        }
   }

    @ReactMethod
    public void getLocation(Callback callback) {
        JSONObject lastLocation = this.lastLocation;
        if (lastLocation == null) {
            callback.invoke((String)null);
        } else {
            callback.invoke(lastLocation.toString());
        }
   }

    @ReactMethod
    public void setConfiguration(String configuration) {
        indoorPositioning.setConfiguration(configuration);
    }

    @ReactMethod
    public void isRunning(Callback callback) {
        callback.invoke(String.valueOf(indoorPositioning.isRunning()));
    }

    @ReactMethod
    public void getError(Callback callback) {
        // Passes the error enum name, such as CAMERA_ACCESS_ERROR, or null if none arrived since
        // the caches were last cleared.
        callback.invoke(lastError);
    }

    private final LifecycleEventListener lifecycleEventListener =
            new LifecycleEventListener() {
                @Override
                public void onHostResume() {
                    // The listener is non-null only after initialize, so a resume before setup
                    // does nothing.
                    if(listener != null) {
                        indoorPositioning.register(listener, mainHandler);
                        if (isStarted) {
                            indoorPositioning.start();
                        }
                    }
                }
                @Override
                public void onHostPause() {
                    // Stop must come before unregister, because unregister clears the listener and
                    // handler and IndoorPositioning.stop then throws NullPointerException.
                    if (isStarted) {
                        indoorPositioning.stop();
                    }
                    // unregister also drops pending posts on the handler, so no update queued
                    // before the pause refills the caches after they are cleared.
                    indoorPositioning.unregister();
                    clearCachedData();
                }
                @Override
                public void onHostDestroy() {
                    if (isStarted) {
                        indoorPositioning.stop();
                    }
                    indoorPositioning.unregister();
                    clearCachedData();
                }
            };

    private void clearCachedData() {
        lastError = null;
        lastLocation =  null;
        lastHeading = null;
    }

    @ReactMethod
    public void sampleMethod(String stringArgument, int numberArgument, Callback callback) {
        callback.invoke("Received numberArgument: " + numberArgument + " stringArgument: " + stringArgument);
    }

    @Override
    public String getName() {
        return "IndoorPositioning";
    }
}
