/* Stand-in for the native "filterlib" library of com.valtavik.imagefilter.FilterLib (no source or binary is served):
 * the same JNI functions, written in plain C; the build compiles it for the machine it runs on. Pixels are ARGB ints. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define A(c) (((unsigned)(c) >> 24) & 255)
#define R(c) (((c) >> 16) & 255)
#define G(c) (((c) >> 8) & 255)
#define B(c) ((c) & 255)
#define ARGB(a, r, g, b) ((jint)(((unsigned)(a) << 24) | ((r) << 16) | ((g) << 8) | (b)))
#define FN(name) Java_com_valtavik_imagefilter_FilterLib_##name

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
static int gray(jint c) { return (R(c) * 77 + G(c) * 151 + B(c) * 28) >> 8; }

static void progress(JNIEnv *env, jclass cls, int value) {
    jfieldID f = (*env)->GetStaticFieldID(env, cls, "activeListener", "Lcom/valtavik/imagefilter/Adjustable;");
    if (!f) { (*env)->ExceptionClear(env); return; }
    jobject l = (*env)->GetStaticObjectField(env, cls, f);
    if (!l) return;
    jclass lc = (*env)->GetObjectClass(env, l);
    jmethodID m = (*env)->GetMethodID(env, lc, "setAmount", "(I)V");
    if (m) (*env)->CallVoidMethod(env, l, m, value); else (*env)->ExceptionClear(env);
}

/* One horizontal and one vertical box pass of the given radius, per channel, alpha kept. */
static void boxblur(jint *p, int w, int h, int r) {
    if (r < 1 || w < 1 || h < 1) return;
    jint *tmp = malloc(sizeof(jint) * w * h);
    for (int pass = 0; pass < 2; pass++) {
        int len = pass ? h : w, lines = pass ? w : h;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                int sr = 0, sg = 0, sb = 0, n = 0;
                for (int k = i - r; k <= i + r; k++) {
                    if (k < 0 || k >= len) continue;
                    jint c = pass ? p[k * w + l] : p[l * w + k];
                    sr += R(c); sg += G(c); sb += B(c); n++;
                }
                int idx = pass ? i * w + l : l * w + i;
                tmp[idx] = ARGB(A(p[idx]), sr / n, sg / n, sb / n);
            }
        }
        memcpy(p, tmp, sizeof(jint) * w * h);
    }
    free(tmp);
}

JNIEXPORT void JNICALL FN(invertImage)(JNIEnv *env, jclass cls, jintArray a, jint w, jint h) {
    jint *p = (*env)->GetIntArrayElements(env, a, 0);
    for (int i = 0; i < w * h; i++) p[i] = ARGB(A(p[i]), 255 - R(p[i]), 255 - G(p[i]), 255 - B(p[i]));
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
}

JNIEXPORT void JNICALL FN(fastblur)(JNIEnv *env, jclass cls, jintArray a, jint w, jint h, jint radius) {
    jint *p = (*env)->GetIntArrayElements(env, a, 0);
    for (int i = 0; i < 3; i++) boxblur(p, w, h, radius / 2 > 0 ? radius / 2 : 1);
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
}

JNIEXPORT void JNICALL FN(grayImage)(JNIEnv *env, jclass cls, jintArray a, jint w, jint h) {
    jint *p = (*env)->GetIntArrayElements(env, a, 0);
    for (int i = 0; i < w * h; i++) { int v = gray(p[i]); p[i] = ARGB(A(p[i]), v, v, v); }
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
}

/* colors becomes grey; testMap gets the inverted grey. */
JNIEXPORT void JNICALL FN(grayInvertImage)(JNIEnv *env, jclass cls, jintArray a, jintArray m, jint w, jint h) {
    jint *p = (*env)->GetIntArrayElements(env, a, 0), *q = (*env)->GetIntArrayElements(env, m, 0);
    for (int i = 0; i < w * h; i++) { int v = gray(p[i]); p[i] = ARGB(A(p[i]), v, v, v); q[i] = ARGB(A(p[i]), 255 - v, 255 - v, 255 - v); }
    (*env)->ReleaseIntArrayElements(env, m, q, 0);
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
}

JNIEXPORT void JNICALL FN(thresholdImage)(JNIEnv *env, jclass cls, jintArray a, jint w, jint h, jint strength) {
    jint *p = (*env)->GetIntArrayElements(env, a, 0);
    for (int i = 0; i < w * h; i++) { int v = gray(p[i]) <= strength ? 0 : 255; p[i] = ARGB(255, v, v, v); }
    (*env)->ReleaseIntArrayElements(env, a, p, 0);
}

JNIEXPORT void JNICALL FN(minimumblur)(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h, jint radius) {
    jint *p = (*env)->GetIntArrayElements(env, in, 0), *o = (*env)->GetIntArrayElements(env, out, 0);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
        int r = 255, g = 255, b = 255;
        for (int dy = -radius; dy <= radius; dy++) for (int dx = -radius; dx <= radius; dx++) {
            int xx = x + dx, yy = y + dy;
            if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
            jint c = p[yy * w + xx];
            if (R(c) < r) r = R(c);
            if (G(c) < g) g = G(c);
            if (B(c) < b) b = B(c);
        }
        o[y * w + x] = ARGB(A(p[y * w + x]), r, g, b);
    }
    (*env)->ReleaseIntArrayElements(env, out, o, 0);
    (*env)->ReleaseIntArrayElements(env, in, p, JNI_ABORT);
}

/* Edge-preserving blur: each pass averages neighbours within radius whose channel differs by less than the threshold
 * (threshold[0] on a 0..255 scale). type true uses a square window, false a cross. Progress 0..100 goes to activeListener. */
JNIEXPORT void JNICALL FN(smartblur)(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h, jboolean type,
                                     jint radius, jfloatArray threshold, jint passes) {
    jint *p = (*env)->GetIntArrayElements(env, in, 0), *o = (*env)->GetIntArrayElements(env, out, 0);
    float t = 0;
    if (threshold && (*env)->GetArrayLength(env, threshold) > 0) (*env)->GetFloatArrayRegion(env, threshold, 0, 1, &t);
    int step = radius / 4 > 0 ? radius / 4 : 1;
    jint *src = malloc(sizeof(jint) * w * h);
    memcpy(src, p, sizeof(jint) * w * h);
    if (passes < 1) passes = 1;
    for (int pass = 0; pass < passes; pass++) {
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            jint c = src[y * w + x];
            int sr = 0, sg = 0, sb = 0, n = 0;
            for (int dy = -radius; dy <= radius; dy += step) for (int dx = -radius; dx <= radius; dx += step) {
                if (!type && dx != 0 && dy != 0) continue;
                int xx = x + dx, yy = y + dy;
                if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                jint d = src[yy * w + xx];
                if (abs(R(d) - R(c)) > t || abs(G(d) - G(c)) > t || abs(B(d) - B(c)) > t) continue;
                sr += R(d); sg += G(d); sb += B(d); n++;
            }
            o[y * w + x] = n ? ARGB(A(c), sr / n, sg / n, sb / n) : c;
        }
        memcpy(src, o, sizeof(jint) * w * h);
        progress(env, cls, (pass + 1) * 100 / passes);
    }
    free(src);
    (*env)->ReleaseIntArrayElements(env, out, o, 0);
    (*env)->ReleaseIntArrayElements(env, in, p, JNI_ABORT);
}

static int dodge(int base, int blend) { return blend >= 255 ? 255 : clamp((base << 8) / (255 - blend)); }

/* Colour dodge of in (base) with out (blend), written to out. */
JNIEXPORT void JNICALL FN(colorDodge)(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h) {
    jint *p = (*env)->GetIntArrayElements(env, in, 0), *o = (*env)->GetIntArrayElements(env, out, 0);
    for (int i = 0; i < w * h; i++)
        o[i] = ARGB(A(p[i]), dodge(R(p[i]), R(o[i])), dodge(G(p[i]), G(o[i])), dodge(B(p[i]), B(o[i])));
    (*env)->ReleaseIntArrayElements(env, out, o, 0);
    (*env)->ReleaseIntArrayElements(env, in, p, JNI_ABORT);
}

/* Halftone: a dot per size x size cell whose area follows the cell's darkness, in usercolor (r,g,b 0..1) on white. */
JNIEXPORT void JNICALL FN(halftone)(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h, jfloatArray color, jfloat size) {
    jint *p = (*env)->GetIntArrayElements(env, in, 0), *o = (*env)->GetIntArrayElements(env, out, 0);
    float c[3] = {0, 0, 0};
    if (color && (*env)->GetArrayLength(env, color) >= 3) (*env)->GetFloatArrayRegion(env, color, 0, 3, c);
    int s = size < 2 ? 2 : (int) size;
    for (int cy = 0; cy < h; cy += s) for (int cx = 0; cx < w; cx += s) {
        int sum = 0, n = 0;
        for (int y = cy; y < cy + s && y < h; y++) for (int x = cx; x < cx + s && x < w; x++) { sum += gray(p[y * w + x]); n++; }
        float dark = 1.0f - sum / (255.0f * n), rad2 = dark * s * s / 2.0f, mx = cx + s / 2.0f, my = cy + s / 2.0f;
        for (int y = cy; y < cy + s && y < h; y++) for (int x = cx; x < cx + s && x < w; x++) {
            float dx = x + 0.5f - mx, dy = y + 0.5f - my;
            o[y * w + x] = dx * dx + dy * dy <= rad2 ? ARGB(255, (int) (c[0] * 255), (int) (c[1] * 255), (int) (c[2] * 255)) : ARGB(255, 255, 255, 255);
        }
    }
    (*env)->ReleaseIntArrayElements(env, out, o, 0);
    (*env)->ReleaseIntArrayElements(env, in, p, JNI_ABORT);
}

/* Grey, inverted and blurred copy dodged onto the grey; darker lines for a larger multiplier. color keeps the hue. */
static jintArray sketch(JNIEnv *env, jintArray a, jint w, jint h, jint mult, int color) {
    jint *p = (*env)->GetIntArrayElements(env, a, 0);
    int n = w * h;
    jint *g = malloc(sizeof(jint) * n), *inv = malloc(sizeof(jint) * n);
    for (int i = 0; i < n; i++) { int v = gray(p[i]); g[i] = ARGB(255, v, v, v); inv[i] = ARGB(255, 255 - v, 255 - v, 255 - v); }
    for (int i = 0; i < 3; i++) boxblur(inv, w, h, 3);
    jintArray res = (*env)->NewIntArray(env, n);
    jint *o = malloc(sizeof(jint) * n);
    for (int i = 0; i < n; i++) {
        int v = dodge(R(g[i]), R(inv[i]));
        for (int k = 1; k < (mult < 1 ? 1 : mult); k++) v = v * v / 255;
        o[i] = color ? ARGB(A(p[i]), clamp(R(p[i]) * v / 255 + (255 - v) / 8), clamp(G(p[i]) * v / 255 + (255 - v) / 8),
                            clamp(B(p[i]) * v / 255 + (255 - v) / 8))
                     : ARGB(A(p[i]), v, v, v);
    }
    (*env)->SetIntArrayRegion(env, res, 0, n, o);
    free(o); free(g); free(inv);
    (*env)->ReleaseIntArrayElements(env, a, p, JNI_ABORT);
    return res;
}

JNIEXPORT jintArray JNICALL FN(pencilSketchImage)(JNIEnv *env, jclass cls, jintArray a, jint w, jint h, jint mult) { return sketch(env, a, w, h, mult, 0); }

JNIEXPORT jintArray JNICALL FN(crayonSketchImage)(JNIEnv *env, jclass cls, jintArray a, jint w, jint h, jint mult) { return sketch(env, a, w, h, mult, 1); }
