/*
 * Stand-in for the native photo effect engine library morpho_effect_library, which can't be had.
 * Each JNI native of com.jalravik.app.deco.MorphoEffectEngineJNI that the editor reaches hands the
 * call, with the engine handle (the object's mEffectEngineHandler) first, to the static method of
 * the same name in the Java class hoststubs.deco.EffectEngineStandIn (stubs/java), which does the
 * work with Android's classes.
 */
#include <jni.h>

#define STANDIN "hoststubs/deco/EffectEngineStandIn"
#define ERROR_GENERAL ((jint)0x80000000)

static jint handle_of(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "mEffectEngineHandler", "I");
    return f ? (*env)->GetIntField(env, self, f) : 0;
}

static jmethodID standin(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, STANDIN);
    if (*cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL(name, sig, ...) do { \
        jclass c; jmethodID m = standin(env, &c, name, sig); \
        if (m == NULL) return ERROR_GENERAL; \
        return (*env)->CallStaticIntMethod(env, c, m, __VA_ARGS__); \
    } while (0)

#define FN(name) JNICALL Java_com_jalravik_app_deco_MorphoEffectEngineJNI_##name

JNIEXPORT jint FN(createNativeObject)(JNIEnv *env, jobject self) {
    jclass c; jmethodID m = standin(env, &c, "createNativeObject", "()I");
    if (m == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, c, m);
}

JNIEXPORT jint FN(finish)(JNIEnv *env, jobject self) {
    CALL("finish", "(I)I", handle_of(env, self));
}

JNIEXPORT jint FN(prepareEffect)(JNIEnv *env, jobject self, jint w, jint h, jstring effect, jintArray param,
        jint pretty, jint smooth, jintArray face, jint faceNum, jintArray rects, jintArray angles) {
    CALL("prepareEffect", "(IIILjava/lang/String;[III[II[I[I)I", handle_of(env, self), w, h, effect, param,
         pretty, smooth, face, faceNum, rects, angles);
}

JNIEXPORT jint FN(doEffectPicture)(JNIEnv *env, jobject self, jintArray argb, jobject out) {
    CALL("doEffectPicture", "(I[ILandroid/graphics/Bitmap;)I", handle_of(env, self), argb, out);
}

JNIEXPORT jint FN(getImageInfo)(JNIEnv *env, jobject self, jstring path, jintArray info, jint isPng) {
    CALL("getImageInfo", "(ILjava/lang/String;[II)I", handle_of(env, self), path, info, isPng);
}

JNIEXPORT jint FN(getFaceRect__Landroid_graphics_Bitmap_2_3I_3I_3II)(JNIEnv *env, jobject self, jobject bmp,
        jintArray num, jintArray rects, jintArray angles, jint max) {
    CALL("getFaceRect", "(ILandroid/graphics/Bitmap;[I[I[II)I", handle_of(env, self), bmp, num, rects, angles, max);
}

JNIEXPORT jint FN(decodePng)(JNIEnv *env, jobject self, jstring path, jobject out, jintArray bounds, jint shrink) {
    CALL("decodePng", "(ILjava/lang/String;Landroid/graphics/Bitmap;[II)I", handle_of(env, self), path, out,
         bounds, shrink);
}

JNIEXPORT jint FN(decodeAndGetFaceRect)(JNIEnv *env, jobject self, jstring path, jobject out, jintArray bounds,
        jintArray num, jintArray rects, jintArray angles, jint max, jint isPng) {
    CALL("decodeAndGetFaceRect", "(ILjava/lang/String;Landroid/graphics/Bitmap;[I[I[I[III)I", handle_of(env, self),
         path, out, bounds, num, rects, angles, max, isPng);
}

JNIEXPORT jint FN(setPaletImageData)(JNIEnv *env, jobject self, jint w, jint h, jint cw, jint ch, jintArray data) {
    CALL("setPaletImageData", "(IIIII[I)I", handle_of(env, self), w, h, cw, ch, data);
}

JNIEXPORT jint FN(saveEditPicture)(JNIEnv *env, jobject self, jstring effect, jstring src, jstring dst,
        jintArray bounds, jint rotate, jint isPng, jint withExif) {
    CALL("saveEditPicture", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;[IIII)I", handle_of(env, self),
         effect, src, dst, bounds, rotate, isPng, withExif);
}
