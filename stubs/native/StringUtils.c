/*
 * Stand-in for the native StringUtils library that viewer/RenderCore loads
 * (System.loadLibrary("StringUtils"), native String getStringUtils()). The real library hands
 * over the key of ciphered (.vpp) pages; this one makes no key. It returns a value that is not an
 * AES key (AES takes 16, 24 or 32 bytes), which RenderCore's constructor already handles: the
 * cipher stays unset and ciphered pages stay closed. Plain PDF pages render as usual.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_selsaria_viewerplus_viewer_RenderCore_getStringUtils(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "no key");
}
