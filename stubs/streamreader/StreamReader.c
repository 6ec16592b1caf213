/*
 * Stand-in for the StreamReader decoder library (a renderer, which is not rebuilt here).
 * It keeps each player's state by player id and answers from it, as a source that decodes
 * nothing would: no audio, no bitrate, no delay. The licence check is never passed: starting a
 * source whose options ask for the check draws the not-licensed frame.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PLAYERS 16

enum { STOPPED, STARTED, PAUSED };

struct player {
    int sync, autoDelay, videoDelay, lipSyncDelay, audioEnabled, threadsNum, checkLicense;
    int frameQueueSizeMb, state;
    float gain;
    char *url, *recordingPath;
};

static struct player players[MAX_PLAYERS];

static struct player *player(jint id) {
    return (id >= 0 && id < MAX_PLAYERS) ? &players[id] : NULL;
}

static char *copyString(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void callBack(JNIEnv *env, jobject obj, const char *method) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, method, "()V"));
}

#define METHOD(ret, name) JNIEXPORT ret JNICALL Java_com_calsatro_teradekplayer_CalsatroPlayer_##name

METHOD(void, streamReaderInit)(JNIEnv *env, jobject obj, jint id) {
    struct player *p = player(id);
    if (!p) return;
    free(p->url);
    free(p->recordingPath);
    memset(p, 0, sizeof *p);
    p->gain = 1.0f;
}

METHOD(void, changeOptions)(JNIEnv *env, jobject obj, jint sync, jint autoDelay, jint videoDelay,
        jint lipSyncDelay, jint audioEnabled, jint threadsNum, jint checkLicense, jint id) {
    struct player *p = player(id);
    if (!p) return;
    p->sync = sync;
    p->autoDelay = autoDelay;
    p->videoDelay = videoDelay;
    p->lipSyncDelay = lipSyncDelay;
    p->audioEnabled = audioEnabled;
    p->threadsNum = threadsNum;
    p->checkLicense = checkLicense;
}

METHOD(void, setMaxFrameQueueSizeMb)(JNIEnv *env, jobject obj, jint size, jint id) {
    if (player(id)) player(id)->frameQueueSizeMb = size;
}

METHOD(void, streamReaderClose)(JNIEnv *env, jobject obj, jint id) {
    struct player *p = player(id);
    if (!p) return;
    p->state = STOPPED;
    free(p->url);
    p->url = NULL;
}

METHOD(void, setAudioGain)(JNIEnv *env, jobject obj, jfloat gain, jint id) {
    if (player(id)) player(id)->gain = gain;
}

METHOD(void, startSource)(JNIEnv *env, jobject obj, jstring url, jint id) {
    struct player *p = player(id);
    if (!p) return;
    free(p->url);
    p->url = copyString(env, url);
    p->state = STARTED;
    callBack(env, obj, p->checkLicense ? "drawNoLicensedFrame" : "drawNoVideoFrame");
}

METHOD(void, resumeSource)(JNIEnv *env, jobject obj, jint id) {
    if (player(id) && player(id)->state == PAUSED) player(id)->state = STARTED;
}

METHOD(void, pauseSource)(JNIEnv *env, jobject obj, jint id) {
    if (player(id) && player(id)->state == STARTED) player(id)->state = PAUSED;
}

METHOD(void, stopSource)(JNIEnv *env, jobject obj, jint id) {
    if (player(id)) player(id)->state = STOPPED;
}

METHOD(void, startRecordingMP4WithFilePath)(JNIEnv *env, jobject obj, jstring path, jint plugin, jint id) {
    struct player *p = player(id);
    if (!p) return;
    free(p->recordingPath);
    p->recordingPath = copyString(env, path);
}

METHOD(void, stopRecordingForPluginID)(JNIEnv *env, jobject obj, jint plugin, jint id) {
    struct player *p = player(id);
    if (!p) return;
    free(p->recordingPath);
    p->recordingPath = NULL;
}

METHOD(jint, isAudioEnabled)(JNIEnv *env, jobject obj, jint id) {
    return player(id) ? player(id)->audioEnabled : 0;
}

/* Nothing is decoded, so no audio is present and every rate and delay is zero. */
METHOD(jint, isAudioPresent)(JNIEnv *env, jobject obj, jint id) { return 0; }
METHOD(jint, getCurrentJitterBufferDelayMs)(JNIEnv *env, jobject obj, jint id) { return 0; }
METHOD(jint, getVideoBitrateKbps)(JNIEnv *env, jobject obj, jint id) { return 0; }
METHOD(jint, getAudioBitrateKbps)(JNIEnv *env, jobject obj, jint id) { return 0; }
METHOD(jint, getDecoderUtilization)(JNIEnv *env, jobject obj, jint id) { return 0; }
METHOD(jint, getMeasuredVideoDelayMs)(JNIEnv *env, jobject obj, jint id) { return 0; }

METHOD(jboolean, loadLut)(JNIEnv *env, jobject obj, jstring path, jint id) {
    char *name = copyString(env, path);
    FILE *f = fopen(name, "r");
    free(name);
    if (!f) return JNI_FALSE;
    fclose(f);
    return JNI_TRUE;
}

/* No built-in LUT ships with this stand-in. */
METHOD(jboolean, loadBuiltInLUT)(JNIEnv *env, jobject obj, jstring name, jint id) { return JNI_FALSE; }
