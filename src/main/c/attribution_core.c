/*
 * Native core of the attribution SDK (library attribution_core, loaded by AttributionNativeCore).
 * The channel value is read from the APK Signing Block of the installed APK. The default URLs are
 * empty: the manifest's meta-data is the setting.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHANNEL_ID 0x881155ffu
#define EOCD_MAGIC 0x06054b50u
#define MAX_EOCD_SEARCH (22 + 0xffff)

static uint64_t read_le(const unsigned char *bytes, int count) {
    uint64_t value = 0;
    for (int i = count - 1; i >= 0; i--) {
        value = (value << 8) | bytes[i];
    }
    return value;
}

static int read_at(FILE *file, long offset, void *buffer, size_t length) {
    return fseek(file, offset, SEEK_SET) == 0 && fread(buffer, 1, length, file) == length;
}

/* Returns a malloc'd, NUL-terminated copy of the value stored under CHANNEL_ID, or NULL. */
static char *read_channel_value(const char *path) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return NULL;
    }
    char *result = NULL;
    unsigned char *tail = NULL;
    long fileSize;
    if (fseek(file, 0, SEEK_END) != 0 || (fileSize = ftell(file)) < 22) {
        goto done;
    }
    long tailSize = fileSize < MAX_EOCD_SEARCH ? fileSize : MAX_EOCD_SEARCH;
    tail = malloc(tailSize);
    if (tail == NULL || !read_at(file, fileSize - tailSize, tail, tailSize)) {
        goto done;
    }
    /* The end of central directory record: its comment length must reach the file's end. */
    long eocd = -1;
    for (long i = tailSize - 22; i >= 0; i--) {
        if (read_le(tail + i, 4) == EOCD_MAGIC && i + 22 + (long) read_le(tail + i + 20, 2) == tailSize) {
            eocd = i;
            break;
        }
    }
    if (eocd < 0) {
        goto done;
    }
    long centralDirectory = (long) read_le(tail + eocd + 16, 4);
    unsigned char footer[24];
    if (centralDirectory < 32 || !read_at(file, centralDirectory - 24, footer, 24)
            || memcmp(footer + 8, "APK Sig Block 42", 16) != 0) {
        goto done;
    }
    uint64_t blockSize = read_le(footer, 8);
    if (blockSize < 24 || blockSize > (uint64_t) centralDirectory - 8) {
        goto done;
    }
    long pairs = centralDirectory - (long) blockSize;
    long pairsEnd = centralDirectory - 24;
    while (pairs + 12 <= pairsEnd) {
        unsigned char header[12];
        if (!read_at(file, pairs, header, 12)) {
            break;
        }
        uint64_t length = read_le(header, 8);
        if (length < 4 || length > (uint64_t) (pairsEnd - pairs - 8)) {
            break;
        }
        if (read_le(header + 8, 4) == CHANNEL_ID) {
            result = malloc(length - 3);
            if (result != NULL && read_at(file, pairs + 12, result, length - 4)) {
                result[length - 4] = '\0';
            } else {
                free(result);
                result = NULL;
            }
            break;
        }
        pairs += 8 + (long) length;
    }
done:
    free(tail);
    fclose(file);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_sytaza_attribution_sdk_AttributionNativeCore_nativeDefaultInitUrl(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_sytaza_attribution_sdk_AttributionNativeCore_nativeDefaultEventUrl(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_sytaza_attribution_sdk_AttributionNativeCore_nativeReadVasDollyValue(JNIEnv *env, jclass type,
                                                                              jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getInfo = (*env)->GetMethodID(env, contextClass, "getApplicationInfo",
                                            "()Landroid/content/pm/ApplicationInfo;");
    jobject info = (*env)->CallObjectMethod(env, context, getInfo);
    if ((*env)->ExceptionCheck(env) || info == NULL) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "");
    }
    jfieldID sourceDirField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "sourceDir",
                                                 "Ljava/lang/String;");
    jstring sourceDir = (jstring) (*env)->GetObjectField(env, info, sourceDirField);
    if (sourceDir == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    const char *path = (*env)->GetStringUTFChars(env, sourceDir, NULL);
    char *value = read_channel_value(path);
    (*env)->ReleaseStringUTFChars(env, sourceDir, path);
    jstring result = (*env)->NewStringUTF(env, value == NULL ? "" : value);
    free(value);
    return result;
}
