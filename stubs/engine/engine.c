/*
 * Stand-in for the game's native engine (not rebuilt here): the native methods that the Java code
 * declares. It draws nothing. It keeps the puzzle and save it was given, reports the load as a
 * change, says a block can be deleted until one is, reports a deletion as a change with the save
 * it holds, and reports no errors.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *puzzle, *save;
static int blockDeleted;
static jclass puzzleActivity;

static char *copy(JNIEnv *env, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}

static void reportChange(JNIEnv *env, jint changeStatus) {
    jmethodID changed = (*env)->GetStaticMethodID(env, puzzleActivity, "nativePuzzleChanged", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, puzzleActivity, changed, changeStatus, (*env)->NewStringUTF(env, save));
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeLoadPuzzle(JNIEnv *env, jclass cls, jstring data, jstring saveData) {
    free(puzzle);
    free(save);
    puzzle = copy(env, data);
    save = copy(env, saveData);
    blockDeleted = 0;
    if (puzzleActivity == NULL) puzzleActivity = (*env)->NewGlobalRef(env, cls);
    reportChange(env, 0);
}

JNIEXPORT jint JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeGetErrorsCount(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeShowErrors(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL Java_com_valvodex_blockapix_BapPuzzleActivity_nativeCanBlockDelete(JNIEnv *env, jclass cls) {
    return save != NULL && !blockDeleted;
}

JNIEXPORT void JNICALL Java_com_valvodex_blockapix_BapPuzzleActivity_nativeBlockDelete(JNIEnv *env, jclass cls) {
    blockDeleted = 1;
    reportChange(env, 1);
}
