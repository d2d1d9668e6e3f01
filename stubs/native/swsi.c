/*
 * Stand-in for libSWSI.so, the device SDK's native image engine behind
 * com.valdadex.swsi.core.SWSInative. It does no real registration or stitching: each method
 * works out a plain answer from its inputs, in the array layout that SWSI_core reads.
 * State lives in static variables, as one engine per process.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FMT_NV16 16
#define FMT_NV21 17
#define DEF_W 640               /* picture size used when the caller gives none */
#define DEF_H 480
#define TILE_EVERY 3            /* scan: a tile is saved on every third frame */
#define PROGRESS_STEP 5         /* scan: progress x100 gained per frame */
#define MINIMAP_W 32
#define CELL 8                  /* minimap cell size in pixels, one cell per tile */

static int img_format;          /* picture format set by setImageFormat */
static int magnification;
static int scan_frames;         /* scan frames since the last reset */
static int tile_count;
static int tile_cap;
static int *tile_mags;          /* magnification of each saved tile */
static int minimap_w, minimap_h;
static unsigned char *save_img; /* NV21 of the last image to save */
static int save_len;
static int filled;              /* fill-view state */
static int view_img_w, view_img_h;

/* even value, at least lo */
static int even(int v, int lo)
{
    v &= ~1;
    return v < lo ? lo : v;
}

/* the frame's format when its bytes hold a whole NV21/NV16 picture of w x h, else 0 */
static int frame_format(jsize len, int w, int h)
{
    if (w <= 0 || h <= 0 || (w & 1) || (h & 1))
        return 0;
    if (img_format == FMT_NV21 && len >= (jlong)w * h * 3 / 2)
        return FMT_NV21;
    if (img_format == FMT_NV16 && len >= (jlong)w * h * 2)
        return FMT_NV16;
    return 0;
}

/* Y, U, V of frame pixel (x,y); mid grey outside the frame or for a frame of no usable format */
static void frame_yuv(const unsigned char *f, int fmt, int w, int h, int x, int y, int yuv[3])
{
    int c;
    if (fmt == 0 || x < 0 || y < 0 || x >= w || y >= h) {
        yuv[0] = yuv[1] = yuv[2] = 128;
        return;
    }
    yuv[0] = f[y * w + x];
    if (fmt == FMT_NV21) {      /* V,U pairs, one row per two lines */
        c = w * h + (y / 2) * w + (x & ~1);
        yuv[2] = f[c];
        yuv[1] = f[c + 1];
    } else {                    /* NV16: U,V pairs, one row per line */
        c = w * h + y * w + (x & ~1);
        yuv[1] = f[c];
        yuv[2] = f[c + 1];
    }
}

static int nv21_len(int w, int h)
{
    return w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
}

/* source pixel of output pixel (ox,oy): scaled by step from (offx,offy), or, when rot, taken from
   the frame turned 90 degrees clockwise (h wide, w tall) with the crop starting at (offx,offy) */
static void map_xy(int rot, int step, int offx, int offy, int fh, int ox, int oy, int *x, int *y)
{
    if (rot) {
        *x = offy + oy;
        *y = fh - 1 - (offx + ox);
    } else {
        *x = offx + ox * step;
        *y = offy + oy * step;
    }
}

/* NV21 image of dw x dh filled from the frame; malloc'd, length nv21_len(dw,dh) */
static unsigned char *nv21_from_frame(int dw, int dh, const unsigned char *f, int fmt, int fw,
                                      int fh, int rot, int step, int offx, int offy)
{
    unsigned char *out = malloc(nv21_len(dw, dh));
    int ox, oy, x, y, yuv[3];
    int cw = 2 * ((dw + 1) / 2);
    for (oy = 0; oy < dh; oy++)
        for (ox = 0; ox < dw; ox++) {
            map_xy(rot, step, offx, offy, fh, ox, oy, &x, &y);
            frame_yuv(f, fmt, fw, fh, x, y, yuv);
            out[oy * dw + ox] = (unsigned char)yuv[0];
            if (!(ox & 1) && !(oy & 1)) {
                unsigned char *c = out + dw * dh + (oy / 2) * cw + ox;
                c[0] = (unsigned char)yuv[2];
                c[1] = (unsigned char)yuv[1];
            }
        }
    return out;
}

/* copy of a Java byte[]; a null array counts as empty */
static unsigned char *bytes_of(JNIEnv *env, jbyteArray a, jsize *len)
{
    unsigned char *b;
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    b = malloc(*len > 0 ? *len : 1);
    if (*len > 0)
        (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)b);
    return b;
}

static jbyteArray to_java_bytes(JNIEnv *env, const unsigned char *b, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)b);
    return a;
}

static jintArray to_java_ints(JNIEnv *env, const jint *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

static void drop_tiles(void)
{
    scan_frames = 0;
    tile_count = 0;
    minimap_w = minimap_h = 0;
    free(save_img);
    save_img = NULL;
    save_len = 0;
}

/* count a scan tile; keeps the frame's downscaled copy as the image to save and sizes the minimap */
static void save_tile(const unsigned char *f, jsize len, int w, int h, int count_it, jint *out)
{
    int fmt = frame_format(len, w, h);
    int sw, sh;
    if (w <= 0 || h <= 0) {
        w = DEF_W;
        h = DEF_H;
    }
    sw = even(w / 4, 16);
    sh = even(h / 4, 16);
    free(save_img);
    save_img = nv21_from_frame(sw, sh, f, fmt, w, h, 0, 4, 0, 0);
    save_len = nv21_len(sw, sh);
    out[4] = sh;
    out[5] = sw;
    if (count_it) {
        if (tile_count == tile_cap) {
            tile_cap = tile_cap ? tile_cap * 2 : 16;
            tile_mags = realloc(tile_mags, tile_cap * sizeof(int));
        }
        tile_mags[tile_count++] = magnification;
        minimap_w = MINIMAP_W;
        minimap_h = even(MINIMAP_W * h / w, CELL);
        if (minimap_h > 4 * MINIMAP_W)
            minimap_h = 4 * MINIMAP_W;
        out[2] = minimap_h;
        out[3] = minimap_w;
    }
}

JNIEXPORT void JNICALL Java_com_valdadex_swsi_core_SWSInative_initialize(JNIEnv *env, jclass cls)
{
    drop_tiles();
    free(tile_mags);
    tile_mags = NULL;
    tile_cap = 0;
    img_format = 0;
    magnification = 0;
    filled = 0;
    view_img_w = view_img_h = 0;
}

JNIEXPORT void JNICALL Java_com_valdadex_swsi_core_SWSInative_setImageFormat(JNIEnv *env, jclass cls,
                                                                            jint format)
{
    img_format = format;
}

JNIEXPORT void JNICALL Java_com_valdadex_swsi_core_SWSInative_setScanMagnification(JNIEnv *env,
                                                                                  jclass cls, jint mag)
{
    magnification = mag;
}

JNIEXPORT void JNICALL Java_com_valdadex_swsi_core_SWSInative_zoomConfirmed(JNIEnv *env, jclass cls,
                                                                           jint zoom)
{
    magnification = zoom;
}

JNIEXPORT void JNICALL Java_com_valdadex_swsi_core_SWSInative_resetScanResult(JNIEnv *env, jclass cls)
{
    drop_tiles();
}

JNIEXPORT void JNICALL Java_com_valdadex_swsi_core_SWSInative_resetView(JNIEnv *env, jclass cls)
{
    /* the view image size stays, as SWSI_core keeps its copy of it too */
    filled = 0;
}

/* {progress x100, feedback code, minimapH, minimapW, saveH, saveW}; the 4th argument is the action */
JNIEXPORT jintArray JNICALL Java_com_valdadex_swsi_core_SWSInative_processView0(
    JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jint action)
{
    jint out[6] = {0, 0, 0, 0, 0, 0};
    jsize len;
    unsigned char *f = bytes_of(env, data, &len);
    int progress;

    if (action >= 1 && action <= 3)
        scan_frames++;
    progress = scan_frames * PROGRESS_STEP;
    out[0] = progress > 100 ? 100 : progress;
    switch (action) {
    case 1:                     /* scan new view */
        if ((scan_frames - 1) % TILE_EVERY == 0) {
            out[1] = 3;
            save_tile(f, len, width, height, 1, out);
        } else
            out[1] = 4;
        break;
    case 2:                     /* scan last view, if possible / by force */
    case 3:
        out[1] = 8;
        save_tile(f, len, width, height, 1, out);
        break;
    case 11:                    /* track new view */
        out[1] = 104;
        break;
    case 12:                    /* track last view, if possible / by force */
    case 13:
        out[1] = 109;
        break;
    case 14:                    /* track and capture: a shot, not a scan tile */
        out[1] = 105;
        save_tile(f, len, width, height, 0, out);
        break;
    }
    free(f);
    return to_java_ints(env, out, 6);
}

/* ARGB minimap: one cell per saved tile, the latest one bright */
JNIEXPORT jintArray JNICALL Java_com_valdadex_swsi_core_SWSInative_processView1GetMinimapBitmap(
    JNIEnv *env, jclass cls)
{
    int w = minimap_w, h = minimap_h;
    int cols = w / CELL, cells = (w / CELL) * (h / CELL);
    int n = w * h, x, y, cell, last;
    jint *px;
    jintArray a;

    if (n <= 0)
        return (*env)->NewIntArray(env, 0);
    last = cells > 0 && tile_count > 0 ? (tile_count - 1) % cells : -1;
    px = malloc(n * sizeof(jint));
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            jint c = (jint)0xFF303030;                  /* background */
            cell = (y / CELL) * cols + x / CELL;
            if (x % CELL != 0 && y % CELL != 0 && y / CELL < h / CELL && x / CELL < cols) {
                if (cell == last)
                    c = (jint)0xFFFFEB3B;               /* latest tile */
                else if (cell < tile_count)
                    c = (jint)0xFF4CAF50;               /* earlier tiles */
            }
            px[y * w + x] = c;
        }
    a = to_java_ints(env, px, n);
    free(px);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_valdadex_swsi_core_SWSInative_processView2GetImageToSave(
    JNIEnv *env, jclass cls)
{
    return to_java_bytes(env, save_img, save_len);
}

/* 4-byte little-endian tile count, then per tile its index and magnification (little-endian ints) */
JNIEXPORT jbyteArray JNICALL Java_com_valdadex_swsi_core_SWSInative_recordScanResults(JNIEnv *env,
                                                                                     jclass cls)
{
    int len = 4 + 8 * tile_count, i, k, p = 0;
    unsigned char *b = malloc(len);
    jbyteArray a;
    int vals[2];

    for (k = 0; k < 4; k++)
        b[p++] = (unsigned char)(tile_count >> (8 * k));
    for (i = 0; i < tile_count; i++) {
        vals[0] = i;
        vals[1] = tile_mags[i];
        for (k = 0; k < 8; k++)
            b[p++] = (unsigned char)(vals[k / 4] >> (8 * (k % 4)));
    }
    a = to_java_bytes(env, b, len);
    free(b);
    return a;
}

/* view bounds {top, bottom, left, right}: a centred square filling the view's shorter side */
static void fill_bounds(int vw, int vh, jint *tblr)
{
    int s = vw < vh ? vw : vh;
    if (s < 0)
        s = 0;
    tblr[0] = (vh - s) / 2;
    tblr[1] = tblr[0] + s;
    tblr[2] = (vw - s) / 2;
    tblr[3] = tblr[2] + s;
}

/* width and height from a JPEG's frame header (SOF0-SOF2), walking its segments after SOI; 0 when
   there is none */
static void jpeg_size(const unsigned char *b, jsize len, jint *w, jint *h)
{
    jsize i = 2;
    *w = *h = 0;
    while (i + 8 < len && b[i] == 0xFF) {
        if (b[i + 1] >= 0xC0 && b[i + 1] <= 0xC2) {
            *h = (b[i + 5] << 8) | b[i + 6];
            *w = (b[i + 7] << 8) | b[i + 8];
            return;
        }
        i += 2 + ((b[i + 2] << 8) | b[i + 3]);
    }
}

/* {viewImgHeight, viewImgWidth, top, bottom, left, right}; the last two arguments are the view's
   width and height. The view image is the centre square of the picture. A JPEG picture comes as
   (data, its length, 1), and its size is read from its header. */
JNIEXPORT jintArray JNICALL Java_com_valdadex_swsi_core_SWSInative_detectAffineFromDataIn(
    JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jint viewWidth, jint viewHeight)
{
    jint out[6];
    jsize len;
    unsigned char *f = bytes_of(env, data, &len);
    int w, h, s;

    if (height == 1 && width == len)
        jpeg_size(f, len, &width, &height);
    free(f);
    w = width > 0 ? width : DEF_W;
    h = height > 0 ? height : DEF_H;
    s = even(w < h ? w : h, 2);

    view_img_w = view_img_h = s;
    filled = 1;
    out[0] = view_img_h;
    out[1] = view_img_w;
    fill_bounds(viewWidth, viewHeight, out + 2);
    return to_java_ints(env, out, 6);
}

/* {top, bottom, left, right} for a view of x (width) by y (height): the caller reads indices 0-3 */
JNIEXPORT jintArray JNICALL Java_com_valdadex_swsi_core_SWSInative_detectAffineFromScanInfo(
    JNIEnv *env, jclass cls, jint x, jint y)
{
    jint out[4];
    filled = 1;
    fill_bounds(x, y, out);
    return to_java_ints(env, out, 4);
}

/* NV21 of the picture turned 90 degrees clockwise (height x width); after a fill, its centre crop
   of the view image size */
JNIEXPORT jbyteArray JNICALL Java_com_valdadex_swsi_core_SWSInative_fillFullViewApply(
    JNIEnv *env, jclass cls, jbyteArray info, jint width, jint height)
{
    jsize len;
    unsigned char *f = bytes_of(env, info, &len);
    int fmt = frame_format(len, width, height);
    int w = width > 0 ? width : DEF_W, h = height > 0 ? height : DEF_H;
    int dw = h, dh = w, offx = 0, offy = 0;
    unsigned char *img;
    jbyteArray a;

    if (filled && view_img_w > 0 && view_img_h > 0) {
        dw = view_img_w;
        dh = view_img_h;
        offx = (h - dw) / 2;
        offy = (w - dh) / 2;
    }
    img = nv21_from_frame(dw, dh, f, fmt, w, h, 1, 1, offx, offy);
    a = to_java_bytes(env, img, nv21_len(dw, dh));
    free(img);
    free(f);
    return a;
}

/* ARGB to NV16 (format 16) or NV21 (any other), BT.601; chroma averaged over each block */
JNIEXPORT jbyteArray JNICALL Java_com_valdadex_swsi_core_SWSInative_debugConvertARGBtoYUV(
    JNIEnv *env, jclass cls, jintArray data, jint width, jint height, jint format)
{
    int w = width, h = height, nv16 = format == FMT_NV16;
    int bh = nv16 ? 1 : 2;      /* block height: chroma lines per block */
    int cw = 2 * ((w + 1) / 2);
    int len, x, y, bx, by, n;
    jint *px;
    unsigned char *out;
    jbyteArray a;

    if (w <= 0 || h <= 0 || !data || (*env)->GetArrayLength(env, data) < w * h)
        return (*env)->NewByteArray(env, 0);
    len = w * h + cw * (nv16 ? h : (h + 1) / 2);
    px = malloc(w * h * sizeof(jint));
    (*env)->GetIntArrayRegion(env, data, 0, w * h, px);
    out = malloc(len);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int r = (px[y * w + x] >> 16) & 0xFF, g = (px[y * w + x] >> 8) & 0xFF, b = px[y * w + x] & 0xFF;
            out[y * w + x] = (unsigned char)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
    for (by = 0; by < h; by += bh)
        for (bx = 0; bx < w; bx += 2) {
            int su = 0, sv = 0, u, v;
            unsigned char *c = out + w * h + (by / bh) * cw + bx;
            n = 0;
            for (y = by; y < by + bh && y < h; y++)
                for (x = bx; x < bx + 2 && x < w; x++) {
                    int r = (px[y * w + x] >> 16) & 0xFF, g = (px[y * w + x] >> 8) & 0xFF, b = px[y * w + x] & 0xFF;
                    su += ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    sv += ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    n++;
                }
            u = su / n;
            v = sv / n;
            c[0] = (unsigned char)(nv16 ? u : v);
            c[1] = (unsigned char)(nv16 ? v : u);
        }
    a = to_java_bytes(env, out, len);
    free(out);
    free(px);
    return a;
}
