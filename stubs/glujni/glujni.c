/*
 * Stand-in for the game's native engine (libglujni): every native method of
 * com.nordanix.android.GluJNI, each answering plain success (0) and writing one
 * line per call, with its int arguments (and the text of Facebook results), so
 * that a run can see what reached native.
 * The line goes to the file named by the environment variable GLUJNI_LOG, else to stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdarg.h>

static void record(const char *fmt, ...)
{
	const char *path = getenv("GLUJNI_LOG");
	FILE *out = path ? fopen(path, "a") : stderr;
	va_list args;

	if (!out)
		out = stderr;
	fputs("glujni: ", out);
	va_start(args, fmt);
	vfprintf(out, fmt, args);
	va_end(args);
	fputc('\n', out);
	if (out != stderr)
		fclose(out);
	else
		fflush(out);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_nordanix_android_GluJNI_##name

FN(void, tickAndDraw)(JNIEnv *env, jclass cls, jint deltaMS, jint glRender) { record("tickAndDraw %d %d", deltaMS, glRender); }
FN(void, requestAudioData)(JNIEnv *env, jclass cls) { record("requestAudioData"); }
FN(void, updateTime)(JNIEnv *env, jclass cls, jint time) { record("updateTime %d", time); }
FN(jint, systemEvent)(JNIEnv *env, jclass cls, jint code, jint extra, jbyteArray buf) { record("systemEvent %d %d", code, extra); return 0; }
FN(void, setAdDimensions)(JNIEnv *env, jclass cls, jint l, jint r, jint t, jint b, jint w, jint h) { record("setAdDimensions %d %d %d %d %d %d", l, r, t, b, w, h); }
FN(void, keyPressed)(JNIEnv *env, jclass cls, jint code) { record("keyPressed %d", code); }
FN(void, keyReleased)(JNIEnv *env, jclass cls, jint code) { record("keyReleased %d", code); }
FN(void, pointerPressed)(JNIEnv *env, jclass cls, jint a, jint b, jint c) { record("pointerPressed %d %d %d", a, b, c); }
FN(void, pointerDragged)(JNIEnv *env, jclass cls, jint a, jint b, jint c) { record("pointerDragged %d %d %d", a, b, c); }
FN(void, pointerReleased)(JNIEnv *env, jclass cls, jint a, jint b, jint c) { record("pointerReleased %d %d %d", a, b, c); }
FN(jint, initJNILink)(JNIEnv *env, jclass cls, jbyteArray path, jint len) { record("initJNILink %d", len); return 0; }
FN(jint, initNativeLibrary)(JNIEnv *env, jclass cls, jint w, jint h, jint depth,
	jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6,
	jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11)
{ record("initNativeLibrary %d %d %d", w, h, depth); return 0; }
FN(jint, initInternalResFile)(JNIEnv *env, jclass cls, jobject fd, jbyteArray path, jint len, jint offset) { record("initInternalResFile %d %d", len, offset); return 0; }
/* Facebook results also carry text: the string, then each friend-list entry, after " |". */
FN(void, javaToNativeFacebook)(JNIEnv *env, jclass cls, jint event, jint data, jbyteArray str, jobjectArray friends)
{
	char text[1024];
	size_t used = 0;
	jsize i, j, n;

	text[0] = 0;
	if (str) {
		jbyte *b = (*env)->GetByteArrayElements(env, str, NULL);
		n = (*env)->GetArrayLength(env, str);
		text[used++] = ' ';
		for (j = 0; j < n && b[j] && used < sizeof(text) - 1; j++)
			text[used++] = b[j];
		(*env)->ReleaseByteArrayElements(env, str, b, JNI_ABORT);
	}
	for (i = 0; friends && i < (*env)->GetArrayLength(env, friends); i++) {
		jcharArray entry = (*env)->GetObjectArrayElement(env, friends, i);
		jchar *c = (*env)->GetCharArrayElements(env, entry, NULL);
		n = (*env)->GetArrayLength(env, entry);
		if (used < sizeof(text) - 2) {
			text[used++] = ' ';
			text[used++] = '|';
		}
		for (j = 0; j < n && c[j] && used < sizeof(text) - 1; j++)
			text[used++] = c[j] < 128 ? (char) c[j] : '?';
		(*env)->ReleaseCharArrayElements(env, entry, c, JNI_ABORT);
	}
	text[used] = 0;
	record("javaToNativeFacebook %d %d%s", event, data, text);
}
FN(void, initGLAttributes)(JNIEnv *env, jclass cls, jint r, jint g, jint b, jint a, jint d) { record("initGLAttributes %d %d %d %d %d", r, g, b, a, d); }
FN(void, initResPaths)(JNIEnv *env, jclass cls, jbyteArray gamePath, jbyteArray savePath) { record("initResPaths"); }
FN(jlong, nativeChecksum)(JNIEnv *env, jclass cls, jbyteArray name, jint len, jint fileSize, jint start, jint end) { record("nativeChecksum %d %d %d", fileSize, start, end); return 0; }
FN(void, gnsCallbackEvent)(JNIEnv *env, jclass cls, jint code, jint extra, jbyteArray buf) { record("gnsCallbackEvent %d %d", code, extra); }
FN(jint, iapCallbackEvent)(JNIEnv *env, jclass cls, jint code, jint extra, jbyteArray buf) { record("iapCallbackEvent %d %d", code, extra); return 0; }
FN(void, setJavaGeneratedConstants)(JNIEnv *env, jclass cls, jint c1, jint c2, jint c3, jint c4, jint c5, jint c6,
	jint c7, jint c8, jint c9, jint c10, jint c11, jint c12)
{ record("setJavaGeneratedConstants %d %d %d %d %d %d %d %d %d %d %d %d", c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12); }
