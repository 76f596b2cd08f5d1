/*
 * Receives stream callbacks, logs video and FLV payloads as hex, and feeds audio payloads to a
 * MediaCodec AAC decoder that runs on its own thread and writes PCM output to an AudioTrack.
 * onAudioData strips the two-byte header of each audio payload, marks configuration payloads with
 * BUFFER_FLAG_CODEC_CONFIG, hands their format to DecodeRunnable and appends every frame to a
 * LinkedBlockingQueue that the decoder thread polls. Initialize must run before audio arrives,
 * because it creates the queue and starts the decoder thread; stop clears isPlaying and joins that
 * thread. DecodeRunnable waits for a format, configures and starts the codec and an AudioTrack
 * whose play() runs on a third thread, then loops feeding input and draining output until it is
 * stopped or a failure limit is hit. Start and failure events reach the Unity player through
 * UnitySendMessage, addressed to the responder name.
 */
package rtmpandroid.sportvision.com.sv_juv_android_rtmp_player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.quanoria.android.uv.media.MediaFormatFactory;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtmp.video.AbstractVideo;
import com.quanoria.uv.media.core.AudioCodec;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Only onAudioData feeds the decoder; the video, FLV, metadata and notification callbacks only log
 * what they receive.
 */
public class SVVideo extends AbstractVideo implements IMediaStreamAcceptor {

    // //////////////////////////////////////////////////////
    // VARIABLES

    String audioSampleRateKey = "audiosamplerate";
    String audioChannelsKey = "audiochannels";
    /**
     * Reallocated at the incoming size by each data callback, so it only ever holds the latest
     * payload.
     */
    private byte[] payload;
    /**
     * Count returned by the latest read; zero or a negative value ends the callback before any
     * frame is built.
     */
    private int bytesread;
    /**
     * Shared between the stream thread, where onAudioData adds frames, and the decoder thread,
     * which polls them; LinkedBlockingQueue makes add, poll and size thread-safe without extra
     * locks. It is null until Initialize runs.
     */
    private LinkedBlockingQueue<FrameWrapper> inputPayloads;
    private LinkedHashMap metaDataMap;
    /**
     * The constructor overwrites this flag and both log flags from its isDebug argument, so the
     * initial values here never take effect.
     */
    private boolean isDebug = false;
    private boolean logVideo = true;
    private boolean logVideoExceptions = true;
    private String streamUrl;
    private String responderName;
    private DecodeRunnable decodeRunnable;
    private Thread decoderThread;
    /**
     * Built from the most recent configuration payload and pushed to the decoder thread through
     * setDecoderFormat.
     */
    private MediaFormat decoderFormat;
    /**
     * Ten milliseconds in microseconds; used as the dequeueInputBuffer timeout and also passed as
     * the presentation time of every queued input frame.
     */
    private final static int TIMEOUT_USEC = 10000;
    /**
     * The AAC MIME type used to create the decoder.
     */
    private static final String MIME_TYPE = "audio/mp4a-latm";

    /**
     * One unit of decoder input: data holds the payload without its two header bytes, and type is
     * passed unchanged as the queueInputBuffer flags, either BUFFER_FLAG_CODEC_CONFIG or 0.
     */
    public class FrameWrapper {
        public byte[] data;
        public int type;

        /**
         * Leaves data null and type 0; onAudioData fills both fields afterwards.
         */
        FrameWrapper() {
        }

        FrameWrapper(byte[] data, int type) {
            this.data = data;
            this.type = type;
        }
    }

    // //////////////////////////////////////////////////////
    // METHODS

    public SVVideo(String streamUrl, String responderName, boolean isDebug) {
        // Only stores the stream identity used in messages to Unity; no queue or thread exists
        // until Initialize.
        super();
        this.streamUrl = streamUrl;
        this.responderName = responderName;
        this.isDebug = isDebug;
        logVideo = this.isDebug;
        logVideoExceptions = this.isDebug;
    }

    @Override
    public void onNotify(final Object notification) {
        videoLog("SVVideo", "onNotify(" + notification.toString() + ")");
    }

    @Override
    public void release() {
        videoLog("SVVideo", "release()");
    }

    public void videoLog(String tag, String message) {
        if (logVideo)
            Log.d(tag, message);
    }

    public void videoLogExceptions(String tag, String message, Exception e) {
        if (logVideoExceptions)
            Log.e(tag, message, e);
    }

    /**
     * Must be called before audio payloads arrive: before this call, onAudioData dereferences a
     * null queue and runnable, the exception is caught and logged, and the payload is lost.
     */
    public void Initialize() {
        inputPayloads = new LinkedBlockingQueue<FrameWrapper>();
        decodeRunnable = new DecodeRunnable(inputPayloads, metaDataMap, streamUrl, responderName, isDebug);
        // isPlaying is volatile, so a later stop() on another thread is seen by the decoder
        // thread's loops.
        decodeRunnable.isPlaying = true;
        decoderThread = new Thread(decodeRunnable);
        decoderThread.start();
    }

    /**
     * Clearing isPlaying makes the decoder thread leave its loop at its next check, after which it
     * closes the audio track and releases the codec; the join waits for that cleanup. The output
     * wait inside the loop can last up to 1.5 s, so stop can block at least that long. Calling
     * stop before Initialize throws, because decodeRunnable is still null.
     */
    public void stop() {
        decodeRunnable.isPlaying = false;
        metaDataMap = null;
        try {
            if (decoderThread.isAlive())
                decoderThread.join();
        } catch (Exception e) {
            videoLogExceptions("SVVideo Stream Thread" + System.identityHashCode(this), e.toString(), e);
        }
    }

    /**
     * False before Initialize, and after either stop or a FailStop on the decoder thread has
     * cleared the flag.
     */
    boolean isPlaying() {
        return decodeRunnable != null ? decodeRunnable.isPlaying : false;
    }

    /**
     * Video is not decoded here; the payload is only read and written to the log.
     */
    @Override
    public void onVideoData(MediaData data) {
        videoLog("SVVideo::onVideoData", "data = " + data.toString());
        payload = new byte[data.size()];
        int i;
        try {
            // bytesread is the count this read reports and may be less than payload.length.
            bytesread = data.read().read(payload);
            // put payload in string and log it
            if (bytesread <= 0) {
                videoLog("SVVideo::onVideoData" + System.identityHashCode(this), "bytesread == " + bytesread + ", returning");
                return;
            }
            videoLog("SVVideo" + System.identityHashCode(this), "onVideoData " + bytesread + " " + payload.length);
            String payloadString = "[";
            // With a Byte argument, %x prints the unsigned value, so a byte of -81 prints as af;
            // the dump covers the whole array, including any bytes past bytesread.
            for (i = 0; i < payload.length; i++) {
                payloadString += String.format("%x", payload[i]);
                payloadString += " ";
            }
            payloadString += "]";
            videoLog("SVVideo" + System.identityHashCode(this), "onVideoData payload = " + payloadString);
        } catch (Exception e) {
            videoLogExceptions("SVVideo" + System.identityHashCode(this), e.toString(), e);
        }
    }

    /**
     * Same read-and-log steps as onVideoData, applied to FLV data; nothing here is queued.
     */
    @Override
    public void onFlvData(MediaData data) {
        // log the FLV data
        int i;
        videoLog("SVVideo::onFlvData", "data = " + data.toString());
        payload = new byte[data.size()];
        try {
            bytesread = data.read().read(payload);
            // put payload in string and log it
            if (bytesread <= 0) {
                videoLog("SVVideo onFlvData" + System.identityHashCode(this), "bytesread == " + bytesread + ", returning");
                return;
            }
            videoLog("SVVideo" + System.identityHashCode(this), "onFlvData " + bytesread + " " + payload.length);
            String payloadString = "[";
            for (i = 0; i < payload.length; i++) {
                payloadString += String.format("%x", payload[i]);
                payloadString += " ";
            }
            payloadString += "]";
            videoLog("SVVideo" + System.identityHashCode(this), "onFlvData payload = " + payloadString);
        } catch (Exception e) {
            videoLogExceptions("SVVideo" + System.identityHashCode(this), e.toString(), e);
        }
    }

    /**
     * Reads the audio payload, classifies it by its first two bytes, strips those two bytes and
     * queues the rest for the decoder thread. Any exception, including one from a call made before
     * Initialize, is caught and logged, and the payload is dropped.
     */
    @Override
    public void onAudioData(MediaData data) {
        byte[] payload2;
        int i;
        payload = new byte[data.size()];
        try {
            bytesread = data.read().read(payload);
            // put payload in string and log it
            if (bytesread <= 0) {
                videoLog("SVVideo onAudioData" + System.identityHashCode(this), "bytesread == " + bytesread + ", returning");
                return;
            }
            videoLog("SVVideo" + System.identityHashCode(this), "onAudioData " + bytesread + " " + payload.length);
            String payloadString = "[";
            for (i = 0; i < payload.length; i++) {
                payloadString += String.format("%x", payload[i]);
                payloadString += " ";
            }
            payloadString += "]";
            videoLog("SVVideo" + System.identityHashCode(this), "onAudioData payload = " + payloadString);

            // Created before the length check so both branches below can set its type.
            FrameWrapper f = new FrameWrapper();
            // Payloads shorter than two bytes carry no header to inspect and are dropped without
            // being queued.
            if (payload.length < 2)
                return;
            // A configuration payload becomes a codec-config frame, and the bytes after the header
            // also build the MediaFormat given to the decoder thread. Once the codec is
            // configured, a later configuration payload only replaces the stored format, which the
            // recovery path in HandleMediaCodecException reuses.
            if (payload[0] == (byte) 0xAF && payload[1] == 0) {
                videoLog("SVVideo" + System.identityHashCode(this), "onAudioData payload was a configuration payload");
                f.type = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                ByteArray bArray = new ByteArray(payload, 2);
                videoLog("SVVideo", "mp4ainfo = " + (AudioCodec.getMp4aInfo(bArray)));
                decoderFormat = MediaFormatFactory.createMediaFormat(AudioCodec.MP4A, bArray);
                decodeRunnable.setDecoderFormat(decoderFormat);
            } else if (payload[0] == (byte) 0xAF && payload[1] == 1) {
                videoLog("SVVideo" + System.identityHashCode(this), "onAudioData payload was an AAC frame");
                f.type = 0;
            }
            // The two FLV header bytes are stripped so the codec receives only the AAC data that
            // was read. For example a 10-byte read yields an 8-byte frame.
            payload2 = Arrays.copyOfRange(payload, 2, bytesread);
            f.data = payload2;
            // put payload2 into string for logging
            String payloadString2 = "[";
            for (i = 0; i < payload2.length; i++) {
                // Unlike the hex dump above, this concatenates signed decimal values, so a byte
                // 0xAF appears as -81.
                payloadString2 += payload2[i];
                payloadString2 += " ";
            }
            payloadString2 += "]";
            videoLog("SVVideo" + System.identityHashCode(this), "onAudioData payload2 = " + payloadString2);
            videoLog("SVVideo" + System.identityHashCode(this), "onAudioData bytes read vs payload2 size: " + bytesread + " " + payload2.length);

            videoLog("SVVideo onAudioData()" + System.identityHashCode(this), "Synchronized accessing shared variable: inputPayloads with size = " + inputPayloads.size());
            // The queue is unbounded, so add never blocks; the decoder thread instead fails with
            // BufferOverflow once more than 200 frames are waiting.
            inputPayloads.add(f);

            // peek returns the oldest waiting frame, which is not necessarily the one just added.
            videoLog("SVVideo onAudioData()" + System.identityHashCode(this), "inputPayloads length = " + inputPayloads.size() + " top element size = " + inputPayloads.peek().data.length);
        } catch (Exception e) {
            videoLogExceptions("SVVideo" + System.identityHashCode(this), e.toString(), e);
        }
    }

    /**
     * Metadata is only logged; the decoder format comes solely from configuration payloads.
     */
    @Override
    public void onMetaData(Object object) {
        videoLog("SVVideo" + System.identityHashCode(this), "onMetaData " + object.getClass().toString() + " " + object.toString());
    }

    // //////////////////////////////////////////////////////
    // THREADS

    private static class DecodeRunnable implements Runnable {

        /**
         * Created lazily in DecoderStart; the decoder thread, FailStop and the recovery code all
         * lock on this object.
         */
        MediaCodec decoder;
        /**
         * Written from the stream thread through setDecoderFormat and polled by the configure
         * loop; replaced by the codec's output format when INFO_OUTPUT_FORMAT_CHANGED is returned.
         */
        MediaFormat decoderFormat;
        /**
         * Output wait in microseconds: 1,500,000 µs is 1.5 s per dequeueOutputBuffer call.
         */
        int bufferTimeout = TIMEOUT_OUTPUT_USEC;
        /**
         * Limit for the playback loop. Each missed input and each INFO_TRY_AGAIN_LATER adds one
         * retry and sleeps 10 ms, so a pass with neither input nor output adds two, and TimedOut
         * fires once the count reaches 1001.
         */
        int maxRetries = MAX_RETRIES_OUTPUT;
        int maxInputPayloadsSize = MAX_INPUTPAYLOAD_SIZE;
        /**
         * Separates the fail type from its message in OnFailStop, e.g. "FatalCodecException;"
         * followed by the codec's diagnostic text.
         */
        String delimiter = DELIMITER;
        /**
         * Shared by the configure loop and the playback loop; reset to 0 before each loop, after a
         * frame is queued and after an output buffer is handled.
         */
        private int numRetries = 0;
        private AudioTrack audioTrack;
        private AudioTrackRunnable audioTrackRunnable;
        private Thread audioTrackThread;
        private HashMap<String, Integer> metaDataMap2;
        /**
         * Ensures OnAudioStarted is sent only once, after the first successful write to the track.
         */
        private boolean audioStarted = false;
        private static final long SLEEP_DELAY = 10;
        /**
         * Limit for the configure loop: with a 10 ms sleep per attempt, a stream that sends no
         * configuration payload fails with NoMetaData after 101 waits, about one second.
         */
        private static final int MAX_RETRIES = 100;
        private static final int MAX_RETRIES_OUTPUT = 1000;
        private static final int MAX_INPUTPAYLOAD_SIZE = 200;
        private static final String DELIMITER = ";";
        private static final int TIMEOUT_OUTPUT_USEC = 1500000;
        /**
         * The constant's name is the first part of the OnFailStop message; with a null message
         * only the name is sent, e.g. "BufferOverflow".
         */
        private enum FailType {NoMetaData, TimedOut, BufferOverflow, FatalCodecException, UncaughtException, RecoveryException}
        private boolean isDebug = false;
        private boolean logDecoderThread = true;
        private boolean logDecoderThreadExceptions = true;
        private String streamUrl;
        private String responderName;
        private LinkedBlockingQueue<FrameWrapper> inputPayloads;
        /**
         * Cleared by stop() on the stream thread and by FailStop on this thread; every loop in
         * DecoderStart tests it.
         */
        public volatile boolean isPlaying = true;
        LinkedHashMap metaDataMap;

        /**
         * Ends the configure loop; it is reset to false when the codec is released.
         */
        boolean decoderConfigured = false;

        public void decoderLog(String tag, String message) {
            if (logDecoderThread)
                Log.d(tag, message);
        }

        public void decoderLogException(String tag, String message, Exception e) {
            if (logDecoderThreadExceptions)
                Log.e(tag, message, e);
        }

        /**
         * An interrupted sleep is logged and otherwise ignored, so the calling loop simply
         * continues.
         */
        public void decoderDelay(long delay) {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                decoderLogException("SVVideo Decoder Thread" + System.identityHashCode(this), e.toString(), e);
            }
        }

        /**
         * Called on the stream thread from onAudioData; the configure loop picks up the new format
         * on its next 10 ms poll.
         */
        public void setDecoderFormat(MediaFormat decoderFormat) {
            this.decoderFormat = decoderFormat;
        }

        /**
         * Keeps the queue it shares with SVVideo; both log flags follow isDebug.
         */
        public DecodeRunnable(LinkedBlockingQueue<FrameWrapper> inputPayloads, LinkedHashMap metaDataMap, String streamUrl, String responderName, boolean isDebug) {
            super();
            this.inputPayloads = inputPayloads;
            this.metaDataMap = metaDataMap;
            this.streamUrl = streamUrl;
            this.responderName = responderName;
            this.isDebug = isDebug;
            logDecoderThread = this.isDebug;
            logDecoderThreadExceptions = this.isDebug;
        }

        /**
         * All the work happens in DecoderStart; any exception that escapes it is reported as
         * UncaughtException with its message.
         */
        @Override
        public void run() {
            try {
                DecoderStart();
            } catch (Exception e) {
                decoderLogException("SVVideo decoder thread", "Uncaught Exception: " + e.getMessage(), e);
                FailStop(FailType.UncaughtException, e.getMessage());
            }
        }

        /**
         * Runs in three phases: it creates the codec and waits for a format to configure it and
         * start audio, it then feeds queued frames and drains decoded PCM to the AudioTrack until
         * isPlaying clears, and finally it closes the track and releases the codec. Every failure
         * path that calls FailStop returns immediately.
         */
        public void DecoderStart(){

            try {
                // The codec is created only once per runnable; a creation failure is logged and
                // execution continues.
                if (decoder == null) {
                    decoder = MediaCodec.createDecoderByType(MIME_TYPE);
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "decoder created for " + MIME_TYPE);
                }
            } catch(Exception e) {
                decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "exception message = " + e.toString(), e);
            }

            ByteBuffer[] codecInputBuffers  = null;
            ByteBuffer[] codecOutputBuffers = null;
            decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Synchronized accessing shared variable: decoder");
            synchronized(decoder) {
                decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Inside synchronized accessing shared variable: decoder");
                numRetries = 0;
                // Polls every 10 ms until onAudioData supplies a format or stop() clears
                // isPlaying.
                while (!decoderConfigured && isPlaying) {
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "!decoderConfigured, so in while loop to configure decoder");
                    if (decoderFormat != null) {
                        // configure decoder
                        try {
                            // No surface, no crypto and flags 0, which configures the codec as a
                            // decoder that returns its output in buffers.
                            decoder.configure(decoderFormat, null, null, 0);
                        } catch (MediaCodec.CodecException ce) {
                            decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                            HandleMediaCodecException(ce);
                            // HandleMediaCodecException may have called FailStop, which clears
                            // isPlaying; in that case the codec is already released, so return at
                            // once.
                            if (!isPlaying)
                                return;
                        } catch (Exception e) {
                            decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "exception message = " + e.toString(), e);
                        }
                        // start the decoder
                        try {
                            decoder.start();
                        } catch (MediaCodec.CodecException ce) {
                            decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                            HandleMediaCodecException(ce);
                            if (!isPlaying)
                                return;
                        }
                        // Set before the audio track is built, so this configure pass is the only
                        // one.
                        decoderConfigured = true;
                        // The first track always uses stereo 16-bit PCM at this rate; only
                        // RestartAudioTrack derives the channel layout from the format.
                        int sampleRate = decoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        // start audio track
                        // release older audio track
                        if (audioTrack != null) {
                            audioTrack.release();
                            audioTrack = null;
                        }
                        // use audio track
                        if (audioTrack == null) {
                            int channelconfig = AudioFormat.CHANNEL_OUT_STEREO;
                            // The minimum buffer size for this rate and layout is used as the
                            // track's buffer size.
                            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelconfig, AudioFormat.ENCODING_PCM_16BIT);
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    sampleRate,
                                    channelconfig,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSize,
                                    AudioTrack.MODE_STREAM);
                        }

                        if (audioTrackRunnable == null)
                            audioTrackRunnable = new AudioTrackRunnable(audioTrack, isDebug);
                        // The thread only calls play() and then ends; PCM is written to the track
                        // from this decoder thread.
                        audioTrackThread = new Thread(audioTrackRunnable);
                        audioTrackThread.start();
                        decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "initialized decoder and audio track thread");

                    }
                    // Only a pass without a format counts as a retry; a successful configure pass
                    // ends the loop.
                    if (!decoderConfigured) {
                        numRetries++;
                        decoderDelay(SLEEP_DELAY);
                    }
                    // if we've timed out waiting for the format, stop
                    if (numRetries > MAX_RETRIES) {
                        decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "ERROR: could not find metadata after exceeding max retries of " + MAX_RETRIES + ", stopping");
                        FailStop(FailType.NoMetaData, null);
                        return;
                    }
                }

                try {
                    // These legacy buffer arrays are indexed by the buffer ids returned by the
                    // dequeue calls.
                    codecInputBuffers  = decoder.getInputBuffers();
                    codecOutputBuffers = decoder.getOutputBuffers();
                } catch (MediaCodec.CodecException ce) {
                    decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                    HandleMediaCodecException(ce);
                    if (!isPlaying)
                        return;
                }
            }
            // Filled by each dequeueOutputBuffer call with the flags of the returned buffer.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            numRetries = 0;
            // A dequeued input buffer is kept until a payload fills it, so an empty queue loses none.
            int inputBufferId = -1;

            // Each pass queues at most one input frame and then waits up to 1.5 s for at most one
            // output buffer, before checking the retry and queue-size limits.
            while (isPlaying) {

                decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Synchronized accessing shared variable: decoder");
                decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Inside synchronized accessing shared variable: decoder");
                try {
                    if (inputBufferId < 0)
                        inputBufferId = decoder.dequeueInputBuffer(TIMEOUT_USEC); // timeout in microseconds
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "inputBufferId after decoder.dequeue = " + inputBufferId);
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Accessing shared variable: inputPayloads");
                    // if the input payload isn't available, wait for it and retry
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Inside synchronized accessing shared variable: inputPayloads with size " + inputPayloads.size());
                    // Either no codec buffer within 10 ms or no waiting frame counts as a retry; a
                    // buffer that was obtained stays held in inputBufferId.
                    if (inputBufferId < 0 || inputPayloads.size() < 1) {
                        decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Bad inputBufferId or not enough input payloads: inputBufferId == " + inputBufferId);
                        numRetries++;
                        decoderDelay(SLEEP_DELAY);
                    } else {
                        // poll takes the oldest frame, so frames reach the codec in arrival order.
                        FrameWrapper f = inputPayloads.poll();
                        decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "input payloads was polled, found this: " + (f != null && f.data != null ? f.data.length : "null") + " new queue: " + inputPayloads.size() + " top element size = " + (inputPayloads.peek() != null ? inputPayloads.peek().data.length : "null"));
                        if (f != null) {
                            numRetries = 0;
                            // fill input buffer with valid data
                            if (codecInputBuffers != null) {
                                // Copies the frame at the buffer's current position;
                                // codecInputBuffers stays null only if fetching the arrays failed.
                                ByteBuffer inputBuffer = codecInputBuffers[inputBufferId];
                                inputBuffer.put(f.data);
                            }
                            try {
                                // The frame length is the size and f.type the flags, so
                                // configuration frames reach the codec marked as codec config.
                                decoder.queueInputBuffer(inputBufferId, 0, f.data.length, TIMEOUT_USEC, f.type);
                                decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "queued input buffer: " + (f.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG ? "MediaCodec.BUFFER_FLAG_CODEC_CONFIG" : "f.type == " + f.type));
                            } catch(MediaCodec.CodecException ce) {
                                decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                                HandleMediaCodecException(ce);
                                if (!isPlaying)
                                    return;
                            } catch(Exception e) {
                                decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "queueInputBuffer exception: " + e.toString(), e);
                            }
                            // The id is spent once queueInputBuffer has been tried, so the next
                            // pass dequeues a fresh buffer.
                            inputBufferId = -1;
                        }
                    }
                } catch(MediaCodec.CodecException ce) {
                    decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                    HandleMediaCodecException(ce);
                    if (!isPlaying)
                        return;
                } catch(Exception e) {
                    decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "exception message = " + e.toString(), e);
                }
                decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "finished queueing input, now queueing output");
                decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Synchronized accessing shared variable: decoder");
                synchronized(decoder) {
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this),"Inside synchronized accessing shared variable: decoder");
                    // dequeue an output buffer if one is ready
                    int outputBufferId = -1;
                    try {
                        // Waits up to 1.5 s for decoded audio; this also limits how long a stop()
                        // request can go unnoticed.
                        outputBufferId = decoder.dequeueOutputBuffer(info, bufferTimeout);
                    } catch(MediaCodec.CodecException ce) {
                        decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                        HandleMediaCodecException(ce);
                        if (!isPlaying)
                            return;
                    }
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "outputBufferId = " + outputBufferId);
                    if (outputBufferId >= 0) {
                        // End of stream is only logged; the buffer is still written and released.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "output EOS");
                        }
                        decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "Good output buffer id!!! outputBufferId == " + outputBufferId);
                        // Output ids index the array fetched at start-up or after
                        // INFO_OUTPUT_BUFFERS_CHANGED.
                        ByteBuffer outputBuffer = codecOutputBuffers[outputBufferId];
                        // write the decoded data to the audio track
                        try {
                            if (outputBuffer.hasArray()) {
                                // For array-backed buffers the bytes between position and limit
                                // are written.
                                byte[] buffer = outputBuffer.array();
                                decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "bytes written to audio track: " + buffer);
                                audioTrack.write(buffer, outputBuffer.arrayOffset() + outputBuffer.position(), outputBuffer.remaining());
                            }
                            else {
                                // A buffer that is not array-backed is copied into a new array
                                // first; get advances the position past the copied bytes.
                                byte[] buffer = new byte[outputBuffer.remaining()];
                                outputBuffer.get(buffer);
                                decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "outputbuffer to AudioTrack = " + buffer);
                                audioTrack.write(buffer, 0, buffer.length);
                            }
                            // Sends OnAudioStarted to the responder once, with the stream URL as
                            // its message, after the first write.
                            if (!audioStarted) {
                                audioStarted = true;
                                if (responderName != null)
                                    UnityPlayer.UnitySendMessage(responderName, "OnAudioStarted", streamUrl);
                            }
                            // The buffer is released without rendering, because the codec has no
                            // surface.
                            decoder.releaseOutputBuffer(outputBufferId, false);
                        } catch(MediaCodec.CodecException ce) {
                            decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                            HandleMediaCodecException(ce);
                            if (!isPlaying)
                                return;
                        } catch (Exception e) {
                            decoderLogException("SVVideo Decoder Thread" + System.identityHashCode(this), "message = " + e.toString(), e);
                        }
                        // Only a handled output buffer resets the retry count; queued input alone
                        // resets it earlier in the pass.
                        numRetries = 0;
                    } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                        // Buffer ids after this event refer to the new array, so the old one must
                        // not be indexed again.
                        codecOutputBuffers = decoder.getOutputBuffers();
                    } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
                        try {
                            // The output format describes the decoded PCM; RestartAudioTrack then
                            // builds a track that matches its sample rate and channels.
                            decoderFormat = decoder.getOutputFormat();
                        } catch(MediaCodec.CodecException ce) {
                            decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec.CodecException = " + ce.toString(), ce);
                            HandleMediaCodecException(ce);
                            if (!isPlaying)
                                return;
                        } catch (Exception e) {
                            decoderLogException("SVVideo Decoder Thread", "Exception = " + e.toString(), e);
                        }

                        // restart (wipe and create) audio track
                        RestartAudioTrack();
                    } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER");
                        // Like a missed input, an empty output wait adds one retry and sleeps 10
                        // ms.
                        numRetries++;
                        decoderDelay(SLEEP_DELAY);
                    } else if (outputBufferId < 0) {
                        decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "unexpected result from decoder.dequeueOutputBuffer");
                    } else { // outputBufferId >= 0, should never be reached b/c >= 0 is handled above
                        decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "outputBufferId == " + outputBufferId);
                    }
                }
                decoderLog("SVVideo Decoder Thread", "numRetries = " + numRetries);
                // The retry limit is checked before the queue-size limit, so when both are
                // exceeded, TimedOut is reported.
                if (numRetries > maxRetries) {
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "ERROR: data could not be played after exceeding max retries of " + MAX_RETRIES + ", stopping");
                    FailStop(FailType.TimedOut, null);
                    return;
                } else if (inputPayloads.size() > maxInputPayloadsSize) {
                    decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "ERROR: buffer size is too great. data must be accumulating and not being removed.");
                    FailStop(FailType.BufferOverflow, null);
                    return;
                }
            }
            // Reached only after stop() cleared isPlaying; the failure paths return before getting
            // here.
            decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "stopping play");

            // Stops and releases the track; the join then waits for the thread that ran play().
            audioTrackRunnable.close();
            try {
                audioTrackThread.join();
            } catch(Exception e) {
                decoderLogException("SVVideo Decoder Thread" + System.identityHashCode(this), "join audioTrackThread has failed: " + e.toString(), e);
            }
            audioTrackThread = null; audioTrackRunnable = null;

            decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "Outside of isPlaying loop: Synchronized accessing shared variable: decoder");
            // Cleared under the codec lock so state matches a fresh runnable; the thread ends when
            // this method returns.
            synchronized(decoder) {
                decoder.stop();
                decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "stopped decoder");
                decoder.release();
                decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "released decoder");
                decoderConfigured = false;
                decoder = null;
                decoderFormat = null;
                metaDataMap = null;
            }

            decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "Decoder Thread should end at this point and return control to the stream thread.");
        }

        /**
         * Maps a channel count to an AudioFormat output mask, used only when the format has no
         * KEY_CHANNEL_MASK; for example 6 gives CHANNEL_OUT_5POINT1, and a count outside 1 to 7
         * gives CHANNEL_OUT_DEFAULT.
         */
        private int getChannelConfigFromCount(int numChannels) {
            int customConfig = 0;
            switch (numChannels) {
                case 1:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_MONO");
                    customConfig = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_STEREO");
                    customConfig = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                case 3:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER");
                    customConfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 4:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_MONO");
                    customConfig = AudioFormat.CHANNEL_OUT_QUAD;
                    break;
                case 5:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER");
                    customConfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 6:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_5POINT1");
                    customConfig = AudioFormat.CHANNEL_OUT_5POINT1;
                    break;
                case 7:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER");
                    customConfig = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                    break;
                default:
                    decoderLog("SVVideo decoder Thread", "channelconfig = AudioFormat.CHANNEL_OUT_DEFAULT");
                    customConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
            }
            return customConfig;
        }

        /**
         * Below API 21 it does nothing, so the caller goes on as if nothing failed. A recoverable
         * exception stops, reconfigures and restarts the codec with the stored format and rebuilds
         * the track, and a failed restart ends in FailStop with RecoveryException. A transient
         * exception is only logged, so the caller's next pass retries. Any other exception resets
         * the codec and ends in FailStop with the diagnostic text. Callers check isPlaying
         * afterwards to see whether FailStop ran.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void HandleMediaCodecException(MediaCodec.CodecException ce) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if (ce.isRecoverable()) {
                    decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec Recoverable Exception: " + ce.toString() + ", stopping and starting again", ce);

                    decoder.stop();
                    // configure decoder
                    try {
                        decoder.configure(decoderFormat, null, null, 0);
                    } catch (Exception e) {
                        decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "exception message = " + e.toString(), e);
                    }

                    // start the decoder
                    try {
                        decoder.start();

                        RestartAudioTrack();

                    } catch (Exception e) {
                        decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "exception message = " + e.toString(), e);
                        FailStop(FailType.RecoveryException, "failed trying to restart decoder in HandleMediaCodecException().");
                    }

                } else if (ce.isTransient()) {
                    decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec Transient Exception: " + ce.toString() + ", please retry later", ce);

                } else {
                    decoderLogException("SVVideo decoder thread" + System.identityHashCode(this), "MediaCodec Fatal Exception: " + ce.toString() + ", resetting codec", ce);
                    decoder.reset();
                    FailStop(FailType.FatalCodecException, ce.getDiagnosticInfo());
                }
            }
        }

        /**
         * Closes the current track and joins its thread before a new track and a new play() thread
         * are built from decoderFormat.
         */
        private void RestartAudioTrack() {
            audioTrackRunnable.close();
            try {
                audioTrackThread.join();
            } catch(Exception e) {
                decoderLogException("SVVideo Decoder Thread" + System.identityHashCode(this), "join audioTrackThread has failed: " + e.toString(), e);
            }
            audioTrackThread = null; audioTrackRunnable = null;

            int samplerate = decoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelconfig;
            int channelcount = decoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A channel mask in the format is used directly; otherwise the mask is derived from
            // the count, so a count of 2 gives CHANNEL_OUT_STEREO.
            if (decoderFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK))
                channelconfig = decoderFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK);
            else channelconfig = getChannelConfigFromCount(channelcount);

            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            // As in the first setup, the minimum buffer size for this rate, layout and 16-bit
            // encoding becomes the track's buffer size.
            int bufferSize = AudioTrack.getMinBufferSize(samplerate, channelconfig, encoding);
            int bufferMode = AudioTrack.MODE_STREAM;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelconfig, encoding, bufferSize, bufferMode);
            audioTrackRunnable = new AudioTrackRunnable(audioTrack, isDebug);
            audioTrackThread = new Thread(audioTrackRunnable);
            audioTrackThread.start();
            decoderLog("SVVideo Decoder Thread", "started new audioTrack with AudioManager.STREAM_MUSIC, samplerate = " + samplerate + ", channelconfig = " + channelconfig + ", AudioFormat.ENCODING_PCM_16BIT, " + bufferSize + ", AudioTrack.MODE_STREAM");
        }

        /**
         * Releases the codec and the audio track, clears isPlaying and reports failType to Unity,
         * with the message appended after the delimiter when one is given.
         */
        private void FailStop(FailType failType, String message) {
            // The runnable is null if the failure came before the first track was built.
            if (audioTrackRunnable != null)
                audioTrackRunnable.close();
            audioTrackRunnable = null;
            audioTrackThread = null;
            decoderLog("SVVideo decoder thread" + System.identityHashCode(this), "FailStop()");
            // Releases the codec under its lock and clears isPlaying, so every loop in
            // DecoderStart ends once control returns there.
            synchronized(decoder) {
                decoder.stop();
                decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "stopped decoder");
                decoder.release();
                decoderLog("SVVideo Decoder Thread" + System.identityHashCode(this), "released decoder");
                this.isPlaying = false;
                decoderConfigured = false;
                decoder = null;
                decoderFormat = null;
                metaDataMap = null;
                metaDataMap2 = null;
            }
            // Without a responder name the failure is only logged; e.g. a TimedOut failure sends
            // "TimedOut", with no delimiter.
            if (responderName != null)
                UnityPlayer.UnitySendMessage(responderName, "OnFailStop", failType.toString() + (message == null ? "" : delimiter + message));
        }
    }

    /**
     * Starts playback of one AudioTrack on its own thread and later stops and releases it through
     * close; it does no writing itself.
     */
    public static class AudioTrackRunnable implements Runnable {
        private AudioTrack audioTrack;

        boolean logAudioTrack = true;
        boolean logAudioTrackExceptions = true;

        void LogAudioTrack(String tag, String message) {
            if (logAudioTrack)
                Log.d(tag, message);
        }

        void LogAudioTrackException(String tag, String message, Exception e) {
            if (logAudioTrackExceptions)
                Log.e(tag, message, e);
        }

        /**
         * Both log flags follow isDebug, so the initial values of true never take effect.
         */
        public AudioTrackRunnable(AudioTrack audioTrack, boolean isDebug) {
            super();
            this.audioTrack = audioTrack;
            logAudioTrack = isDebug;
            logAudioTrackExceptions = logAudioTrack;
        }

        /**
         * Returns as soon as play() returns, so this thread ends quickly; the track keeps playing
         * whatever the decoder thread writes.
         */
        @Override
        public void run() {
            try {
                LogAudioTrack("SVVideo Audio Thread" + System.identityHashCode(this), "Audio Track Started");
                audioTrack.play();
                LogAudioTrack("SVVideo Audio Thread" + System.identityHashCode(this), "returned from audioTrack.play()");
            } catch(Exception e) {
                LogAudioTrackException("SVVideo Audio Thread" + System.identityHashCode(this), "threw Exception: " + e.toString(), e);
            }
        }

        /**
         * After the first call the track reference is null, so a second close throws inside the
         * try block; that exception is caught and logged.
         */
        public void close() {
            try {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                LogAudioTrack("SVVideo Audio Thread" + System.identityHashCode(this), "stopped");
            } catch(Exception e) {
                LogAudioTrackException("SVVideo Audio Thread" + System.identityHashCode(this), "threw exception " + e.getMessage(), e);
            }
        }
    }

}
