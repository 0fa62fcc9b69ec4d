/* decoder.AACDecoder: G.711 / AAC (ADTS) / G.726 -> interleaved s16le PCM. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libavutil/mem.h>
#include <libavutil/samplefmt.h>

typedef struct {
    AVCodecContext *ctx;
    AVCodecParserContext *parser; /* only for codecs with a parser (AAC) */
    AVPacket *pkt;
    AVFrame *frame;
} Voice;

static void voice_free(Voice *v)
{
    if (!v)
        return;
    if (v->parser)
        av_parser_close(v->parser);
    avcodec_free_context(&v->ctx);
    av_packet_free(&v->pkt);
    av_frame_free(&v->frame);
    av_free(v);
}

JNIEXPORT jlong JNICALL Java_decoder_AACDecoder_nativeCreate(JNIEnv *env, jclass cls,
        jint codecId, jint sampleRate, jint channels, jint bitRate)
{
    const AVCodec *dec;
    Voice *v;
    (void)env; (void)cls;

    dec = avcodec_find_decoder((enum AVCodecID)codecId);
    if (codecId <= 0 || !dec || dec->type != AVMEDIA_TYPE_AUDIO)
        return 0;
    v = av_mallocz(sizeof(*v));
    if (!v)
        return 0;
    v->ctx = avcodec_alloc_context3(dec);
    v->pkt = av_packet_alloc();
    v->frame = av_frame_alloc();
    if (!v->ctx || !v->pkt || !v->frame)
        goto fail;
    if (sampleRate <= 0)
        sampleRate = codecId == AV_CODEC_ID_AAC ? 44100 : 8000;
    if (channels <= 0 || channels > 8)
        channels = 1;
    if (codecId == AV_CODEC_ID_ADPCM_G726)
        channels = 1; /* the G.726 decoder is mono only */
    v->ctx->sample_rate = sampleRate;
    av_channel_layout_default(&v->ctx->ch_layout, channels);
    if (codecId == AV_CODEC_ID_ADPCM_G726) {
        /* bits per sample: bit rate / sample rate, or the value itself if 2..5 */
        int bits = bitRate >= 2 && bitRate <= 5 ? bitRate
                 : bitRate >= 1000 ? bitRate / sampleRate : 2;
        v->ctx->bits_per_coded_sample = bits < 2 ? 2 : bits > 5 ? 5 : bits;
    } else if (bitRate > 0) {
        v->ctx->bit_rate = bitRate;
    }
    if (avcodec_open2(v->ctx, dec, NULL) < 0)
        goto fail;
    v->parser = av_parser_init(dec->id);
    return (jlong)(intptr_t)v;
fail:
    voice_free(v);
    return 0;
}

/* Appends frame (s16 from G.711 and G.726, planar float from AAC) as interleaved s16; returns
   bytes written. */
static int put_s16(const AVFrame *f, uint8_t *out, int room)
{
    enum AVSampleFormat fmt = (enum AVSampleFormat)f->format;
    int planar = av_sample_fmt_is_planar(fmt);
    int bps = av_get_bytes_per_sample(fmt);
    int ch = f->ch_layout.nb_channels;
    int n = f->nb_samples, i, c, pos = 0;

    if (ch <= 0 || bps <= 0)
        return 0;
    if (n > room / (2 * ch))
        n = room / (2 * ch);
    for (i = 0; i < n; i++) {
        for (c = 0; c < ch; c++) {
            const uint8_t *p = planar ? f->extended_data[c] + (size_t)i * bps
                                      : f->extended_data[0] + ((size_t)i * ch + c) * bps;
            int32_t s;
            if (av_get_packed_sample_fmt(fmt) == AV_SAMPLE_FMT_S16) {
                int16_t x;
                memcpy(&x, p, 2);
                s = x;
            } else {
                float x;
                memcpy(&x, p, 4);
                x *= 32768.0f;
                s = x >= 32767.0f ? 32767 : x <= -32768.0f ? -32768 : (int32_t)(x < 0 ? x - 0.5f : x + 0.5f);
            }
            out[pos++] = (uint8_t)(s & 0xff);
            out[pos++] = (uint8_t)((s >> 8) & 0xff);
        }
    }
    return pos;
}

/* Sends one packet and drains the frames; returns 0 or a negative error. */
static int decode_packet(Voice *v, const uint8_t *data, int size, uint8_t *out, int cap, int *pos)
{
    int ret;
    v->pkt->data = (uint8_t *)data;
    v->pkt->size = size;
    ret = avcodec_send_packet(v->ctx, v->pkt);
    v->pkt->data = NULL;
    v->pkt->size = 0;
    if (ret < 0)
        return ret;
    while ((ret = avcodec_receive_frame(v->ctx, v->frame)) >= 0) {
        *pos += put_s16(v->frame, out + *pos, cap - *pos);
        av_frame_unref(v->frame);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

JNIEXPORT jint JNICALL Java_decoder_AACDecoder_nativeDecode(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray in, jint offset, jint length, jbyteArray out, jintArray outLen)
{
    Voice *v = (Voice *)(intptr_t)handle;
    jint result;
    int cap, pos = 0, err = 0, failed = 0;
    uint8_t *src = NULL, *dst = NULL;
    (void)cls;

    if (!v || !in || !out || offset < 0 || length <= 0
            || offset > (*env)->GetArrayLength(env, in) - length)
        return -1;
    cap = (*env)->GetArrayLength(env, out);
    src = av_mallocz((size_t)length + AV_INPUT_BUFFER_PADDING_SIZE);
    dst = av_malloc(cap > 0 ? cap : 1);
    if (!src || !dst) {
        err = -2;
        goto done;
    }
    (*env)->GetByteArrayRegion(env, in, offset, length, (jbyte *)src);

    if (v->parser) {
        const uint8_t *p = src;
        int left = length;
        while (left > 0) {
            uint8_t *frame = NULL;
            int frame_size = 0;
            int used = av_parser_parse2(v->parser, v->ctx, &frame, &frame_size, p, left,
                                        AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            if (used < 0 || (used == 0 && frame_size == 0))
                break;
            p += used;
            left -= used;
            if (frame_size > 0 && decode_packet(v, frame, frame_size, dst, cap, &pos) < 0)
                failed = 1;
        }
    } else if (decode_packet(v, src, length, dst, cap, &pos) < 0) {
        failed = 1;
    }
    if (pos > 0)
        (*env)->SetByteArrayRegion(env, out, 0, pos, (const jbyte *)dst);
done:
    av_free(src);
    av_free(dst);
    result = err ? err : pos == 0 && failed ? -3 : pos;
    (*env)->SetIntArrayRegion(env, outLen, 0, 1, &pos);
    return result;
}

JNIEXPORT void JNICALL Java_decoder_AACDecoder_nativeClose(JNIEnv *env, jclass cls, jlong handle)
{
    (void)env; (void)cls;
    voice_free((Voice *)(intptr_t)handle);
}
