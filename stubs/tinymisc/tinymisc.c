/*
 * Stand-in for the licence library "tinymisc" (the natives of tiny.lib.misc.licensing.LicenseHelper),
 * which the app carried as encoded blobs that are absent here. Built for this machine by
 * build/prepare.sh and packed as the zip that NativeLoader unpacks (tiny/lib/misc/embedded/tinymisc.zip).
 *  - getKeyStatusNative: there is no key, ever (0).
 *  - resolveResources: each "R.<type>.<name>" (or "<package>.R.<type>.<name>") to the resource id,
 *    as ResourceUtils.getResourceId does in Java; 0 where there is none.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL
Java_tiny_lib_misc_licensing_LicenseHelper_getKeyStatusNative(JNIEnv *env, jclass cls, jobject context, jstring keyName)
{
    return 0;
}

/* Resolves one path; 0 when it is malformed or names no resource. */
static jint resolve_one(JNIEnv *env, jobject res, jmethodID getIdentifier, jstring appPackage, const char *path)
{
    const char *rest, *dot;
    char pkg[256], type[64], name[256];
    jstring jpkg = appPackage, jtype, jname;
    jint id;

    if (strncmp(path, "R.", 2) == 0) {
        rest = path + 2;
    } else {
        const char *r = strstr(path, ".R.");
        if (r == NULL || (size_t)(r - path) >= sizeof(pkg))
            return 0;
        memcpy(pkg, path, r - path);
        pkg[r - path] = 0;
        rest = r + 3;
        jpkg = NULL;
    }
    dot = strchr(rest, '.');
    if (dot == NULL || dot == rest || dot[1] == 0 || (size_t)(dot - rest) >= sizeof(type)
            || strlen(dot + 1) >= sizeof(name) || strchr(dot + 1, '.') != NULL)
        return 0;
    memcpy(type, rest, dot - rest);
    type[dot - rest] = 0;
    strcpy(name, dot + 1);

    if (jpkg == NULL)
        jpkg = (*env)->NewStringUTF(env, pkg);
    jtype = (*env)->NewStringUTF(env, type);
    jname = (*env)->NewStringUTF(env, name);
    id = (*env)->CallIntMethod(env, res, getIdentifier, jname, jtype, jpkg);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        id = 0;
    }
    if (jpkg != appPackage)
        (*env)->DeleteLocalRef(env, jpkg);
    (*env)->DeleteLocalRef(env, jtype);
    (*env)->DeleteLocalRef(env, jname);
    return id;
}

JNIEXPORT jboolean JNICALL
Java_tiny_lib_misc_licensing_LicenseHelper_resolveResources(JNIEnv *env, jclass cls, jobject context, jobjectArray fields, jintArray values)
{
    jclass ctxClass, resClass;
    jmethodID getResources, getPackageName, getIdentifier;
    jobject res;
    jstring appPackage;
    jsize i, n;

    if (context == NULL || fields == NULL || values == NULL)
        return JNI_FALSE;
    n = (*env)->GetArrayLength(env, fields);
    if ((*env)->GetArrayLength(env, values) < n)
        return JNI_FALSE;

    ctxClass = (*env)->GetObjectClass(env, context);
    getResources = (*env)->GetMethodID(env, ctxClass, "getResources", "()Landroid/content/res/Resources;");
    getPackageName = (*env)->GetMethodID(env, ctxClass, "getPackageName", "()Ljava/lang/String;");
    if (getResources == NULL || getPackageName == NULL)
        return JNI_FALSE;
    res = (*env)->CallObjectMethod(env, context, getResources);
    appPackage = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
    if ((*env)->ExceptionCheck(env) || res == NULL || appPackage == NULL)
        return JNI_FALSE;
    resClass = (*env)->GetObjectClass(env, res);
    getIdentifier = (*env)->GetMethodID(env, resClass, "getIdentifier",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I");
    if (getIdentifier == NULL)
        return JNI_FALSE;

    for (i = 0; i < n; i++) {
        jint id = 0;
        jstring field = (jstring) (*env)->GetObjectArrayElement(env, fields, i);
        if (field != NULL) {
            const char *path = (*env)->GetStringUTFChars(env, field, NULL);
            if (path != NULL) {
                id = resolve_one(env, res, getIdentifier, appPackage, path);
                (*env)->ReleaseStringUTFChars(env, field, path);
            }
            (*env)->DeleteLocalRef(env, field);
        }
        (*env)->SetIntArrayRegion(env, values, i, 1, &id);
    }
    return JNI_TRUE;
}
