/*
 * Robolectric tests drive IndoorPositioningModule the way React Native would. The package creates
 * the module, and setUp initializes it and builds its positioning object. Each test then sets a
 * Base64 configuration, starts the module and reads results back through JS-style callbacks.
 * startWith pushes a configuration and runs the main-looper work that start queued, and result
 * captures the single string a callback receives. Lifecycle tests call the React context's pause,
 * resume and destroy hooks and check that the running state and cached values follow.
 */
package com.rensabex.li.personalcontrolapp.indoorPositioning;

import static android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_OFF;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import com.philips.indoorpositioning.library.IndoorPositioning;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningModuleTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    private final IndoorPositioningPackage indoorPositioningPackage = new IndoorPositioningPackage();
    private IndoorPositioningModule module;

    /** React Native creates the module from the package and initializes it. */
    @Before
    public void setUp() {
        // The cast to index 0 relies on the package returning exactly one module, which
        // packageRegistersOneModuleNamedIndoorPositioning asserts.
        module = (IndoorPositioningModule) indoorPositioningPackage.createNativeModules(reactContext).get(0);
        module.initialize();
        // Calling initSdk here means every test begins with the positioning object built, and
        // initSdkBuildsThePositioningObjectOnce calls it a second time on top of this.
        module.initSdk();
    }

    private void startWith(String configuration) {
        // The text is encoded as UTF-8 bytes and then as Base64 with NO_WRAP, so the encoded
        // string carries no line breaks.
        module.setConfiguration(Base64.encodeToString(configuration.getBytes(UTF_8), Base64.NO_WRAP));
        module.start();
        // Without running the queued main-looper tasks, reads made right after start could see the
        // state from before that work ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String result(Consumer<Callback> method) {
        // A one-element array holder lets the lambda store its arguments, because locals captured
        // by a lambda must be effectively final.
        Object[][] received = new Object[1][];
        method.accept(args -> received[0] = args);
        // If the method never invokes the callback, received[0] stays null and this line throws.
        // Otherwise exactly one argument is required, and it is returned as a String that may be
        // null.
        assertEquals(1, received[0].length);
        return (String) received[0][0];
    }

    @Test
    public void packageRegistersOneModuleNamedIndoorPositioning() {
        List<NativeModule> modules = indoorPositioningPackage.createNativeModules(reactContext);
        assertEquals(1, modules.size());
        assertEquals("IndoorPositioning", modules.get(0).getName());
        assertTrue(indoorPositioningPackage.createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void initSdkBuildsThePositioningObjectOnce() {
        // assertSame compares identity, so a second initSdk must keep this instance rather than
        // build a new one.
        Object built = ReflectionHelpers.getField(module, "indoorPositioning");
        module.initSdk();
        assertSame(built, ReflectionHelpers.getField(module, "indoorPositioning"));
    }

    @Test
    public void configurationAndStartGiveLocationAndHeadingWhileTheCameraRuns() throws Exception {
        // Resetting clears cameras left by earlier tests, so the front camera "0" added here is
        // the only one, and the CAMERA permission lets start open it.
        RobolectricCamera.reset();
        RobolectricCamera.addCamera(application, "0", CameraCharacteristics.LENS_FACING_FRONT, CONTROL_AE_MODE_OFF);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        assertNull(result(module::getLocation));
        // As the assertions below show, the fields are latitude 52.1, longitude 5.2, altitude 3.5,
        // heading 90 and floor level 2.
        startWith("52.1 5.2 3.5 90 2");
        // Camera opening is asynchronous, so the test waits until a repeating request exists
        // before checking that there is exactly one.
        RobolectricCamera.await(() -> !RobolectricCamera.repeatingRequests.isEmpty());
        assertEquals(1, RobolectricCamera.repeatingRequests.size());

        JSONObject location = new JSONObject(result(module::getLocation));
        assertEquals(52.1, location.getDouble(IndoorPositioning.Listener.LOCATION_LATITUDE), 0);
        assertEquals(5.2, location.getDouble(IndoorPositioning.Listener.LOCATION_LONGITUDE), 0);
        assertEquals(3.5, location.getDouble(IndoorPositioning.Listener.LOCATION_ALTITUDE), 0);
        assertEquals(2, location.getInt(IndoorPositioning.Listener.LOCATION_FLOOR_LEVEL));
        // The configuration gives no vertical accuracy, so that key holds JSON null.
        assertTrue(location.isNull(IndoorPositioning.Listener.LOCATION_VERTICAL_ACCURACY));
        assertEquals(90, new JSONObject(result(module::getHeading)).getDouble(IndoorPositioning.Listener.HEADING_DEGREES), 0);
        module.stop();
    }

    @Test
    public void floatNaNBecomesNullAndInfinitiesTheLargestFloats() throws JSONException {
        Object positioning = ReflectionHelpers.getField(module, "indoorPositioning");
        // The listener is called directly with heading -∞, accuracy +∞ and arbitrary-north NaN,
        // values JSON cannot represent.
        ReflectionHelpers.callInstanceMethod(positioning, "didUpdateHeadingSignal",
                ClassParameter.from(float.class, Float.NEGATIVE_INFINITY),
                ClassParameter.from(float.class, Float.POSITIVE_INFINITY),
                ClassParameter.from(float.class, Float.NaN));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject heading = new JSONObject(result(module::getHeading));
        // The value is cast back to float because -Float.MAX_VALUE read as a double must match
        // exactly.
        assertEquals(-Float.MAX_VALUE, (float) heading.getDouble(IndoorPositioning.Listener.HEADING_DEGREES), 0);
        assertEquals(Float.MAX_VALUE, (float) heading.getDouble(IndoorPositioning.Listener.HEADING_ACCURACY), 0);
        assertTrue(heading.isNull(IndoorPositioning.Listener.HEADING_ARBITRARY_NORTH_DEGREES));
    }

    @Test
    public void getErrorGivesTheNameOfTheLastError() {
        assertNull(result(module::getError));
        // An empty configuration makes start fail, and getError then reports the error by name.
        startWith("");
        assertEquals("CONFIGURATION_FAILED", result(module::getError));
    }

    @Test
    public void stopStopsAndClearsTheCache() {
        // Four fields without a floor level are enough to start.
        startWith("52.1 5.2 3.5 90");
        // isRunning reports its boolean as the string "true" or "false".
        assertEquals("true", result(module::isRunning));
        module.stop();
        assertEquals("false", result(module::isRunning));
        assertNull(result(module::getLocation));
        assertNull(result(module::getHeading));
        assertNull(result(module::getError));
    }

    @Test
    public void hostPauseStopsAndResumeRestartsWhatJsStarted() {
        startWith("52.1 5.2 3.5 90");
        // Pausing both stops the module and clears its cached location.
        reactContext.onHostPause();
        assertEquals("false", result(module::isRunning));
        assertNull(result(module::getLocation));

        // Resume restarts the module because JS had started it, and the looper is idled again so
        // that a location is cached before it is read.
        reactContext.onHostResume(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", result(module::isRunning));
        assertFalse(result(module::getLocation).isEmpty());

        reactContext.onHostDestroy();
        assertEquals("false", result(module::isRunning));
        assertNull(result(module::getLocation));
    }

    @Test
    public void sampleMethodEchoesItsArguments() {
        // The message puts the number before the string, although sampleMethod takes the string
        // first.
        assertEquals("Received numberArgument: 7 stringArgument: seven",
                result(callback -> module.sampleMethod("seven", 7, callback)));
    }
}
