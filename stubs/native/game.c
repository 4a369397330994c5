/*
 * Stand-in for the game's native library (the Cocos2d-x game logic, absent here).
 * Built into libhelloworld.so and libie2.so. It defines every `native` method of the Java
 * shell; each one prints one line with its name and arguments through System.out and returns a
 * neutral value (false, 0, empty string). nativeGetKey gives an empty key, so no purchase passes
 * verification.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char slots[8][2048];
static int slot;

static void say(JNIEnv *e, const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass system = (*e)->FindClass(e, "java/lang/System");
    jobject out = (*e)->GetStaticObjectField(e, system,
            (*e)->GetStaticFieldID(e, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, out), "println", "(Ljava/lang/String;)V");
    (*e)->CallVoidMethod(e, out, println, (*e)->NewStringUTF(e, line));
}

static const char *keep(JNIEnv *e, jstring s) {
    char *buf = slots[slot++ % 8];
    if (s == NULL) return "null";
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    snprintf(buf, sizeof slots[0], "%s", c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return buf;
}

/* String.valueOf(o), or Arrays.toString(o) with the given array signature */
static const char *text(JNIEnv *e, jobject o, const char *arraySig) {
    jstring s;
    if (arraySig == NULL) {
        jclass c = (*e)->FindClass(e, "java/lang/String");
        s = (*e)->CallStaticObjectMethod(e, c,
                (*e)->GetStaticMethodID(e, c, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), o);
    } else {
        char sig[64];
        jclass c = (*e)->FindClass(e, "java/util/Arrays");
        snprintf(sig, sizeof sig, "(%s)Ljava/lang/String;", arraySig);
        s = (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "toString", sig), o);
    }
    return keep(e, s);
}

#define B(b) ((b) ? "true" : "false")
#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_ru_meldato_##cls##_##name
#define V0(cls, name) FN(void, cls, name)(JNIEnv *e, jclass c) { say(e, #name "()"); }
#define VS(cls, name) FN(void, cls, name)(JNIEnv *e, jclass c, jstring a) { say(e, #name "(%s)", keep(e, a)); }
#define VZ(cls, name) FN(void, cls, name)(JNIEnv *e, jclass c, jboolean a) { say(e, #name "(%s)", B(a)); }

/* ApplicationDemo, ie1 and ie2 game screens */
#define SCREEN(cls) \
    FN(void, cls, nativeSetScale)(JNIEnv *e, jclass c, jfloat s, jboolean b) { say(e, "nativeSetScale(%g, %s)", s, B(b)); } \
    VS(cls, nativeOnTextEntered)
SCREEN(experiment_ApplicationDemo)
SCREEN(experiment_ie1_IEGameActivity)
SCREEN(experiment_ie2_IEGameActivity)
VS(experiment_ApplicationDemo, nativeSetAdjustAttribution)

/* Facebook helpers */
#define FACEBOOK(cls) VS(cls, nativeSetFacebookToken) VS(cls, nativeFriendsInvited) VS(cls, nativeOnHandleOpenURL)
FACEBOOK(fb_TTFacebook)
FACEBOOK(experiment_ie1_TTFacebook)
FACEBOOK(experiment_ie2_TTFacebook)
FN(void, experiment_ie1_TTFacebook, nativeLikeStatusChanged)(JNIEnv *e, jclass c, jstring id, jboolean liked) {
    say(e, "nativeLikeStatusChanged(%s, %s)", keep(e, id), B(liked));
}

/* Video, browser, ads */
V0(experiment_Video, nativeFinished)
V0(experiment_ie1_Video, nativeFinished)
V0(experiment_Browser, nativePageClosed)
VS(experiment_Browser, nativePageOpend)
VS(experiment_Browser, nativeStartOpenPage)
VZ(experiment_IEAdColony, nativePlaybackStarted)
VZ(experiment_IEAdColony, nativePlaybackFinished)
V0(experiment_ie2_adHelper_TTRevMob, nativeAddBonus)
FN(jboolean, experiment_Utils, nativeIsAdEnable)(JNIEnv *e, jclass c) { say(e, "nativeIsAdEnable()"); return JNI_FALSE; }
FN(jboolean, experiment_ie2_Utils, nativeIsAdEnable)(JNIEnv *e, jclass c) { say(e, "nativeIsAdEnable()"); return JNI_FALSE; }

/* Analytics, push, attribution */
#define CAMPAIGN(cls) FN(void, cls, nativePostGoogleAdCampaign)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d) { \
    say(e, "nativePostGoogleAdCampaign(%s, %s, %s)", keep(e, a), keep(e, b), keep(e, d)); }
CAMPAIGN(experiment_Statistic)
CAMPAIGN(experiment_ie2_Statistic)
VS(experiment_ie1_Statistic, nativePostNotification)
VS(experiment_ie2_Statistic, nativePostNotification)
VS(experiment_ie1_GCMIntentService, nativePostNewPushId)
VS(experiment_ie2_GCMIntentService, nativePostNewPushId)
FN(void, experiment_ie2_AdReferralGetter, nativePostAdjustAttribution)(JNIEnv *e, jclass c, jobject a) {
    say(e, "nativePostAdjustAttribution(%s)", text(e, a, NULL));
}

/* In-app purchase */
FN(jstring, experiment_ie1_billing_InApp, nativeGetKey)(JNIEnv *e, jclass c) { say(e, "nativeGetKey()"); return (*e)->NewStringUTF(e, ""); }
FN(void, experiment_ie1_billing_InApp, nativeOnGotTransaction)(JNIEnv *e, jclass c, jboolean r, jstring id, jstring data, jstring sig) {
    say(e, "nativeOnGotTransaction(%s, %s, %s, %s)", B(r), keep(e, id), keep(e, data), keep(e, sig));
}
FN(void, experiment_ie1_billing_InApp, nativeOnGotGodsData)(JNIEnv *e, jclass c, jobjectArray ids, jdoubleArray costs, jstring cur) {
    say(e, "nativeOnGotGodsData(%s, %s, %s)", text(e, ids, "[Ljava/lang/Object;"), text(e, costs, "[D"), keep(e, cur));
}

/* ie1 helpers */
V0(experiment_ie1_SharedPrefBackupAgent, nativeOnBackup)
V0(experiment_ie1_SharedPrefBackupAgent, nativeOnRestore)
FN(void, experiment_ie1_imagePicker_AndroidImagePicker, nativeDispatchImagePicked)(JNIEnv *e, jobject o, jstring p) {
    say(e, "nativeDispatchImagePicked(%s)", keep(e, p));
}
FN(void, experiment_ie1_imagePicker_AndroidImagePicker, nativeDispatchMaxFileSizeExceeded)(JNIEnv *e, jobject o) { say(e, "nativeDispatchMaxFileSizeExceeded()"); }
FN(void, experiment_ie1_imagePicker_AndroidImagePicker, nativeDispatchError)(JNIEnv *e, jobject o) { say(e, "nativeDispatchError()"); }
FN(void, experiment_ie1_imagePicker_AndroidImagePicker, nativeDispatchPickingCancelled)(JNIEnv *e, jobject o) { say(e, "nativeDispatchPickingCancelled()"); }
FN(void, experiment_ie1_adHelper_IronSourceIntegration, nativeVideoRewarded)(JNIEnv *e, jclass c, jstring p, jstring n, jint r) {
    say(e, "nativeVideoRewarded(%s, %s, %d)", keep(e, p), keep(e, n), r);
}
VZ(experiment_ie1_adHelper_IronSourceIntegration, nativeVideoOpen)
VZ(experiment_ie1_adHelper_IronSourceIntegration, nativeOfferwallOpen)
VZ(experiment_ie1_adHelper_IronSourceIntegration, nativeVideoAvailabilityChanged)
VZ(experiment_ie1_adHelper_IronSourceIntegration, nativeOfferwallAvailabilityChanged)
V0(experiment_ie1_adHelper_IronSourceIntegration, nativeVideoClosed)
V0(experiment_ie1_adHelper_IronSourceIntegration, nativeOfferwallClosed)
