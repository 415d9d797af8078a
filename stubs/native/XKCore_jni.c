/*
 * Stand-in for libXKCore_jni.so, the secure keypad's native core (not to be had here). It exports
 * the natives of com.nortevia.xecurekeypad.XKCoreWrapperToJni and hands each call to the Java
 * logic in stubs/java (com.nortevia.xkcore.XKCore): index tables per session, token decoding,
 * encryption with the caller's key, the E2E answer and the last error.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdarg.h>

#define CORE_CLASS "com/nortevia/xkcore/XKCore"
#define STR "Ljava/lang/String;"

static jobject call_core(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass core = (*env)->FindClass(env, CORE_CLASS);
    if (core == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, core, name, signature);
    if (method == NULL) {
        return NULL;
    }
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->CallStaticObjectMethodV(env, core, method, args);
    va_end(args);
    return result;
}

static void call_core_void(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass core = (*env)->FindClass(env, CORE_CLASS);
    jmethodID method = core == NULL ? NULL : (*env)->GetStaticMethodID(env, core, name, signature);
    if (method == NULL) {
        return;
    }
    va_list args;
    va_start(args, signature);
    (*env)->CallStaticVoidMethodV(env, core, method, args);
    va_end(args);
}

static jint call_core_int(JNIEnv *env, const char *name)
{
    jclass core = (*env)->FindClass(env, CORE_CLASS);
    if (core == NULL) {
        return -1;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, core, name, "()I");
    return method == NULL ? -1 : (*env)->CallStaticIntMethod(env, core, method);
}

JNIEXPORT void JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_initializeObject(JNIEnv *env, jclass cls, jstring path)
{
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    void *crypto = dlopen(cpath, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    const char *(*version)(void) = crypto == NULL ? NULL : (const char *(*)(void))dlsym(crypto, "XecureCrypto_Version");
    jstring cryptoVersion = version == NULL ? NULL : (*env)->NewStringUTF(env, version());
    call_core_void(env, "initialize", "(" STR STR ")V", path, cryptoVersion);
}

JNIEXPORT void JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_releaseObject(JNIEnv *env, jclass cls)
{
    call_core_void(env, "release", "()V");
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_makeIndex(JNIEnv *env, jobject self, jstring sessionID, jstring type)
{
    return call_core(env, "makeIndex", "(" STR STR ")" STR, sessionID, type);
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_makeIndexE2E(JNIEnv *env, jobject self, jstring type, jstring sessionID)
{
    return call_core(env, "makeIndexE2E", "(" STR STR ")" STR, type, sessionID);
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_getIndex(JNIEnv *env, jobject self, jstring sessionID)
{
    return call_core(env, "getIndex", "(" STR ")" STR, sessionID);
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_getIndexE2E(JNIEnv *env, jobject self, jstring sessionID)
{
    return call_core(env, "getIndexE2E", "(" STR ")" STR, sessionID);
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_getIndexText(JNIEnv *env, jobject self, jstring type)
{
    return call_core(env, "getIndexText", "(" STR ")" STR, type);
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_getUnpackedData(JNIEnv *env, jobject self, jstring sessionID, jstring indexData)
{
    return call_core(env, "getUnpackedData", "(" STR STR ")" STR, sessionID, indexData);
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_getEncryptedData(JNIEnv *env, jobject self, jstring sessionID, jstring tokens, jbyteArray key)
{
    return call_core(env, "getEncryptedData", "(" STR STR "[B)" STR, sessionID, tokens, key);
}

JNIEXPORT jint JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_getLastErrorCode(JNIEnv *env, jobject self)
{
    return call_core_int(env, "getLastErrorCode");
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xecurekeypad_XKCoreWrapperToJni_getLastErrorMessage(JNIEnv *env, jobject self)
{
    return call_core(env, "getLastErrorMessage", "()" STR);
}
