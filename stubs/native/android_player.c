/*
 * Stand-in for libandroid_player.so, the native part of the player SDK: the software HLS player
 * behind com.akamai.media.PlayerRenderer and the segment queue and local RTSP server behind
 * com.akamai.media.hls.NativeHelper. It decodes, renders and serves nothing.
 *
 * PlayerRenderer: a state machine. initPlayerEngine reads the playlist of an http URL (a master
 * playlist gives the bitrates and video size, its first variant the duration; no ENDLIST is live,
 * duration 0) and plays from a wall clock; other schemes or an HTTP error end in the error state.
 * NativeHelper: queues the TS segments it is given with their PES timestamps and plays them on a
 * wall clock from startServer, so queue size, current segment, last PTS and finished are real.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define JNI_PR(type, name) JNIEXPORT type JNICALL Java_com_akamai_media_PlayerRenderer_##name
#define JNI_NH(type, name) JNIEXPORT type JNICALL Java_com_akamai_media_hls_NativeHelper_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* A clock that can be paused: seconds run since it was started, less the paused time. */
struct clock { double start, paused_at, paused_for; int paused; };

static void clock_start(struct clock *c) { c->start = now(); c->paused_for = 0; c->paused = 0; }
static double clock_read(const struct clock *c) {
    return (c->paused ? c->paused_at : now()) - c->start - c->paused_for;
}
static void clock_pause(struct clock *c, int pause) {
    if (pause && !c->paused) c->paused_at = now();
    if (!pause && c->paused) c->paused_for += now() - c->paused_at;
    c->paused = pause;
}

/* ---------------------------------------------------------------- PlayerRenderer */

enum { IDLE, PLAYING, ERROR };
#define MAX_BITRATES 16

static int state = IDLE, fullscreen, audio_only, video_w, video_h, surface_w, surface_h;
static int duration, bitrates[MAX_BITRATES], bitrate_count, bitrate_index, max_bitrate;
static int last_error, last_http_error, bytes_loaded, switches_up, switches_down;
static double start_position;
static struct clock play_clock;
static char user_agent[256] = "", server_host[256] = "", protocol[8] = "";

/* GETs an http URL; returns the status (-1 without an answer) and the body, to be freed. */
static int http_get(const char *url, char **body) {
    char host[256], port[8] = "80", *colon;
    const char *rest = url + 7, *path = strchr(rest, '/');
    size_t host_len = path ? (size_t)(path - rest) : strlen(rest);
    struct addrinfo hints = {0}, *ai;
    int fd, status = -1;
    *body = NULL;
    if (strncmp(url, "http://", 7) != 0 || host_len >= sizeof host) return -1;
    memcpy(host, rest, host_len);
    host[host_len] = 0;
    if ((colon = strchr(host, ':')) != NULL) {
        snprintf(port, sizeof port, "%s", colon + 1);
        *colon = 0;
    }
    snprintf(server_host, sizeof server_host, "%s", host);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0) return -1;
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
        size_t len = 0, cap = 65536;
        ssize_t n;
        char *buf = malloc(cap + 1), *start;
        dprintf(fd, "GET %s HTTP/1.0\r\nHost: %s\r\nUser-Agent: %s\r\n\r\n", path ? path : "/", host, user_agent);
        while ((n = read(fd, buf + len, cap - len)) > 0) {
            len += n;
            if (len == cap) buf = realloc(buf, (cap *= 2) + 1);
        }
        buf[len] = 0;
        bytes_loaded += len;
        if (sscanf(buf, "HTTP/%*s %d", &status) == 1 && (start = strstr(buf, "\r\n\r\n")) != NULL) {
            *body = strdup(start + 4);
        }
        free(buf);
    }
    if (fd >= 0) close(fd);
    freeaddrinfo(ai);
    return status;
}

/* Reads the playlist at url; a master playlist is followed to its first variant. */
static int read_playlist(const char *url, int depth) {
    char *body, *line, *save, *variant = NULL;
    int status = http_get(url, &body), w, h, bandwidth, ended = 0;
    double total = 0;
    if (status != 200 || body == NULL) {
        free(body);
        return status;
    }
    for (line = strtok_r(body, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        char *attr;
        if (strncmp(line, "#EXTINF:", 8) == 0) total += atof(line + 8);
        else if (strncmp(line, "#EXT-X-ENDLIST", 14) == 0) ended = 1;
        else if (strncmp(line, "#EXT-X-STREAM-INF:", 18) == 0) {
            if ((attr = strstr(line, "BANDWIDTH=")) && sscanf(attr + 10, "%d", &bandwidth) == 1
                    && bitrate_count < MAX_BITRATES)
                bitrates[bitrate_count++] = bandwidth;
            if (bitrate_count == 1 && (attr = strstr(line, "RESOLUTION=")) && sscanf(attr + 11, "%dx%d", &w, &h) == 2) {
                video_w = w;
                video_h = h;
            }
        } else if (line[0] != '#' && bitrate_count > 0 && variant == NULL) {
            variant = strdup(line);
        }
    }
    free(body);
    if (variant != NULL && depth == 0) {
        char next[2048];
        const char *slash = strrchr(url, '/');
        if (strncmp(variant, "http", 4) == 0) snprintf(next, sizeof next, "%s", variant);
        else snprintf(next, sizeof next, "%.*s/%s", (int)(slash - url), url, variant);
        free(variant);
        return read_playlist(next, 1);
    }
    free(variant);
    duration = ended ? (int)(total + 0.5) : 0;
    return status;
}

JNI_PR(jint, initPlayerEngine)(JNIEnv *env, jobject thiz, jint width, jint height, jstring jurl, jint start_time) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    int status = -1, is_http = strncmp(url, "http://", 7) == 0, is_https = strncmp(url, "https://", 8) == 0;
    pthread_mutex_lock(&lock);
    bitrate_count = bitrate_index = duration = video_w = video_h = last_error = last_http_error = 0;
    snprintf(protocol, sizeof protocol, "%s", is_https ? "https" : "http");
    if (is_http) status = read_playlist(url, 0);
    if (is_https) status = 200; /* no TLS here: read as a live stream of unknown length */
    if (status != 200) {
        state = ERROR;
        last_error = is_http || is_https ? 2 : 4;
        last_http_error = status > 0 ? status : 0;
    } else {
        state = PLAYING;
        audio_only = width == 0 || height == 0;
        if (video_w == 0 && !audio_only) {
            video_w = width;
            video_h = height;
        }
        start_position = start_time > 0 ? start_time : 0;
        clock_start(&play_clock);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return state == PLAYING ? 0 : -1;
}

static double position(void) {
    double t = state == PLAYING ? start_position + clock_read(&play_clock) : 0;
    return duration > 0 && t > duration ? duration : t;
}

JNI_PR(void, terminatePlayerEngine)(JNIEnv *env, jobject thiz) { state = IDLE; play_clock.paused = 0; }
JNI_PR(jint, renderFrame)(JNIEnv *env, jobject thiz) { return 0; }
JNI_PR(void, togglePauseCommand)(JNIEnv *env, jobject thiz) {
    if (state == PLAYING) clock_pause(&play_clock, !play_clock.paused);
}
JNI_PR(jboolean, isError)(JNIEnv *env, jobject thiz) { return state == ERROR; }
JNI_PR(jboolean, isPaused)(JNIEnv *env, jobject thiz) { return state == PLAYING && play_clock.paused; }
JNI_PR(jboolean, isPlaying)(JNIEnv *env, jobject thiz) { return state == PLAYING; }
JNI_PR(jboolean, isFinished)(JNIEnv *env, jobject thiz) { return state == PLAYING && duration > 0 && position() >= duration; }
JNI_PR(jboolean, isRebuffering)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNI_PR(jboolean, isLive)(JNIEnv *env, jobject thiz) { return state == PLAYING && duration == 0; }
JNI_PR(jboolean, isSeeking)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNI_PR(jdouble, getTimePosition)(JNIEnv *env, jobject thiz) { return position(); }
JNI_PR(jint, getDuration)(JNIEnv *env, jobject thiz) { return duration; }
/* The time is in seconds; a negative one is an offset back from the live edge, which plays on. */
JNI_PR(void, seek)(JNIEnv *env, jobject thiz, jint seconds, jint mode) {
    int paused = play_clock.paused;
    if (state != PLAYING || seconds < 0) return;
    start_position = seconds;
    clock_start(&play_clock);
    clock_pause(&play_clock, paused);
}
JNI_PR(void, seekToLive)(JNIEnv *env, jobject thiz) {}
JNI_PR(jint, getVideoWidth)(JNIEnv *env, jobject thiz) { return video_w; }
JNI_PR(jint, getVideoHeight)(JNIEnv *env, jobject thiz) { return video_h; }
JNI_PR(void, toggleFullscreen)(JNIEnv *env, jobject thiz) { fullscreen = !fullscreen; }
JNI_PR(jboolean, isFullScreen)(JNIEnv *env, jobject thiz) { return fullscreen; }
JNI_PR(jint, getBitratesCount)(JNIEnv *env, jobject thiz) { return bitrate_count; }
JNI_PR(jint, getCurrentBitrate)(JNIEnv *env, jobject thiz) { return bitrate_count ? bitrates[bitrate_index] : 0; }
JNI_PR(jint, getBitrateByIndex)(JNIEnv *env, jobject thiz, jint i) { return i >= 0 && i < bitrate_count ? bitrates[i] : 0; }
JNI_PR(jint, getIndexByBitrate)(JNIEnv *env, jobject thiz, jint bitrate) {
    for (int i = 0; i < bitrate_count; i++) if (bitrates[i] == bitrate) return i;
    return -1;
}
JNI_PR(jdouble, getRebufferingTime)(JNIEnv *env, jobject thiz) { return 0; }
JNI_PR(jint, getRebuffers)(JNIEnv *env, jobject thiz) { return 0; }
JNI_PR(jlong, getDVRLength)(JNIEnv *env, jobject thiz) { return 0; }
JNI_PR(jdouble, getBufferingPercentage)(JNIEnv *env, jobject thiz) { return state == PLAYING ? 100 : 0; }
JNI_PR(jdouble, getEncodedFPS)(JNIEnv *env, jobject thiz) { return 0; }
JNI_PR(jint, getBytesLoaded)(JNIEnv *env, jobject thiz) { return bytes_loaded; }
JNI_PR(jstring, getStreamsInfo)(JNIEnv *env, jobject thiz) {
    char info[16 * MAX_BITRATES] = "";
    for (int i = 0; i < bitrate_count; i++) snprintf(info + strlen(info), sizeof info - strlen(info), "%s%d", i ? "," : "", bitrates[i]);
    return (*env)->NewStringUTF(env, info);
}
JNI_PR(jstring, getProtocol)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, protocol); }
JNI_PR(void, setManualSwithing)(JNIEnv *env, jobject thiz, jboolean manual) {}
JNI_PR(void, setMaxBitrate)(JNIEnv *env, jobject thiz, jlong bitrate) { max_bitrate = (int)bitrate; }
JNI_PR(void, setDefaultAudioConfig)(JNIEnv *env, jobject thiz, jint sample_rate, jint channels) {}
JNI_PR(void, setUserAgent)(JNIEnv *env, jobject thiz, jstring agent) {
    const char *s = (*env)->GetStringUTFChars(env, agent, NULL);
    snprintf(user_agent, sizeof user_agent, "%s", s);
    (*env)->ReleaseStringUTFChars(env, agent, s);
}
JNI_PR(jstring, getNativeComponentVersion)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, "stand-in"); }
JNI_PR(void, setUseMultiThread)(JNIEnv *env, jobject thiz, jboolean on) {}
JNI_PR(void, switchBitrateUp)(JNIEnv *env, jobject thiz) {
    if (bitrate_index + 1 < bitrate_count && (max_bitrate <= 0 || bitrates[bitrate_index + 1] <= max_bitrate)) {
        bitrate_index++;
        switches_up++;
    }
}
JNI_PR(void, switchBitrateDown)(JNIEnv *env, jobject thiz) {
    if (bitrate_index > 0) {
        bitrate_index--;
        switches_down++;
    }
}
JNI_PR(void, setBitrateToPlay)(JNIEnv *env, jobject thiz, jint bitrate) {
    for (int i = 0; i < bitrate_count; i++) if (bitrates[i] == bitrate) bitrate_index = i;
}
JNI_PR(jboolean, isAudioOnly)(JNIEnv *env, jobject thiz) { return audio_only; }
JNI_PR(void, onSurfaceChanged)(JNIEnv *env, jobject thiz, jint w, jint h) { surface_w = w; surface_h = h; }
JNI_PR(void, setLogEnabled)(JNIEnv *env, jobject thiz, jboolean on) {}
JNI_PR(void, setDisableDynamicAudioFeature)(JNIEnv *env, jobject thiz, jboolean on) {}
JNI_PR(void, setDropFrames)(JNIEnv *env, jobject thiz, jboolean on) {}
JNI_PR(void, setUseBufferingWhenStarting)(JNIEnv *env, jobject thiz, jboolean on) {}
JNI_PR(void, setAvoidAudioOnlyStreams)(JNIEnv *env, jobject thiz, jboolean on) {}
JNI_PR(void, setDropWrongTimestampPacketsMode)(JNIEnv *env, jobject thiz, jint mode) {}
JNI_PR(void, setAkamaiAlgorithmValue)(JNIEnv *env, jobject thiz, jint value) {}
JNI_PR(void, setAdjustTimestamps)(JNIEnv *env, jobject thiz, jboolean on) {}
JNI_PR(void, setNetSessionMode)(JNIEnv *env, jobject thiz, jint mode) {}
JNI_PR(void, setHLSStartingAlgorithm)(JNIEnv *env, jobject thiz, jint mode) {}
JNI_PR(void, setVideoQuality)(JNIEnv *env, jobject thiz, jint level) {}
JNI_PR(void, setRebufferingMode)(JNIEnv *env, jobject thiz, jint mode) {}
JNI_PR(void, setRebufferingSize)(JNIEnv *env, jobject thiz, jint ms) {}
JNI_PR(jint, getLastErrorCode)(JNIEnv *env, jobject thiz) { return last_error; }
JNI_PR(jint, getLastHttpErrorCode)(JNIEnv *env, jobject thiz) { return last_http_error; }
JNI_PR(jint, getBitratesSwitchesUp)(JNIEnv *env, jobject thiz) { return switches_up; }
JNI_PR(jint, getBitratesSwitchesDown)(JNIEnv *env, jobject thiz) { return switches_down; }
JNI_PR(jint, getLastMeasuredBandwidth)(JNIEnv *env, jobject thiz) { return 0; }
/* A plain pattern in RGB565: eight vertical bars of the primaries and their mixes. */
JNI_PR(void, captureFrame)(JNIEnv *env, jobject thiz, jobject shorts, jint width, jint height) {
    static const unsigned short bars[8] = {0xFFFF, 0xFFE0, 0x07FF, 0x07E0, 0xF81F, 0xF800, 0x001F, 0x0000};
    unsigned short *pixels = (*env)->GetDirectBufferAddress(env, shorts);
    if (pixels == NULL || width <= 0) return;
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) pixels[y * width + x] = bars[x * 8 / width];
}
JNI_PR(void, clearRenderBuffer)(JNIEnv *env, jobject thiz) {}
JNI_PR(jstring, getServerIp)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, server_host); }
JNI_PR(jint, getServerPort)(JNIEnv *env, jobject thiz) { return 0; }

/* ---------------------------------------------------------------- NativeHelper */

#define MAX_SEGMENTS 256
struct segment { char *name; double duration; };
static struct segment queue[MAX_SEGMENTS];
static int queued, server_started;
static double played; /* seconds of the segments already played out of the queue */
static long long last_pts;
static struct clock server_clock;

static void drop_first(void) {
    played += queue[0].duration;
    free(queue[0].name);
    memmove(queue, queue + 1, --queued * sizeof queue[0]);
}

/* Plays the queue on the server clock; the clock waits while the queue is empty. */
static void update(void) {
    if (!server_started) return;
    while (queued > 0 && clock_read(&server_clock) >= played + queue[0].duration) drop_first();
    if (queued == 0 && !server_clock.paused) server_clock.start = now() - server_clock.paused_for - played;
}

JNI_NH(void, setLogPath)(JNIEnv *env, jobject thiz, jstring path) {}

/* The second argument is the stream duration in seconds (0 for live); no RTSP is served. */
JNI_NH(jint, startServer)(JNIEnv *env, jobject thiz, jint port, jlong duration_s) {
    pthread_mutex_lock(&lock);
    server_started = 1;
    played = 0;
    clock_start(&server_clock);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI_NH(jint, stopServer)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    server_started = 0;
    while (queued > 0) drop_first();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI_NH(jlong, getLastPTS)(JNIEnv *env, jobject thiz) { return last_pts; }

JNI_NH(jint, getBuffersInQueue)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    update();
    int n = queued;
    pthread_mutex_unlock(&lock);
    return n;
}

/* Queues a TS segment, timed by its PES timestamps; the flag tells that it follows a seek. */
JNI_NH(jint, processSegment)(JNIEnv *env, jobject thiz, jstring jname, jbyteArray jdata, jboolean after_seek) {
    jsize len = (*env)->GetArrayLength(env, jdata);
    jbyte *data = (*env)->GetByteArrayElements(env, jdata, NULL);
    const unsigned char *p;
    long long first = -1, last = -1;
    int result = -1;
    for (jsize i = 0; i + 188 <= len && data[i] == 0x47; i += 188) {
        p = (const unsigned char *)data + i;
        int off = 4 + ((p[3] & 0x20) ? 1 + p[4] : 0);
        if ((p[1] & 0x40) && (p[3] & 0x10) && off + 14 <= 188 && p[off] == 0 && p[off + 1] == 0
                && p[off + 2] == 1 && (p[off + 7] & 0x80)) {
            const unsigned char *t = p + off + 9;
            long long pts = ((long long)(t[0] & 0x0E) << 29) | (t[1] << 22) | ((t[2] & 0xFE) << 14) | (t[3] << 7) | (t[4] >> 1);
            if (first < 0 || pts < first) first = pts;
            if (pts > last) last = pts;
        }
        result = 0;
    }
    pthread_mutex_lock(&lock);
    if (result == 0 && queued < MAX_SEGMENTS) {
        const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
        if (after_seek) while (queued > 0) drop_first();
        queue[queued].name = strdup(name);
        queue[queued++].duration = last > first ? (last - first) / 90000.0 : 0;
        if (last >= 0) last_pts = last;
        (*env)->ReleaseStringUTFChars(env, jname, name);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, jdata, data, JNI_ABORT);
    return result;
}

/* Fills path (the segment's URL key) and offset (seconds into it) of the segment playing. */
JNI_NH(jint, getCurrentPosition)(JNIEnv *env, jobject thiz, jobject info) {
    jclass cls = (*env)->GetObjectClass(env, info);
    int result = -1;
    pthread_mutex_lock(&lock);
    update();
    if (server_started && queued > 0) {
        (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "path", "Ljava/lang/String;"),
                (*env)->NewStringUTF(env, queue[0].name));
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "offset", "I"), (int)(clock_read(&server_clock) - played));
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNI_NH(void, forcePause)(JNIEnv *env, jobject thiz) { clock_pause(&server_clock, 1); }
JNI_NH(void, forceResume)(JNIEnv *env, jobject thiz) { clock_pause(&server_clock, 0); }

JNI_NH(jboolean, isPlaybackFinished)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    update();
    int finished = server_started && queued == 0 && played > 0;
    pthread_mutex_unlock(&lock);
    return finished;
}
