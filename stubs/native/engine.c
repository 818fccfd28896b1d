/*
 * Stand-in for the game engine's native library and the SDK's native protection engine.
 * Holds every JNI method the Java/Kotlin code declares. Engine calls are printed to stdout
 * and their last values kept in the statics below.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int last_price_index = -1;
static char last_price[256];
static char last_consumed[256];
static int last_check_state = -1;
static int last_purchase_status = -1;
static int last_event_type = -1;
static char last_event[1024];
static int last_async_status = -1;
static const char *user_id = "user1";

static void copy_str(JNIEnv *env, jstring s, char *out, size_t n)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, n, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static unsigned long crc32_of(const char *s)
{
    unsigned long crc = 0xFFFFFFFFUL;
    for (; *s; s++) {
        crc ^= (unsigned char)*s;
        for (int k = 0; k < 8; k++)
            crc = (crc >> 1) ^ (0xEDB88320UL & (0UL - (crc & 1)));
    }
    return crc ^ 0xFFFFFFFFUL;
}

/* vcmobileprotect */
JNIEXPORT jboolean JNICALL Java_com_ixvetor_util_vcmobileprotect_IsSandBox(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_com_ixvetor_util_vcmobileprotect_GetToken(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, ""); }
JNIEXPORT jboolean JNICALL Java_com_ixvetor_util_vcmobileprotect_Attach(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_ixvetor_util_vcmobileprotect_Detach(JNIEnv *e, jclass c) {}

/* vcfirebase, vcfirebasemessagingservice */
JNIEXPORT jboolean JNICALL Java_com_ixvetor_util_vcfirebase_Attach(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_ixvetor_util_vcfirebase_Detach(JNIEnv *e, jclass c) {}
JNIEXPORT jboolean JNICALL Java_com_ixvetor_util_vcfirebasemessagingservice_Attach(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_ixvetor_util_vcfirebasemessagingservice_Detach(JNIEnv *e, jclass c) {}

/* vcgooglebilling */
JNIEXPORT void JNICALL Java_com_ixvetor_util_vcgooglebilling_setProductPrice(JNIEnv *e, jclass c, jint i, jstring productId, jstring price)
{
    char id[256];
    copy_str(e, productId, id, sizeof id);
    copy_str(e, price, last_price, sizeof last_price);
    last_price_index = i;
    printf("engine: setProductPrice %d %s %s\n", i, id, last_price);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_ixvetor_util_vcgooglebilling_consumeCallback(JNIEnv *e, jclass c, jstring productId, jfloat price, jstring currency, jint times)
{
    char cur[64];
    copy_str(e, productId, last_consumed, sizeof last_consumed);
    copy_str(e, currency, cur, sizeof cur);
    printf("engine: consumeCallback %s %f %s %d\n", last_consumed, price, cur, times);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_ixvetor_util_vcgooglebilling_checkPurchaseResult(JNIEnv *e, jclass c, jint state, jstring productId, jstring orderId, jstring packageName)
{
    char id[256], order[1024], pkg[256];
    copy_str(e, productId, id, sizeof id);
    copy_str(e, orderId, order, sizeof order);
    copy_str(e, packageName, pkg, sizeof pkg);
    last_check_state = state;
    printf("engine: checkPurchaseResult %d %s %s %s\n", state, id, order, pkg);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_ixvetor_util_vcgooglebilling_setPurchaseStatus(JNIEnv *e, jclass c, jint state)
{
    last_purchase_status = state;
    printf("engine: setPurchaseStatus %d\n", state);
    fflush(stdout);
}

JNIEXPORT jstring JNICALL Java_com_ixvetor_util_vcgooglebilling_getUserIdCrc(JNIEnv *e, jclass c)
{
    char buf[16];
    snprintf(buf, sizeof buf, "%08lx", crc32_of(user_id));
    return (*e)->NewStringUTF(e, buf);
}

JNIEXPORT jboolean JNICALL Java_com_ixvetor_util_vcgooglebilling_attach(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_ixvetor_util_vcgooglebilling_detach(JNIEnv *e, jclass c) {}

/* vcwebbridge */
JNIEXPORT jboolean JNICALL Java_com_ixvetor_util_vcwebbridge_triggerEvent(JNIEnv *e, jclass c, jint type, jstring s)
{
    copy_str(e, s, last_event, sizeof last_event);
    last_event_type = type;
    printf("engine: triggerEvent %d %s\n", type, last_event);
    fflush(stdout);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixvetor_util_vcwebbridge_setAsyncStatus(JNIEnv *e, jclass c, jint status)
{
    last_async_status = status;
    printf("engine: setAsyncStatus %d\n", status);
    fflush(stdout);
}

JNIEXPORT jboolean JNICALL Java_com_ixvetor_util_vcwebbridge_initBridge(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_ixvetor_util_vcwebbridge_deinitBridge(JNIEnv *e, jclass c) {}

/* Protection engine: ProcessHelper.kt (top-level, static on ProcessHelperKt) */
JNIEXPORT jstring JNICALL Java_com_brisario_mobileprotect_ProcessHelperKt_nativeRunCommand(JNIEnv *e, jclass c, jstring command)
{
    char cmd[4096], out[65536];
    size_t len = 0, r;
    copy_str(e, command, cmd, sizeof cmd);
    FILE *p = popen(cmd, "r");
    if (!p) return NULL;
    while (len < sizeof out - 1 && (r = fread(out + len, 1, sizeof out - 1 - len, p)) > 0)
        len += r;
    out[len] = 0;
    pclose(p);
    return (*e)->NewStringUTF(e, out);
}

/* IntegrityChecks, MemoryProtection, DynamicObfuscation: Kotlin objects, so instance methods */
JNIEXPORT jboolean JNICALL Java_com_brisario_mobileprotect_statuschecks_IntegrityChecks_nativeHasMagiskApp(JNIEnv *e, jobject o) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_brisario_mobileprotect_statuschecks_IntegrityChecks_nativeHasKSUApp(JNIEnv *e, jobject o) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_brisario_mobileprotect_statuschecks_IntegrityChecks_nativeHasAPatchApp(JNIEnv *e, jobject o) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_brisario_mobileprotect_protection_MemoryProtection_a(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL Java_com_brisario_mobileprotect_protection_MemoryProtection_b(JNIEnv *e, jobject o) {}

JNIEXPORT void JNICALL Java_com_brisario_mobileprotect_protection_DynamicObfuscation_a(JNIEnv *e, jobject o, jboolean shouldBlock)
{
    jclass cls = (*e)->FindClass(e, "com/brisario/mobileprotect/protection/DynamicObfuscation");
    jmethodID b = cls ? (*e)->GetStaticMethodID(e, cls, "b", "(ILjava/lang/String;)V") : NULL;
    if (b) (*e)->CallStaticVoidMethod(e, cls, b, 0, (*e)->NewStringUTF(e, "check-in"));
}

/* Readback of the engine calls' last values for the tests (src/test/java/com/ixvetor/util/EngineProbe.java). */
JNIEXPORT jint JNICALL Java_com_ixvetor_util_EngineProbe_lastPurchaseStatus(JNIEnv *e, jclass c) { return last_purchase_status; }
JNIEXPORT jint JNICALL Java_com_ixvetor_util_EngineProbe_lastAsyncStatus(JNIEnv *e, jclass c) { return last_async_status; }
JNIEXPORT jstring JNICALL Java_com_ixvetor_util_EngineProbe_lastEvent(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, last_event); }
