/*
 * Changes parts of Robolectric's camera2 and ImageReader behavior and offers static helpers to
 * steer them. addCamera registers fake cameras. The session shadow appends every repeating request
 * to repeatingRequests and queues its completion, and completeCapture later posts
 * onCaptureCompleted for the oldest one, so a test decides when each capture finishes. writeFrame
 * pushes a frame into the last request's surface, and its image then serves the shared Y_PLANE
 * buffer. The lists are static and outlive each test, so reset must run before any camera is
 * added.
 */
package com.philips.codedlightcommon;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.util.SizeF;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Plays the camera device's part on Robolectric's camera, for the tests and the example. Its
 * shadows (listed in robolectric.properties) add what a device does and Robolectric's camera
 * doesn't: announcing the cameras to a new availability callback, aborting captures, completing
 * repeating requests, and frames with a Y plane.
 */
public final class RobolectricCamera {

    /** The Y plane of the 640x480 frames that the device writes. */
    public static final ByteBuffer Y_PLANE = ByteBuffer.allocateDirect(640 * 480);

    /** The repeating requests that reached a capture session, in order. */
    public static final List<CaptureRequest> repeatingRequests = new CopyOnWriteArrayList<>();
    /**
     * Pending completions, one per recorded repeating request in submission order; completeCapture
     * takes them from the front.
     */
    private static final List<Runnable> completions = new CopyOnWriteArrayList<>();

    private RobolectricCamera() {
    }

    /** Forgets the requests of earlier tests; Robolectric resets only its own shadows' state. */
    public static void reset() {
        repeatingRequests.clear();
        completions.clear();
    }

    /** Adds a camera with a 4 mm lens, a 4.8 mm wide sensor and a sensor orientation of 270. */
    public static void addCamera(Context context, String id, int facing, int... aeModes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(LENS_FACING, facing);
        // The AE modes decide which cameras Camera's discovery keeps; in the tests, cameras
        // without CONTROL_AE_MODE_OFF are dropped.
        shadow.set(CONTROL_AE_AVAILABLE_MODES, aeModes);
        shadow.set(SENSOR_ORIENTATION, 270);
        shadow.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        shadow.set(SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        ((ShadowCameraManager) Shadow.extract(context.getSystemService(CameraManager.class))).addCamera(id, characteristics);
    }

    /** Writes one frame into the surface that the last repeating request targets. */
    public static void writeFrame() {
        // Needs at least one recorded request, or get(-1) throws; only the first target of that
        // request gets the frame.
        Surface surface = repeatingRequests.get(repeatingRequests.size() - 1).getTargets().iterator().next();
        // Locking and posting the canvas makes a new image available to the reader behind the
        // surface; nothing is drawn.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** Completes the capture of the oldest repeating request that is not completed yet. */
    public static void completeCapture() {
        // Throws IndexOutOfBoundsException when no capture is pending. The completion only posts,
        // so the callback runs later on the session's handler.
        completions.remove(0).run();
    }

    /** Waits up to five seconds for a condition that the camera's threads make true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls, 10 ms apart. On timeout it returns quietly, so callers assert
        // afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** On a device, a new availability callback hears of each camera that is there. */
    @Implements(CameraManager.class)
    public static class AnnouncingCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected void registerAvailabilityCallback(CameraManager.AvailabilityCallback callback, Handler handler) {
            // Robolectric's registration is kept; the announcements a device would make are added
            // after it.
            super.registerAvailabilityCallback(callback, handler);
            try {
                for (String id : getCameraIdList()) {
                    // Each announcement is posted to the caller's handler, so a handler must be
                    // given and the callback runs on its thread.
                    handler.post(() -> callback.onCameraAvailable(id));
                }
            } catch (CameraAccessException e) {
                // The override cannot throw the checked CameraAccessException, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Records repeating requests and completes their captures when a test says so. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingCaptureSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Every call is recorded, including those after a restart, so the list size counts
            // sessions as well as later submissions.
            repeatingRequests.add(request);
            // The completion is only queued here. After completeCapture, the callback runs on the
            // given handler with an empty TotalCaptureResult.
            completions.add(() -> handler.post(() -> callback.onCaptureCompleted(session, request,
                    Shadow.newInstanceOf(TotalCaptureResult.class))));
            // Returned as the capture sequence id.
            return 1;
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /** Frames of Robolectric's image reader get the Y plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class YPlaneImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // A single Y plane with one byte per pixel and 640 bytes per row, covering the 640*480
            // buffer.
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 640;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // Every frame returns the same buffer object, so its position and contents are
                    // shared between frames.
                    return Y_PLANE;
                }
            }};
        }
    }
}
