/*
 * Drives Camera on Robolectric's camera with three fake cameras, through the RobolectricCamera
 * shadows that record repeating requests, complete captures and write frames. Each test either
 * builds a Camera from the engine handle it reads from IndoorPositioning by reflection, or lets
 * positioning.start() create the camera itself. It then checks Camera's private fields and the
 * recorded CaptureRequests. The camera's own threads do the work, so each check first polls with
 * await. Listener updates are posted to the main looper and appear in updates only after it is
 * idled. tearDown stops and shuts down any Camera the test built before it releases the engine.
 */
package com.philips.codedlightcommon;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_OFF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_ON;
import static com.philips.codedlightcommon.RobolectricCamera.await;
import static com.philips.codedlightcommon.RobolectricCamera.repeatingRequests;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.philips.indoorpositioning.library.IndoorPositioning;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/** Camera as the native engine creates and drives it, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Location maps and errors go into one list, so a test can check the order in which they
     * arrived.
     */
    private final List<Object> updates = new CopyOnWriteArrayList<>();
    private IndoorPositioning positioning;
    /**
     * Set only by tests that build their own Camera; tearDown touches it only when it is non-null.
     */
    private Camera camera;

    @Before
    public void setUp() {
        // Sets Camera.context and loads the engine.
        positioning = new IndoorPositioning(application);
        // Callbacks go through a handler on the main looper, so they reach updates only when a
        // test idles that looper.
        positioning.register(new IndoorPositioning.Listener() {
            @Override
            public void didUpdateHeading(Map<String, Object> headingInfo) {
            }

            @Override
            public void didUpdateLocation(Map<String, Object> locationInfo) {
                updates.add(locationInfo);
            }

            @Override
            public void didFailWithError(IndoorPositioning.Listener.Error error) {
                updates.add(error);
            }
        }, new Handler(Looper.getMainLooper()));
        // Base64 of space-separated latitude, longitude, altitude and heading: here 52.1, 5.2, 3.5
        // and 90.
        positioning.setConfiguration(Base64.encodeToString("52.1 5.2 3.5 90".getBytes(UTF_8), Base64.DEFAULT));
        // The request lists are static and outlive a test, so they are cleared before any camera
        // is added or started.
        RobolectricCamera.reset();
        // "auto" allows only AE on, so discovery drops it; "back" and "front" can switch AE off
        // and are the two usable cameras that startCamera waits for.
        RobolectricCamera.addCamera(application, "auto", LENS_FACING_FRONT, CONTROL_AE_MODE_ON);
        RobolectricCamera.addCamera(application, "back", LENS_FACING_BACK, CONTROL_AE_MODE_ON, CONTROL_AE_MODE_OFF);
        RobolectricCamera.addCamera(application, "front", LENS_FACING_FRONT, CONTROL_AE_MODE_OFF);
        // With CAMERA held, start opens a camera without launching PermissionActivity; the
        // permission test revokes it again.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Tests that stop and shut down the camera themselves set camera to null, so it is not
        // stopped twice.
        if (camera != null) {
            camera.stop();
            camera.shutdown();
        }
        positioning.deinit();
    }

    private long cookie() {
        // The private engine handle, the same value a new Camera is constructed with.
        return ReflectionHelpers.getField(positioning, "nativeCookie");
    }

    /** Creates and starts a camera as the engine does, once it knows the cameras. */
    private void startCamera(Integer position) throws InterruptedException {
        camera = new Camera(cookie());
        // Discovery runs on the camera's threads after construction, so the test waits for both
        // usable cameras before choosing a position or starting.
        await(() -> ((List<?>) ReflectionHelpers.getField(camera, "usableCameras")).size() == 2);
        if (position != null) {
            // null leaves the choice to Camera, which the discovery test shows picks the front
            // camera.
            camera.setCameraPosition(position);
        }
        camera.start();
        // The first recorded repeating request marks a configured session.
        await(() -> !repeatingRequests.isEmpty());
    }

    private static String openedCameraId() {
        // ShadowCameraManager keeps the last device it opened in a static field.
        return ((CameraDevice) ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice")).getId();
    }

    private void awaitUpdates(int count) throws InterruptedException {
        await(() -> {
            // The listener's handler is on the main looper, so it is drained on every poll.
            shadowOf(Looper.getMainLooper()).idle();
            return updates.size() >= count;
        });
        // Checking equality after waiting for at least count catches extra updates as well as
        // missing ones, and also fails when await timed out.
        assertEquals(count, updates.size());
    }

    @Test
    public void discoveryKeepsCamerasThatCanSwitchAutoExposureOffAndPrefersFront() throws Exception {
        startCamera(null);
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(camera, "usableCameras")).size());
        // No position was set, so of the two usable cameras the front one is opened.
        assertEquals("front", openedCameraId());
        Object front = ReflectionHelpers.getField(camera, "cameraInUse");
        assertEquals(LENS_FACING_FRONT, (int) ReflectionHelpers.getField(front, "lensFacing"));
        // Every camera was added with sensor orientation 270, yet 180 is stored. The field of view
        // checked next works out as 4.8 / 2 / 4 = 0.6, atan(0.6) ≈ 30.96°, doubled ≈ 61.93°.
        assertEquals(180, (int) ReflectionHelpers.getField(front, "orientation"));
        // 2 * atan(4.8 mm / 2 / 4 mm)
        assertEquals(61.93f, ReflectionHelpers.getField(front, "horizontalFieldOfView"), 0.01f);
    }

    @Test
    public void setCameraPositionPicksThatCameraAndRefusesOthers() throws Exception {
        // BACK's value is set before start, so the back camera is opened instead of front.
        startCamera(CameraPosition.BACK.getValue());
        assertEquals("back", openedCameraId());
        // No camera of that position exists, so it is refused with CameraAccessException.
        assertThrows(CameraAccessException.class, () -> camera.setCameraPosition(CameraPosition.EXTERNAL.getValue()));
        // 3 matches no CameraPosition value.
        assertThrows(IllegalArgumentException.class, () -> CameraPosition.fromValue(3));
    }

    @Test
    public void startAsksForThePermissionThenConfiguresAManualExposureSession() throws Exception {
        // Revoked after setUp granted it, so start has to ask.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        camera = new Camera(cookie());
        camera.start();
        // The activity is started from the camera's thread, so the test polls for it.
        await(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent asked = shadowOf(application).getNextStartedActivity();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.getStringArrayExtra(PermissionActivity.EXTRA_PERMISSIONS));
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Plays PermissionActivity's part: the grant comes first, then the result broadcast for
        // CAMERA, which is received once the main looper is idled.
        application.sendBroadcast(new Intent(PermissionActivity.PERMISSION_RESULT)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, new String[] {Manifest.permission.CAMERA}));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !repeatingRequests.isEmpty());
        CaptureRequest request = repeatingRequests.get(0);
        assertEquals(CONTROL_AE_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        // Manual exposure with AE off: 16666666 ns is about 16.7 ms, roughly 1/60 s, at
        // sensitivity 100.
        assertEquals(16666666L, (long) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(100, (int) request.get(CaptureRequest.SENSOR_SENSITIVITY));
        // A 640x480 YUV_420_888 reader, matching RobolectricCamera's Y_PLANE of 640-byte rows.
        ImageReader reader = ReflectionHelpers.getField(camera, "codedLightFramesReader");
        assertEquals(640, reader.getWidth());
        assertEquals(480, reader.getHeight());
        assertEquals(ImageFormat.YUV_420_888, reader.getImageFormat());
    }

    @Test
    public void framesGoToTheEngineWhichReleasesThem() throws Exception {
        // Here positioning.start() creates and starts the camera itself, so camera stays null and
        // tearDown leaves it alone.
        positioning.start();
        await(() -> !repeatingRequests.isEmpty());
        // The first update arrives after start, before any frame is written.
        awaitUpdates(1);
        // One frame more than the reader holds: each is released once the engine has processed it.
        for (int frame = 1; frame <= 16; frame++) {
            // Each written frame must lead to exactly one more listener update, or awaitUpdates
            // fails.
            RobolectricCamera.writeFrame();
            awaitUpdates(1 + frame);
        }
        positioning.stop();
    }

    @Test
    public void exposureRequestsReachTheSessionOneAtATimeCapped() throws Exception {
        startCamera(CameraPosition.FRONT.getValue());
        // Each pass completes the oldest pending capture, after which exactly one more repeating
        // request must appear. After three passes there are four requests, indices 0 to 3.
        for (int completed = 1; completed <= 3; completed++) {
            int submitted = completed + 1;
            RobolectricCamera.completeCapture();
            await(() -> repeatingRequests.size() == submitted);
            // The exposure calls are made only in the first pass, after request 1 has reached the
            // session.
            if (completed == 1) {
                // Queued behind the request in the session until its capture completes.
                camera.setExposureIso(20000000L, 400f);
                camera.lockExposure();
                camera.unlockExposure();
            }
        }
        // The stored defaults, then the capped request, then the unlocked defaults.
        assertEquals(100, (int) repeatingRequests.get(1).get(CaptureRequest.SENSOR_SENSITIVITY));
        // The requested 20000000 ns is longer than the default, so the request carries 16666666
        // ns, while the requested ISO 400 is kept.
        assertEquals(16666666L, (long) repeatingRequests.get(2).get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(400, (int) repeatingRequests.get(2).get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(100, (int) repeatingRequests.get(3).get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void stopClosesTheCameraAndShutdownEndsItsThreads() throws Exception {
        startCamera(CameraPosition.FRONT.getValue());
        camera.stop();
        // stop drops both the session and the opened device.
        assertNull(ReflectionHelpers.getField(camera, "cameraCaptureSession"));
        assertNull(ReflectionHelpers.getField(camera, "openedCamera"));
        camera.shutdown();
        HandlerThread worker = ReflectionHelpers.getField(camera, "worker");
        // Waits at most three seconds; by then the worker thread must have ended.
        worker.join(3000);
        assertFalse(worker.isAlive());
        // Already stopped and shut down, so tearDown must not repeat either.
        camera = null;
    }

    @Test
    public void aRestartClosesTheEarlierFrameReader() throws Exception {
        startCamera(CameraPosition.FRONT.getValue());
        // Kept so the test can check that stop and start closed it.
        ImageReader first = ReflectionHelpers.getField(camera, "codedLightFramesReader");
        camera.stop();
        camera.start();
        // Two requests, one per session, since setUp cleared the list.
        await(() -> repeatingRequests.size() == 2);
        assertNotSame(first, ReflectionHelpers.getField(camera, "codedLightFramesReader"));
        // The shadow's readerValid flag is false once the first reader has been closed.
        assertFalse(((AtomicBoolean) ReflectionHelpers.getField(Shadow.extract(first), "readerValid")).get());
    }

    @Test
    public void aDeviceErrorReachesTheListenerAsCameraAccessError() throws Exception {
        positioning.start();
        await(() -> !repeatingRequests.isEmpty());
        // The state callback Camera passed when opening the device; calling onError on it stands
        // in for the device failing.
        CameraDevice.StateCallback callback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        callback.onError(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"), CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        // Update 0 is the location after start; update 1 is the mapped error.
        awaitUpdates(2);
        assertEquals(IndoorPositioning.Listener.Error.CAMERA_ACCESS_ERROR, updates.get(1));
        positioning.stop();
    }
}
