/*
 * Stand-in for libandroidsdk-native.so, the native OMX media engine behind
 * com.akamai.media.NativeMediaPlayerHelper. It decodes nothing: it queues the TS segments it is
 * given, reads their PES timestamps, the SPS of the H.264 stream and the ADTS header of the AAC
 * stream, and plays the queue on a wall clock in a thread of its own, calling back the helper as
 * a player would: the stream properties when the first segment starts, buffering when the queue
 * runs dry before the last segment, and playback finished after it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define JNI_NM(type, name) JNIEXPORT type JNICALL Java_com_akamai_media_NativeMediaPlayerHelper_##name
#define MAX_SEGMENTS 64

struct segment { char *name; double duration; int bitrate, last; };
struct props { int width, height, fps, channels, sample_rate; };

static JavaVM *vm;
static jobject helper;
static jmethodID on_video, on_audio, on_start_buffering, on_end_buffering, on_finished;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int running, playing, surface, buffering, started, finished, last_bitrate;
static struct segment queue[MAX_SEGMENTS];
static int queued;
static struct props first_props;
static double clock_base, played, position; /* seconds */

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* ------------------------------------------------------------ stream inspection */

struct bits { const unsigned char *p; int len, pos; };
static int bit(struct bits *b) {
    int v = b->pos / 8 < b->len ? (b->p[b->pos / 8] >> (7 - b->pos % 8)) & 1 : 0;
    b->pos++;
    return v;
}
static int u(struct bits *b, int n) { int v = 0; while (n--) v = (v << 1) | bit(b); return v; }
static int ue(struct bits *b) { int z = 0; while (!bit(b) && z < 32) z++; return (1 << z) - 1 + u(b, z); }
static int se(struct bits *b) { int v = ue(b); return v & 1 ? (v + 1) / 2 : -(v / 2); }

/* Reads width and height from an SPS (the bytes after its NAL header, emulation bytes removed). */
static void parse_sps(const unsigned char *sps, int len, struct props *out) {
    struct bits b = {sps, len, 0};
    int profile = u(&b, 8), chroma = 1;
    u(&b, 16);
    ue(&b);
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
            || profile == 86 || profile == 118 || profile == 128) {
        if ((chroma = ue(&b)) == 3) bit(&b);
        ue(&b);
        ue(&b);
        bit(&b);
        if (bit(&b))
            for (int i = 0; i < (chroma == 3 ? 12 : 8); i++)
                if (bit(&b))
                    for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                        next = (last + se(&b) + 256) % 256;
                        last = next ? next : last;
                    }
    }
    ue(&b);
    int poc_type = ue(&b);
    if (poc_type == 0) ue(&b);
    else if (poc_type == 1) {
        bit(&b);
        se(&b);
        se(&b);
        for (int n = ue(&b); n > 0; n--) se(&b);
    }
    ue(&b);
    bit(&b);
    int mbs_w = ue(&b) + 1, map_h = ue(&b) + 1, frame_mbs_only = bit(&b);
    if (!frame_mbs_only) bit(&b);
    bit(&b);
    int crop_l = 0, crop_r = 0, crop_t = 0, crop_b = 0;
    if (bit(&b)) { crop_l = ue(&b); crop_r = ue(&b); crop_t = ue(&b); crop_b = ue(&b); }
    int unit_x = chroma == 3 ? 1 : 2, unit_y = (chroma == 1 ? 2 : 1) * (2 - frame_mbs_only);
    out->width = mbs_w * 16 - (crop_l + crop_r) * unit_x;
    out->height = (2 - frame_mbs_only) * map_h * 16 - (crop_t + crop_b) * unit_y;
}

/* Looks through a PES payload for an SPS NAL unit and an ADTS header. */
static void inspect_payload(const unsigned char *p, int len, struct props *out) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    for (int i = 0; i + 7 < len; i++) {
        if (out->width == 0 && p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1 && (p[i + 3] & 0x1F) == 7) {
            unsigned char rbsp[256];
            int n = 0;
            for (int j = i + 4; j < len && n < (int)sizeof rbsp; j++) {
                if (j + 2 < len && p[j] == 0 && p[j + 1] == 0 && p[j + 2] == 3) {
                    rbsp[n++] = 0;
                    rbsp[n++] = 0;
                    j += 2;
                } else rbsp[n++] = p[j];
            }
            parse_sps(rbsp, n, out);
        }
        if (out->channels == 0 && p[i] == 0xFF && (p[i + 1] & 0xF6) == 0xF0 && ((p[i + 2] >> 2) & 0xF) < 13) {
            out->sample_rate = rates[(p[i + 2] >> 2) & 0xF];
            out->channels = ((p[i + 2] & 1) << 2) | (p[i + 3] >> 6);
        }
    }
}

/* Walks the TS packets: PES timestamp span and, for the first segment, the stream properties. */
static int inspect_segment(const unsigned char *data, int len, double *duration, struct props *props) {
    long long first = -1, last = -1;
    int packets = 0;
    for (int i = 0; i + 188 <= len && data[i] == 0x47; i += 188, packets++) {
        const unsigned char *p = data + i;
        int off = 4 + ((p[3] & 0x20) ? 1 + p[4] : 0);
        if (!(p[3] & 0x10) || off >= 188) continue;
        if ((p[1] & 0x40) && off + 14 <= 188 && p[off] == 0 && p[off + 1] == 0 && p[off + 2] == 1) {
            const unsigned char *t = p + off + 9;
            if (p[off + 7] & 0x80) {
                long long pts = ((long long)(t[0] & 0x0E) << 29) | (t[1] << 22) | ((t[2] & 0xFE) << 14) | (t[3] << 7) | (t[4] >> 1);
                if (first < 0 || pts < first) first = pts;
                if (pts > last) last = pts;
            }
            off += 9 + p[off + 8];
        }
        if (props != NULL && off < 188) inspect_payload(p + off, 188 - off, props);
    }
    *duration = last > first ? (last - first) / 90000.0 : 0;
    return packets > 0;
}

/* ------------------------------------------------------------ player thread */

static void drop_first(void) {
    played += queue[0].duration;
    free(queue[0].name);
    memmove(queue, queue + 1, --queued * sizeof queue[0]);
}

static void *player(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    while (running) {
        int event = 0, last = 0;
        struct props props;
        pthread_mutex_lock(&lock);
        if (playing && !finished) {
            if (queued > 0 && !started) {
                started = 1;
                clock_base = now() - played;
                props = first_props;
                event = 1;
            } else if (queued > 0 && buffering) {
                buffering = 0;
                clock_base = now() - position;
                event = 3;
            }
            if (started && !buffering) position = now() - clock_base;
            while (queued > 0 && position >= played + queue[0].duration) {
                last = queue[0].last;
                drop_first();
            }
            if (last) {
                finished = 1;
                event = 4;
            } else if (started && queued == 0 && !buffering && event == 0) {
                buffering = 1;
                position = played;
                event = 2;
            }
        }
        pthread_mutex_unlock(&lock);
        if (helper != NULL && event == 1) {
            (*env)->CallIntMethod(env, helper, on_video, props.width, props.height, props.fps, last_bitrate);
            (*env)->CallIntMethod(env, helper, on_audio, props.channels, props.sample_rate, 16);
        } else if (helper != NULL && event) {
            (*env)->CallIntMethod(env, helper, event == 2 ? on_start_buffering : event == 3 ? on_end_buffering : on_finished);
        }
        usleep(20000);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* ------------------------------------------------------------ natives */

JNI_NM(void, initEventCallbacks)(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (helper != NULL) (*env)->DeleteGlobalRef(env, helper);
    helper = (*env)->NewGlobalRef(env, thiz);
    on_video = (*env)->GetMethodID(env, cls, "onVideoPropertiesChange", "(IIII)I");
    on_audio = (*env)->GetMethodID(env, cls, "onAudioPropertiesChange", "(III)I");
    on_start_buffering = (*env)->GetMethodID(env, cls, "onStartBuffering", "()I");
    on_end_buffering = (*env)->GetMethodID(env, cls, "onEndBuffering", "()I");
    on_finished = (*env)->GetMethodID(env, cls, "onPlaybackFinished", "()I");
}

JNI_NM(jboolean, initNativeEngine)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }

JNI_NM(void, setSurface)(JNIEnv *env, jobject thiz, jobject s) { surface = s != NULL; }

JNI_NM(jboolean, createStreamingMediaPlayer)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (!running) {
        running = 1;
        playing = started = buffering = finished = 0;
        played = position = 0;
        memset(&first_props, 0, sizeof first_props);
        pthread_create(&thread, NULL, player, NULL);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* isDiscontinuity, isFormatChange, bitrate, isLastSegment and the segment position, as the helper passes them. */
JNI_NM(jboolean, enqueueBuffer)(JNIEnv *env, jobject thiz, jstring jname, jbyteArray jdata, jboolean discontinuity,
        jboolean format_change, jint bitrate, jboolean last, jint segment_position) {
    jsize len = (*env)->GetArrayLength(env, jdata);
    jbyte *data = (*env)->GetByteArrayElements(env, jdata, NULL);
    double duration;
    int ok;
    pthread_mutex_lock(&lock);
    ok = queued < MAX_SEGMENTS
            && inspect_segment((const unsigned char *)data, len, &duration, started || queued ? NULL : &first_props);
    if (ok) {
        const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
        queue[queued].name = strdup(name);
        queue[queued].duration = duration;
        queue[queued].bitrate = last_bitrate = bitrate;
        queue[queued++].last = last;
        finished = 0;
        (*env)->ReleaseStringUTFChars(env, jname, name);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, jdata, data, JNI_ABORT);
    return ok;
}

JNI_NM(jint, getBufferInQueue)(JNIEnv *env, jobject thiz) { return queued; }

JNI_NM(void, setPlayingPauseState)(JNIEnv *env, jobject thiz, jboolean play) {
    pthread_mutex_lock(&lock);
    if (play && !playing && started) clock_base = now() - position;
    playing = play;
    pthread_mutex_unlock(&lock);
}

JNI_NM(jlong, getTimePosition)(JNIEnv *env, jobject thiz) { return (jlong)(position * 1000); }

JNI_NM(void, clearBuffer)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    playing = 0;
    while (queued > 0) drop_first();
    pthread_mutex_unlock(&lock);
}

JNI_NM(jint, getBitrateOfLastSegmentPushed)(JNIEnv *env, jobject thiz) { return last_bitrate; }
JNI_NM(jboolean, isRebuffering)(JNIEnv *env, jobject thiz) { return buffering; }

JNI_NM(jint, getCurrentPosition)(JNIEnv *env, jobject thiz, jobject info) {
    jclass cls = (*env)->GetObjectClass(env, info);
    int result = -1;
    pthread_mutex_lock(&lock);
    if (queued > 0) {
        (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "path", "Ljava/lang/String;"),
                (*env)->NewStringUTF(env, queue[0].name));
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "offset", "I"), (int)(position - played));
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNI_NM(jboolean, isAudioOnly)(JNIEnv *env, jobject thiz) { return !surface; }
JNI_NM(jboolean, isSurfaceAvailable)(JNIEnv *env, jobject thiz) { return surface; }

JNI_NM(void, releasePlayer)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int was_running = running;
    running = 0;
    pthread_mutex_unlock(&lock);
    if (was_running) pthread_join(thread, NULL);
    pthread_mutex_lock(&lock);
    while (queued > 0) drop_first();
    pthread_mutex_unlock(&lock);
}

JNI_NM(void, shutdownNativeMediaEngine)(JNIEnv *env, jobject thiz) {
    if (helper != NULL) (*env)->DeleteGlobalRef(env, helper);
    helper = NULL;
}
