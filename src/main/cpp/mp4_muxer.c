/* Record.MP4Muxer: raw Annex-B H.265 (+ ADTS AAC) -> MP4, stream copy. */
#include <jni.h>
#include <sys/stat.h>
#include <unistd.h>
#include <libavformat/avformat.h>
#include <libavutil/mathematics.h>

#define MX_ERR_ARGS (-1)   /* null path, missing or empty input */
#define MX_ERR_INPUT (-2)  /* input cannot be opened or has no usable stream */
#define MX_ERR_OUTPUT (-3) /* output cannot be created */
#define MX_ERR_WRITE (-4)  /* writing failed */
#define MX_ERR_EMPTY (-5)  /* no video packet */

typedef struct {
    AVFormatContext *ic;
    AVStream *ist, *ost;
    AVPacket *pkt;
    AVRational tb;  /* unit of next/dur */
    int64_t next;   /* generated timestamp of the pending packet */
    int64_t dur;    /* default packet duration in tb */
    int pending;    /* pkt holds a packet not yet written */
    int done;
} Input;

static int file_nonempty(const char *path)
{
    struct stat st;
    return path && stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

static void read_next(Input *in);

static int open_input(Input *in, const char *path, const char *fmt_name, enum AVMediaType type)
{
    const AVInputFormat *fmt = av_find_input_format(fmt_name);
    int idx;

    if (avformat_open_input(&in->ic, path, fmt, NULL) < 0)
        return MX_ERR_INPUT;
    /* audio that cannot be decoded is still copied, with the rate from its ADTS header */
    if (avformat_find_stream_info(in->ic, NULL) < 0 && type == AVMEDIA_TYPE_VIDEO)
        return MX_ERR_INPUT;
    idx = av_find_best_stream(in->ic, type, -1, -1, NULL, 0);
    if (idx < 0 && in->ic->nb_streams == 1 && in->ic->streams[0]->codecpar->codec_type == type)
        idx = 0; /* a raw file's only stream, passed over while its rate is unknown */
    if (idx < 0)
        return MX_ERR_INPUT;
    in->ist = in->ic->streams[idx];
    if (type == AVMEDIA_TYPE_VIDEO) {
        AVRational fps = in->ist->avg_frame_rate;
        if (fps.num <= 0 || fps.den <= 0 || av_q2d(fps) < 1 || av_q2d(fps) > 120)
            fps = in->ist->r_frame_rate;
        if (fps.num <= 0 || fps.den <= 0 || av_q2d(fps) < 1 || av_q2d(fps) > 120)
            fps = (AVRational){25, 1};
        in->tb = av_inv_q(fps);
        in->dur = 1;
    }
    in->pkt = av_packet_alloc();
    if (!in->pkt)
        return MX_ERR_INPUT;
    if (type == AVMEDIA_TYPE_AUDIO) {
        AVCodecParameters *par = in->ist->codecpar;
        const uint8_t *h;
        if (par->codec_id != AV_CODEC_ID_AAC)
            return MX_ERR_INPUT;
        read_next(in);
        h = in->pending ? in->pkt->data : NULL;
        if (par->sample_rate <= 0 && h && in->pkt->size >= 7 && h[0] == 0xFF && (h[1] & 0xF0) == 0xF0) {
            static const int rates[13] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
            int index = (h[2] >> 2) & 0xF;
            par->sample_rate = index < 13 ? rates[index] : 0;
            av_channel_layout_uninit(&par->ch_layout);
            av_channel_layout_default(&par->ch_layout, ((h[2] & 1) << 2) | (h[3] >> 6));
        }
        if (par->sample_rate <= 0)
            return MX_ERR_INPUT;
        in->tb = (AVRational){1, par->sample_rate};
        in->dur = par->frame_size > 0 ? par->frame_size : 1024;
    }
    return 0;
}

/* Reads the next packet of the chosen stream into in->pkt; sets done at the end. */
static void read_next(Input *in)
{
    while (!in->pending && !in->done) {
        if (av_read_frame(in->ic, in->pkt) < 0) {
            in->done = 1;
        } else if (in->pkt->stream_index != in->ist->index || in->pkt->size <= 0) {
            av_packet_unref(in->pkt);
        } else {
            in->pending = 1;
        }
    }
}

/* Stamps and writes the pending packet. */
static int write_pending(AVFormatContext *oc, Input *in)
{
    int64_t dur = in->dur;
    if (in->ist->codecpar->codec_type == AVMEDIA_TYPE_AUDIO && in->pkt->duration > 0)
        dur = av_rescale_q(in->pkt->duration, in->ist->time_base, in->tb);
    if (dur <= 0)
        dur = in->dur;
    in->pkt->pts = in->pkt->dts = av_rescale_q(in->next, in->tb, in->ost->time_base);
    in->pkt->duration = av_rescale_q(dur, in->tb, in->ost->time_base);
    in->pkt->stream_index = in->ost->index;
    in->pkt->pos = -1;
    in->next += dur;
    in->pending = 0;
    return av_interleaved_write_frame(oc, in->pkt);
}

static void close_input(Input *in)
{
    av_packet_free(&in->pkt);
    avformat_close_input(&in->ic);
}

static int add_stream(AVFormatContext *oc, Input *in)
{
    in->ost = avformat_new_stream(oc, NULL);
    if (!in->ost || avcodec_parameters_copy(in->ost->codecpar, in->ist->codecpar) < 0)
        return -1;
    in->ost->codecpar->codec_tag = in->ist->codecpar->codec_id == AV_CODEC_ID_HEVC
                                   ? MKTAG('h', 'v', 'c', '1') : 0;
    in->ost->time_base = in->tb;
    return 0;
}

static int mux(const char *video, const char *audio, const char *output, int want_audio)
{
    Input v = {0}, a = {0};
    AVFormatContext *oc = NULL;
    int ret = 0, opened = 0, header = 0, nvideo = 0;

    if (!video || !output || !file_nonempty(video) || (want_audio && !file_nonempty(audio)))
        return MX_ERR_ARGS;
    /* inputs are checked before the output is touched */
    if ((ret = open_input(&v, video, "hevc", AVMEDIA_TYPE_VIDEO)) < 0)
        goto end;
    if (want_audio && (ret = open_input(&a, audio, "aac", AVMEDIA_TYPE_AUDIO)) < 0)
        goto end;
    read_next(&v);
    if (!v.pending) {
        ret = MX_ERR_EMPTY;
        goto end;
    }
    if (want_audio && !a.pending) {
        ret = MX_ERR_INPUT;
        goto end;
    }

    ret = MX_ERR_OUTPUT;
    if (avformat_alloc_output_context2(&oc, NULL, "mp4", output) < 0 || !oc)
        goto end;
    if (add_stream(oc, &v) < 0 || (want_audio && add_stream(oc, &a) < 0))
        goto end;
    if (avio_open(&oc->pb, output, AVIO_FLAG_WRITE) < 0)
        goto end;
    opened = 1;
    ret = MX_ERR_WRITE;
    if (avformat_write_header(oc, NULL) < 0)
        goto end;
    header = 1;

    for (;;) {
        Input *next;
        if (v.pending && a.pending)
            next = av_compare_ts(v.next, v.tb, a.next, a.tb) <= 0 ? &v : &a;
        else if (v.pending)
            next = &v;
        else if (a.pending)
            next = &a;
        else
            break;
        if (next == &v)
            nvideo++;
        if (write_pending(oc, next) < 0)
            goto end;
        read_next(next);
    }
    if (av_write_trailer(oc) < 0)
        goto end;
    header = 0;
    ret = nvideo > 0 ? 0 : MX_ERR_EMPTY;
end:
    if (header)
        av_write_trailer(oc);
    if (oc && opened)
        avio_closep(&oc->pb);
    avformat_free_context(oc);
    if (opened && ret < 0)
        unlink(output);
    close_input(&v);
    close_input(&a);
    return ret;
}

static int mux_java(JNIEnv *env, jstring jaudio, jstring jvideo, jstring joutput, int want_audio)
{
    const char *audio = jaudio ? (*env)->GetStringUTFChars(env, jaudio, NULL) : NULL;
    const char *video = jvideo ? (*env)->GetStringUTFChars(env, jvideo, NULL) : NULL;
    const char *output = joutput ? (*env)->GetStringUTFChars(env, joutput, NULL) : NULL;
    int ret = MX_ERR_ARGS;

    if (video && output && (audio || !want_audio))
        ret = mux(video, audio, output, want_audio);
    if (audio)
        (*env)->ReleaseStringUTFChars(env, jaudio, audio);
    if (video)
        (*env)->ReleaseStringUTFChars(env, jvideo, video);
    if (output)
        (*env)->ReleaseStringUTFChars(env, joutput, output);
    return ret;
}

JNIEXPORT jint JNICALL Java_Record_MP4Muxer_muxer(JNIEnv *env, jclass cls,
        jstring audioPath, jstring videoPath, jstring outputPath)
{
    (void)cls;
    return mux_java(env, audioPath, videoPath, outputPath, 1);
}

JNIEXPORT jint JNICALL Java_Record_MP4Muxer_muxerOnlyVideo(JNIEnv *env, jclass cls,
        jstring videoPath, jstring outputPath)
{
    (void)cls;
    return mux_java(env, NULL, videoPath, outputPath, 0);
}
