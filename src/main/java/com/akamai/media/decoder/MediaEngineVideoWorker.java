package com.akamai.media.decoder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class that takes the link with the Video Decoder,
 * enqueuing decoded frames in the specified surface.
 * 
 */
public class MediaEngineVideoWorker implements IMediaEngineWorker {

	private String TAG = "MediaEngineVideoWorker";
	private static int _bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO;
    private Object syncLock = new Object();
	
    private Surface _surface;
    private MediaCodec _codec;
    private MediaBuffer _buffer;
    private MediaEngine _parent;
    private boolean _isMaster;
    private boolean _rebuffering;
    private boolean _finished;
    private BufferManager _bufferManager;
    private TSExtractor _tsExtractor;
    private ByteBuffer[] _codecInputBuffers;
    private boolean _isAdaptive;
    private int _inIndex;

    // Variables for sync workers
    private long _currentStartTime;
    private long _currentPosition = 0;
    private long _previousPT = Long.MAX_VALUE;
    private long _consecutiveTryAgainLaterMsg = 0;
	private long _offset;
    private boolean _externalSync;
    
    private static int MAX_TRY_AGAIN_LATER_CONSECUTIVE_MSGS = 100;
    
    private boolean _tsExtractorInitialized = false;
    
    private boolean _videoContentNotPresent = false;
    
    /**
     * Constructor
     * @param parent
     * @param isMaster
     * @param surface
     */
    public MediaEngineVideoWorker(MediaEngine parent, boolean isMaster, Surface surface) {
    	this._parent = parent;
    	this._isMaster = isMaster;
    	this._surface = surface;
    	this._isAdaptive = false;
		this._bufferManager = new BufferManager();
		this._inIndex = -1;
		this._rebuffering = false;
		this._finished = false;
		this._externalSync = true;
		this._previousPT = Long.MAX_VALUE;
		
		_tsExtractor = new TSExtractor();
    }
    
    /**
     * getBufferType
     * @return _bufferType
     */
    @Override
    public int getBufferType() {
    	return _bufferType;
    }
    
    /**
     * isMaster
     * @return _isMaster
     */
    @Override
    public boolean isMaster() {
    	return this._isMaster;
    }
    
    /**
     * setMaster
     * @param isMaster is master
     */
    @Override
    public void setMaster(boolean isMaster) {
    	this._isMaster = isMaster;
    }

    /**
     * doWork
     * While a Buffer exists, take it and process it acconding
     * to the _isMaster attribute. Media content if processed 
     * with MediaCodec delivering the bytebuffer output to the
     * predefined Surface.
     * 
     * @param state value to determine if we have to pause the working
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public void doWork(int state) throws Exception {
    	
      // All decode state is touched under syncLock, so reset() from another thread cannot release
      // the codec while a frame is in flight.
      synchronized (syncLock) {
			// A pause sets _externalSync so playback resyncs against the master clock when it
			// resumes instead of trusting the old local start time.
			if (state == MediaEngine.MEDIA_STATE_PAUSED) {
				this._externalSync = true;
				return;
			}

			// A new segment starts with fresh sync and retry counters; _previousPT at
			// Long.MAX_VALUE forces the next frame to re-anchor the local clock.
			if (this._buffer == null) {
				this._externalSync = true;
				this._consecutiveTryAgainLaterMsg = 0;
				this._previousPT = Long.MAX_VALUE;
				this._buffer = this._bufferManager.dequeueBuffer();
				
				// Once a segment had no video track, an empty queue is not reported as
				// rebuffering.
				if (!_videoContentNotPresent)
					handleRebuffering();

				if (this._buffer == null) {
					Thread.sleep(10);
					return;
				}

				Log.d(TAG, "Buffer dequeued: " + this._buffer.getSegmentUrl());

				this._finished = false;
				_tsExtractor.setDataSource(this._buffer.getData());

				// The track is selected again on the first segment and whenever the stream signals
				// a format change or discontinuity; otherwise the extractor just advances.
				if (!_tsExtractorInitialized || _buffer.isFormatChange() ||_buffer.isDiscontinuity()) {
					// There has been a change of properties. Select the new
					// track.
					MediaFormat mf = selectTrack();
					_tsExtractorInitialized = true;
					// Reset the decoder
					if (_codec != null) {
						// Nested finally blocks make sure release() runs even if stop() throws,
						// and _codec ends up null either way.
						try {
							_codec.stop();
						} finally {
							try {
								_codec.release();
							} finally {
								_codec = null;
							}
						}
						// Any input index taken from the released codec is no longer valid.
						this._inIndex = -1;
					}
					// No video track: the parent gets zeroed properties and no surface, and the
					// worker skips track selection until the next segment re-initializes it.
					if (mf==null) {
						Log.e(TAG,"Format is NULL");
					    onVideoPropertiesChanged(null);
					    if (_buffer.isLastSegment()) {
					    	_parent.onPlaybackFinished();
					    }
					    //If we're here, there is no video. Let's notify the parent there is no surface
					    _parent.surface=null;
					    _buffer = null;
					    _videoContentNotPresent = true;
					    _tsExtractorInitialized = false;
					    return;
					}
					_videoContentNotPresent = false;
					if (_codec == null) {
						createDecoder(mf);
					}
					if (mf != null) {
						onVideoPropertiesChanged(mf);
					}
				} else {
					_tsExtractor.advance();
				}

			}

			// A slave worker feeds the decoder only after the master is ready, so its frames have
			// a master clock to align to.
			if (this._isMaster || _parent.masterIsReady) {
				// When the sample read was empty, no output is pulled this round.
				if (readInputBuffer()) {
					readOutputBuffer();

				} 

			} else {
				Thread.sleep(10);
			}

		}
    }

    /**
     * getBufferManager
     * @return _bufferManager
     */
	@Override
	public BufferManager getBufferManager() {
		return _bufferManager;
	}

	/**
     * reset
     * Reset input / output buffers and
     * reset the Mediacodec working status
     */
	@Override
	public void reset() {
		  // Failures while stopping the codec are logged, not thrown; the finally still clears the
		  // codec reference and the extractor flag.
		  synchronized (syncLock) {
			try {
				this._bufferManager.clearBuffers();
				
				if (this._buffer!=null) {
					this._buffer = null;
				}
				if (this._codec != null) {
					this._codec.stop();
					this._codec.release();
					this._codec = null;
				}
				
				this._inIndex = -1;
				this._currentPosition = 0;
				this._consecutiveTryAgainLaterMsg = 0;
				this._tsExtractor.reset();
				
				_tsExtractorInitialized = false;
				
			} catch (Exception e) {
				Log.w(TAG,"Exception resetting the video worker: " + e.getMessage());
				e.printStackTrace();
			} finally {
				this._codec = null;
				_tsExtractorInitialized = false;
			}
		  }
	}

	/**
     * getCurrentBuffer
     * @return _buffer
     */
	@Override
	public MediaBuffer getCurrentBuffer() {
		return _buffer;
	}

	/**
     * isRebuffering
     * @return _rebuffering
     */
	@Override
	public boolean isRebuffering() {
		return _rebuffering;
	}

	/**
     * isFinished
     * @return _finished
     */
	@Override
	public boolean isFinished() {
		return _finished;
	}
	
	/**
	 * Checks if we have a valid _buffer. If we don't, it changes the bufferhealth status to `rebuffering` state
	 */
    private void handleRebuffering() {
    	
    	// Start and end of rebuffering are each reported once, by the _rebuffering flag; an empty
    	// queue after the last segment (_finished) is not rebuffering.
    	if (this._buffer == null) {
    		if (!this._finished && !this._rebuffering) {
    			Log.i(TAG,"Rebuffering start");
    			this._rebuffering = true;
    			this._parent.onStartBuffering();
    		}
    	} else if (this._rebuffering) {
    		Log.i(TAG,"Rebuffering end");
    		this._parent.onEndBuffering();
    		this._rebuffering = false;
    	}
    }
    
    private MediaFormat selectTrack() {
    	// Track index 1 is passed to the extractor as the video track.
    	MediaFormat format = _tsExtractor.selectTrack(1);
    	if (format != null) {
   		   onVideoPropertiesChanged(format);
        }
    	return format;
    }
    
    @SuppressLint("InlinedApi")
	private void createDecoder(MediaFormat format) throws IOException {
    	String mime = format.getString(MediaFormat.KEY_MIME);

        // The adaptive lookup is best effort; if the query fails, _isAdaptive keeps its previous
        // value.
        try {
          this._isAdaptive = CodecSpecificUtil.getDecoderInfo(mime, false).adaptive;
        } catch (CodecSpecificUtil.DecoderQueryException e) {
        }

        this._codec = MediaCodec.createDecoderByType(mime);
        this._codec.configure(format, this._surface, null, 0);
        this._codec.start();
        // Input buffers are fetched once per codec and indexed by the value dequeueInputBuffer
        // returns.
        this._codecInputBuffers = this._codec.getInputBuffers();
    }

    /**
     * readInputBuffer
     * 
     * @return false if an empty sample was read,
     * true otherwise
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean readInputBuffer() {
    	
    	// An index of -1 means no input slot is held; a slot obtained earlier but not yet filled
    	// is kept across calls.
    	if (_inIndex == -1) {
         _inIndex = _codec.dequeueInputBuffer(2000);
        }
        boolean hasData = true;
        if (_inIndex >= 0) {
          ByteBuffer buffer = _codecInputBuffers[_inIndex];
          
          ((Buffer) buffer).clear();
          int sampleSize = _tsExtractor.readSampleData(buffer, 0);
          // A negative size means the segment is exhausted: the buffer is dropped so the next
          // doWork dequeues another, and _finished is set only on the last segment.
          if (sampleSize < 0) {
        	_finished = _buffer.isLastSegment();
        	_buffer = null;
          } else {
        	// A zero-size sample is not queued: the slot is kept for the next sample and the
        	// extractor still advances.
        	if (sampleSize>0) {
        	    _codec.queueInputBuffer(_inIndex, 0, sampleSize, _tsExtractor.getSampleTime(), 0);
        	    _inIndex = -1;
        	} else {
        		hasData = false;
        	}
        	_tsExtractor.getSampleTime();
        	_tsExtractor.advance();
          }
        }
        return hasData;
    }

    /**
     * Reads output buffer from codec
     * Based on master from master state
     * will take the frame timestamp and 
     * align them with the current time,
     * so video will start synchronized
     * 
     * @throws Exception
     */
	private void readOutputBuffer() throws Exception {
        BufferInfo info = new BufferInfo();
        int status = _codec.dequeueOutputBuffer(info,2000);

        
        if (status >= 0) {
            boolean doRender = true;
            
			try { 
	        	// If the parent flags the master as down, this worker takes over the master role
	        	// so playback keeps a clock.
	        	if (_parent.masterIsDown) {
	        		this._isMaster = true; // This is a nasty hack to relocate the master role to this worker
	        		_parent.masterIsDown = false;
	        		_parent.masterIsReady = true;
	        	}
	            // Slave sync compares this frame's position in ms with the master's last sample
	            // time extrapolated by elapsed time. Example: position 5040, master 5000, 20 ms
	            // elapsed gives diff 20, so it sleeps 30 ms.
	            if (!this._isMaster && this._externalSync) {
		            // I synchronize with the audio player
		            this._currentPosition = info.presentationTimeUs / 1000 + _tsExtractor.getBaseSampleTime();
		            
		            // Let's calculate the difference between the master audio sample time at a specific system nano time
		            // and the current time, so we can calculate if we're ahead or behind master (a, negative or positive value)
		            long elapsed = System.nanoTime() / 1000 - this._parent.masterSampleTimestamp;
		            // elapsed is in microseconds, so dividing by 1000 gives the ms used in the
		            // diff.
		            long current_diff = this._currentPosition - this._parent.masterSampleTime - elapsed / 1000;
                    // More than 30 ms behind: the frame is dropped. 11 ms or less ahead: sync is
                    // reached and the worker switches to local pacing.
                    if(current_diff < -30) {
                        //Big delay. Need to drop the frame
                        doRender = false;
                    } else if (current_diff > 11) {
                        long sleep = current_diff + 10;
                        // Waits are capped at 500 ms, and such a far-ahead frame is not rendered.
                        if (sleep > 500) {
        					doRender = false;
                        	sleep = 500;
                        	
                        } 
                        Thread.sleep(sleep);
                    } else {
                        this._externalSync = false;
                        this._previousPT = Long.MAX_VALUE;
                        Thread.sleep(30);
                    }
	            } else {
	            	// A timestamp earlier than the previous one, or the reset sentinel, re-anchors
	            	// the local clock to this frame.
	            	if ((info.presentationTimeUs / 1000) < this._previousPT) {
		            	this._offset = info.presentationTimeUs / 1000;
		            	this._currentStartTime = System.currentTimeMillis();
		            } 
	            	long d = (info.presentationTimeUs / 1000) - (System.currentTimeMillis() - this._currentStartTime + this._offset);
	            	// A slave whose local clock drifts more than 150 ms from the frame timestamp
	            	// goes back to external sync.
	            	if (!this._isMaster && 
	            	    (d > 150 || d < -150)) {
	            		this._externalSync = true;
	            		this._previousPT = Long.MAX_VALUE;
	            	} else {	            		
	            		// Busy-waits in 4 ms steps until wall time reaches the frame's
	            		// presentation time.
	            		while ((info.presentationTimeUs / 1000) > (System.currentTimeMillis() - this._currentStartTime + this._offset)) {
	            			Thread.sleep(4);	            		
	            		}
			            this._previousPT = info.presentationTimeUs / 1000;
	            	}
	            	
	            }
			} catch (Exception e) {
				Log.e(TAG,"Read output buffer - Sync error" + e.getMessage());
			}
			
			// The master publishes each rendered timestamp in ms for slaves to sync against.
			if (this._isMaster) {
				this._parent.masterSampleTime = (info.presentationTimeUs / 1000);
			}
			
			_codec.releaseOutputBuffer(status, doRender);	
			this._consecutiveTryAgainLaterMsg = 0;
		
        } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "New video format " + _codec.getOutputFormat());
            onVideoPropertiesChanged(_codec.getOutputFormat());
            this._consecutiveTryAgainLaterMsg = 0;
        } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "Output buffers changed");
            this._consecutiveTryAgainLaterMsg = 0;
        } else if (status == MediaCodec.INFO_TRY_AGAIN_LATER) { 
        	this._consecutiveTryAgainLaterMsg++;
        	Log.d(TAG, "Info try again later message (" + this._consecutiveTryAgainLaterMsg + ")");
        	
        	// More than 100 consecutive TRY_AGAIN_LATER results are treated as a stalled decoder
        	// and thrown to the caller.
        	if (this._consecutiveTryAgainLaterMsg > MAX_TRY_AGAIN_LATER_CONSECUTIVE_MSGS) {
         		throw new Exception("Maximum number of INFO_TRY_AGAIN_LATER messages received from codec");
         		
         	}
        }

        // After the last segment ends, the worker resets; a master marks itself ready so no slave
        // keeps waiting.
        if (this._finished) {
        	_parent.onPlaybackFinished();	
        	this.reset();
        	if (this._isMaster) {
        		_parent.masterIsReady = true;
        	}
        }
    }

	/**
     * onVideoPropertiesChanged
     * @param format
     */
    @SuppressLint("InlinedApi")
	private void onVideoPropertiesChanged(MediaFormat format) {
    	// Each property defaults to 0 when the format is null or lacks that key, so the parent is
    	// always notified.
    	int bitrateIndex = 0;
    	if (this._buffer != null) {
    		bitrateIndex = this._buffer.getBitrateIndex();
    	}
    	int width = 0;
    	try {
    		width = format.getInteger(MediaFormat.KEY_WIDTH);	
    	} catch (Exception e) {}
    	
    	int height = 0;
    	try {
    	   height= format.getInteger(MediaFormat.KEY_HEIGHT);
    	} catch (Exception e) {}
    	
    	int framerate = 0;
    	try {
   		   framerate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
    	} catch (Exception e) {}
		_parent.onVideoPropertiesChange(width, height, framerate, bitrateIndex);
    }
}
