/*
 * Decodes the audio of queued media segments and plays it, and when acting as master it supplies
 * the playback clock to the owning MediaEngine. Each doWork call takes one MediaBuffer from the
 * BufferManager, hands its bytes to a TSExtractor, feeds extracted samples into a MediaCodec
 * decoder and writes the decoded PCM to an AudioTrack. After each write, a master worker turns the
 * AudioTrack playhead or its AudioTimestamp into a media time and publishes it through the
 * parent's masterSampleTime fields. doWork and reset share all of this state under the syn lock,
 * so a reset cannot release the codec or track in the middle of a decode step.
 */
package com.akamai.media.decoder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * MediaEngineAudioWorker
 *
 * This class implements the IMediaEngineWorker interface and synchronously runs on the callers doWork method in the MediaEngine
 *
 */
public class MediaEngineAudioWorker implements IMediaEngineWorker {

  private String TAG = "MediaEngineAudioWorker";
  // MediaEngine that owns this instance
  private MediaEngine _parent = null;

  // Lock used to create a critical section between the MediaEngine and this class
  private Object syn = new Object();

  /**
   * Queue of segments to decode; doWork takes one at a time and only asks for the next once the
   * current one is used up.
   */
  private BufferManager _bufferManager;

  /**
   * Reported through getBufferType; it is static, so every instance reports the same audio type.
   */
  private static int _bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO;

  /**
   * When true, calculateMasterTime publishes this worker's clock to the parent; it is cleared when
   * a segment has no usable audio.
   */
  private boolean _isMaster = false;

  /**
   * Segment currently being decoded; null means the next doWork dequeues a new one, and
   * readInputBuffer sets it back to null when the extractor runs out of samples.
   */
  private MediaBuffer _buffer;
  private boolean _rebuffering;
  /**
   * Set from isLastSegment when the extractor runs dry; readOutputBuffer then reports playback
   * finished and resets the worker.
   */
  private boolean _finished;

  private TSExtractor _tsExtractor;
  private MediaCodec _codec;
  /**
   * Indexed by the buffer ids that dequeueInputBuffer and dequeueOutputBuffer return; the output
   * array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
   */
  private ByteBuffer[] _codecInputBuffers;
  private ByteBuffer[] _codecOutputBuffers;

  /**
   * Bytes per PCM frame for 16-bit samples, 2 * channels, so 4 for stereo; it is recomputed when
   * the output buffers change.
   */
  private int _frameSize = 4;
  /**
   * Stays 0 until the decoder reports its output format, and while it is 0 framesToDurationUs and
   * durationUsToFrames both return 0.
   */
  private int _sampleRate;
  private int _channels = 2;
  private int _bufferSize;
  /**
   * A value of -1 means no segment format has been seen yet, so the first segment only records its
   * values and cannot count as a change.
   */
  private int _lastNumberOfChannels = -1;
  private int _lastSampleRate = -1;

  /**
   * For raw AAC streams, the segment position in microseconds is added to the clock after a
   * discontinuity.
   */
  private long _timeOffsetForRawAACUs = 0;

  /**
   * Stays -1 until the first AudioTrack exists; every later track is created with the same session
   * id.
   */
  private int _audioSessionId = -1;

  /**
   * Input buffer id held across calls when no sample was queued into it; -1 means none is held.
   */
  private int _inIndex;
  private AudioTrack _audioTrack;
  /**
   * System time in microseconds when the current AudioTrack was created; timestamps taken before
   * it are rejected in sampleSync.
   */
  private long _audioTrackResumeSystemTimeUs;
  /**
   * Mixer and driver latency, subtracted only when the clock comes from the playhead rather than
   * from an AudioTimestamp.
   */
  private long _audioTrackLatencyUs = 0;
  /**
   * Set by reflection in the constructor; it becomes null if invoking it ever fails, which stops
   * further latency queries.
   */
  private Method _audioTrackGetLatencyMethod;
  private long _submittedBytes;
  /**
   * Media time of the first decoded output; it is the base every reported clock value is added to,
   * and -1 means not yet set.
   */
  private long _audioTrackStartMediaTimeUs = -1;
  /**
   * Becomes true once the playhead has moved past zero; only then does calculateMasterTime mark
   * the master as ready.
   */
  private boolean _playheadReady = false;

  private long _lastRawPlaybackHeadPosition = 0;
  /**
   * Counts how many times the 32-bit AudioTrack head position has wrapped, so positions stay
   * increasing past 2^32 frames.
   */
  private long _rawPlaybackHeadWrapCount = 0;
  private long _lastPlayheadSampleTimeUs = 0;
  /**
   * Ring buffer of (playhead time minus system time) samples whose average estimates the playhead
   * from the system clock.
   */
  private final long[] _playheadOffsets = new long[MAX_PLAYHEAD_OFFSET_COUNT];
  private int _nextPlayheadOffsetIndex = 0;
  private int _playheadOffsetCount = 0;
  /**
   * Average of the stored offsets; system time plus this value gives the estimated playhead time
   * in microseconds.
   */
  private long _smoothedPlayheadOffsetUs = 0;

  private long _lastTimestampSampleTimeUs = 0;
  /**
   * True only while the last AudioTimestamp query succeeded and passed the checks in sampleSync.
   */
  private boolean _audioTimestampSet;
  private final AudioTimestampCompat _audioTimestampCompat;

  /**
   * Largest position published so far; Long.MIN_VALUE lets the first computed value win, after
   * which the clock never goes backwards.
   */
  private long _lastReportedCurrentPositionUs = Long.MIN_VALUE;

  /**
   * Set while paused and cleared when the next segment is dequeued; while it is set, the clock
   * ignores the AudioTimestamp and uses the playhead.
   */
  private boolean _wasPaused = false;

  private static final long MICROS_PER_SECOND = 1000000L;

  /**
   * Applied to AudioTrack.getMinBufferSize, so a minimum of 3528 bytes gives a 28224-byte track
   * buffer.
   */
  private static final int BUFFER_MULTIPLIER = 8;
  /**
   * AudioTimestamp and latency are queried at most every 0.5 s, since sampleSync runs after every
   * write.
   */
  private static final int MIN_TIMESTAMP_SAMPLE_INTERVAL_US = 500000;
  // Don't allow a latency offset of greater than 10 seconds.
  private static final long MAX_AUDIO_TIMESTAMP_OFFSET_US = 10 * MICROS_PER_SECOND;
  private static final long MAX_AUDIO_TRACK_LATENCY_US = 10 * MICROS_PER_SECOND;

  // Declare the audio playhead offset smoothing params
  private static final int MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US = 30000;
  /**
   * With one sample at most every 30 ms, the ten stored offsets span at least about 300 ms of
   * playback.
   */
  private static final int MAX_PLAYHEAD_OFFSET_COUNT = 10;

  public MediaEngineAudioWorker(MediaEngine parent, boolean isMaster) {
    _parent = parent;
    _isMaster = isMaster;
    _bufferManager = new BufferManager();
    _inIndex = -1;
    _rebuffering = false;
    _finished = false;
    _tsExtractor = new TSExtractor();

    // AudioTrack.getTimestamp exists from API 19; the no-op variant's update always returns false,
    // so older devices always take the playhead path.
    if (Build.VERSION.SDK_INT >= 19)
      _audioTimestampCompat = new AudioTimestampCompatV19();
    else
      _audioTimestampCompat = new NoopAudioTimestampCompat();

    // Failure here leaves the method null, and _audioTrackLatencyUs then stays 0.
    if (Build.VERSION.SDK_INT >= 18) {
      try {
        _audioTrackGetLatencyMethod =
            AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
      } catch (NoSuchMethodException e) {}
    }
  }

  public int getBufferType () { return _bufferType; }

  public boolean isMaster () { return _isMaster; }

  public void setMaster (boolean enable) { _isMaster = enable; }

  // doWork is called from the MediaEngine and runs synchronously on the callers loop
  @SuppressLint("InlinedApi")
  public void doWork(int mediaPlayerState) throws Exception {

    // Holding syn keeps reset from stopping or releasing the codec or track while a step is in
    // progress.
    synchronized (syn) {

      // If the incoming state is paused just pause the AudioTrack and return
      if ( mediaPlayerState == MediaEngine.MEDIA_STATE_PAUSED ) {
        // Marking the pause makes calculateMasterTime use the playhead, so the clock does not run
        // on from the last timestamp while audio is stopped.
        _wasPaused = true;
        if ( _isMaster && _audioTrack != null )
          calculateMasterTime();
        if ( _audioTrack != null && _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
          _audioTrack.pause();
        return;
      }

      // if the incoming state is running and audio track exists and is paused, play the AudioTrack
      if ( _audioTrack != null && _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED )
        _audioTrack.play();

      // *** IF _buffer == null, DEQUEUE FROM BUFFERMANAGER ***
      //  else, PRODUCE OUTPUT FROM EXISTING BUFFER
      if (_buffer == null) {
        // dequeueBuffer may return null; handleRebuffering then signals the start of rebuffering
        // unless the stream has finished.
        _buffer = _bufferManager.dequeueBuffer();
        handleRebuffering();
        if (_buffer == null) {
          Thread.sleep(10);  // Nothing to do.  Give up some cycles
          return;
        }
        Log.d(TAG, "Buffer dequeued: " + _buffer.getSegmentUrl());
        _finished = false;
        _wasPaused = false;
        // The whole segment is handed to the extractor, and readInputBuffer then pulls samples
        // from it one at a time.
        _tsExtractor.setDataSource(_buffer.getData());
        if (!_tsExtractor.hasAudioTrack()) {
          Log.w(TAG,"No audio track found, stopping audio worker");
          _finished = true;
          _isMaster = false;
          // Besides stopping this worker, the parent is flagged through masterIsDown.
          _parent.masterIsDown = true;
          return;
        }
        MediaFormat mf = selectTrack();
        if (mf == null) {
          Log.w(TAG,"No media format extracted, stopping audio worker");
          _finished = true;
          _isMaster = false;
          _parent.masterIsDown = true;
          return;
        }
        // For raw AAC streams, offset the time by the segment position on discontinuities
        if (_tsExtractor.isRawAAC() && _buffer.isDiscontinuity()) {
          // A segment position of 12 gives a 12,000,000 µs offset, and the extractor time is reset
          // so the samples count from that point.
          _timeOffsetForRawAACUs = _buffer.getSegmentPosition() * MICROS_PER_SECOND;
          _tsExtractor.resetTime();
        }

        // Check to see if important number changes in the audio stream have changes. If so
        // we will need to recreate the decoder and AudioTrack
        boolean trackFormatChanged = false;
        if (_lastNumberOfChannels == -1) {
          _lastNumberOfChannels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } else {
          if (_lastNumberOfChannels != mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
            _lastNumberOfChannels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            trackFormatChanged = true;
          }
        }
        if (_lastSampleRate == -1) {
          _lastSampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        } else {
          if (_lastSampleRate != mf.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
            _lastSampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            trackFormatChanged = true;
          }
        }
        // A discontinuity forces the rebuild even when channels and sample rate are unchanged; all
        // playhead and timestamp tracking restarts because the new track's head starts at zero.
        if (trackFormatChanged || _buffer.isDiscontinuity()) {
          // Reset the playhead tracking state and release the decoder and AudioTrack
          // so they are recreated for the new stream
          _lastRawPlaybackHeadPosition = 0;
          _rawPlaybackHeadWrapCount = 0;
          _lastPlayheadSampleTimeUs = 0;
          _nextPlayheadOffsetIndex = 0;
          _playheadOffsetCount = 0;
          _smoothedPlayheadOffsetUs = 0;
          _lastTimestampSampleTimeUs = 0;
          _audioTimestampSet = false;
          _tsExtractor.resetBaseTime();
          if (_audioTrack != null) {
            _audioTrack.stop();
            _audioTrack.release();
            _audioTrack = null;
          }
          if (_codec != null) {
            _codec.stop();
            _codec.release();
            _codec = null;
          }
          // Any held input id belonged to the released codec and must not be used with the new
          // one.
          _inIndex = -1;
        }
        if (_codec == null)
          createDecoder(mf);
        if (_audioTrack == null)
          createAudioTrack(mf);
      }
      // Output is drained on every call except right after a zero-size sample, including calls
      // where no input buffer was free.
      if (readInputBuffer()) {
        readOutputBuffer();
      }
    }
  }

  public BufferManager getBufferManager() {
    return _bufferManager;
  }

  /**
   * Returns the worker to its initial state: tracking and clock fields cleared, queued buffers
   * dropped, codec and track stopped and released, extractor reset.
   */
  public void reset() {
    // Lock the mutex to avoid other threads from interfering
    synchronized (syn) {
      try {
        _inIndex = -1;
        _playheadReady = false;
        _lastRawPlaybackHeadPosition = 0;
        _rawPlaybackHeadWrapCount = 0;
        _lastPlayheadSampleTimeUs = 0;
        _nextPlayheadOffsetIndex = 0;
        _playheadOffsetCount = 0;
        _smoothedPlayheadOffsetUs = 0;
        _lastTimestampSampleTimeUs = 0;
        _audioTrackStartMediaTimeUs = -1;
        _lastReportedCurrentPositionUs = Long.MIN_VALUE;
        _submittedBytes = 0;
        _audioTimestampSet = false;
        // The parent is not told the master is ready until the playhead moves again and
        // calculateMasterTime runs.
        _parent.masterIsReady = false;
        _bufferManager.clearBuffers();
        if (_buffer != null) {
          _buffer = null;
        }
        if (_codec != null) {
          _codec.stop();
          _codec.release();
          _codec = null;
        }
        if (_audioTrack != null) {
          _audioTrack.stop();
          _audioTrack.release();
          _audioTrack = null;
        }
        _tsExtractor.reset();
      } catch (Exception e ) {
        Log.w(TAG,"Exception resetting the audio worker: " + e.getMessage());
        e.printStackTrace();
      } finally {
        _codec = null;
      }
    }
  }

  public MediaBuffer getCurrentBuffer() {
    return _buffer;
  }

  public boolean isRebuffering() {
    return _rebuffering;
  }

  public boolean isFinished() {
    return _finished;
  }


  /**
   * An empty dequeue starts rebuffering once, and a later successful dequeue ends it; a finished
   * stream never starts rebuffering.
   */
  private void handleRebuffering() {
    if (_buffer == null) {
      if (!_finished && !_rebuffering) {
        Log.i(TAG,"Rebuffering start");
        _rebuffering = true;
        _parent.onStartBuffering();
      }
    } else if (_rebuffering){
      Log.i(TAG,"Rebuffering end");
      _parent.onEndBuffering();
      _rebuffering = false;
    }
  }

  private MediaFormat selectTrack() {
    // A null result makes doWork stop the worker and flag the master as down.
    return _tsExtractor.selectTrack(2);
  }

  @SuppressLint("InlinedApi")
  private void createDecoder(MediaFormat mf) throws IOException {
    // The decoder is chosen from the MIME type in the extracted format and configured with no
    // surface, crypto or flags.
    _codec = MediaCodec.createDecoderByType(mf.getString(MediaFormat.KEY_MIME));
    _codec.configure(mf, null, null, 0);
    _codec.start();
    // The buffer arrays are read once here and used in readInputBuffer and readOutputBuffer.
    _codecInputBuffers = _codec.getInputBuffers();
    _codecOutputBuffers = _codec.getOutputBuffers();
  }

  @SuppressLint("InlinedApi")
  private void createAudioTrack(MediaFormat mf) {
    int channelConfig;
    // Any channel count other than one is given a stereo output configuration.
    if (mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
      channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    else
      channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    _bufferSize = AudioTrack.getMinBufferSize(mf.getInteger(MediaFormat.KEY_SAMPLE_RATE),
        channelConfig, AudioFormat.ENCODING_PCM_16BIT) * BUFFER_MULTIPLIER;
    // Later tracks reuse the first track's session id so audio effects and listeners stay attached
    // to the same session.
    if (_audioSessionId != -1) {
      _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
          mf.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelConfig, AudioFormat.ENCODING_PCM_16BIT,
          _bufferSize, AudioTrack.MODE_STREAM, _audioSessionId);
    } else {
      _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
          mf.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelConfig, AudioFormat.ENCODING_PCM_16BIT,
          _bufferSize, AudioTrack.MODE_STREAM);
    }
    // Recorded just before play, so any AudioTimestamp with an earlier time must describe a track
    // that no longer exists.
    _audioTrackResumeSystemTimeUs = System.nanoTime() / 1000;
    _audioTrack.play();
    _audioSessionId = _audioTrack.getAudioSessionId();
  }

  /**
   * Queues at most one sample per call and returns false only when a zero-size sample left the
   * held input buffer unused.
   */
  private boolean readInputBuffer() {
    boolean inputSaved = true;
    if (_inIndex == -1) {
      // Waits up to 10 ms; a negative result means no input buffer was free this time.
      _inIndex = _codec.dequeueInputBuffer(10000);
    }
    if (_inIndex >= 0) {
      ByteBuffer codecBuffers = _codecInputBuffers[_inIndex];
      int sampleSize;
      ((Buffer) codecBuffers).clear();
      // A negative size means the segment has no samples left, so the next doWork dequeues
      // another; the held input id is kept for it.
      if ((sampleSize = _tsExtractor.readSampleData(codecBuffers, 0)) < 0) {
        _finished = _buffer.isLastSegment();
        _buffer = null;
      } else {
        long pts = _tsExtractor.getSampleTime();
        if (sampleSize > 0) {
          // The sample is queued with the extractor's timestamp, and the id is released because
          // the codec owns the buffer again.
          _codec.queueInputBuffer(_inIndex, 0, sampleSize, pts, 0);
          _inIndex = -1;
        } else {
          // A zero-size sample is not queued; the input buffer is kept for the next sample.
          inputSaved = false;
        }
        // The extractor advances after both queued and skipped samples.
        _tsExtractor.advance();
      }
    }
    return inputSaved;
  }

  @SuppressLint("InlinedApi")
  private void readOutputBuffer() {
    // Handles one decoder result: PCM is written to the track, a format change rebuilds the track,
    // and a buffer-array change refreshes the array.
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    int bufferId = _codec.dequeueOutputBuffer(bufferInfo, 10000);
    if (bufferId >= 0) {
      long frameSize, duration = 0;
      // For example, 4096 bytes at 4 bytes per frame is 1024 frames, which at 44100 Hz is 23219
      // µs.
      frameSize = bufferInfo.size / _frameSize;
      duration = framesToDurationUs(frameSize);
      long presentationTimeUs = bufferInfo.presentationTimeUs;
      // The start time is the buffer's timestamp minus its own duration, clamped to 0 below when
      // it becomes the track's base.
      long startMediaTimeUs = presentationTimeUs - duration;

      if (_audioTrackStartMediaTimeUs == -1) {
        _audioTrackStartMediaTimeUs = Math.max(0, startMediaTimeUs);
      }

      ByteBuffer outputBuffer = _codecOutputBuffers[bufferId];
      // The PCM is copied into an array before writing; write returns the bytes the track
      // accepted.
      byte[] chunk = new byte[bufferInfo.size];
      outputBuffer.get(chunk);
      ((Buffer) outputBuffer).clear();
      if (chunk.length > 0) {
        _submittedBytes += _audioTrack.write(chunk, 0, chunk.length);
      }

      // After writing to the AudioTrack, update the master time
      if (_isMaster)
        calculateMasterTime();

      // The output buffer is released only after its data has been copied, and with no rendering
      // since there is no surface.
      _codec.releaseOutputBuffer(bufferId, false);
    } else if (bufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      // The new format sets the channels and sample rate used for all frame and duration math from
      // here on.
      MediaFormat format = _codec.getOutputFormat();
      Log.d(TAG,"New audio format: " + format.toString());
      _audioTrack.stop();
      _audioTrack.release();
      // Creating the track again also resets the resume time used to reject old timestamps.
      createAudioTrack(format);
      onAudioPropertiesChanged(format);
    } else if (bufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
      Log.d(TAG,"Output buffers changed");
      _codecOutputBuffers = _codec.getOutputBuffers();
      // With _channels at 2 this gives 4 bytes per frame.
      _frameSize = 2 * _channels;
    } else if (bufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
      Log.d(TAG,"Info try again later message");
    }
    // reset clears masterIsReady, so it is set again afterwards for a master.
    if (_finished) {
      _parent.onPlaybackFinished();
      reset();
      // Mark the master as ready so the MediaEngine doesn't get stuck
      if (_isMaster)
        _parent.masterIsReady = true;
    }
  }

  @SuppressLint("InlinedApi")
  private void onAudioPropertiesChanged(MediaFormat format) {
    try {
      // Keys missing from the format leave the previous values in place.
      _channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    } catch (Exception e) {}
    try {
      _sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    } catch (Exception e) {}
    int bitRate = 0;
    try {
      bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    } catch (Exception e) {}
    _parent.onAudioPropertiesChange(_channels, _sampleRate, bitRate);
    // With no surface the stream is treated as audio only, and the video callback gets zero
    // dimensions with the current buffer's bitrate index.
    if (_parent.surface == null) {
      // Audio only change
      _parent.onVideoPropertiesChange(0,0,0,_buffer.getBitrateIndex());
    }
  }

  /**
   * Produces the media time now being heard: from the AudioTimestamp when one is valid, otherwise
   * from the playhead or its smoothed offset.
   */
  private void calculateMasterTime () {

    // Calculate the latest media time stamp from the AudioTrack
    sampleSync();

    long sampleTimeUs, systemTimeUs = System.nanoTime() / 1000;

    // If the timestamp is set and the AudioTrack has not been paused, then use the timestamps
    //  from the AudioTimestamp to figure out the latest sample
    //  Otherwise use the playhead position or its smoothed offset, minus the track latency
    if (_audioTimestampSet && !_wasPaused) {
      // At 44100 Hz, 100,000 µs since the timestamp adds 4410 frames to its frame position.
      long elapsedSinceTimestampUs = systemTimeUs - _audioTimestampCompat.getNanoTime() / 1000;
      long elapsedSinceTimestampFrames = durationUsToFrames(elapsedSinceTimestampUs);
      sampleTimeUs = framesToDurationUs(_audioTimestampCompat.getFramePosition() + elapsedSinceTimestampFrames);
      // Add the baseSampleTime so its accounted for in the case of discontinuities or fMP4 startTimes that aren't 0
      sampleTimeUs += _audioTrackStartMediaTimeUs + (_tsExtractor.getBaseSampleTime() * 1000) + _timeOffsetForRawAACUs;
    } else {
      // Until one offset sample exists the raw playhead is used; afterwards the smoothed
      // system-time estimate avoids the playhead's coarse steps.
      if (_playheadOffsetCount == 0)
        sampleTimeUs = getPlayheadPositionUs() + _audioTrackStartMediaTimeUs + (_tsExtractor.getBaseSampleTime() * 1000) + _timeOffsetForRawAACUs;
      else
        sampleTimeUs = systemTimeUs + _smoothedPlayheadOffsetUs + _audioTrackStartMediaTimeUs + (_tsExtractor.getBaseSampleTime() * 1000) + _timeOffsetForRawAACUs;
      sampleTimeUs -= _audioTrackLatencyUs;
    }

    // Make sure time is monotonically increasing
    _lastReportedCurrentPositionUs = Math.max(_lastReportedCurrentPositionUs, sampleTimeUs);

    // The position is published in milliseconds, while the time it was taken is in microseconds.
    _parent.masterSampleTime = _lastReportedCurrentPositionUs / 1000;
    _parent.masterSampleTimestamp = System.nanoTime() / 1000;

    // Tell the parent that this output is in sync
    if ( _playheadReady )
      _parent.masterIsReady = true;
  }

  /**
   * Takes a playhead offset sample at most every 30 ms, and an AudioTimestamp and latency reading
   * at most every 0.5 s.
   */
  private void sampleSync() {
    long playHeadPositionUs = getPlayheadPositionUs();
    // Nothing has been played yet
    if ( playHeadPositionUs == 0 )
      return;
    _playheadReady = true;
    long systemTimeUs = System.nanoTime() / 1000;
    // Sample the playhead offset no more than once per MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US.
    if (systemTimeUs - _lastPlayheadSampleTimeUs >= MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US) {
      _playheadOffsets[_nextPlayheadOffsetIndex] = playHeadPositionUs - systemTimeUs;
      // Ring index: after the tenth sample it wraps to 0, so the oldest offset is overwritten.
      _nextPlayheadOffsetIndex = (_nextPlayheadOffsetIndex + 1) % MAX_PLAYHEAD_OFFSET_COUNT;
      if (_playheadOffsetCount < MAX_PLAYHEAD_OFFSET_COUNT) {
        _playheadOffsetCount++;
      }
      _lastPlayheadSampleTimeUs = systemTimeUs;
      _smoothedPlayheadOffsetUs = 0;
      // Each offset is divided before summing, so offsets 10 and 21 with a count of 2 average to 5
      // + 10 = 15.
      for (int i = 0; i < _playheadOffsetCount; i++) {
        _smoothedPlayheadOffsetUs += _playheadOffsets[i] / _playheadOffsetCount;
      }
    }
    if (systemTimeUs - _lastTimestampSampleTimeUs >= MIN_TIMESTAMP_SAMPLE_INTERVAL_US) {
      _audioTimestampSet = _audioTimestampCompat.update(_audioTrack);
      if (_audioTimestampSet) {
        // Perform sanity checks on the timestamp.
        long audioTimestampSystemTimeUs = _audioTimestampCompat.getNanoTime() / 1000;
        // Rejected timestamps clear _audioTimestampSet, so the playhead path is used until the
        // next query.
        if (audioTimestampSystemTimeUs < _audioTrackResumeSystemTimeUs) {
          // The timestamp corresponds to a time before the track was most recently resumed.
          _audioTimestampSet = false;
        } else if (Math.abs(audioTimestampSystemTimeUs - systemTimeUs) > MAX_AUDIO_TIMESTAMP_OFFSET_US) {
          // The timestamp time base is probably wrong.
          _audioTimestampSet = false;
          Log.w(TAG, "Spurious audio timestamp: " + _audioTimestampCompat.getFramePosition() + ", "
              + audioTimestampSystemTimeUs + ", " + systemTimeUs);
        }
      }

      // For example, getLatency 200 ms minus a 7056-frame buffer at 44100 Hz (160,000 µs) leaves
      // 40,000 µs.
      if (_audioTrackGetLatencyMethod != null) {
        try {
          // Compute the audio track latency, excluding the latency due to the buffer (leaving
          // latency due to the mixer and audio hardware driver).
          _audioTrackLatencyUs = (Integer) _audioTrackGetLatencyMethod.invoke(_audioTrack) * 1000L
              - framesToDurationUs(_bufferSize / _frameSize);
          // Sanity check the latency.
          _audioTrackLatencyUs = Math.max(_audioTrackLatencyUs, 0);
          if (_audioTrackLatencyUs > MAX_AUDIO_TRACK_LATENCY_US) {
            Log.w(TAG, "Ignoring impossibly large audio latency: " + _audioTrackLatencyUs);
            _audioTrackLatencyUs = 0;
          }
        } catch (Exception e) {
          // The method existed, but doesn't work. Don't try again.
          _audioTrackGetLatencyMethod = null;
        }
      }

      // The timer restarts even when the timestamp was rejected, so the next query waits the full
      // interval.
      _lastTimestampSampleTimeUs = systemTimeUs;
    }
  }

  /**
   * For example, 44100 frames at 44100 Hz give 1,000,000 µs.
   */
  private long framesToDurationUs(long frameCount) {
    if (_sampleRate > 0)
      return (frameCount * MICROS_PER_SECOND) / _sampleRate;
    return 0;
  }

  private long getPlayheadPositionUs() {
    return framesToDurationUs(getPlaybackHeadPosition());
  }

  private long getPlaybackHeadPosition() {
    // The mask reads the int head position as an unsigned 32-bit value.
    long rawPlaybackHeadPosition = 0xFFFFFFFFL & _audioTrack.getPlaybackHeadPosition();
    // A smaller reading than last time can only come from a wrap, because the tracked value is
    // reset to 0 whenever a new track starts.
    if (_lastRawPlaybackHeadPosition > rawPlaybackHeadPosition) {
      // The value must have wrapped around.
      _rawPlaybackHeadWrapCount++;
    }
    _lastRawPlaybackHeadPosition = rawPlaybackHeadPosition;
    // Each wrap adds 2^32 frames.
    return rawPlaybackHeadPosition + (_rawPlaybackHeadWrapCount << 32);
  }

  /**
   * Rounds down; at 44100 Hz, 100,000 µs is 4410 frames.
   */
  private long durationUsToFrames(long durationUs) {
    return (durationUs * _sampleRate) / MICROS_PER_SECOND;
  }

  /**
   * Its getters throw, but calculateMasterTime reads them only when update succeeded, which here
   * it never does.
   */
  private static final class NoopAudioTimestampCompat implements AudioTimestampCompat {
    @Override
    public long getNanoTime() {
      throw new UnsupportedOperationException();
    }
    @Override
    public long getFramePosition() {
      throw new UnsupportedOperationException();
    }
    @Override
    public boolean update(AudioTrack audioTrack) {
      return false;  // Do nothing
    }
  }


  /**
   * Holds one AudioTimestamp that each update call refills.
   */
  @TargetApi(19)
  private static final class AudioTimestampCompatV19 implements AudioTimestampCompat {

    private final AudioTimestamp audioTimestamp;

    public AudioTimestampCompatV19() {
      audioTimestamp = new AudioTimestamp();
    }

    public long getNanoTime() { return audioTimestamp.nanoTime; }
    public long getFramePosition() {
      return audioTimestamp.framePosition;
    }
    public boolean update(AudioTrack audioTrack) {
      // getTimestamp returns false when no timestamp is available, and sampleSync then keeps using
      // the playhead.
      return audioTrack.getTimestamp(audioTimestamp);
    }
  }


  /**
   * Lets sampleSync and calculateMasterTime use one code path whether or not the device supports
   * AudioTrack timestamps.
   */
  private interface AudioTimestampCompat {
    long getNanoTime();
    public long getFramePosition();
    public boolean update(AudioTrack audioTrack);
  }


}
