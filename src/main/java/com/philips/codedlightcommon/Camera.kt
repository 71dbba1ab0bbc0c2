/*
 * Wraps a camera2 device so that native code, identified by nativeCameraCookie, receives a stream
 * of 640x480 YUV frames taken with manual exposure and ISO. An availability callback collects the
 * cameras that can turn auto-exposure off. start requests the camera permission, then opens the
 * chosen camera and builds a capture session with one ImageReader surface. Camera work runs on a
 * "camera-worker" handler thread, while the calling thread blocks on cameraLock's condition until
 * a device or session callback signals, or until the 3000 ms timeout passes. Each frame is parked
 * in a slot of retainedFrames and its Y plane is handed to processCameraFrame; the slot stays
 * taken until releaseFrame closes the image.
 */
package com.philips.codedlightcommon

import android.Manifest
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The companion's context must be assigned before construction, or init throws. nativeCameraCookie
 * is passed unchanged to every native call.
 */
class Camera(private val nativeCameraCookie: Long) {
    private val worker = HandlerThread("camera-worker")
    /**
     * The thread starts on the first use of this handler; init uses it to register the
     * availability callback, so the worker runs from construction on.
     */
    private val workerHandler by lazy {
        worker.start()
        Handler(worker.looper)
    }

    private val permissionWorker = HandlerThread("camera-worker-permission")
    /**
     * This thread starts lazily on the first start, stop or permission result. start, stop and the
     * permission callback all post to it, so they run one at a time in posting order.
     */
    private val permissionWorkerHandler by lazy {
        permissionWorker.start()
        Handler(permissionWorker.looper)
    }

    private var cameraManager: CameraManager

    /**
     * cameraLock guards the hand-off between a caller and the worker: the caller takes it, posts a
     * block, then awaits cameraCondition, which releases the lock so the posted block or a device
     * callback can take it and signal. Because the post happens while the lock is held, the signal
     * cannot come before the caller waits.
     */
    private val cameraLock = ReentrantLock()
    private val permissionLock = ReentrantLock()
    private val retainedLock = ReentrantLock()

    private val cameraCondition = cameraLock.newCondition()
    private val permissionCondition = permissionLock.newCondition()
    private val retainedCondition = retainedLock.newCondition()

    private var openedCamera: CameraDevice? = null
    private var cameraCaptureSession: CameraCaptureSession? = null

    private var codedLightFramesReader: ImageReader? = null

    /**
     * These hold the origins of the frame clock and are set by the first frame after internalStart
     * clears timestampsInitialized.
     */
    private var cameraTimestampFrame0 : Long = 0
    private var systemTimestampFrame0 : Long = 0
    private var timestampsInitialized = false

    /**
     * This list is filled from the availability callback on the worker thread. Code that iterates
     * it holds its monitor, as the usableCamera getter and setCameraPosition do.
     */
    private val usableCameras = Collections.synchronizedList(ArrayList<UsableCamera>())

    /**
     * Set by setCameraPosition, or by internalOpen from usableCamera while it is still null.
     */
    private var cameraInUse : UsableCamera? = null

    private class UsableCamera {
        var lensFacing: Int = 0
        var orientation: Int = 0
        var id: String = "0"
        var horizontalFieldOfView: Float = Float.NaN
        var fc: Float = Float.NaN

        companion object {
            /**
             * The AE modes are sorted in place so that binarySearch is valid. A missing mode array
             * maps to -1, so a camera without a mode list, or without CONTROL_AE_MODE_OFF, is
             * rejected.
             */
            fun isUsable(cameraCharacteristics: CameraCharacteristics) : Boolean
            {
                val availableAeModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
                availableAeModes?.sort()
                return (availableAeModes?.binarySearch(CameraMetadata.CONTROL_AE_MODE_OFF)
                                        ?: -1) >= 0
            }

            fun get(cameraId: String, cameraCharacteristics: CameraCharacteristics) : UsableCamera {
                val usableCamera = UsableCamera()
                usableCamera.id = cameraId
                // A missing lens facing or sensor orientation throws CameraAccessException, which
                // onCameraAvailable catches, so that camera is not added.
                usableCamera.lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                        ?: throw CameraAccessException(CameraAccessException.CAMERA_ERROR, "Couldn't fetch lens facing data for the cameraId " + cameraId)
                usableCamera.orientation = getOrientationAdjustedToIOS(cameraCharacteristics)
                usableCamera.horizontalFieldOfView = getHorizontalFieldOfView(cameraCharacteristics)
                return usableCamera
            }

            /**
             * Subtracts 90 from the sensor orientation: 90 gives 0, 270 gives 180 and 0 gives -90.
             */
            private fun getOrientationAdjustedToIOS(cameraCharacteristics: CameraCharacteristics) : Int = (cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: throw CameraAccessException(CameraAccessException.CAMERA_ERROR, "Couldn't fetch orientation data.")) - 90

            /**
             * The value is computed only when the lens reports exactly one focal length and a
             * physical sensor size exists; otherwise it stays NaN.
             */
            private fun getHorizontalFieldOfView(cameraCharacteristics: CameraCharacteristics) : Float {
                var ret = Float.NaN
                val availableFocalLengthsInMillimeters = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                if(availableFocalLengthsInMillimeters != null && availableFocalLengthsInMillimeters.count() == 1) {
                    val sensorSize = cameraCharacteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]
                    if(sensorSize == null) {
                        Log.e("Camera", "Sensor size can't be determined")
                    } else {
                        // Example: a sensor width of 4.8 mm and a focal length of 4.0 mm give
                        // atan(0.6) ≈ 30.96°, which is doubled to about 61.93°.
                        ret = Math.toDegrees(2.0 * Math.atan(sensorSize.width / 2.0 / availableFocalLengthsInMillimeters[0])).toFloat()
                    }
                } else {
                    Log.e("Camera", "Focal length can't be determined")
                }

                return ret
            }
        }
    }

    /**
     * Prefers the first front-facing camera, then the first back-facing one, and is null when the
     * list holds neither.
     */
    private val usableCamera : UsableCamera? get() = synchronized(usableCameras) {
        usableCameras.firstOrNull { x -> x.lensFacing == CameraCharacteristics.LENS_FACING_FRONT } ?: usableCameras.firstOrNull { x -> x.lensFacing == CameraCharacteristics.LENS_FACING_BACK }
    }

    /**
     * Written and read only inside blocks on the permission thread, so start, stop and permission
     * results see it in posting order.
     */
    private var running: Boolean = false

    var permissionRequest : PermissionRequest

    private val cameraAvailabilityCallback = object : CameraManager.AvailabilityCallback() {

        // Runs on the worker thread. A camera that fails isUsable, or whose data can't be read, is
        // left out. An id reported twice is added twice, and lookups take the first match.
        override fun onCameraAvailable(cameraId: String) {
            log("onCameraAvailable")
            Log.d(TAG, "onCameraAvailable (id = $cameraId)")

            try {
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
                if (UsableCamera.isUsable(cameraCharacteristics)) {
                    usableCameras.add(UsableCamera.get(cameraId, cameraCharacteristics))
                }
            } catch (e: CameraAccessException) {
                Log.e(TAG, e.message, e)
            } catch (e : IllegalArgumentException) {
                Log.e(TAG, "IllegalArgumentException while getting cameraCharacteristics -> silently discarding")
            }
        }

        override fun onCameraUnavailable(cameraId: String) {
            log("onCameraUnavailable")
            Log.d(TAG, "onCameraUnavailable (id = $cameraId)")
            if (openedCamera?.id == cameraId) {
            }
        }
    }

    init {
        log("init")
        // Reads the companion's context; init fails with RuntimeException when it is unset.
        val context = context ?: throw RuntimeException("A context must be set to the camera wrapper before it is initialized.")
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            cameraManager.cameraIdList
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.message, e)
        }

        // The callback posts to the permission thread and opens and starts the camera only while
        // running is true, so a stop that ran in between prevents the open.
        permissionRequest = PermissionRequest(context, Manifest.permission.CAMERA, object : PermissionRequest.Callback {
            override fun onPermissionResult(result: Boolean) {
                log("onPermissionResult")
                permissionWorkerHandler.post {
                    if(running) {
                        internalOpen()
                        internalStart()
                    }
                }
            }
        })

        // Callbacks arrive on the worker thread, which this first use of workerHandler starts.
        cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, workerHandler)
    }

    /**
     * Unregisters the callback and quits both loopers on the worker, waiting at most 3000 ms for
     * this. Messages posted to a quit looper are not delivered, so no other call should follow.
     */
    fun shutdown() {
        log("shutdown")
        Log.d(TAG, "Camera shutting down...")
        cameraLock.withLock {
            workerHandler.post {
                cameraLock.withLock {
                    cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback)
                    worker.looper?.quit()
                    permissionWorker.looper?.quit()
                    cameraCondition.signal()
                }
            }
            cameraCondition.awaitSafe()
        }
    }

    /**
     * Maps the position to a lens facing and picks the first matching camera. With no match,
     * cameraInUse becomes null and the next internalOpen falls back to usableCamera. The choice
     * only takes effect at the next open.
     */
    fun setCameraPosition(positionOfCamera: Int) {
        log("setCameraPosition")
        synchronized(usableCameras) {
            val cameraPosition = CameraPosition.fromValue(positionOfCamera)
            val position = when(cameraPosition) {
                CameraPosition.FRONT -> CameraCharacteristics.LENS_FACING_FRONT
                CameraPosition.BACK -> CameraCharacteristics.LENS_FACING_BACK

                else -> throw CameraAccessException(CameraAccessException.CAMERA_ERROR, "Unknown requested camera position.")
            }
            cameraInUse = usableCameras.firstOrNull { x -> x.lensFacing == position }
        }
    }

    /**
     * Once openCamera is issued, the wait ends in onOpened, onError or onDisconnected. With no
     * camera, or when openCamera throws, the block signals itself, and in the throwing cases it
     * also reports status 0 to native code.
     */
    internal fun internalOpen() {
        log("internalOpen")

        cameraLock.withLock {
            workerHandler.post {
                cameraLock.withLock {
                    try {
                        if (cameraInUse == null) {
                            cameraInUse = usableCamera
                        }
                        cameraInUse?.let {
                            cameraManager.openCamera(it.id, cameraStateCallback, workerHandler)
                        }?: cameraCondition.signal()
                    } catch (e: SecurityException) {
                        status(nativeCameraCookie, 0)
                        Log.e(TAG, e.message, e)
                        cameraCondition.signal()
                    } catch (e: CameraAccessException ) {
                        status(nativeCameraCookie, 0)
                        Log.e(TAG, e.message, e)
                        cameraCondition.signal()
                    }
                }
            }
            cameraCondition.awaitSafe()
        }
    }

    internal fun internalStart() {
        log("internalStart")

        cameraLock.withLock {

            // Cleared so that the first frame of the new session sets the clock origins again.
            timestampsInitialized = false

            workerHandler.post {
                cameraLock.withLock {
                    openedCamera?.let {
                        try {
                            val surfaces: MutableList<Surface> = mutableListOf()

                            // The reader delivers frames on the worker thread and holds at most
                            // retainedFramesCount images.
                            val imageReader = createImageReader().apply { setOnImageAvailableListener(onImageAvailableListener, workerHandler) }

                            val codedLightFramesSurface = imageReader.surface
                            surfaces.add(codedLightFramesSurface)

                            // The reader of an earlier start is closed, which frees its surface
                            // and buffers.
                            codedLightFramesReader?.close()
                            codedLightFramesReader = imageReader

                            // The wait ends in onConfigured or onConfigureFailed of stateCallback.
                            it.createCaptureSession(surfaces, stateCallback, workerHandler)
                        } catch (e: CameraAccessException) {
                            Log.e(TAG, e.message, e)
                            cameraCondition.signal()
                        }
                    }?: cameraCondition.signal()
                }
            }

            cameraCondition.awaitSafe()
        }
    }

    /**
     * The abort runs on the worker without cameraLock, which is taken only to signal. Pending
     * requests are dropped only when the abort succeeds. An IllegalStateException also clears the
     * session reference, while other failures leave it in place.
     */
    private fun internalStop() {
        log("internalStop")
        cameraLock.withLock {
            workerHandler.post {
                cameraCaptureSession?.let {
                    try {
                        it.abortCaptures()
                        cameraCaptureSession = null
                        pendingRequests.clear()
                    } catch (e: CameraAccessException) {
                        Log.e(TAG, e.message, e)
                    }
                    catch(e: IllegalArgumentException) {
                        Log.e(TAG, e.message, e)
                    }
                    catch(e : IllegalStateException) {
                        cameraCaptureSession = null
                        Log.e(TAG, e.message, e)
                    }
                }
                cameraLock.withLock {
                    cameraCondition.signal()
                }
            }
            cameraCondition.awaitSafe()
        }
    }

    /**
     * With an open device, close() is issued and the wait ends in onClosed; without one, the block
     * signals right away.
     */
    private fun internalClose() {
        log("internalClose")
        cameraLock.withLock {
            workerHandler.post {
                cameraLock.withLock {
                    openedCamera?.let {
                        it.close()
                        openedCamera = null
                    }?: cameraCondition.signal()
                }
            }
            cameraCondition.awaitSafe()
        }
    }

    /**
     * Each callback runs on the worker thread under cameraLock and signals cameraCondition, which
     * ends the pending internalOpen or internalClose wait.
     */
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraLock.withLock {
                log("onOpened")
                Log.d(TAG, "onOpened (id = ${camera.id})")
                openedCamera = camera
                cameraCondition.signal()
            }
        }

        // openedCamera is cleared only when the failing device is the one held. The device is
        // closed either way, and status 0 is reported to native code.
        override fun onError(camera: CameraDevice, error: Int) {
            log("onError")
            cameraLock.withLock {
                Log.d(TAG, "onError (id = ${camera.id})")
                if (openedCamera?.id == camera.id) {
                    openedCamera = null //remove reference
                }
                camera.close()
                cameraCondition.signal()
                status(nativeCameraCookie, 0)
            }
        }

        override fun onDisconnected(camera: CameraDevice) {
            log("onDisconnected")
            cameraLock.withLock {
                Log.d(TAG, "onDisconnected (id = ${camera.id})")
                if (openedCamera?.id == camera.id) {
                    openedCamera = null //remove reference
                }
                camera.close()
                cameraCondition.signal()
            }
        }

        override fun onClosed(camera: CameraDevice) {
            log("onClosed")
            cameraLock.withLock {
                Log.d(TAG, "onClosed (id = ${camera.id})")
                cameraCondition.signal()
            }
        }
    }

    /**
     * Returns without waiting. running is set and the permission is requested on the permission
     * thread; the permission callback then opens and starts the camera.
     */
    fun start() {
        log("start")
        permissionWorkerHandler.post {
            running = true
            permissionRequest.request()
        }
    }

    /**
     * Blocks for up to 3000 ms on permissionCondition. The session is stopped before the device is
     * closed. A stop while running is already false only signals.
     */
    fun stop() {
        log("stop")
        permissionLock.withLock {
            permissionWorkerHandler.post {
                permissionLock.withLock {
                    if(running) {
                        running = false
                        internalStop()
                        internalClose()
                    }
                    permissionCondition.signal()
                }
            }
            permissionCondition.awaitSafe()
        }
    }

    /**
     * maxImages equals retainedFramesCount, so at most 15 images can be acquired at once, matching
     * the slot array.
     */
    private fun createImageReader() =
            with(codedLightFrameSize) {
                ImageReader.newInstance(this.width, this.height, ImageFormat.YUV_420_888, retainedFramesCount)
            }

    /**
     * The work runs on the worker, so it is ordered with the session callbacks. Without a session
     * the values are only stored, and onConfigured applies them later.
     */
    fun setExposureIso(exposureNanos: Long, iso: Float) {
        log("setExposureIso")
        Log.d(TAG, "setExposureIso() called (exposure: $exposureNanos iso: $iso)")
        workerHandler.post {
            // Stored in either case, so that the next session applies this value again.
            this.exposureNanos = exposureNanos
            this.iso = iso
            cameraCaptureSession?.let {
                try {
                    setRepeatingRequest(it, createCaptureRequest(it, exposureNanos, iso.toInt()))
                } catch (e: CameraAccessException) {
                    Log.e(TAG, e.message, e)
                }
            }
        }
    }

    /**
     * Only one request is handed to the session at a time. With an empty queue the request is
     * submitted at once; otherwise it waits in pendingRequests. Example: A is submitted and B and
     * C queue behind it; when A completes, it is removed and B becomes the repeating request.
     */
    private fun setRepeatingRequest(session: CameraCaptureSession, request: CaptureRequest) {
        log("setRepeatingRequest")
        if (pendingRequests.isEmpty()) {
            session.setRepeatingRequest(request, captureCallback, workerHandler)
        }
        pendingRequests.add(request)
    }

    fun lockExposure() {
        log("lockExposure")
        Log.d(TAG, "lockExposure() called")
    }

    fun unlockExposure() {
        log("unlockExposure")
        Log.d(TAG, "unlockExposure() called")
        setExposureIso(EXPOSURE_TIME_LIMIT_NS, DEFAULT_SENSOR_ISO_SENSITIVITY.toFloat())
    }

    /**
     * onConfigured stores the session and submits a request with the default values. It then calls
     * setExposureIso with the stored values; that call posts to the worker, so it runs after this
     * callback and queues behind the first request.
     */
    private val stateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            log("onConfigured")
            Log.d(TAG, "onConfigured")
            cameraLock.withLock {
                cameraCaptureSession = session
                try {
                    setRepeatingRequest(session, createCaptureRequest(session, EXPOSURE_TIME_LIMIT_NS, DEFAULT_SENSOR_ISO_SENSITIVITY))
                    setExposureIso(exposureNanos, iso)
                } catch (e: CameraAccessException) {
                    Log.e(TAG, e.message, e)
                } finally {
                    cameraCondition.signal()
                }
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            log("onConfigureFailed")
            cameraLock.withLock {
                Log.e(TAG, "Failed to configure session!")
                cameraCondition.signal()
            }
        }
    }

    /**
     * Needs the current reader's surface and throws CameraAccessException without it. Auto
     * exposure and white balance are switched off so that the exposure and sensitivity set here
     * apply.
     */
    private fun createCaptureRequest(session: CameraCaptureSession, exposureNs: Long, iso: Int) : CaptureRequest {
        log("createCaptureRequest")
        codedLightFramesReader?.surface?.let {
            val clCaptureRequestBuilder = session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            clCaptureRequestBuilder.addTarget(it)
            clCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
            clCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
            if (fpsFixDevices.contains(Build.MODEL)) {
                clCaptureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD)
            }
            // Exposure is capped at EXPOSURE_TIME_LIMIT_NS, so 20,000,000 ns becomes 16,666,666
            // ns. The frame duration stays at 33,333,333 ns.
            clCaptureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, if (exposureNs > EXPOSURE_TIME_LIMIT_NS) EXPOSURE_TIME_LIMIT_NS else exposureNs)
            clCaptureRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, FRAME_DURATION_NS)
            // For one device model, sensitivity is raised to at least 1000, so a requested 100
            // becomes 1000.
            val streamingIso = if (Build.MODEL == "Nexus 6P") Math.max(1000, iso) else iso
            clCaptureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, streamingIso)
            return clCaptureRequestBuilder.build()
        } ?: throw CameraAccessException(CameraAccessException.CAMERA_ERROR, "Error while creating CL capture surface.")
    }

    /**
     * The callbacks run on the worker, which is the only thread that changes pendingRequests.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            log("onCaptureFailed")
            pendingRequests.remove(request)
        }

        override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
            log("onCaptureSequenceAborted")
            Log.e("ZZ", "aborted")
        }

        // Removes the completed request; if any requests remain, the head of the queue is
        // submitted as the repeating request.
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            pendingRequests.remove(request)
            if (pendingRequests.isNotEmpty()) {
                try {
                    session.setRepeatingRequest(pendingRequests[0], this, workerHandler)
                } catch (e: CameraAccessException) {
                    Log.e(TAG, e.message, e)
                }
            }
        }
    }

    /**
     * Scans for the first empty slot and returns -1 when all slots are taken.
     */
    private fun retainFrame(clImage: Image): Int {
        for (index in 0..retainedFramesCount - 1) {
            if (retainedFrames[index] == null) {
                retainedFrames[index] = clImage
                return index
            }
        }
        return -1
    }

    /**
     * Passes the slot index straight to releaseFrame.
     */
    private fun cameraFrameProcessed(retainIndex: Int) {
        releaseFrame(retainIndex)
    }

    /**
     * Posted to the worker, so closing the image is ordered after the frame callback that filled
     * the slot. It then signals waitForFrames under retainedLock. An index that is already empty
     * only signals.
     */
    private fun releaseFrame(retainIndex: Int) {
        workerHandler.post {
            retainedLock.withLock {
                retainedFrames[retainIndex]?.close()
                retainedFrames[retainIndex] = null
                retainedCondition.signal()
            }
        }
    }

    /**
     * Blocks with no timeout until every slot is empty. Interrupts are swallowed and the loop
     * keeps waiting.
     */
    private fun waitForFrames() {
        log("waitForFrames")
        retainedLock.withLock {
            while (!retainedFrames.filterNotNull().isEmpty()) {
                try {
                    retainedCondition.await()
                } catch (ignored: InterruptedException) {
                }
            }
        }
    }

    /**
     * Without a session or a chosen camera, no image is acquired from the reader.
     */
    private val onImageAvailableListener = object : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(imageReader: ImageReader) {
                if (cameraCaptureSession != null) {
                    cameraInUse?.let {
                        try {
                            // Throws IllegalStateException once maxImages images are held; the
                            // catch below turns that into a dropped frame.
                            val clImage = imageReader.acquireNextImage()
                            if (it.fc.isNaN()) {
                                // Computed once per camera from its first frame. With a width of
                                // 640 and a horizontal field of view of 61.93°, tan(30.96°) ≈ 0.6
                                // gives 320 / 0.6 ≈ 533.3.
                                it.fc = ((clImage.width / 2.0) / Math.tan(Math.toRadians(it.horizontalFieldOfView.toDouble()) / 2.0)).toFloat()
                            }
                            // Returns -1 when all retainedFramesCount slots are occupied, for
                            // example by frames of an earlier reader. The frame is then dropped.
                            val retainIndex = retainFrame(clImage)
                            if (retainIndex < 0) {
                                clImage.close()
                                return
                            }
                            // Example: if the first frame has a camera time of 5,000,000 and an
                            // elapsed time of 9,000,000, a later camera time of 5,033,333 maps to
                            // 9,033,333.
                            if(!timestampsInitialized) {
                                timestampsInitialized = true
                                cameraTimestampFrame0 = clImage.timestamp
                                systemTimestampFrame0 = SystemClock.elapsedRealtimeNanos()
                            }

                            // Camera timestamps are rebased onto the elapsed-realtime clock of the first frame
                            val timestamp = clImage.timestamp - cameraTimestampFrame0 + systemTimestampFrame0

                            // Only plane 0, the Y plane of YUV_420_888, and its row stride are
                            // passed. The image stays open in its slot until releaseFrame runs for
                            // retainIndex, so its buffer remains valid until then.
                            processCameraFrame(nativeCameraCookie, retainIndex, timestamp, clImage.width, clImage.height, clImage.planes[0].buffer, clImage.planes[0].rowStride, it.orientation, it.fc)


                        } catch (ignored: IllegalStateException) {
                            Log.e(TAG, "Dropped camera frame, because no buffers available.")
                        }
                    }
                }
        }
    }

    internal fun log(message: String) {
        Log.d("hehe", message)
    }

    companion object {
        /**
         * Each native entry point receives the cookie given to the constructor. status gets 0 when
         * opening fails or the device reports an error.
         */
        @JvmStatic
        external fun status(nativeCameraCookie: Long, error: Int)
        @JvmStatic external fun processCameraFrame(nativeCameraCookie:Long, retainIndex: Int, timeStamp: Long, width: Int, height: Int, y: ByteBuffer, y_stride: Int, cameraInUseOrientation: Int, cameraInUseFc: Float)

        /**
         * Must be assigned before any Camera is constructed.
         */
        @JvmField
        var context : Context? = null
        private const val TAG = "Camera"
        private val codedLightFrameSize = Size(640, 480)
        /**
         * The same number sizes both the ImageReader and retainedFrames.
         */
        private val retainedFramesCount = NR_OF_BUFFERS
        /**
         * Models for which createCaptureRequest sets the capture intent to video record.
         */
        private val fpsFixDevices: List<String> = listOf("EVA-L09", "EVA-L19", "EVA-DL00", "EVA-AL00", "EVA-AL10", "EVA-L29", "EVA-TL00", "EVA-CL00")
    }

    private val retainedFrames = arrayOfNulls<Image>(retainedFramesCount)
    /**
     * The head of this queue is the request most recently submitted to the session.
     */
    private val pendingRequests = mutableListOf<CaptureRequest>()

    /**
     * The last values given to setExposureIso, starting at the exposure limit and ISO 100; each
     * new session applies them again.
     */
    private var exposureNanos: Long = EXPOSURE_TIME_LIMIT_NS
    private var iso = DEFAULT_SENSOR_ISO_SENSITIVITY.toFloat()
}

/* Advanced camera settings: sensor sensitivity (ISO) combined with exposure time
   (frame duration) at the same frame rate. */
private const val DEFAULT_SENSOR_ISO_SENSITIVITY = 100
/**
 * 1,000,000,000 / 30 gives 33,333,333 ns per frame by integer division.
 */
private const val FRAME_DURATION_NS = 1000000000 / 30L  // 30 Hz
/**
 * 16,666,666 ns; createCaptureRequest caps the exposure at this value, half the frame duration.
 */
private const val EXPOSURE_TIME_LIMIT_NS = 1000000000 / 60L  // 60 Hz

private const val NR_OF_BUFFERS = 15

/**
 * The upper bound for every awaitSafe wait; once it passes, the caller goes on as if it had been
 * signaled.
 */
private const val CAMERA_TIMEOUT_MS = 3000L

/**
 * A wrapper around Condition.
 */
internal fun Condition.awaitSafe() {
    // Returns on signal, timeout or interrupt alike, since the result of await is dropped, so
    // callers can't tell these cases apart. An interrupt is logged and not rethrown.
    try {
        await(CAMERA_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
        Log.d(TAG, e.message, e)
    }
}

private const val TAG = "Camera"
