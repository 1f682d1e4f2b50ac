/*
 * Stand-in for the native library "verify" (org.dalsaren.laboratoryfree.LaboratoryJNI).
 *
 * The real library checks that the installed copy carries the maker's signature and then hands
 * out the key the backend encrypts with. This stand-in cannot check the maker's signature, so
 * getVerifyKey always refuses with "error_1", and the splash shows its security warning. Only a
 * test's own call may set LaboratoryApp's verify key.
 *
 * getConnectInfo gives the fallback proxy fields "<password>,<method>" in the hex form that
 * StringUtil.hexToString reads (two upper-case hex digits per byte). The fields are taken from a
 * setting, read on every call:
 *   - the Java system property   laboratory.connect.info   or, when it is not set,
 *   - the environment variable   LABORATORY_CONNECT_INFO
 * e.g. LABORATORY_CONNECT_INFO="password,method". With neither set it returns "".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CONNECT_INFO_PROPERTY "laboratory.connect.info"
#define CONNECT_INFO_ENV "LABORATORY_CONNECT_INFO"

static const char HEX_DIGITS[] = "0123456789ABCDEF";

JNIEXPORT jstring JNICALL
Java_org_dalsaren_laboratoryfree_LaboratoryJNI_getVerifyKey(JNIEnv *env, jclass clazz,
        jobject context, jboolean isProduct, jboolean isGoogleChannel,
        jstring timestamp, jstring deviceId)
{
    (void) clazz; (void) context; (void) isProduct; (void) isGoogleChannel;
    (void) timestamp; (void) deviceId;
    /* The maker's signature cannot be checked here: refuse. */
    return (*env)->NewStringUTF(env, "error_1");
}

/* Encodes len bytes of text as upper-case hex into a new Java string. */
static jstring to_hex(JNIEnv *env, const char *text, size_t len)
{
    char *hex = malloc(len * 2 + 1);
    size_t i;
    jstring result;

    if (hex == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    for (i = 0; i < len; i++) {
        unsigned char c = (unsigned char) text[i];
        hex[i * 2] = HEX_DIGITS[c >> 4];
        hex[i * 2 + 1] = HEX_DIGITS[c & 0x0F];
    }
    hex[len * 2] = '\0';
    result = (*env)->NewStringUTF(env, hex);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL
Java_org_dalsaren_laboratoryfree_LaboratoryJNI_getConnectInfo(JNIEnv *env, jclass clazz)
{
    jclass systemClass;
    jmethodID getProperty;
    jstring value = NULL;
    const char *text;

    (void) clazz;
    systemClass = (*env)->FindClass(env, "java/lang/System");
    if (systemClass != NULL) {
        getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty",
                "(Ljava/lang/String;)Ljava/lang/String;");
        if (getProperty != NULL) {
            jstring key = (*env)->NewStringUTF(env, CONNECT_INFO_PROPERTY);
            value = (jstring) (*env)->CallStaticObjectMethod(env, systemClass, getProperty, key);
            (*env)->DeleteLocalRef(env, key);
        }
        (*env)->DeleteLocalRef(env, systemClass);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        value = NULL;
    }

    if (value != NULL) {
        /* Modified UTF-8 equals UTF-8 for the text a password and a method name hold. */
        jstring result;
        text = (*env)->GetStringUTFChars(env, value, NULL);
        if (text == NULL) {
            return NULL;
        }
        result = to_hex(env, text, strlen(text));
        (*env)->ReleaseStringUTFChars(env, value, text);
        return result;
    }

    text = getenv(CONNECT_INFO_ENV);
    if (text == NULL) {
        text = "";
    }
    return to_hex(env, text, strlen(text));
}
