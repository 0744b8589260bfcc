/*
 * Stand-in for libleafandroid, the app's native library (the leaf proxy engine and its JNI glue).
 * It proxies nothing: runLeaf prints the config it is given and then counts as running until
 * stopLeaf; a config with no tun-fd line cannot start and gives code 1. getC gives the config URLs
 * under the base URL in the Java system property leaf.config.base (this machine by default), dec
 * gives its input back, default_ gives a plain built-in config, sendSocks prints what it is handed
 * and testServers counts its progress up to 100. It prints through Java's System.out.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stop_signal = PTHREAD_COND_INITIALIZER;
static int running;
static int stop_requested;
static volatile int progress;
static char protect_callback[128];

static void say(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_field);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT jint JNICALL Java_com_leaf_and_aleaf_SimpleVpnService_runLeaf(JNIEnv *env, jobject self, jstring config) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    int startable = strncmp(text, "tun-fd", 6) == 0 || strstr(text, "\ntun-fd") != NULL;
    say(env, startable ? "leaf: running config:" : "leaf: cannot start, the config has no tun-fd line:");
    say(env, text);
    (*env)->ReleaseStringUTFChars(env, config, text);
    if (!startable) return 1;
    pthread_mutex_lock(&lock);
    running = 1;
    stop_requested = 0;
    while (!stop_requested) pthread_cond_wait(&stop_signal, &lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    say(env, "leaf: stopped");
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_leaf_and_aleaf_SimpleVpnService_stopLeaf(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int was_running = running;
    stop_requested = 1;
    pthread_cond_broadcast(&stop_signal);
    pthread_mutex_unlock(&lock);
    return was_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_leaf_and_aleaf_SimpleVpnService_isLeafRunning(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int now = running;
    pthread_mutex_unlock(&lock);
    return now ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_leaf_and_aleaf_SimpleVpnService_setProtectSocketCallback(JNIEnv *env, jobject self, jstring name) {
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(protect_callback, sizeof protect_callback, "%s", text);
    (*env)->ReleaseStringUTFChars(env, name, text);
}

JNIEXPORT jstring JNICALL Java_com_leaf_and_aleaf_SimpleVpnService_default_1(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "[General]\nloglevel = info\ndns-server = 1.1.1.1\n\n[Proxy]\nDirect = direct\n\n[Rule]\nFINAL, Direct\n");
}

JNIEXPORT jstring JNICALL Java_com_leaf_and_aleaf_Utils_getC(JNIEnv *env, jclass cls, jint index, jint dock) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring base = (*env)->CallStaticObjectMethod(env, system, get_property,
        (*env)->NewStringUTF(env, "leaf.config.base"), (*env)->NewStringUTF(env, "http://127.0.0.1:8080"));
    const char *text = (*env)->GetStringUTFChars(env, base, NULL);
    char url[1024];
    snprintf(url, sizeof url, "%s/config%d", text, (int) index);
    (*env)->ReleaseStringUTFChars(env, base, text);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL Java_com_leaf_and_aleaf_Utils_sendSocks(JNIEnv *env, jclass cls, jstring host, jstring token) {
    const char *host_text = (*env)->GetStringUTFChars(env, host, NULL);
    const char *token_text = (*env)->GetStringUTFChars(env, token, NULL);
    char line[2048];
    snprintf(line, sizeof line, "leaf: sendSocks host=%s token=%s", host_text, token_text);
    (*env)->ReleaseStringUTFChars(env, host, host_text);
    (*env)->ReleaseStringUTFChars(env, token, token_text);
    say(env, line);
}

JNIEXPORT jstring JNICALL Java_com_leaf_and_aleaf_Utils_dec(JNIEnv *env, jclass cls, jstring input) {
    return input;
}

JNIEXPORT jint JNICALL Java_com_leaf_and_aleaf_FindServersActivity_testServers(JNIEnv *env, jobject self) {
    for (progress = 0; progress < 100;) {
        usleep(200 * 1000);
        progress += 10;
    }
    say(env, "leaf: server test done");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_leaf_and_aleaf_FindServersActivity_getTestServersProgress(JNIEnv *env, jobject self) {
    return progress;
}
