/*
 * Stand-in for the game's native library libil2cpp.so (its IL2CPP build), which is not rebuilt.
 * Only the JNI functions that the Java side declares native: the global-metadata patch dir is kept
 * and returned, and each AppActivity.Callback the game receives is written through android.util.Log.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *metadata_patch_dir;

JNIEXPORT void JNICALL
Java_com_ralbelio_il2cpphotupdate_GIL2CppHotUpdateInterface_SetGlobalMetaDataPatchDir(JNIEnv *env, jclass cls, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    free(metadata_patch_dir);
    metadata_patch_dir = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jstring JNICALL
Java_com_ralbelio_il2cpphotupdate_GIL2CppHotUpdateInterface_GetGlobalMetaDataPatchDir(JNIEnv *env, jclass cls) {
    return metadata_patch_dir ? (*env)->NewStringUTF(env, metadata_patch_dir) : NULL;
}

/* Logs "Callback <code> <arg> <arg> ..." under the tag "il2cpp". */
JNIEXPORT void JNICALL
Java_org_cocos2dx_cpp_AppActivity_Callback(JNIEnv *env, jclass cls, jint code, jobjectArray args) {
    jsize count = args ? (*env)->GetArrayLength(env, args) : 0;
    char *message = malloc(32);
    int length = snprintf(message, 32, "Callback %d", (int) code);
    for (jsize i = 0; i < count; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "null";
        message = realloc(message, length + strlen(chars) + 2);
        length += sprintf(message + length, " %s", chars);
        if (arg) {
            (*env)->ReleaseStringUTFChars(env, arg, chars);
        }
    }
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "il2cpp"), (*env)->NewStringUTF(env, message));
    free(message);
}
