/*
 * libnutils: the natives of tiny.lib.natives.NativeUtils and tiny.lib.natives.FileNativeUtils,
 * each the POSIX call that its name says. NativeUtils answers failures with -1/false;
 * FileNativeUtils throws java.io.IOException with the call's errno text.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define NU(name) Java_tiny_lib_natives_NativeUtils_##name
#define FNU(name) Java_tiny_lib_natives_FileNativeUtils_##name

static void throwIo(JNIEnv *env, const char *call, const char *what, int err) {
    char msg[512];
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    snprintf(msg, sizeof msg, "%s(%s): %s", call, what ? what : "", strerror(err));
    if (cls) (*env)->ThrowNew(env, cls, msg);
}

static void throwBounds(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException");
    if (cls) (*env)->ThrowNew(env, cls, "offset/length outside the buffer");
}

/* A Java string as a malloc'ed C string (NULL for a null string); free() it. */
static char *cstr(JNIEnv *env, jstring s) {
    const char *utf;
    char *copy;
    if (s == NULL) return NULL;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) return NULL;
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* ---- NativeUtils ---- */

/* The process's name: its comm, as ps shows it */
static int procName(const char *pid, char *name, size_t size) {
    char path[64];
    FILE *f;
    size_t n;
    snprintf(path, sizeof path, "/proc/%s/comm", pid);
    f = fopen(path, "r");
    if (!f) return -1;
    n = fread(name, 1, size - 1, f);
    fclose(f);
    while (n > 0 && (name[n - 1] == '\n' || name[n - 1] == '\0')) n--;
    name[n] = '\0';
    return 0;
}

static int isPid(const char *s) {
    if (!*s) return 0;
    for (; *s; s++) if (*s < '0' || *s > '9') return 0;
    return 1;
}

/* Calls visitor.onVisit(pid, name) for each process in /proc until it answers false */
JNIEXPORT jboolean JNICALL NU(nativeVisitProcesses)(JNIEnv *env, jclass cls, jobject visitor) {
    DIR *dir;
    struct dirent *e;
    jmethodID onVisit;
    char name[256];
    if (visitor == NULL) return JNI_FALSE;
    onVisit = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, visitor), "onVisit", "(ILjava/lang/String;)Z");
    if (onVisit == NULL) return JNI_FALSE;
    dir = opendir("/proc");
    if (!dir) return JNI_FALSE;
    while ((e = readdir(dir)) != NULL) {
        jstring jname;
        jboolean more;
        if (!isPid(e->d_name) || procName(e->d_name, name, sizeof name) != 0) continue;
        jname = (*env)->NewStringUTF(env, name);
        more = (*env)->CallBooleanMethod(env, visitor, onVisit, (jint) atoi(e->d_name), jname);
        (*env)->DeleteLocalRef(env, jname);
        if ((*env)->ExceptionCheck(env) || !more) break;
    }
    closedir(dir);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* Sends signal sig to every process (but this one) whose name is one of the comma-separated
 * filters; answers how many were signalled */
JNIEXPORT jint JNICALL NU(killAll)(JNIEnv *env, jclass cls, jstring jfilters, jint sig) {
    char *filters = cstr(env, jfilters);
    DIR *dir;
    struct dirent *e;
    char name[256];
    int count = 0;
    if (!filters) return 0;
    dir = opendir("/proc");
    if (!dir) { free(filters); return 0; }
    while ((e = readdir(dir)) != NULL) {
        char *copy, *tok, *save = NULL;
        int pid;
        if (!isPid(e->d_name) || procName(e->d_name, name, sizeof name) != 0) continue;
        pid = atoi(e->d_name);
        if (pid == getpid()) continue;
        copy = strdup(filters);
        for (tok = strtok_r(copy, ",", &save); tok; tok = strtok_r(NULL, ",", &save)) {
            if (strcmp(tok, name) == 0) {
                if (kill(pid, sig) == 0) count++;
                break;
            }
        }
        free(copy);
    }
    closedir(dir);
    free(filters);
    return count;
}

/* 0, or -errno */
JNIEXPORT jint JNICALL NU(rename)(JNIEnv *env, jclass cls, jstring jfrom, jstring jto) {
    char *from = cstr(env, jfrom), *to = cstr(env, jto);
    int rc = (from && to) ? rename(from, to) : (errno = EINVAL, -1);
    int err = errno;
    free(from); free(to);
    return rc == 0 ? 0 : -err;
}

static int statOf(JNIEnv *env, jstring jpath, struct stat *st) {
    char *path = cstr(env, jpath);
    int rc = path ? stat(path, st) : -1;
    free(path);
    return rc;
}

JNIEXPORT jint JNICALL NU(getFileUserId)(JNIEnv *env, jclass cls, jstring path) {
    struct stat st;
    return statOf(env, path, &st) == 0 ? (jint) st.st_uid : -1;
}

JNIEXPORT jint JNICALL NU(getFileGroupId)(JNIEnv *env, jclass cls, jstring path) {
    struct stat st;
    return statOf(env, path, &st) == 0 ? (jint) st.st_gid : -1;
}

JNIEXPORT jint JNICALL NU(statMode)(JNIEnv *env, jclass cls, jstring path) {
    struct stat st;
    return statOf(env, path, &st) == 0 ? (jint) st.st_mode : -1;
}

JNIEXPORT jboolean JNICALL NU(setUid)(JNIEnv *env, jclass cls, jint rid, jint eid, jint sid) {
    return setresuid((uid_t) rid, (uid_t) eid, (uid_t) sid) == 0;
}

JNIEXPORT jboolean JNICALL NU(chmodFile)(JNIEnv *env, jclass cls, jstring jpath, jint mode) {
    char *path = cstr(env, jpath);
    int rc = path ? chmod(path, (mode_t) mode) : -1;
    free(path);
    return rc == 0;
}

JNIEXPORT jboolean JNICALL NU(chownFile)(JNIEnv *env, jclass cls, jstring jpath, jint uid, jint gid) {
    char *path = cstr(env, jpath);
    int rc = path ? chown(path, (uid_t) uid, (gid_t) gid) : -1;
    free(path);
    return rc == 0;
}

JNIEXPORT jint JNICALL NU(getEUid)(JNIEnv *env, jclass cls) {
    return (jint) geteuid();
}

JNIEXPORT jint JNICALL NU(getUid)(JNIEnv *env, jclass cls) {
    return (jint) getuid();
}

/* ---- FileNativeUtils ---- */

JNIEXPORT jint JNICALL FNU(open)(JNIEnv *env, jclass cls, jstring jpath, jint flags) {
    char *path = cstr(env, jpath);
    int fd;
    if (!path) { throwIo(env, "open", NULL, EINVAL); return -1; }
    fd = open(path, flags, 0666);
    if (fd < 0) throwIo(env, "open", path, errno);
    free(path);
    return fd;
}

/* Checks that [offset, offset+len) lies in the array (and in its first limit bytes) */
static int inBounds(JNIEnv *env, jbyteArray buff, jint offset, jint len, jint limit) {
    jsize size = buff ? (*env)->GetArrayLength(env, buff) : 0;
    if (limit < size) size = limit;
    if (offset < 0 || len < 0 || offset > size || len > size - offset) {
        throwBounds(env);
        return 0;
    }
    return 1;
}

/* read(2) / pread(2) into buff[offset, offset+len); pos < 0 means read() */
static jint readInto(JNIEnv *env, const char *call, jint fd, jbyteArray buff, jint offset, jint len, off_t pos) {
    char *tmp;
    ssize_t n;
    tmp = malloc(len > 0 ? len : 1);
    if (!tmp) { throwIo(env, call, NULL, ENOMEM); return -1; }
    n = pos < 0 ? read(fd, tmp, len) : pread(fd, tmp, len, pos);
    if (n < 0) throwIo(env, call, NULL, errno);
    else (*env)->SetByteArrayRegion(env, buff, offset, (jsize) n, (jbyte *) tmp);
    free(tmp);
    return (jint) n;
}

static jint writeFrom(JNIEnv *env, const char *call, jint fd, jbyteArray buff, jint offset, jint len, off_t pos) {
    char *tmp;
    ssize_t n;
    tmp = malloc(len > 0 ? len : 1);
    if (!tmp) { throwIo(env, call, NULL, ENOMEM); return -1; }
    (*env)->GetByteArrayRegion(env, buff, offset, len, (jbyte *) tmp);
    n = pos < 0 ? write(fd, tmp, len) : pwrite(fd, tmp, len, pos);
    if (n < 0) throwIo(env, call, NULL, errno);
    free(tmp);
    return (jint) n;
}

JNIEXPORT jint JNICALL FNU(read)(JNIEnv *env, jclass cls, jint fd, jbyteArray buff, jint offset, jint len) {
    if (!inBounds(env, buff, offset, len, 0x7fffffff)) return -1;
    return readInto(env, "read", fd, buff, offset, len, -1);
}

JNIEXPORT jint JNICALL FNU(write)(JNIEnv *env, jclass cls, jint fd, jbyteArray buff, jint offset, jint len) {
    if (!inBounds(env, buff, offset, len, 0x7fffffff)) return -1;
    return writeFrom(env, "write", fd, buff, offset, len, -1);
}

/* pread(2): len bytes at file position offset into buff[0, len); bsize bounds the buffer */
JNIEXPORT jint JNICALL FNU(pread)(JNIEnv *env, jclass cls, jint fd, jbyteArray buff, jint offset, jint len, jint bsize) {
    if (offset < 0) { throwIo(env, "pread", NULL, EINVAL); return -1; }
    if (!inBounds(env, buff, 0, len, bsize)) return -1;
    return readInto(env, "pread", fd, buff, 0, len, (off_t) offset);
}

/* pwrite(2): buff[0, len) to file position offset; bsize bounds the buffer */
JNIEXPORT jint JNICALL FNU(pwrite)(JNIEnv *env, jclass cls, jint fd, jbyteArray buff, jint offset, jint len, jint bsize) {
    if (offset < 0) { throwIo(env, "pwrite", NULL, EINVAL); return -1; }
    if (!inBounds(env, buff, 0, len, bsize)) return -1;
    return writeFrom(env, "pwrite", fd, buff, 0, len, (off_t) offset);
}

JNIEXPORT jint JNICALL FNU(lseek)(JNIEnv *env, jclass cls, jint fd, jint amount, jint whence) {
    off_t pos = lseek(fd, (off_t) amount, whence);
    if (pos < 0) throwIo(env, "lseek", NULL, errno);
    return (jint) pos;
}

JNIEXPORT jlong JNICALL FNU(lseek64)(JNIEnv *env, jclass cls, jint fd, jlong amount, jint whence) {
    off_t pos = lseek(fd, (off_t) amount, whence);
    if (pos < 0) throwIo(env, "lseek64", NULL, errno);
    return (jlong) pos;
}

JNIEXPORT jboolean JNICALL FNU(close)(JNIEnv *env, jclass cls, jint fd) {
    if (close(fd) != 0) {
        throwIo(env, "close", NULL, errno);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* The descriptor number inside a java.io.FileDescriptor ("descriptor" on Android, "fd" on a JVM) */
JNIEXPORT jint JNICALL FNU(getFd)(JNIEnv *env, jclass cls, jobject fdo) {
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID field;
    if (fdo == NULL || fdClass == NULL || !(*env)->IsInstanceOf(env, fdo, fdClass)) return -1;
    field = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    }
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return (*env)->GetIntField(env, fdo, field);
}

/* lstat(2) of the path, throwing on failure; so a link reports itself (isLNK) */
static int lstatOrThrow(JNIEnv *env, const char *call, jstring jpath, struct stat *st) {
    char *path = cstr(env, jpath);
    int rc = path ? lstat(path, st) : (errno = EINVAL, -1);
    if (rc != 0) throwIo(env, call, path, errno);
    free(path);
    return rc;
}

JNIEXPORT jint JNICALL FNU(getMode)(JNIEnv *env, jclass cls, jstring path) {
    struct stat st;
    return lstatOrThrow(env, "getMode", path, &st) == 0 ? (jint) st.st_mode : -1;
}

JNIEXPORT jlong JNICALL FNU(getUid)(JNIEnv *env, jclass cls, jstring path) {
    struct stat st;
    return lstatOrThrow(env, "getUid", path, &st) == 0 ? (jlong) st.st_uid : -1;
}

JNIEXPORT jlong JNICALL FNU(getGid)(JNIEnv *env, jclass cls, jstring path) {
    struct stat st;
    return lstatOrThrow(env, "getGid", path, &st) == 0 ? (jlong) st.st_gid : -1;
}

JNIEXPORT jlong JNICALL FNU(getBlocksCount)(JNIEnv *env, jclass cls, jstring path) {
    struct stat st;
    return lstatOrThrow(env, "getBlocksCount", path, &st) == 0 ? (jlong) st.st_blocks : -1;
}

JNIEXPORT void JNICALL FNU(setMode)(JNIEnv *env, jclass cls, jstring jpath, jint mode) {
    char *path = cstr(env, jpath);
    if (!path || chmod(path, (mode_t) mode) != 0) throwIo(env, "chmod", path, path ? errno : EINVAL);
    free(path);
}

JNIEXPORT void JNICALL FNU(setOwner)(JNIEnv *env, jclass cls, jstring jpath, jlong uid, jlong gid) {
    char *path = cstr(env, jpath);
    if (!path || chown(path, (uid_t) uid, (gid_t) gid) != 0) throwIo(env, "chown", path, path ? errno : EINVAL);
    free(path);
}

/* Sum of the sizes of the files under path, links not followed, the subtree at exclude skipped */
static long long dirSize(const char *path, const char *exclude) {
    struct stat st;
    long long total = 0;
    DIR *dir;
    struct dirent *e;
    if (exclude && strcmp(path, exclude) == 0) return 0;
    if (lstat(path, &st) != 0) return 0;
    if (!S_ISDIR(st.st_mode)) return S_ISREG(st.st_mode) ? (long long) st.st_size : 0;
    dir = opendir(path);
    if (!dir) return 0;
    while ((e = readdir(dir)) != NULL) {
        char *child;
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        if (asprintf(&child, "%s/%s", path, e->d_name) < 0) continue;
        total += dirSize(child, exclude);
        free(child);
    }
    closedir(dir);
    return total;
}

JNIEXPORT jlong JNICALL FNU(getDirSize)(JNIEnv *env, jclass cls, jstring jpath, jstring jexclude) {
    char *path = cstr(env, jpath), *exclude = cstr(env, jexclude);
    long long total = path ? dirSize(path, exclude) : 0;
    free(path); free(exclude);
    return (jlong) total;
}

/* Copies src to dst (created or truncated) through a buffer of len bytes */
JNIEXPORT void JNICALL FNU(copyFile)(JNIEnv *env, jclass cls, jstring jsrc, jstring jdst, jint len) {
    char *src = cstr(env, jsrc), *dst = cstr(env, jdst), *buf = NULL;
    int in = -1, out = -1;
    ssize_t n;
    if (!src || !dst) { throwIo(env, "copyFile", NULL, EINVAL); goto done; }
    if (len <= 0) len = 8192;
    buf = malloc(len);
    if (!buf) { throwIo(env, "copyFile", src, ENOMEM); goto done; }
    in = open(src, O_RDONLY);
    if (in < 0) { throwIo(env, "open", src, errno); goto done; }
    out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    if (out < 0) { throwIo(env, "open", dst, errno); goto done; }
    while ((n = read(in, buf, len)) != 0) {
        char *p = buf;
        if (n < 0) {
            if (errno == EINTR) continue;
            throwIo(env, "read", src, errno);
            goto done;
        }
        while (n > 0) {
            ssize_t w = write(out, p, n);
            if (w < 0) {
                if (errno == EINTR) continue;
                throwIo(env, "write", dst, errno);
                goto done;
            }
            p += w; n -= w;
        }
    }
    if (close(out) != 0) { out = -1; throwIo(env, "close", dst, errno); goto done; }
    out = -1;
done:
    if (in >= 0) close(in);
    if (out >= 0) close(out);
    free(buf); free(src); free(dst);
}
