/*
 * Stand-in for the crypto card: the JNI library "card" (libcard.so) that
 * com.quatetix.device.local.Card loads. No device is driven and no key is kept: each native hands
 * its work to card.CardStandIn (RSA and the block ciphers, through the JDK) or to the software SM2
 * device org.fenvavia.sm2soft.SM2JavaAlgorithm, and returns what they return.
 */
#include <jni.h>
#include <stdarg.h>

#define CARD(name) Java_com_quatetix_device_local_Card_##name

#define SM2_DEVICE "org/fenvavia/sm2soft/SM2JavaAlgorithm"
#define STAND_IN "card/CardStandIn"

/* Calls the method name(sig): a static one of CardStandIn, or one of the SM2 device's instance. */
static jbyteArray forward(JNIEnv *env, int sm2, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, sm2 ? SM2_DEVICE : STAND_IN);
    jobject result = NULL;
    va_list args;
    if (cls == NULL) {
        return NULL;
    }
    va_start(args, sig);
    if (sm2) {
        jmethodID get = (*env)->GetStaticMethodID(env, cls, "getInstance",
                "()Lorg/fenvavia/jce/interfaces/SM2Interface;");
        jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
        if (get != NULL && method != NULL) {
            jobject device = (*env)->CallStaticObjectMethod(env, cls, get);
            result = (*env)->CallObjectMethodV(env, device, method, args);
        }
    } else {
        jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
        if (method != NULL) {
            result = (*env)->CallStaticObjectMethodV(env, cls, method, args);
        }
    }
    va_end(args);
    return (jbyteArray) result;
}

JNIEXPORT jint JNICALL CARD(openDevice)(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL CARD(closeDevice)(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jbyteArray JNICALL CARD(externalSign)(JNIEnv *env, jobject self, jint algId,
        jbyteArray data, jbyteArray privateKey)
{
    return forward(env, 0, "externalSign", "(I[B[B)[B", algId, data, privateKey);
}

JNIEXPORT jbyteArray JNICALL CARD(externalVerify)(JNIEnv *env, jobject self, jint algId,
        jbyteArray data, jbyteArray signData, jbyteArray publicKey)
{
    return forward(env, 0, "externalVerify", "(I[B[B[B)[B", algId, data, signData, publicKey);
}

JNIEXPORT jbyteArray JNICALL CARD(encrypt)(JNIEnv *env, jobject self, jint alg,
        jboolean useKeyNo, jbyteArray key, jbyteArray iv, jbyteArray data)
{
    return forward(env, 0, "encrypt", "(IZ[B[B[B)[B", alg, useKeyNo, key, iv, data);
}

JNIEXPORT jbyteArray JNICALL CARD(decrypt)(JNIEnv *env, jobject self, jint alg,
        jboolean useKeyNo, jbyteArray key, jbyteArray iv, jbyteArray data)
{
    return forward(env, 0, "decrypt", "(IZ[B[B[B)[B", alg, useKeyNo, key, iv, data);
}

JNIEXPORT jbyteArray JNICALL CARD(sm2GenKeyPair)(JNIEnv *env, jobject self)
{
    return forward(env, 1, "sm2GenKeyPair", "()[B");
}

JNIEXPORT jbyteArray JNICALL CARD(sm2ExternalSign)(JNIEnv *env, jobject self, jint algId,
        jbyteArray hash, jbyteArray privateKey)
{
    return forward(env, 1, "sm2ExternalSign", "(I[B[B)[B", algId, hash, privateKey);
}

JNIEXPORT jbyteArray JNICALL CARD(sm2ExternalVerify)(JNIEnv *env, jobject self, jint algId,
        jbyteArray hash, jbyteArray signData, jbyteArray publicKey)
{
    return forward(env, 1, "sm2ExternalVerify", "(I[B[B[B)[B", algId, hash, signData, publicKey);
}

JNIEXPORT jbyteArray JNICALL CARD(sm3Hash)(JNIEnv *env, jobject self, jbyteArray in,
        jbyteArray id, jbyteArray publicKey)
{
    return forward(env, 1, "sm3Hash", "([B[B[B)[B", in, id, publicKey);
}

JNIEXPORT jbyteArray JNICALL CARD(sm2ExternalEncrypt)(JNIEnv *env, jobject self,
        jbyteArray publicKey, jbyteArray plaintext)
{
    return forward(env, 1, "sm2ExternalEncrypt", "([B[B)[B", publicKey, plaintext);
}

JNIEXPORT jbyteArray JNICALL CARD(sm2ExternalDecrypt)(JNIEnv *env, jobject self,
        jbyteArray privateKey, jbyteArray cipher)
{
    return forward(env, 1, "sm2ExternalDecrypt", "([B[B)[B", privateKey, cipher);
}
