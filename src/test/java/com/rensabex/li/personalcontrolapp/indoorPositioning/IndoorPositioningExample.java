/*
 * Runs IndoorPositioningModule under Robolectric with one fake front camera. The module is created
 * through IndoorPositioningPackage and initialized, and the host is resumed. The module's methods
 * are then called in the order JS would call them, printing each call and each callback's
 * arguments. After every call the main looper is idled, so posted work and callbacks finish before
 * the next call. After start, and again after pause and resume, the run waits for a new repeating
 * request, so the output covers the camera session coming up both times.
 */
package com.rensabex.li.personalcontrolapp.indoorPositioning;

import static android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_OFF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_ON;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.philips.codedlightcommon.RobolectricCamera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. React Native's JS runtime can't run here, so this does the host's part under
 * Robolectric and calls the module as JS would, printing each call, what its callback received and
 * the log lines that Camera writes.
 * <p>
 * mvn -q test -Dtest=IndoorPositioningExample -Dconfiguration="latitude longitude altitude heading [floor]"
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningExample {

    /**
     * Latitude, longitude, altitude, heading and the optional floor, here floor 3.
     */
    private static final String DEFAULT_CONFIGURATION = "52.3676 4.9041 2.5 90 3";

    private IndoorPositioningModule module;

    @Test
    public void run() throws InterruptedException {
        // Log lines, including Camera's, go to standard output next to the printed calls.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        // The static request list is cleared, so its size counts only this run's sessions.
        RobolectricCamera.reset();
        // The device: one front camera that can switch auto-exposure off, and CAMERA granted.
        RobolectricCamera.addCamera(application, "0", CameraCharacteristics.LENS_FACING_FRONT, CONTROL_AE_MODE_ON, CONTROL_AE_MODE_OFF);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        // The host: wraps the application, takes the module by its name and initializes it.
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        // Picks the module that the host exposes under the name IndoorPositioning; if none
        // matches, module stays null and initialize throws.
        for (NativeModule nativeModule : new IndoorPositioningPackage().createNativeModules(reactContext)) {
            if (nativeModule.getName().equals("IndoorPositioning")) {
                module = (IndoorPositioningModule) nativeModule;
            }
        }
        module.initialize();
        reactContext.onHostResume(null);

        // JS.
        String configuration = System.getProperty("configuration", DEFAULT_CONFIGURATION);
        call("initSdk()", module::initSdk);
        // -Dconfiguration replaces the default; NO_WRAP keeps the Base64 text on one line.
        call("setConfiguration(base64 of \"" + configuration + "\")",
                () -> module.setConfiguration(Base64.encodeToString(configuration.getBytes(UTF_8), Base64.NO_WRAP)));
        call("start()", module::start);
        // With 0, any recorded request counts as the first session.
        awaitCaptureSession(0);
        call("getLocation(callback)", () -> module.getLocation(print("getLocation")));
        call("getHeading(callback)", () -> module.getHeading(print("getHeading")));
        call("isRunning(callback)", () -> module.isRunning(print("isRunning")));
        call("getError(callback)", () -> module.getError(print("getError")));
        call("sampleMethod(\"hello\", 42, callback)", () -> module.sampleMethod("hello", 42, print("sampleMethod")));
        // Requests recorded so far, so the wait after resume needs a new one.
        int sessions = RobolectricCamera.repeatingRequests.size();
        call("host pause", reactContext::onHostPause);
        call("host resume", () -> reactContext.onHostResume(null));
        // Expects the resume to configure a fresh session while positioning runs.
        awaitCaptureSession(sessions);
        call("stop()", module::stop);
        call("getLocation(callback)", () -> module.getLocation(print("getLocation")));
        call("isRunning(callback)", () -> module.isRunning(print("isRunning")));
    }

    private static void call(String name, Runnable call) {
        System.out.println("JS -> " + name);
        // Runs the call on the test thread, then drains the main looper so its callbacks print
        // before the next call.
        call.run();
        // The host's main thread runs what was posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Callback print(String name) {
        // Prints only when the module invokes the callback, which may happen during the idle that
        // follows.
        return args -> System.out.println(name + " callback <- " + Arrays.toString(args));
    }

    /** Gives the camera its time to open and configure a session, while positioning runs. */
    private void awaitCaptureSession(int sessionsBefore) throws InterruptedException {
        boolean[] running = new boolean[1];
        // The answer is a String parsed into the flag. The flag is read right after the call, so
        // it counts only if the callback ran before isRunning returned.
        module.isRunning(args -> running[0] = Boolean.parseBoolean((String) args[0]));
        if (running[0]) {
            // Waits only while positioning runs; when it does not, no new session is expected.
            RobolectricCamera.await(() -> RobolectricCamera.repeatingRequests.size() > sessionsBefore);
        }
    }
}
