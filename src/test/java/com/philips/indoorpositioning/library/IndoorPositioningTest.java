/*
 * Tests IndoorPositioning's public surface on Robolectric: the instance that getInstance shares,
 * and listener delivery through a main-looper Handler. It also covers start and stop state,
 * settings, version data, release of the engine handle, and the mapping of integer codes to enums.
 * Each test gets the shared instance, configured with Base64 of latitude 52.5, longitude 13.4,
 * altitude 34.0 and heading 90, and tearDown deinitializes it. Updates reach locations and
 * headings only when idle() runs the main looper.
 */
package com.philips.indoorpositioning.library;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.philips.indoorpositioning.library.IndoorPositioning.IndoorPositioningHeadingOrientation;
import com.philips.indoorpositioning.library.IndoorPositioning.IndoorPositioningMode;
import com.philips.indoorpositioning.library.IndoorPositioning.Listener;
import com.philips.indoorpositioning.library.IndoorPositioning.Listener.ExpectedAccuracyLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningTest {

    private final List<Map<String, Object>> locations = new ArrayList<>();
    private final List<Map<String, Object>> headings = new ArrayList<>();
    private final Listener listener = new Listener() {
        @Override
        public void didUpdateHeading(Map<String, Object> headingInfo) {
            headings.add(headingInfo);
        }

        @Override
        public void didUpdateLocation(Map<String, Object> locationInfo) {
            locations.add(locationInfo);
        }

        @Override
        public void didFailWithError(Listener.Error error) {
        }
    };
    /**
     * Listener calls are posted here, so they run only when idle() drains the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IndoorPositioning positioning;

    @Before
    public void setUp() {
        // Every getInstance call in a test returns this object until it is deinitialized.
        positioning = IndoorPositioning.getInstance(RuntimeEnvironment.getApplication());
        positioning.setConfiguration(Base64.encodeToString("52.5 13.4 34.0 90".getBytes(UTF_8), Base64.DEFAULT));
    }

    @After
    public void tearDown() {
        // The deinit test shows that, once released, the shared instance is replaced by the next
        // getInstance call.
        positioning.deinit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getInstanceSharesOneObjectThatOtherInstancesLeaveInPlace() {
        assertSame(positioning, IndoorPositioning.getInstance(RuntimeEnvironment.getApplication()));
        // A separately constructed instance, even once deinitialized, does not replace the shared
        // one.
        new IndoorPositioning(RuntimeEnvironment.getApplication()).deinit();
        assertSame(positioning, IndoorPositioning.getInstance(RuntimeEnvironment.getApplication()));
        // A null context is refused.
        assertThrows(IllegalArgumentException.class, () -> IndoorPositioning.getInstance(null));
    }

    @Test
    public void updatesReachTheListenerOnItsHandlerUntilUnregister() {
        assertThrows(IllegalArgumentException.class, () -> positioning.register(null, handler));
        // The listener and the handler are both required.
        assertThrows(IllegalArgumentException.class, () -> positioning.register(listener, null));
        positioning.register(listener, handler);
        positioning.start();
        // Updates are posted, not called inline, so nothing has arrived before idle().
        assertTrue(locations.isEmpty());
        idle();
        assertEquals(1, locations.size());
        // One start yields one location and one heading.
        assertEquals(1, headings.size());

        positioning.stop();
        positioning.start();
        // Unregistering before the posted updates run drops them, so the count stays at one.
        positioning.unregister();
        idle();
        assertEquals(1, locations.size());
    }

    @Test
    public void startStopAndIsRunningGoThroughTheEngine() {
        // With no listener registered, start and stop throw NullPointerException, and the test
        // expects that.
        assertThrows(NullPointerException.class, positioning::start);
        assertThrows(NullPointerException.class, positioning::stop);
        positioning.register(listener, handler);
        positioning.start();
        assertTrue(positioning.isRunning());
        positioning.stop();
        assertFalse(positioning.isRunning());
    }

    @Test
    public void settingsReachTheEngine() {
        positioning.register(listener, handler);
        // In SIMULATION mode the reported location is the configured 52.5, 13.4 and 34.0.
        positioning.setMode(IndoorPositioningMode.SIMULATION);
        positioning.setHeadingOrientation(IndoorPositioningHeadingOrientation.LANDSCAPE_LEFT);
        positioning.start();
        idle();
        Map<String, Object> location = locations.get(0);
        assertEquals(52.5, location.get(Listener.LOCATION_LATITUDE));
        assertEquals(13.4, location.get(Listener.LOCATION_LONGITUDE));
        assertEquals(34.0, location.get(Listener.LOCATION_ALTITUDE));
        // No vertical accuracy is reported, shown as NaN. The configuration has no fifth value,
        // and the map has no floor key.
        assertEquals(Float.NaN, location.get(Listener.LOCATION_VERTICAL_ACCURACY));
        assertFalse(location.containsKey(Listener.LOCATION_FLOOR_LEVEL));
        // The configured heading of 90 with LANDSCAPE_LEFT comes back as 180 degrees.
        assertEquals(180f, headings.get(0).get(Listener.HEADING_DEGREES));
    }

    @Test
    public void versionComesFromTheEngine() {
        String version = positioning.getVersionMajor() + "." + positioning.getVersionMinor() + "." + positioning.getVersionFix();
        // The version string begins with the three numbers joined by dots; anything may follow
        // them.
        assertTrue(positioning.getVersion().startsWith(version));
        assertFalse(positioning.getBuildDate().isEmpty());
    }

    @Test
    public void deinitReleasesTheEngineObjectOnce() {
        positioning.deinit();
        // A second deinit is harmless, and the handle stays 0.
        positioning.deinit();
        assertEquals(0, positioning.nativeCookie);
        IndoorPositioning released = positioning;
        // After deinit the shared instance is gone, so getInstance builds a new one, which
        // tearDown then releases.
        positioning = IndoorPositioning.getInstance(RuntimeEnvironment.getApplication());
        assertNotSame(released, positioning);
    }

    @Test
    public void codesMapToTheirEnumsAndUnknownOnesToDefaults() {
        assertSame(Listener.Error.CONFIGURATION_FAILED, Listener.Error.fromInteger(9));
        // Codes with no enum fall back to a default: error 13 to UNKNOWN_ERROR, accuracy 4 to
        // UNKNOWN and mode 7 to DEFAULT. CameraPosition and LogLevel throw instead.
        assertSame(Listener.Error.UNKNOWN_ERROR, Listener.Error.fromInteger(13));
        assertSame(ExpectedAccuracyLevel.HIGH, ExpectedAccuracyLevel.fromInteger(3));
        assertSame(ExpectedAccuracyLevel.UNKNOWN, ExpectedAccuracyLevel.fromInteger(4));
        assertSame(IndoorPositioningMode.MOBILESETUP, IndoorPositioningMode.fromValue(2));
        assertSame(IndoorPositioningMode.DEFAULT, IndoorPositioningMode.fromValue(7));
        assertEquals(1, IndoorPositioningMode.SIMULATION.getValue());
        assertEquals(0, IndoorPositioningHeadingOrientation.toInteger(IndoorPositioningHeadingOrientation.PORTRAIT));
        assertEquals(180, IndoorPositioningHeadingOrientation.toInteger(IndoorPositioningHeadingOrientation.PORTRAIT_UPSIDE_DOWN));
        assertEquals(270, IndoorPositioningHeadingOrientation.toInteger(IndoorPositioningHeadingOrientation.LANDSCAPE_RIGHT));
    }
}
