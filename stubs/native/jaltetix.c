/*
 * Stand-in for libjaltetix.so, the vendor's DRM agent library that com.jaltetix.drm.agent.DrmAgent
 * loads with System.loadLibrary("jaltetix") and whose native methods it declares. The vendor's
 * library is not to be had, and this stand-in holds no device key, certificate or content key: it
 * refuses every licence step with the value the Java side treats as failure.
 * - initialNative: -1 (no agent store); installCertificate: -1, nothing is installed;
 *   isExistCertificate and isRightCertificate: false, so no user counts as logged in to DRM.
 * - getMessageDigest: null (the callers' N001: nothing is signed); encryptString and
 *   convertString: null (no device-bound text; a stored right's time then fails with A011).
 * - checkRightsStatus and checkRightsStatusWithBookType: 3, rights not acquired, never 0 (valid).
 * - openConvertSession: "0", a session tag that opens nothing (getConvertedStatus gives no data);
 *   convertData: null; closeConvertSessionFromNative: -1; getConstraints: null.
 */
#include <jni.h>

#define DRM_REFUSED (-1)
#define RIGHTS_NOT_ACQUIRED 3

JNIEXPORT jint JNICALL Java_com_jaltetix_drm_agent_DrmAgent_initialNative(JNIEnv *env, jobject self) {
    return DRM_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_jaltetix_drm_agent_DrmAgent_installCertificate(JNIEnv *env, jobject self, jbyteArray certificate) {
    return DRM_REFUSED;
}

JNIEXPORT jboolean JNICALL Java_com_jaltetix_drm_agent_DrmAgent_isExistCertificate(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jaltetix_drm_agent_DrmAgent_isRightCertificate(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_jaltetix_drm_agent_DrmAgent_getMessageDigest(JNIEnv *env, jobject self, jbyteArray data) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_jaltetix_drm_agent_DrmAgent_encryptString(JNIEnv *env, jobject self, jstring text) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_jaltetix_drm_agent_DrmAgent_convertString(JNIEnv *env, jobject self, jbyteArray data) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_jaltetix_drm_agent_DrmAgent_checkRightsStatus(JNIEnv *env, jobject self, jstring rights, jstring action, jstring bookType) {
    return RIGHTS_NOT_ACQUIRED;
}

JNIEXPORT jint JNICALL Java_com_jaltetix_drm_agent_DrmAgent_checkRightsStatusWithBookType(JNIEnv *env, jobject self, jstring rights, jstring action, jstring bookType, jstring contentCode) {
    return RIGHTS_NOT_ACQUIRED;
}

JNIEXPORT jstring JNICALL Java_com_jaltetix_drm_agent_DrmAgent_openConvertSession(JNIEnv *env, jobject self, jstring rights) {
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jbyteArray JNICALL Java_com_jaltetix_drm_agent_DrmAgent_convertData(JNIEnv *env, jobject self, jbyteArray data, jstring key) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_jaltetix_drm_agent_DrmAgent_closeConvertSessionFromNative(JNIEnv *env, jobject self, jstring tag) {
    return DRM_REFUSED;
}

JNIEXPORT jobjectArray JNICALL Java_com_jaltetix_drm_agent_DrmAgent_getConstraints(JNIEnv *env, jobject self, jstring hdfxml, jstring uuid) {
    return NULL;
}
