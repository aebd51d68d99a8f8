/*
 * STAND-IN for the vendor's native activation library (libMTPOpenOffice.so),
 * which cannot be had. It is not the vendor's code: it only gives the four JNI
 * functions that lorrevia.MTP_OoLibrary declares, so that the program loads and
 * runs up to its licence check. It never activates: no licence path, language
 * flag or setting is read, and startSuppressingDialogs always answers 22
 * (not activated). The build compiles it to target/libMTPOpenOffice.so.
 */
#include <jni.h>

#define NOT_ACTIVATED 22

JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_initializeLibrary(JNIEnv *env, jclass cls,
        jstring licensePath1, jstring licensePath2, jstring licensePath3, jstring licensePath4,
        jstring licensePath5, jint useChinese)
{
    return NOT_ACTIVATED;
}

/* The stand-in has no vendor version: it answers 0. */
JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_getLibraryVersion(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_startSuppressingDialogs(JNIEnv *env, jclass cls)
{
    return NOT_ACTIVATED;
}

/* Nothing was started, so there is nothing to stop. */
JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_stopSuppressingDialogs(JNIEnv *env, jclass cls)
{
    return 0;
}
