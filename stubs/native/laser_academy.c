/*
 * Stand-in for the native engine library "laser_academy" that TrainerInterface loads.
 *
 * The real engine (shot detection, targets, Camera2, drawing) is not here and is not rebuilt.
 * This plain stand-in lets the project's Java code run: it keeps what it is given, takes the
 * brightest spot of a legacy frame as a shot, draws the frame into the session bitmap, keeps the
 * targets, records frames for FrameRecorderThread and builds the feedback files for
 * FeedbackThread. It has no Camera2 device. One engine per process, guarded by one mutex.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_TARGETS 64
#define MAX_HITS 1024
#define FIDUCIAL 4
#define HIT_COLOUR 0xFFFF0000
#define MIN_ZOOM 1.0f
#define MAX_ZOOM 5.0f
#define MIN_ISO 100.0f
#define MAX_ISO 3200.0f
#define MIN_SHUTTER (1.0f / 4000)
#define MAX_SHUTTER (1.0f / 30)
#define VIDEO_FPS 30

typedef struct { int shape, id, colour; float x, y, w, h; } Target;
typedef struct { float x, y; double time; int number, target, size; } Hit;
typedef struct Recorded {
    struct Recorded *next;
    unsigned char *luma;
    int w, h, index, frame, hasHit;
    float mean;
    Hit hit;
} Recorded;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jclass trainerClass, matClass;
static jmethodID createBitmapId, sessionImageId, matRowsId, matColsId, matDataId, setPixelsId, eraseColorId;

static struct {
    int running, paused, useLegacy, height, rotation, imageRegistered, drawW, drawH;
    int sessionActive, shotDetection, calibrating, fullAccess, autoExposure, debugAction;
    int drawHitOffset, horizontalSplit, highSensitivity, drawTempOffset, hitNumberDrawing;
    int targetFinding, realWorldSize;
    float zoom, iso, shutter, hotspot, hitOffsetX, hitOffsetY, mmPerPx, focusX, focusY;
    float tempOffsetX, tempOffsetY, tempOriginX, tempOriginY;
    char *model, *scoreMapSize, *scoreMapTarget, *scoreMap;
    jobject assetManager;
    double start, lastFrame, interval;
    int frameCount, frameW, frameH;
    Hit hits[MAX_HITS], markers[MAX_HITS];
    int hitCount, hitsReported, hitNumber, markerCount;
    Target targets[MAX_TARGETS];
    int targetCount, selected, nextId;
    int recording, recordLeft, recordIndex;
    Recorded *queueHead, *queueTail;
} e = { .shotDetection = 1, .hotspot = 5, .zoom = MIN_ZOOM, .iso = 400, .shutter = 1.0f / 100,
        .selected = -1 };

#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)
#define JNI(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_fendadex_TrainerInterface_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define KEEP(name, type, field) JNI(void, name, type v) { LOCK; e.field = v; UNLOCK; }
#define KEEP2(name, f1, f2) JNI(void, name, jfloat x, jfloat y) { LOCK; e.f1 = x; e.f2 = y; UNLOCK; }
#define GET(name, type, value) JNI(type, name) { LOCK; type v = value; UNLOCK; return v; }

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static double engineTime(void) { return e.start > 0 ? now() - e.start : 0; }

static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

static char *copyString(JNIEnv *env, jstring s, char *old) {
    free(old);
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Forgets the hits, the drawn markers and the frame counts. */
static void forget(void) {
    e.frameCount = e.hitCount = e.hitsReported = e.hitNumber = e.markerCount = 0;
    e.lastFrame = e.interval = 0;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    /* The real engine carries OpenCV; LegacyCamera's Mats need its natives loaded. */
    jclass openCV = (*env)->FindClass(env, "nu/pattern/OpenCV");
    if (!openCV) return JNI_ERR;
    (*env)->CallStaticVoidMethod(env, openCV, (*env)->GetStaticMethodID(env, openCV, "loadLocally", "()V"));
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    matClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "org/opencv/core/Mat"));
    trainerClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/fendadex/TrainerInterface"));
    if (!matClass || !trainerClass) return JNI_ERR;
    matRowsId = (*env)->GetStaticMethodID(env, matClass, "n_rows", "(J)I");
    matColsId = (*env)->GetStaticMethodID(env, matClass, "n_cols", "(J)I");
    matDataId = (*env)->GetStaticMethodID(env, matClass, "n_dataAddr", "(J)J");
    createBitmapId = (*env)->GetStaticMethodID(env, trainerClass, "createBitmap", "(III)Landroid/graphics/Bitmap;");
    sessionImageId = (*env)->GetStaticMethodID(env, trainerClass, "SessionImageCB", "()V");
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (!bitmap) return JNI_ERR;
    setPixelsId = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
    eraseColorId = (*env)->GetMethodID(env, bitmap, "eraseColor", "(I)V");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

/* ---- Engine and camera ---- */

JNI(void, Start, jint height, jint rotation, jboolean useLegacy, jstring model) {
    LOCK;
    e.running = 1;
    e.paused = 0;
    e.height = height;
    e.rotation = rotation;
    e.useLegacy = useLegacy;
    e.model = copyString(env, model, e.model);
    e.start = now();
    forget();
    UNLOCK;
}

JNI(void, Stop) {
    LOCK;
    e.running = e.recording = e.imageRegistered = 0;
    UNLOCK;
}

GET(getTime, jdouble, engineTime())
GET(IsCamera2Supported, jboolean, JNI_FALSE)
GET(isCameraSettingsSupported, jboolean, JNI_FALSE)
KEEP(openCamera2, jint, height)
KEEP(createReader, jint, height)
GET(reduceCameraResolution, jint, 0)
JNI(void, PauseCamera) { LOCK; e.paused = 1; UNLOCK; }
JNI(void, ResumeCamera) { LOCK; e.paused = 0; UNLOCK; }
KEEP(rotateCamera, jint, rotation)
JNI(void, UpdateUIOrientation) {}
KEEP2(refocusCamera, focusX, focusY)
KEEP(DebugButtonTapped, jint, debugAction)
KEEP(setFullAccess, jboolean, fullAccess)
KEEP(setAutoAdjustCameraExposure, jboolean, autoExposure)

JNI(void, setAssetManager, jobject assets) {
    LOCK;
    if (e.assetManager) (*env)->DeleteGlobalRef(env, e.assetManager);
    e.assetManager = assets ? (*env)->NewGlobalRef(env, assets) : NULL;
    UNLOCK;
}

JNI(void, SetCameraZoom, jfloat zoom) { LOCK; e.zoom = clamp(zoom, MIN_ZOOM, MAX_ZOOM); UNLOCK; }
GET(GetMinCameraZoom, jfloat, MIN_ZOOM)
GET(GetMaxCameraZoom, jfloat, MAX_ZOOM)
GET(getCameraZoom, jfloat, e.zoom)
JNI(void, setCameraISO, jfloat iso) { LOCK; e.iso = clamp(iso, MIN_ISO, MAX_ISO); UNLOCK; }
JNI(void, setCameraShutterSpeed, jfloat sec) { LOCK; e.shutter = clamp(sec, MIN_SHUTTER, MAX_SHUTTER); UNLOCK; }
GET(getMinCameraISO, jfloat, MIN_ISO)
GET(getMaxCameraISO, jfloat, MAX_ISO)
GET(getMinCameraShutterSpeed, jfloat, MIN_SHUTTER)
GET(getMaxCameraShutterSpeed, jfloat, MAX_SHUTTER)
GET(getCameraShutterSpeed, jfloat, e.shutter)

/* ---- Session options ---- */

KEEP(setSessionActive, jboolean, sessionActive)
KEEP(setShotDetectionEnabled, jboolean, shotDetection)
KEEP(setHotspotThreshold, jfloat, hotspot)
GET(getHotspotThreshold, jint, (jint)e.hotspot)
KEEP2(setHitOffset, hitOffsetX, hitOffsetY)
KEEP(setDrawHitOffset, jboolean, drawHitOffset)
KEEP(setHorizontalShotSplit, jboolean, horizontalSplit)
KEEP(setHighSensitivityDetection, jboolean, highSensitivity)
KEEP(setDrawTempHitOffset, jboolean, drawTempOffset)
KEEP2(setTempHitOffsetPosition, tempOffsetX, tempOffsetY)
KEEP2(setTempHitOffsetOrigin, tempOriginX, tempOriginY)
KEEP(setHitNumberDrawingEnabled, jboolean, hitNumberDrawing)
JNI(void, calibrate, jfloat mmPerPx) { LOCK; e.mmPerPx = mmPerPx; e.calibrating = 1; UNLOCK; }
JNI(void, clearData) { LOCK; forget(); UNLOCK; }

JNI(void, setHitNumber, jint hitIndex, jint number) {
    LOCK;
    if (hitIndex >= 0 && hitIndex < e.hitCount) e.hits[hitIndex].number = number;
    UNLOCK;
}

JNI(void, drawHit, jint hitNumber, jint px, jint py, jint size) {
    LOCK;
    if (e.markerCount < MAX_HITS) e.markers[e.markerCount++] = (Hit){ px, py, engineTime(), hitNumber, -1, size };
    UNLOCK;
}

JNI(void, applyTargetScoreMap, jstring targetName, jstring scoreMap) {
    LOCK;
    e.scoreMapTarget = copyString(env, targetName, e.scoreMapTarget);
    e.scoreMap = copyString(env, scoreMap, e.scoreMap);
    UNLOCK;
}

JNI(void, configureTargetFinding, jboolean enable, jstring scoreMapSize, jint realWorldSize) {
    LOCK;
    e.targetFinding = enable;
    e.scoreMapSize = copyString(env, scoreMapSize, e.scoreMapSize);
    e.realWorldSize = realWorldSize;
    UNLOCK;
}

/* ---- Targets ---- */

static int targetAt(float x, float y) {
    for (int i = e.targetCount - 1; i >= 0; i--) {
        Target *t = &e.targets[i];
        if (fabsf(x - t->x) <= t->w / 2 && fabsf(y - t->y) <= t->h / 2) return i;
    }
    return -1;
}

static void addOne(int shape, float x, float y, float w, float h, int colour) {
    if (e.targetCount < MAX_TARGETS)
        e.targets[e.targetCount++] = (Target){ shape, ++e.nextId, colour, x, y, w, h };
}

static Target *selectedTarget(void) {
    return e.selected >= 0 && e.selected < e.targetCount ? &e.targets[e.selected] : NULL;
}

static void removeTarget(int i) {
    memmove(&e.targets[i], &e.targets[i + 1], (e.targetCount - i - 1) * sizeof(Target));
    e.targetCount--;
}

JNI(void, addTargetExt, jint shape, jfloat x, jfloat y, jfloat w, jfloat h, jint colour) {
    LOCK; addOne(shape, x, y, w, h, colour); UNLOCK;
}

JNI(void, addTarget, jint shape) {
    LOCK;
    float fw = e.frameW ? e.frameW : 1280, fh = e.frameH ? e.frameH : 720;
    addOne(shape, fw / 2, fh / 2, fh / 4, fh / 4, 0);
    UNLOCK;
}

JNI(jint, selectTarget, jfloat x, jfloat y) { LOCK; jint i = e.selected = targetAt(x, y); UNLOCK; return i; }
GET(getSelectedTargetShape, jint, selectedTarget() ? selectedTarget()->shape : -1)
JNI(void, deselectTarget) { LOCK; e.selected = -1; UNLOCK; }

JNI(void, dragSelectedTarget, jfloat x, jfloat y) {
    LOCK;
    Target *t = selectedTarget();
    if (t) { t->x = x; t->y = y; }
    UNLOCK;
}

JNI(void, scaleSelectedTarget, jfloat w, jfloat h) {
    LOCK;
    Target *t = selectedTarget();
    if (t) { t->w = w; t->h = h; }
    UNLOCK;
}

JNI(void, makeSelectedTargetSquare) {
    LOCK;
    Target *t = selectedTarget();
    if (t) t->w = t->h = fminf(t->w, t->h);
    UNLOCK;
}

JNI(void, duplicateTarget, jfloat x, jfloat y) {
    LOCK;
    Target *t = selectedTarget();
    if (t) addOne(t->shape, x, y, t->w, t->h, t->colour);
    UNLOCK;
}

JNI(void, deleteSelectedTarget) {
    LOCK;
    if (selectedTarget()) removeTarget(e.selected);
    e.selected = -1;
    UNLOCK;
}

JNI(void, deleteNonFiducialTargets) {
    LOCK;
    for (int i = e.targetCount - 1; i >= 0; i--)
        if (e.targets[i].shape != FIDUCIAL) removeTarget(i);
    e.selected = -1;
    UNLOCK;
}

JNI(void, GetTargets, jobject list) {
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "addTarget",
                                        "(ILjava/lang/String;FFFFZIII)V");
    LOCK;
    for (int i = 0; i < e.targetCount; i++) {
        Target *t = &e.targets[i];
        char id[16];
        snprintf(id, sizeof id, "%d", t->id);
        jstring name = (*env)->NewStringUTF(env, id);
        int fiducial = t->shape == FIDUCIAL;
        (*env)->CallVoidMethod(env, list, add, t->shape, name, t->x, t->y, t->w, t->h, JNI_FALSE,
                               0, fiducial ? 3 : 0, fiducial ? 0 : 10);
        (*env)->DeleteLocalRef(env, name);
    }
    UNLOCK;
}

JNI(jboolean, saveTargets, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    LOCK;
    FILE *f = fopen(p, "w");
    int ok = f != NULL;
    for (int i = 0; ok && i < e.targetCount; i++) {
        Target *t = &e.targets[i];
        fprintf(f, "%d %d %.9g %.9g %.9g %.9g %d\n", t->shape, t->id, t->x, t->y, t->w, t->h, t->colour);
    }
    if (f) ok = !ferror(f) & (fclose(f) == 0);
    UNLOCK;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNI(jboolean, loadTargets, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    LOCK;
    Target t;
    e.targetCount = 0;
    e.selected = -1;
    while (e.targetCount < MAX_TARGETS &&
           fscanf(f, "%d %d %f %f %f %f %d", &t.shape, &t.id, &t.x, &t.y, &t.w, &t.h, &t.colour) == 7) {
        e.targets[e.targetCount++] = t;
        if (t.id > e.nextId) e.nextId = t.id;
    }
    UNLOCK;
    fclose(f);
    return JNI_TRUE;
}

/* Finds the target whose ID is the given name; the caller holds the lock. */
static Target *namedTarget(JNIEnv *env, jstring name) {
    char id[16];
    Target *found = NULL;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    for (int i = 0; i < e.targetCount && !found; i++) {
        snprintf(id, sizeof id, "%d", e.targets[i].id);
        if (!strcmp(id, n)) found = &e.targets[i];
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    return found;
}

/* A target bitmap of the target's size, filled with one colour. */
static jobject filledTargetImage(JNIEnv *env, float w, float h, jint colour) {
    jobject bitmap = (*env)->CallStaticObjectMethod(env, trainerClass, createBitmapId,
                                                    w < 1 ? 1 : (jint)w, h < 1 ? 1 : (jint)h, 1);
    if (bitmap) (*env)->CallVoidMethod(env, bitmap, eraseColorId, colour);
    return bitmap;
}

JNI(jobject, getColorCodedTargetImage, jstring name, jintArray counts, jintArray colours) {
    LOCK;
    Target *t = namedTarget(env, name);
    float w = t ? t->w : 0, h = t ? t->h : 0;
    UNLOCK;
    if (!t) return NULL;
    jsize n = (*env)->GetArrayLength(env, counts), nc = (*env)->GetArrayLength(env, colours);
    jint *c = (*env)->GetIntArrayElements(env, counts, NULL);
    int largest = 0;
    for (int i = 1; i < n; i++)
        if (c[i] > c[largest]) largest = i;
    (*env)->ReleaseIntArrayElements(env, counts, c, JNI_ABORT);
    jint colour = 0;
    if (largest < nc) (*env)->GetIntArrayRegion(env, colours, largest, 1, &colour);
    return filledTargetImage(env, w, h, colour);
}

JNI(jobject, getHighlightedTargetImage, jstring name, jfloat x, jfloat y, jint red, jint green, jint blue) {
    LOCK;
    Target *t = namedTarget(env, name);
    float w = t ? t->w : 0, h = t ? t->h : 0;
    UNLOCK;
    if (!t) return NULL;
    return filledTargetImage(env, w, h, 0xFF000000 | (red & 255) << 16 | (green & 255) << 8 | (blue & 255));
}

/* ---- Frames ---- */

static void square(jint *px, int w, int h, int cx, int cy, int r, jint colour) {
    for (int y = cy - r; y <= cy + r; y++)
        for (int x = cx - r; x <= cx + r; x++)
            if (x >= 0 && y >= 0 && x < w && y < h) px[y * w + x] = colour;
}

/* Draws the frame's luma in grey and the hits and markers as squares into the session bitmap. */
static void drawSession(JNIEnv *env, const unsigned char *luma, int fw, int fh) {
    int w = e.drawW > 0 ? e.drawW : fw, h = e.drawH > 0 ? e.drawH : fh;
    jobject bitmap = (*env)->CallStaticObjectMethod(env, trainerClass, createBitmapId, w, h, 0);
    jint *px = bitmap ? malloc(sizeof(jint) * w * h) : NULL;
    jintArray array = px ? (*env)->NewIntArray(env, w * h) : NULL;
    if (array) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                jint v = luma[(int64_t)y * fh / h * fw + (int64_t)x * fw / w];
                px[y * w + x] = 0xFF000000 | v << 16 | v << 8 | v;
            }
        int r = w / 160 + 2;
        for (int i = 0; i < e.hitCount; i++)
            square(px, w, h, e.hits[i].x * w / fw, e.hits[i].y * h / fh, r, HIT_COLOUR);
        for (int i = 0; i < e.markerCount; i++)
            square(px, w, h, e.markers[i].x * w / fw, e.markers[i].y * h / fh, e.markers[i].size / 2, HIT_COLOUR);
        (*env)->SetIntArrayRegion(env, array, 0, w * h, px);
        (*env)->CallVoidMethod(env, bitmap, setPixelsId, array, 0, w, 0, 0, w, h);
        (*env)->DeleteLocalRef(env, array);
    }
    free(px);
    /* The cached bitmap may have been recycled by stop() meanwhile; that frame is then not shown. */
    (*env)->ExceptionClear(env);
    if (bitmap) (*env)->DeleteLocalRef(env, bitmap);
}

static void queueFrame(const unsigned char *luma, int w, int h, float mean, const Hit *hit) {
    Recorded *r = calloc(1, sizeof *r);
    if (!r || !(r->luma = malloc((size_t)w * h))) { free(r); return; }
    memcpy(r->luma, luma, (size_t)w * h);
    r->w = w;
    r->h = h;
    r->index = e.recordIndex++;
    r->frame = e.frameCount;
    r->mean = mean;
    if ((r->hasHit = hit != NULL)) r->hit = *hit;
    if (e.queueTail) e.queueTail->next = r; else e.queueHead = r;
    e.queueTail = r;
    if (--e.recordLeft <= 0) e.recording = 0;
}

JNI(void, passDownLegacyFrame, jlong addrMat, jint rotation) {
    LOCK;
    if (!e.running || e.paused) { UNLOCK; return; }
    int rows = (*env)->CallStaticIntMethod(env, matClass, matRowsId, addrMat);
    int w = (*env)->CallStaticIntMethod(env, matClass, matColsId, addrMat), h = rows * 2 / 3;
    const unsigned char *luma = (const unsigned char *)(intptr_t)(*env)->CallStaticLongMethod(env, matClass, matDataId, addrMat);
    if (!luma || w <= 0 || h <= 0) { UNLOCK; return; }

    double t = now();
    if (e.frameCount > 0) e.interval = t - e.lastFrame;
    e.lastFrame = t;
    e.frameCount++;
    e.frameW = w;
    e.frameH = h;
    e.rotation = rotation;
    e.calibrating = 0;

    double sum = 0, squares = 0;
    int brightest = 0;
    for (int i = 0; i < w * h; i++) {
        sum += luma[i];
        squares += (double)luma[i] * luma[i];
        if (luma[i] > luma[brightest]) brightest = i;
    }
    double mean = sum / (w * h), variance = squares / (w * h) - mean * mean;
    double sd = variance > 0 ? sqrt(variance) : 0;
    Hit *hit = NULL;
    if (e.sessionActive && e.shotDetection && e.hitCount < MAX_HITS && luma[brightest] - mean > e.hotspot * sd) {
        hit = &e.hits[e.hitCount++];
        *hit = (Hit){ brightest % w, brightest / w, t - e.start, ++e.hitNumber, -1, 0 };
        hit->target = targetAt(hit->x, hit->y);
    }
    if (e.recording) queueFrame(luma, w, h, mean, hit);
    int draw = e.imageRegistered;
    if (draw) drawSession(env, luma, w, h);
    UNLOCK;
    if (draw) (*env)->CallStaticVoidMethod(env, trainerClass, sessionImageId);
}

JNI(void, RegisterSessionImage) { LOCK; e.imageRegistered = 1; UNLOCK; }
JNI(void, setDrawSize, jint w, jint h) { LOCK; e.drawW = w; e.drawH = h; UNLOCK; }

JNI(void, GetFrameData, jint w, jint h, jobject frameData) {
    jclass c = (*env)->GetObjectClass(env, frameData);
    jmethodID set = (*env)->GetMethodID(env, c, "setTrainerData", "(FFDIFFFZZZZZ)V");
    jmethodID add = (*env)->GetMethodID(env, c, "addHit", "(FFIDDIIFF)V");
    LOCK;
    float fps = e.interval > 0 ? 1 / e.interval : 0;
    (*env)->CallVoidMethod(env, frameData, set, e.shutter, e.iso, engineTime(), e.frameCount, fps, fps, fps,
                           e.calibrating, e.recording, JNI_FALSE, JNI_FALSE, JNI_FALSE);
    for (; e.hitsReported < e.hitCount; e.hitsReported++) {
        Hit *hit = &e.hits[e.hitsReported];
        Target *t = hit->target >= 0 && hit->target < e.targetCount ? &e.targets[hit->target] : NULL;
        (*env)->CallVoidMethod(env, frameData, add, hit->x * w / e.frameW + e.hitOffsetX,
                               hit->y * h / e.frameH + e.hitOffsetY, 0, 0.0, hit->time, hit->number,
                               hit->target, t ? hit->x - t->x : 0, t ? hit->y - t->y : 0);
    }
    UNLOCK;
}

/* ---- Frame recording ---- */

JNI(void, stopRecordingFrames) { LOCK; e.recording = 0; UNLOCK; }
GET(isRecordingFrames, jboolean, e.recording)

JNI(void, StartRecordingFrames, jint count) {
    LOCK;
    e.recording = count > 0;
    e.recordLeft = count;
    e.recordIndex = 0;
    UNLOCK;
}

JNIEXPORT void JNICALL Java_com_fendadex_FrameRecorderThread_recordFramesAsync(JNIEnv *env, jobject self, jobject recorder) {
    jclass c = (*env)->GetObjectClass(env, recorder);
    jmethodID text = (*env)->GetMethodID(env, c, "setFrameText", "(IFIFFFFFF)V");
    jmethodID hit = (*env)->GetMethodID(env, c, "addHit", "(FFIDD)V");
    jmethodID image = (*env)->GetMethodID(env, c, "setFrameImage", "([B)V");
    LOCK;
    Recorded *r = e.queueHead;
    e.queueHead = e.queueTail = NULL;
    float threshold = e.hotspot, iso = e.iso, shutter = e.shutter, zoom = e.zoom;
    UNLOCK;
    while (r) {
        char header[32];
        int n = snprintf(header, sizeof header, "P6\n%d %d\n255\n", r->w, r->h);
        size_t size = n + (size_t)r->w * r->h * 3;
        unsigned char *ppm = malloc(size);
        jbyteArray bytes = ppm ? (*env)->NewByteArray(env, size) : NULL;
        if (bytes) {
            memcpy(ppm, header, n);
            for (int i = 0; i < r->w * r->h; i++) memset(ppm + n + i * 3, r->luma[i], 3);
            (*env)->SetByteArrayRegion(env, bytes, 0, size, (jbyte *)ppm);
            (*env)->CallVoidMethod(env, recorder, text, r->index, r->mean, r->frame, threshold, threshold,
                                   r->mean, iso, shutter, zoom);
            if (r->hasHit) (*env)->CallVoidMethod(env, recorder, hit, r->hit.x, r->hit.y, 0, 0.0, r->hit.time);
            (*env)->CallVoidMethod(env, recorder, image, bytes);
            (*env)->DeleteLocalRef(env, bytes);
        }
        free(ppm);
        Recorded *next = r->next;
        free(r->luma);
        free(r);
        r = next;
    }
    LOCK;
    int done = !e.recording && !e.queueHead;
    UNLOCK;
    if (done) (*env)->CallVoidMethod(env, recorder, (*env)->GetMethodID(env, c, "setRunning", "(Z)V"), JNI_FALSE);
}

/* ---- Feedback files ---- */

static char *readFile(const char *path, long *length) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *length = ftell(f);
    rewind(f);
    char *data = malloc(*length + 1);
    if (data && fread(data, 1, *length, f) != (size_t)*length) { free(data); data = NULL; }
    fclose(f);
    return data;
}

JNIEXPORT jboolean JNICALL Java_com_fendadex_FeedbackThread_MakeDataFileFromSequence(JNIEnv *env, jobject self, jstring srcFormat, jstring destFile) {
    const char *format = (*env)->GetStringUTFChars(env, srcFormat, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destFile, NULL);
    FILE *out = NULL;
    int count = 0, ok = 1;
    for (;; count++) {
        char path[4096];
        long length;
        snprintf(path, sizeof path, format, count + 1);
        char *text = readFile(path, &length);
        if (!text) break;
        if (!out && !(out = fopen(dest, "w"))) { free(text); break; }
        fputs(count ? ",\n" : "[\n", out);
        fwrite(text, 1, length, out);
        free(text);
    }
    if (out) {
        fputs("\n]\n", out);
        ok = !ferror(out) & (fclose(out) == 0);
    }
    (*env)->ReleaseStringUTFChars(env, srcFormat, format);
    (*env)->ReleaseStringUTFChars(env, destFile, dest);
    return out && count > 0 && ok;
}

/* Reads a binary PPM: 1 when read, 0 when it is no P6 of 8-bit samples, -1 when it is missing. */
static int readPPM(const char *path, int *w, int *h, unsigned char **rgb) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    int maxval, read = 0;
    if (fscanf(f, "P6 %d %d %d", w, h, &maxval) == 3 && fgetc(f) != EOF && *w > 0 && *h > 0 && maxval == 255) {
        size_t n = (size_t)*w * *h * 3;
        *rgb = malloc(n);
        read = *rgb && fread(*rgb, 1, n, f) == n;
        if (!read) free(*rgb);
    }
    fclose(f);
    return read;
}

static void put32(FILE *f, uint32_t v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); fputc(v >> 16 & 255, f); fputc(v >> 24, f); }
static void put16(FILE *f, uint32_t v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); }
static void fourcc(FILE *f, const char *s) { fwrite(s, 1, 4, f); }

#define AVI_HEADER_SIZE 224

/* RIFF AVI headers of one stream of uncompressed 24-bit frames, up to the start of 'movi'. */
static void aviHeader(FILE *f, int w, int h, int frames, uint32_t frameBytes) {
    uint32_t movi = 4 + frames * (8 + frameBytes), index = frames * 16;
    fourcc(f, "RIFF"); put32(f, 4 + 8 + 192 + 8 + movi + 8 + index); fourcc(f, "AVI ");
    fourcc(f, "LIST"); put32(f, 192); fourcc(f, "hdrl");
    fourcc(f, "avih"); put32(f, 56);
    put32(f, 1000000 / VIDEO_FPS); put32(f, frameBytes * VIDEO_FPS); put32(f, 0); put32(f, 0x10);
    put32(f, frames); put32(f, 0); put32(f, 1); put32(f, frameBytes); put32(f, w); put32(f, h);
    for (int i = 0; i < 4; i++) put32(f, 0);
    fourcc(f, "LIST"); put32(f, 116); fourcc(f, "strl");
    fourcc(f, "strh"); put32(f, 56);
    fourcc(f, "vids"); fourcc(f, "DIB "); put32(f, 0); put16(f, 0); put16(f, 0); put32(f, 0);
    put32(f, 1); put32(f, VIDEO_FPS); put32(f, 0); put32(f, frames); put32(f, frameBytes);
    put32(f, 0xFFFFFFFF); put32(f, 0);
    put16(f, 0); put16(f, 0); put16(f, w); put16(f, h);
    fourcc(f, "strf"); put32(f, 40);
    put32(f, 40); put32(f, w); put32(f, h); put16(f, 1); put16(f, 24); put32(f, 0); put32(f, frameBytes);
    for (int i = 0; i < 4; i++) put32(f, 0);
    fourcc(f, "LIST"); put32(f, movi); fourcc(f, "movi");
}

JNIEXPORT jboolean JNICALL Java_com_fendadex_FeedbackThread_MakeVideoFromImageSequence(JNIEnv *env, jobject self, jstring srcFormat, jstring destFile) {
    const char *format = (*env)->GetStringUTFChars(env, srcFormat, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destFile, NULL);
    FILE *out = NULL;
    int count = 0, w0 = 0, h0 = 0, ok = 1;
    uint32_t rowBytes = 0;
    unsigned char *row = NULL;
    for (;; count++) {
        char path[4096];
        int w, h;
        unsigned char *rgb;
        snprintf(path, sizeof path, format, count + 1);
        int read = readPPM(path, &w, &h, &rgb);
        if (read < 0) break;
        if (!read || (count && (w != w0 || h != h0))) { ok = 0; if (read) free(rgb); break; }
        if (!count) {
            w0 = w;
            h0 = h;
            rowBytes = (w * 3 + 3) & ~3u;
            row = calloc(1, rowBytes);
            out = row ? fopen(dest, "wb") : NULL;
            if (!out) { ok = 0; free(rgb); break; }
            fseek(out, AVI_HEADER_SIZE, SEEK_SET);
        }
        fourcc(out, "00db");
        put32(out, rowBytes * h);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                const unsigned char *p = rgb + ((size_t)y * w + x) * 3;
                row[x * 3] = p[2];
                row[x * 3 + 1] = p[1];
                row[x * 3 + 2] = p[0];
            }
            fwrite(row, 1, rowBytes, out);
        }
        free(rgb);
    }
    if (out) {
        fourcc(out, "idx1");
        put32(out, count * 16);
        for (int i = 0; i < count; i++) {
            fourcc(out, "00db"); put32(out, 0x10); put32(out, 4 + i * (8 + rowBytes * h0)); put32(out, rowBytes * h0);
        }
        rewind(out);
        aviHeader(out, w0, h0, count, rowBytes * h0);
        ok &= !ferror(out) & (fclose(out) == 0);
    }
    free(row);
    (*env)->ReleaseStringUTFChars(env, srcFormat, format);
    (*env)->ReleaseStringUTFChars(env, destFile, dest);
    return ok && count > 0;
}
