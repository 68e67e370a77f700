/*
 * libobbetec: the native side of cn.evmevex.obbetec.core.impl.SdkDrive.
 *   initSdkDrive(context)          starts an empty parameter store
 *   setParam(key, value)           keeps a string parameter (the SDK sets device_id and screen)
 *   getParam(key)                  the stored value, "" when absent
 *   invokeJob(context, key, data)  adds every stored parameter to the JSON object data (keys already
 *                                  there win), encrypts it with AES-128-ECB / PKCS#7 under the 16 ASCII
 *                                  bytes of key and returns lowercase hex
 *   parseJob(context, key, hex)    the inverse: decrypts hex and returns the UTF-8 text
 * This is the request protocol's encoding (VolleyRequest base64s the bytes as "p").
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#define MAX_PARAMS 32
static char *param_keys[MAX_PARAMS];
static char *param_vals[MAX_PARAMS];
static pthread_mutex_t params_lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_iae(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* String.getBytes("UTF-8") into a malloc'd buffer (real UTF-8, not JNI's modified UTF-8) */
static unsigned char *utf8_bytes(JNIEnv *env, jstring s, int *len) {
    jclass sc = (*env)->GetObjectClass(env, s);
    jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, s, gb, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    *len = (*env)->GetArrayLength(env, arr);
    unsigned char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *)buf);
    buf[*len] = 0;
    return buf;
}

/* new String(bytes, "UTF-8") */
static jstring new_utf8_string(JNIEnv *env, const unsigned char *b, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)b);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    return (jstring)(*env)->NewObject(env, sc, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

static int hexval(int c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* enc = 1 encrypts, 0 decrypts; PKCS#7 padding is EVP's default. Returns the out length or -1. */
static int aes128ecb(int enc, const unsigned char *key, const unsigned char *in, int inlen, unsigned char *out) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n1 = 0, n2 = 0, ok;
    ok = EVP_CipherInit_ex(c, EVP_aes_128_ecb(), NULL, key, NULL, enc)
      && EVP_CipherUpdate(c, out, &n1, in, inlen)
      && EVP_CipherFinal_ex(c, out + n1, &n2);
    EVP_CIPHER_CTX_free(c);
    return ok ? n1 + n2 : -1;
}

/* the 16 key bytes, or NULL with an exception pending */
static unsigned char *aes_key(JNIEnv *env, jstring jkey) {
    int klen = 0;
    if (!jkey) { throw_iae(env, "null key"); return NULL; }
    unsigned char *key = utf8_bytes(env, jkey, &klen);
    if (key && klen != 16) { free(key); throw_iae(env, "key must be 16 ASCII bytes"); return NULL; }
    return key;
}

JNIEXPORT void JNICALL
Java_cn_evmevex_obbetec_core_impl_SdkDrive_initSdkDrive(JNIEnv *env, jobject self, jobject ctx) {
    (void)env; (void)self; (void)ctx;
    pthread_mutex_lock(&params_lock);
    for (int i = 0; i < MAX_PARAMS; i++) {
        free(param_keys[i]); free(param_vals[i]);
        param_keys[i] = param_vals[i] = NULL;
    }
    pthread_mutex_unlock(&params_lock);
}

JNIEXPORT void JNICALL
Java_cn_evmevex_obbetec_core_impl_SdkDrive_setParam(JNIEnv *env, jobject self, jstring jk, jstring jv) {
    (void)self;
    if (!jk || !jv) { throw_iae(env, "null param"); return; }
    const char *k = (*env)->GetStringUTFChars(env, jk, NULL);
    const char *v = (*env)->GetStringUTFChars(env, jv, NULL);
    int slot = -1;
    pthread_mutex_lock(&params_lock);
    for (int i = 0; i < MAX_PARAMS; i++) {
        if (param_keys[i] && strcmp(param_keys[i], k) == 0) { slot = i; break; }
        if (!param_keys[i] && slot < 0) slot = i;
    }
    if (slot >= 0) {
        if (!param_keys[slot]) param_keys[slot] = strdup(k);
        free(param_vals[slot]);
        param_vals[slot] = strdup(v);
    }
    pthread_mutex_unlock(&params_lock);
    (*env)->ReleaseStringUTFChars(env, jk, k);
    (*env)->ReleaseStringUTFChars(env, jv, v);
    if (slot < 0) throw_iae(env, "too many params");
}

JNIEXPORT jstring JNICALL
Java_cn_evmevex_obbetec_core_impl_SdkDrive_getParam(JNIEnv *env, jobject self, jstring jk) {
    (void)self;
    if (!jk) return (*env)->NewStringUTF(env, "");
    const char *k = (*env)->GetStringUTFChars(env, jk, NULL);
    jstring result = NULL;
    pthread_mutex_lock(&params_lock);
    for (int i = 0; i < MAX_PARAMS; i++)
        if (param_keys[i] && strcmp(param_keys[i], k) == 0) { result = (*env)->NewStringUTF(env, param_vals[i]); break; }
    pthread_mutex_unlock(&params_lock);
    (*env)->ReleaseStringUTFChars(env, jk, k);
    return result ? result : (*env)->NewStringUTF(env, "");
}

/* new JSONObject(data) with every stored parameter the object lacks, as a String */
static jstring with_params(JNIEnv *env, jstring jdata) {
    jclass jo = (*env)->FindClass(env, "org/json/JSONObject");
    if (!jo) return NULL;
    jobject obj = (*env)->NewObject(env, jo, (*env)->GetMethodID(env, jo, "<init>", "(Ljava/lang/String;)V"), jdata);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jmethodID has = (*env)->GetMethodID(env, jo, "has", "(Ljava/lang/String;)Z");
    jmethodID put = (*env)->GetMethodID(env, jo, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;");
    pthread_mutex_lock(&params_lock);
    for (int i = 0; i < MAX_PARAMS && !(*env)->ExceptionCheck(env); i++) {
        if (!param_keys[i]) continue;
        jstring k = (*env)->NewStringUTF(env, param_keys[i]);
        if (!(*env)->CallBooleanMethod(env, obj, has, k))
            (*env)->CallObjectMethod(env, obj, put, k, (*env)->NewStringUTF(env, param_vals[i]));
    }
    pthread_mutex_unlock(&params_lock);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (jstring)(*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, jo, "toString", "()Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL
Java_cn_evmevex_obbetec_core_impl_SdkDrive_invokeJob(JNIEnv *env, jobject self, jobject ctx, jstring jkey, jstring jdata) {
    (void)self; (void)ctx;
    if (!jdata) { throw_iae(env, "null data"); return NULL; }
    unsigned char *key = aes_key(env, jkey);
    if (!key) return NULL;
    jstring json = with_params(env, jdata);
    int dlen = 0;
    unsigned char *data = json ? utf8_bytes(env, json, &dlen) : NULL;
    if (!data) { free(key); return NULL; }
    jstring result = NULL;
    unsigned char *ct = malloc(dlen + 16);
    int n = aes128ecb(1, key, data, dlen, ct);
    if (n < 0) {
        throw_iae(env, "encrypt failed");
    } else {
        static const char hx[] = "0123456789abcdef";
        char *hex = malloc(2 * n + 1);
        for (int i = 0; i < n; i++) { hex[2 * i] = hx[ct[i] >> 4]; hex[2 * i + 1] = hx[ct[i] & 15]; }
        hex[2 * n] = 0;
        result = (*env)->NewStringUTF(env, hex);
        free(hex);
    }
    free(ct); free(key); free(data);
    return result;
}

JNIEXPORT jstring JNICALL
Java_cn_evmevex_obbetec_core_impl_SdkDrive_parseJob(JNIEnv *env, jobject self, jobject ctx, jstring jkey, jstring jhex) {
    (void)self; (void)ctx;
    if (!jhex) { throw_iae(env, "null data"); return NULL; }
    unsigned char *key = aes_key(env, jkey);
    if (!key) return NULL;
    int hlen = 0;
    unsigned char *hex = utf8_bytes(env, jhex, &hlen);
    if (!hex) { free(key); return NULL; }
    jstring result = NULL;
    int n = hlen / 2, bad = hlen % 2;
    unsigned char *ct = malloc(n + 1), *pt = malloc(n + 16);
    for (int i = 0; !bad && i < n; i++) {
        int h = hexval(hex[2 * i]), l = hexval(hex[2 * i + 1]);
        if (h < 0 || l < 0) bad = 1;
        else ct[i] = (unsigned char)(h << 4 | l);
    }
    int m = bad ? -1 : aes128ecb(0, key, ct, n, pt);
    if (m < 0) throw_iae(env, bad ? "bad hex" : "decrypt failed (bad key or padding)");
    else result = new_utf8_string(env, pt, m);
    free(ct); free(pt); free(key); free(hex);
    return result;
}
