/* ffmpeg.StreamDecoder: H.264/H.265 access units -> ARGB Bitmaps. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libavutil/mem.h>
#include <libswscale/swscale.h>

#define SD_ERR_NO_DECODER (-1)
#define SD_ERR_ARGS (-2)
#define SD_ERR_DECODE (-3)
#define SD_ERR_NOMEM (-4)
#define SD_ERR_JAVA (-5)

typedef struct {
    int w, h;
    uint32_t *px;
} Picture;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *g_ctx;
static AVFrame *g_frame;
static AVPacket *g_pkt;
static struct SwsContext *g_sws;
static int g_width, g_height;
static long g_count;

static void free_decoder(void)
{
    avcodec_free_context(&g_ctx);
    av_frame_free(&g_frame);
    av_packet_free(&g_pkt);
    sws_freeContext(g_sws);
    g_sws = NULL;
    g_width = g_height = 0;
    g_count = 0;
}

JNIEXPORT jint JNICALL Java_ffmpeg_StreamDecoder_UninitDecoder(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    free_decoder();
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* codec: 0 = H.264, 1 = H.265; the other arguments are unused hints. */
JNIEXPORT jint JNICALL Java_ffmpeg_StreamDecoder_InitDecoder(JNIEnv *env, jclass cls,
        jint codec, jint useTcp, jint width, jint height)
{
    const AVCodec *dec;
    int ret = 0;
    (void)env; (void)cls; (void)useTcp; (void)width; (void)height;

    pthread_mutex_lock(&g_lock);
    free_decoder();
    dec = avcodec_find_decoder(codec == 1 ? AV_CODEC_ID_HEVC
                               : codec == 0 ? AV_CODEC_ID_H264 : AV_CODEC_ID_NONE);
    if (!dec) {
        ret = SD_ERR_NO_DECODER;
        goto out;
    }
    g_ctx = avcodec_alloc_context3(dec);
    g_frame = av_frame_alloc();
    g_pkt = av_packet_alloc();
    if (!g_ctx || !g_frame || !g_pkt) {
        ret = SD_ERR_NOMEM;
        goto out;
    }
    /* slice threads add no delay, unlike frame threads */
    g_ctx->thread_type = FF_THREAD_SLICE;
    g_ctx->thread_count = 0;
    if (avcodec_open2(g_ctx, dec, NULL) < 0)
        ret = SD_ERR_NO_DECODER;
out:
    if (ret < 0)
        free_decoder();
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/* Converts g_frame to a new ARGB buffer; 0 on success. */
static int convert_frame(Picture *pic)
{
    int w = g_frame->width, h = g_frame->height;
    uint8_t *dst[4] = {0};
    int dst_stride[4] = {0};

    if (w <= 0 || h <= 0)
        return -1;
    g_sws = sws_getCachedContext(g_sws, w, h, (enum AVPixelFormat)g_frame->format,
                                 w, h, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
    if (!g_sws)
        return -1;
    pic->px = av_malloc((size_t)w * h * 4);
    if (!pic->px)
        return -1;
    dst[0] = (uint8_t *)pic->px;
    dst_stride[0] = w * 4;
    sws_scale(g_sws, (const uint8_t *const *)g_frame->data, g_frame->linesize, 0, h,
              dst, dst_stride);
    pic->w = w;
    pic->h = h;
    return 0;
}

/* Decodes under the lock into *out (caller frees); returns picture count or error. */
static int decode_locked(const uint8_t *data, int len, Picture **out, int *n_out)
{
    Picture *pics = NULL;
    int n = 0, cap = 0, ret, err = 0;

    if (!g_ctx)
        return SD_ERR_NO_DECODER;
    g_pkt->data = (uint8_t *)data;
    g_pkt->size = len;
    ret = avcodec_send_packet(g_ctx, g_pkt);
    g_pkt->data = NULL;
    g_pkt->size = 0;
    if (ret < 0 && ret != AVERROR(EAGAIN))
        err = SD_ERR_DECODE;

    for (;;) {
        ret = avcodec_receive_frame(g_ctx, g_frame);
        if (ret < 0)
            break;
        if (n == cap) {
            Picture *p = realloc(pics, sizeof(*pics) * (cap ? cap * 2 : 2));
            if (!p) {
                err = SD_ERR_NOMEM;
                av_frame_unref(g_frame);
                break;
            }
            pics = p;
            cap = cap ? cap * 2 : 2;
        }
        if (convert_frame(&pics[n]) == 0) {
            n++;
            g_count++;
            g_width = g_frame->width;
            g_height = g_frame->height;
        } else {
            err = SD_ERR_NOMEM;
        }
        av_frame_unref(g_frame);
    }
    *out = pics;
    *n_out = n;
    return n > 0 ? n : err;
}

JNIEXPORT jint JNICALL Java_ffmpeg_StreamDecoder_DecoderNal(JNIEnv *env, jclass cls,
        jbyteArray in, jobject helper, jint nalLen, jintArray info)
{
    Picture *pics = NULL;
    int n = 0, i, ret, delivered = 0;
    jint len, vals[4];
    jbyte *buf;
    (void)cls;

    if (!in || nalLen <= 0)
        return SD_ERR_ARGS;
    len = (*env)->GetArrayLength(env, in);
    if (nalLen < len)
        len = nalLen;
    /* copy with padding: libavcodec may read past the end */
    buf = av_mallocz((size_t)len + AV_INPUT_BUFFER_PADDING_SIZE);
    if (!buf)
        return SD_ERR_NOMEM;
    (*env)->GetByteArrayRegion(env, in, 0, len, buf);

    pthread_mutex_lock(&g_lock);
    ret = decode_locked((const uint8_t *)buf, len, &pics, &n);
    vals[0] = g_width;
    vals[1] = g_height;
    vals[2] = (jint)g_count;
    vals[3] = 0;
    pthread_mutex_unlock(&g_lock);
    av_free(buf);

    if (info) {
        jint m = (*env)->GetArrayLength(env, info);
        (*env)->SetIntArrayRegion(env, info, 0, m < 4 ? m : 4, vals);
    }

    /* Java calls happen outside the lock, so callbacks may re-enter. */
    if (n > 0 && helper) {
        jclass bmp_cls = (*env)->FindClass(env, "android/graphics/Bitmap");
        jclass cfg_cls = bmp_cls ? (*env)->FindClass(env, "android/graphics/Bitmap$Config") : NULL;
        jmethodID create = NULL, on_recv = NULL;
        jfieldID argb = NULL;
        jobject cfg = NULL;
        jclass helper_cls = NULL;

        if (cfg_cls)
            create = (*env)->GetStaticMethodID(env, bmp_cls, "createBitmap",
                    "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
        if (create)
            argb = (*env)->GetStaticFieldID(env, cfg_cls, "ARGB_8888",
                    "Landroid/graphics/Bitmap$Config;");
        if (argb)
            cfg = (*env)->GetStaticObjectField(env, cfg_cls, argb);
        if (cfg) {
            helper_cls = (*env)->GetObjectClass(env, helper);
            on_recv = (*env)->GetMethodID(env, helper_cls, "onReceived",
                                          "(Landroid/graphics/Bitmap;)V");
        }
        for (i = 0; i < n && on_recv && !(*env)->ExceptionCheck(env); i++) {
            jint count = pics[i].w * pics[i].h;
            jintArray arr = (*env)->NewIntArray(env, count);
            jobject bmp;
            if (!arr)
                break;
            (*env)->SetIntArrayRegion(env, arr, 0, count, (const jint *)pics[i].px);
            bmp = (*env)->CallStaticObjectMethod(env, bmp_cls, create, arr,
                                                 pics[i].w, pics[i].h, cfg);
            (*env)->DeleteLocalRef(env, arr);
            if ((*env)->ExceptionCheck(env))
                break;
            (*env)->CallVoidMethod(env, helper, on_recv, bmp);
            if (!(*env)->ExceptionCheck(env))
                delivered++;
            if (bmp)
                (*env)->DeleteLocalRef(env, bmp);
        }
        /* a pending exception (missing class/method or thrown by Java) stays pending */
        if ((*env)->ExceptionCheck(env) || !on_recv)
            ret = SD_ERR_JAVA;
        else
            ret = delivered;
        if (helper_cls)
            (*env)->DeleteLocalRef(env, helper_cls);
        if (cfg)
            (*env)->DeleteLocalRef(env, cfg);
        if (cfg_cls)
            (*env)->DeleteLocalRef(env, cfg_cls);
        if (bmp_cls)
            (*env)->DeleteLocalRef(env, bmp_cls);
    }
    for (i = 0; i < n; i++)
        av_free(pics[i].px);
    free(pics);
    return ret;
}
