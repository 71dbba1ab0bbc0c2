/*
 * Stand-in for the native positioning engine libindoorpositioning.so, which can't be had here.
 * It implements the natives that IndoorPositioning.java and Camera.kt declare, drives Camera as
 * the engine does, and reports the place that the configuration names. It decodes no coded light:
 * each camera frame is handed back and the configured place reported again.
 *
 * The configuration is text: "latitude longitude altitude heading [floor]", separated by spaces.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define VERSION_MAJOR 1
#define VERSION_MINOR 0
#define VERSION_FIX 0
#define VERSION "1.0.0-stand-in"

/* IndoorPositioning.Listener.Error values. */
#define CAMERA_ACCESS_ERROR 1
#define ALREADY_RUNNING 5
#define ALREADY_STOPPED 6
#define CONFIGURATION_FAILED 9

/* CameraPosition.FRONT's value. */
#define CAMERA_POSITION_FRONT 0

#define HORIZONTAL_ACCURACY 1.0f
#define HEADING_ACCURACY 5.0f
#define EXPECTED_ACCURACY_LEVEL_HIGH 3

typedef struct {
    double latitude, longitude, altitude, heading;
    int floor, hasFloor;
} Place;

typedef struct {
    jobject positioning; /* global reference to the IndoorPositioning object */
    jobject camera;      /* global reference to the Camera; positioning runs while it is set */
    int registered;
    int mode;
    int orientation;
    int configured;      /* set when the last configuration named a place */
    Place place;         /* the place that the configuration names */
} Engine;

static Engine *engine(jlong cookie) { return (Engine *) (intptr_t) cookie; }

static void call(JNIEnv *env, jobject obj, const char *name, const char *signature, ...) {
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, obj, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static void fail(JNIEnv *env, Engine *e, int error) {
    if (e->registered) {
        call(env, e->positioning, "didFailWithErrorSignal", "(I)V", error);
    }
}

static int readPlace(const char *configuration, Place *place) {
    int n = sscanf(configuration, "%lf %lf %lf %lf %d", &place->latitude, &place->longitude,
                   &place->altitude, &place->heading, &place->floor);
    place->hasFloor = n == 5;
    return n >= 4;
}

static void reportPlace(JNIEnv *env, Engine *e) {
    const Place *place = &e->place;
    if (!e->registered || !e->configured) {
        return;
    }
    call(env, e->positioning, "didUpdateLocationSignal", "(DDDFFIII)V", place->latitude,
         place->longitude, place->altitude, (double) HORIZONTAL_ACCURACY, (double) NAN,
         place->hasFloor ? place->floor : 0, place->hasFloor, EXPECTED_ACCURACY_LEVEL_HIGH);
    double heading = fmod(place->heading + e->orientation, 360.0);
    if (heading < 0) {
        heading += 360.0;
    }
    call(env, e->positioning, "didUpdateHeadingSignal", "(FFF)V", heading,
         (double) HEADING_ACCURACY, heading);
}

static void stopCamera(JNIEnv *env, Engine *e) {
    call(env, e->camera, "stop", "()V");
    call(env, e->camera, "shutdown", "()V");
    (*env)->DeleteGlobalRef(env, e->camera);
    e->camera = NULL;
}

#define POSITIONING(name) Java_com_philips_indoorpositioning_library_IndoorPositioning_##name
#define CAMERA(name) Java_com_philips_codedlightcommon_Camera_##name

JNIEXPORT jlong JNICALL POSITIONING(init)(JNIEnv *env, jobject self, jobject obj, jobject buffer) {
    Engine *e = calloc(1, sizeof(Engine));
    e->positioning = (*env)->NewGlobalRef(env, obj);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL POSITIONING(deinit)(JNIEnv *env, jobject self, jlong cookie, jobject obj) {
    Engine *e = engine(cookie);
    if (e->camera != NULL) {
        stopCamera(env, e);
    }
    (*env)->DeleteGlobalRef(env, e->positioning);
    free(e);
    return 0;
}

JNIEXPORT jstring JNICALL POSITIONING(getVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL POSITIONING(getBuildDate)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, __DATE__);
}

JNIEXPORT jint JNICALL POSITIONING(getVersionMajor)(JNIEnv *env, jobject self) { return VERSION_MAJOR; }

JNIEXPORT jint JNICALL POSITIONING(getVersionMinor)(JNIEnv *env, jobject self) { return VERSION_MINOR; }

JNIEXPORT jint JNICALL POSITIONING(getVersionFix)(JNIEnv *env, jobject self) { return VERSION_FIX; }

JNIEXPORT void JNICALL POSITIONING(register)(JNIEnv *env, jobject self, jlong cookie) {
    engine(cookie)->registered = 1;
}

JNIEXPORT void JNICALL POSITIONING(unregister)(JNIEnv *env, jobject self, jlong cookie) {
    engine(cookie)->registered = 0;
}

JNIEXPORT jint JNICALL POSITIONING(startPositioning)(JNIEnv *env, jobject self, jlong cookie) {
    Engine *e = engine(cookie);
    if (e->camera != NULL) {
        fail(env, e, ALREADY_RUNNING);
        return ALREADY_RUNNING;
    }
    if (!e->configured) {
        fail(env, e, CONFIGURATION_FAILED);
        return CONFIGURATION_FAILED;
    }
    jclass cls = (*env)->FindClass(env, "com/philips/codedlightcommon/Camera");
    jobject camera = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), cookie);
    if ((*env)->ExceptionCheck(env)) {
        return CAMERA_ACCESS_ERROR;
    }
    e->camera = (*env)->NewGlobalRef(env, camera);
    call(env, e->camera, "setCameraPosition", "(I)V", CAMERA_POSITION_FRONT);
    call(env, e->camera, "start", "()V");
    reportPlace(env, e);
    return 0;
}

JNIEXPORT jint JNICALL POSITIONING(stopPositioning)(JNIEnv *env, jobject self, jlong cookie) {
    Engine *e = engine(cookie);
    if (e->camera == NULL) {
        fail(env, e, ALREADY_STOPPED);
        return ALREADY_STOPPED;
    }
    stopCamera(env, e);
    return 0;
}

JNIEXPORT jboolean JNICALL POSITIONING(isRunning)(JNIEnv *env, jobject self, jlong cookie) {
    return engine(cookie)->camera != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL POSITIONING(setMode)(JNIEnv *env, jobject self, jlong cookie, jint mode) {
    engine(cookie)->mode = mode;
}

JNIEXPORT void JNICALL POSITIONING(setHeadingOrientation)(JNIEnv *env, jobject self, jlong cookie, jint orientation) {
    engine(cookie)->orientation = orientation;
}

JNIEXPORT void JNICALL POSITIONING(setConfigurationInternal)(JNIEnv *env, jobject self, jlong cookie, jbyteArray configuration) {
    Engine *e = engine(cookie);
    jsize length = (*env)->GetArrayLength(env, configuration);
    char *text = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, configuration, 0, length, (jbyte *) text);
    e->configured = readPlace(text, &e->place);
    free(text);
}

JNIEXPORT void JNICALL CAMERA(status)(JNIEnv *env, jclass cls, jlong cookie, jint error) {
    fail(env, engine(cookie), CAMERA_ACCESS_ERROR);
}

JNIEXPORT void JNICALL CAMERA(processCameraFrame)(JNIEnv *env, jclass cls, jlong cookie, jint retainIndex,
        jlong timeStamp, jint width, jint height, jobject y, jint yStride, jint orientation, jfloat fc) {
    Engine *e = engine(cookie);
    if (e->camera != NULL) {
        call(env, e->camera, "cameraFrameProcessed", "(I)V", retainIndex);
        reportPlace(env, e);
    }
}
