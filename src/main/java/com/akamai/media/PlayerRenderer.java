package com.akamai.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.model.ConfigModel;
import com.akamai.utils.LogManager;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class PlayerRenderer implements GLSurfaceView.Renderer {
	static {
        try {
            // If loading fails only the trace is printed, and later native calls then throw
            // UnsatisfiedLinkError.
            System.loadLibrary("android_player");    /**< Library containing the native player */
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    // Player event codes sent to listeners
    private static final int AKAMAI_PLAYEREVENT_PLAYING = 0;
    private static final int AKAMAI_PLAYEREVENT_PLAYBACK_STOPPED = 1;
    private static final int AKAMAI_PLAYEREVENT_PLAYBACK_STARTED = 2;
    private static final int AKAMAI_PLAYEREVENT_ERROR = 3;
    private static final int AKAMAI_PLAYEREVENT_BUFFERING_STARTED = 4;
    private static final int AKAMAI_PLAYEREVENT_LOADED = 5;
    private static final int AKAMAI_PLAYEREVENT_SWITCHED = 7;
    private static final int AKAMAI_PLAYEREVENT_URL_CHANGE = 8;
    private static final int AKAMAI_PLAYEREVENT_SEEKING_ENDED = 10;
    private static final int AKAMAI_PLAYEREVENT_GLSURFACE_CHANGED = 12;
    private static final int AKAMAI_PLAYEREVENT_LOADING = 13;
    private static final int AKAMAI_PLAYEREVENT_RESUME = 14;
    private static final int AKAMAI_PLAYEREVENT_PAUSE = 15;

    private Boolean mPlayingSent = false;	/**< Internal flag to know if playing event has been fired */
    private Boolean mFinishSent = true;		/**< Internal flag to know if finished event has been fired */
    private ArrayList<IPlayerEventsListener> mListeners;	/**< List of events listeners */
    protected native int initPlayerEngine(int width, int height, String url, int startTime);
    protected native int renderFrame();
    protected native void terminatePlayerEngine();
	public native void togglePauseCommand();
    public native boolean isError();
    public native boolean isPaused();
    public native boolean isPlaying();
    public native boolean isFinished();
    public native boolean isRebuffering();
    public native boolean isLive();
    public native boolean isSeeking();
    public native double  getTimePosition();
    public native int getDuration();
    public native void seek(int milliseconds, int mode);
    public native void seekToLive();
    public native int getVideoWidth();
    public native int getVideoHeight();
    public native void toggleFullscreen();
    public native boolean isFullScreen();
    public native int getBitratesCount();
    public native int getCurrentBitrate();
    public native int getBitrateByIndex(int trackindex);
    public native int getIndexByBitrate(int bitrate);
    public native double getRebufferingTime();
    public native int getRebuffers();
    public native long getDVRLength();
    public native double getBufferingPercentage();
    public native double getEncodedFPS();
    public native int getBytesLoaded();
    public native String getStreamsInfo();
    public native String getProtocol();
    public native void setManualSwithing(boolean mode);
    public native void setMaxBitrate(long maxBitrate);
    public native void setDefaultAudioConfig(int sample_rate, int channels);
    public native void setUserAgent(String userAgent);
	public native String getNativeComponentVersion();
    public native void setUseMultiThread(boolean enableMultiThread);
    public native void switchBitrateUp();
    public native void switchBitrateDown();
    public native boolean isAudioOnly();
    public native void onSurfaceChanged(int w,int h);
    public native void setLogEnabled(boolean enabled);
    public native void setDisableDynamicAudioFeature(boolean value);
    public native void setDropFrames(boolean dropFrames);
    public native void setUseBufferingWhenStarting(boolean value);
    public native void setAvoidAudioOnlyStreams(boolean value);
    public native void setDropWrongTimestampPacketsMode(int mode);
    public native void setAkamaiAlgorithmValue(int sortFactor);
    public native void setAdjustTimestamps(boolean enabled);
    public native void setNetSessionMode(int mode);
    public native void setHLSStartingAlgorithm(int mode);
    public native void setVideoQuality(int level);
    public native void setBitrateToPlay(int bitrate);
    public native void setRebufferingMode(int mode);
    public native void setRebufferingSize(int milliseconds);
    public native int getLastErrorCode();
    public native int getLastHttpErrorCode();
    public native int getBitratesSwitchesUp();
    public native int getBitratesSwitchesDown();
    public native int getLastMeasuredBandwidth();
    public native void captureFrame(ShortBuffer shorts, int width, int height);
    public native void clearRenderBuffer();
    public native String getServerIp();
    public native int getServerPort();
    
    private Context mContext = null;
    // Player dimensions
    private int mWidth;		/**< Player width */
    private int mHeight;	/**< Player height */
    
    private AMPFeed mAMPFeed = null;
    
    /**
     * Runs on the thread that constructs the renderer, which needs a Looper; fireEvent posts here
     * so the progress bar is only touched on that thread.
     */
    private Handler mUIEventsHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
				// Playback start, error and buffering end hide the progress bar
				case AKAMAI_PLAYEREVENT_PLAYBACK_STARTED:
				case AKAMAI_PLAYEREVENT_ERROR:
				case AKAMAI_PLAYEREVENT_LOADED:
					if( mProgressBar != null ) {
						mProgressBar.setVisibility(View.GONE);
					}
					break;
				case AKAMAI_PLAYEREVENT_BUFFERING_STARTED:
					if( mProgressBar != null ) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
					break;
				case AKAMAI_PLAYEREVENT_LOADING:
					// A load held back by a listener shows no spinner; resume() starts it later.
					if( mProgressBar != null && !mLoadWasInterruptedByPlugin ) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
					break;
        	}
            super.handleMessage(msg);
        }
    };
    
    private View mProgressBar = null;		/**< Progress bar to show when buffering */
    private boolean mIsLoading = false;		/**< Internal flag to know if player is loading/ready to playing */
    
	private String mDelayedUrl = null;		/**< If a new url is sent to this member, after playing @mEventsHandler, it will call playUrl with it */
    private boolean mDelayedAudioOnly = false;
    private int mDelayedPosition = 0;
    
    private boolean mDelayedStop = false;	/**< If set to true, player will stop after playing @mEventsHandler */
    private int mLastTimeReported;			/**< Last time position reported with a playing event @mEventsHandler */
    
    public AnalyticsPlugin mAnalyticsPlugin = null;	/**< Media analytics plugin object */
    
    private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks() {
		@Override
		public boolean isPlaying() {
			return mThis.isPlaying();
		}
		
		@Override
		public String viewSize() {
        	return String.valueOf(mThis.getWidth()) + "x" + String.valueOf(mThis.getHeight());
		}
		
		@Override
		public long bytesLoaded() {
			return mThis.getBytesLoaded();
		}
		
		@Override
		public String videoSize() {
        	return String.valueOf(mThis.getVideoWidth()) + "x" + String.valueOf(mThis.getVideoHeight());
		}
		
		@Override
		public String streamURL() {
			return mUrl;
		}
		
		@Override
		public float streamLength() {
			return mThis.getDuration() * 1000.0f;
		}
		
		@Override
		public float streamHeadPosition() {
			return (float) mThis.getTimePosition() * 1000.0f;
		}
		
		@Override
		public String serverIP() {
			return mThis.getServerIp() + ":" + mThis.getServerPort();
		}
		
		@Override
		public float playBackRate() {
			return mThis.getCurrentBitrate();
		}
		
		@Override
		public boolean isLive() {
			return mThis.getDuration() == 0;
		}
		
		@Override
		public float getFps() {
			return mThis.getFPS();
		}
		
		@Override
		public int droppedFrames() {
			return 0;
		}
    };
    private PlayerRenderer mThis;

    private boolean mEventsTimerActived = false;	/**< Internal flag to know if @mEventsHandler is enabled */
    private static int EVENTS_TIMER_PERIOD = 400;	/**< Period of @mEventsHandler calls */
    /**
     * Polling loop: every EVENTS_TIMER_PERIOD ms (400) it compares native player state with the
     * flags below and turns the differences into events. It reschedules itself only while
     * mEventsTimerActived is set, so clearing that flag ends the loop after the current tick.
     */
    private Handler mEventsHandler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	// A stop that has not been reported yet fires the stopped event
        	if( mStopped && !mFinishSent ) {
        		mPlayingSent = false;
        		mFinishSent = true;
        		fireEvent(AKAMAI_PLAYEREVENT_PLAYBACK_STOPPED);
        	}
        	
        	// Since PTS disadjusment generates a sudden jump of time position in a broken player, we need to limit it when sending
        	// playing events.
        	if( mPlayingSent && !isFinished() && !isPaused() ) 
            {
                int timePosition = (int) getTimePosition();
                // Fires only when the whole-second position changes, so at most one playing event
                // per second of media, whatever the tick rate.
                if( mLastTimeReported != timePosition ) {
                	// If last time reported was bigger than 1, and time position is now 1, that's a jump that won't be reported
                	if( (mLastTimeReported > 1) && (timePosition == 1) ) {
        				Log.d("Android SDK", "PTS disadjusment while switching");
                	}
                	else
                	{
                		mLastTimeReported = timePosition;
	                    fireEvent(AKAMAI_PLAYEREVENT_PLAYING); // Event
                	}
                }
        	}            	

        	// Checked before the !mPlayingSent branch, so a finished stream is reported as stopped
        	// before any new start is considered.
        	if ( isFinished() && !mFinishSent  ) 
            {
        		mPlayingSent = false;
        		mFinishSent = true; 
                fireEvent(AKAMAI_PLAYEREVENT_PLAYBACK_STOPPED);
            }
            else if ( !mPlayingSent ) 
            {
                // After an error mError stays 1, so neither start nor error fires again until
                // playInternal resets it.
                if ( mError== 0 ) 
                {
                    if ( isPlaying() ) 
                    {
                    	// If stop was requested and @mEventsHandler completed a play cycle, but events not sent yet
                        if (mDelayedStop) {
                        	stop();
                        	mDelayedStop = false;
                        }
                        else if( mDelayedUrl != null ) {
                        	playUrl(mDelayedUrl, mDelayedAudioOnly, mDelayedPosition);
                        	mDelayedUrl = null;
                        }
                        else {
	                        mPlayingSent = true;								// Set playing sent internal flag
	                        mIsLoading = false;									// Loading is now finished
	                        mFinishSent = false;
	                        // Pushes the current surface size to the engine now that it plays,
	                        // since earlier surface changes may have come before the engine
	                        // existed.
	                        onSurfaceChanged(mWidth, mHeight);
			                fireEvent(AKAMAI_PLAYEREVENT_PLAYBACK_STARTED);	
			                mInitPlaybackDate = new Date();
			                // -1 never equals a real position, so the first tick after start
			                // always fires a playing event.
			                mLastTimeReported = -1;
                        }
                    }
                    else if ( isError() ) 
                    {
                    	mError = 1;
                    	mIsLoading = false;
                        mPlayingSent = false;
                        fireEvent(AKAMAI_PLAYEREVENT_ERROR);			// Fire error event
                    }
                }
            }
            
            // mBuffering makes buffering start and end fire once per transition and not on every
            // tick.
            if ( isRebuffering() ) 
            {
                if (!mBuffering ) 
                {
                    mBuffering = true;
                    fireEvent(AKAMAI_PLAYEREVENT_BUFFERING_STARTED);
                }
            }
            else if ( mBuffering )
            {
                mBuffering = false;
                fireEvent(AKAMAI_PLAYEREVENT_LOADED);
            }
            
            // Set by seekInternal; seek end is fired once, with the requested position, when the
            // engine no longer reports seeking.
            if ( mSeekingPending && !isSeeking() ) {
            	fireExtendedEvent(AKAMAI_PLAYEREVENT_SEEKING_ENDED, mSeekingPosition, 0);
            	mSeekingPending = false;
            	mSeekingPosition = 0;
        	}
            
        	// Check if bitrate changed
			long currentBitrate = getCurrentBitrate();
			// The first reading only sets the baseline, so no switch event fires for the initial
			// bitrate.
			if( mLastBitrate == -1 ) 
				mLastBitrate = currentBitrate;
			else if( mLastBitrate != currentBitrate ) {
				mLastBitrate = currentBitrate;
				fireEvent(AKAMAI_PLAYEREVENT_SWITCHED);	
			}
			
            if ( mEventsTimerActived ) 
                mEventsHandler.sendEmptyMessageDelayed(0, EVENTS_TIMER_PERIOD);
        }
    };
    /*End eventsHandler*/

	private String mUrl = "";
    private int mFrameCount = 0;		/**< Frame counter */
    private long mFPS = 0, mAvgFPS = 0, mAvgFPSCount = 0, mStartTime = 0;	/**< FPS counters */

    private boolean mBuffering = false;		/**< Flag to know if player is in a rebuffering state */
    private boolean mPendingPlay = false;	/**< Flag to know if playback request was made */
    private int mError = 0;					/**< Flag to set in case playback fails */

    private Date mInitPlaybackDate;			/**< Internal time record for play start */
    /**
     * The events timer starts here and runs even before any URL is played. mThis is set last, so
     * the analytics callbacks need the constructor to have finished.
     */
    public PlayerRenderer(Context context) {
        mContext = context;
        mListeners = new ArrayList<IPlayerEventsListener>();
        mAudioController.InitializeAudioInterface();   
	    setUserAgent(getUserAgentString());
	    startEventsTimer(); // Start player events timer
	    mThis = this;
    }

    // Keep track of last bitrate model in use to detect bitrate changes
	private long mLastBitrate = -1;
    
    private boolean mSeekingPending = false;
    private int mSeekingPosition = 0;

	// Since delayed play or delayed stop is being supported, we need to keep tracking if stop was requested
	// in between calling playUrl and playback start, and finally delay the stop
	private boolean mStopped = false;
	
    /**
     * Listeners are appended, never replaced or removed; registering the same one twice makes it
     * get each event twice.
     */
    public void setEventsListener(IPlayerEventsListener newListener) {
        mListeners.add(newListener);
    }
    
    public void setAMPFeed(AMPFeed newFeed) {
    	mAMPFeed = newFeed;
    }

    // The main method to fire player events and send them to listeners
	public boolean fireEvent(int eventCode) 
    {
    	Log.d("Android SDK","Fire event: " + eventCode);
    	// Analytics is told first, then the UI thread, then listeners, so listeners see analytics
    	// already updated.
    	if (mAnalyticsPlugin != null) {
	    	switch (eventCode) {
			case AKAMAI_PLAYEREVENT_ERROR:
				mAnalyticsPlugin.handleError("SDK:" + String.valueOf(getLastErrorCode()) + " HTTP:" + String.valueOf(getLastHttpErrorCode()));
				break;
			case AKAMAI_PLAYEREVENT_BUFFERING_STARTED:
				mAnalyticsPlugin.handleBufferStart();
				break;
			case AKAMAI_PLAYEREVENT_LOADED:
				mAnalyticsPlugin.handleBufferEnd();
				break;
			case AKAMAI_PLAYEREVENT_SWITCHED:
				mAnalyticsPlugin.handleSwitchedTo(getCurrentBitrate());
				break;
			case AKAMAI_PLAYEREVENT_PLAYING:
				break;
			case AKAMAI_PLAYEREVENT_PLAYBACK_STARTED:
				// If there is some configuration that needs to be set in CoreAnalytics when playback starts, do it here
				
				// Set custom dimensions from object
				if( mAnalyticsDimensions != null ) {
					for( Map.Entry<String, String> entry: mAnalyticsDimensions.entrySet() ) 
						mAnalyticsPlugin.setData(entry.getKey().toString(),entry.getValue().toString());

					// Set custom dimensions from JSON file configuration
					Hashtable<String, String> xmlDimensions = ConfigModel.getInstance().getMediaAnalyticsDimensions();
					if( xmlDimensions != null ) {		
						for( Map.Entry<String, String> entry: xmlDimensions.entrySet() )
							mAnalyticsPlugin.setData(entry.getKey().toString(), ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, entry.getValue().toString()));
					}
				}
				
				// Set variable dimensions
				mAnalyticsPlugin.setData("deliveryType", isLive() ? "L" : "O");
				mAnalyticsPlugin.handlePlay();
				// Marks a finished analytics session, so the next playUrl ends it and builds a new
				// plugin.
				mAnalyticsForceResume = true;
				break;
			case AKAMAI_PLAYEREVENT_PLAYBACK_STOPPED:
				mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
				break;
	    	}
    	}
    	
    	// Check if work must happen in UI thread
    	if( mProgressBar != null ) {
			// UI work is only queued when a progress bar is set, since that is all the UI handler
			// changes.
			mUIEventsHandler.sendEmptyMessage(eventCode);
		}
    	
    	// Result is true only if every listener returns true; an empty list gives true. Once a
    	// listener returns false, the && skips the remaining listeners, so order matters. playUrl
    	// treats false as a request to hold the load.
    	boolean result = true;
        for (int idx = 0; idx < mListeners.size(); idx++) {
            if (result && mListeners.get(idx).onPlayerEvent(eventCode))
                result = true;
            else
                result = false;
        }
        return result;
    }
    
    // Secondary method to fire extended player events and send them to listeners
    private boolean fireExtendedEvent(int eventCode, int param1, int param2) 
    {
    	Log.d("Android SDK","Fire extended event: " + eventCode);
    	if( (eventCode == AKAMAI_PLAYEREVENT_SEEKING_ENDED) && (mAnalyticsPlugin != null) ) {
    		// Analytics takes the seek position scaled by 1000, as streamHeadPosition does.
    		mAnalyticsPlugin.handleSeekEnd(param1 * 1000.0f);
    	}
    	
    	boolean result = true;
        for (int idx = 0; idx < mListeners.size(); idx++) {
            if (result && mListeners.get(idx).onPlayerExtendedEvent(eventCode, param1, param2))
                result = true;
            else
                result = false;
        }
        return result;
    }
    
	/**
	 * Set progress bar view to be shown when player is buffering or loading
	 * 
	 * @param view Progress bar view control
	 */
	public void setProgressBarControl(View view) {
		mProgressBar = view;
	}

	/**
	 * Get progress bar view for buffering and loading
	 * 
	 * @return Progress bar view control
	 */
	public View getProgressBarControl() {
		return mProgressBar;
	}
	
	/**
	 * Get play url playing or to be playing
	 * 
	 * @return String with URL trying to play or playing
	 */
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Get current width
	 * 
	 * @return Width value
	 */
	public int getWidth() { return mWidth; }
	/**
	 * Get current height
	 * 
	 * @return Height value
	 */
	public int getHeight() { return mHeight; }

	@Override
	public void onDrawFrame(GL10 gl) {
    	// FPS is measured over windows of 15 frames. Example: the count is 15 at the check and 500
    	// ms have passed since the window began; 500 / 14 ≈ 35.7 ms per frame, so mFPS = 28. The
    	// elapsed > 0 test avoids division by zero on a very fast window.
    	if (mFrameCount % 15 == 0) 
        {
    		// Measure FPS
            if (mFrameCount > 1) 
            {
                float elapsed = (System.currentTimeMillis() - mStartTime);
                if (elapsed > 0) 
                    mFPS = (long) (1000.0f / (elapsed / (float) (mFrameCount - 1)));
                // Every window adds to the running average read by getAvgFPS, even when elapsed is
                // 0 and mFPS keeps its last value.
                mAvgFPS += mFPS;
                mAvgFPSCount++;
            }
            mFrameCount = 0;
            mStartTime = System.currentTimeMillis();
        }
        renderFrame();
        mFrameCount++;
	}

	private int mInitialPosition = -1;		/**< Cache initial position for delayed play/resume */
	private boolean mAudioOnlyRequested = false;	/**< Cache last audioOnly value requested */
	private boolean mLoadWasInterruptedByPlugin = false;	/**< Cache if last start Load was interrupted by plugin and it needs to be started again through resume API */

	/**
	 * Request playback of an URL with a specific position and type
	 * 
	 * @param urlToPlay URL to play
	 * @param isAudioOnly Flag to know if URL contains audio or video+audio
	 * @param startPosition Position in seconds to start playback
	 */
	public void playUrl(String urlToPlay, boolean isAudioOnly, int startPosition) {
		// Set loading status flag
		mIsLoading = true;
		// Copy new url to play internally
		mUrl = urlToPlay;
		
		// Reset internal playback variables
		mSeekingPending = false;
		mSeekingPosition = 0;
		// Save initial position for delayed play/resume
		mInitialPosition = startPosition;
		mAudioOnlyRequested = isAudioOnly;
		mStopped = false;

		if (mAnalyticsPlugin != null) {
			// A previous session was ended (stop or playback start); end it and create a new
			// analytics plugin with the same configuration URL before starting a new session.
			if( mAnalyticsForceResume ) {
				mAnalyticsForceResume = false;
				mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
				setMediaAnalyticsConfigUrl(mAnalyticsConfigUrl);
			}
	        mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
		}

        // Call loading callback. If it doesn't return false, playback can start
    	mLoadWasInterruptedByPlugin = !fireEvent(AKAMAI_PLAYEREVENT_LOADING);
    	if( !mLoadWasInterruptedByPlugin )
    		requestPlaybackStart();
	}
	
	/**
	 * Really starts playback once all previous internal and external playback checks have been passed
	 */
	private void requestPlaybackStart() {
		// If is not an audio only call and surface is not ready, mark this time as pending and wait for surface callback
		if( mAudioOnlyRequested || ((mWidth != 0) && (mHeight != 0)) ) {
        	playInternal(mWidth, mHeight, mUrl, mInitialPosition);	// Play current mUrl url
        } else {
	    	mPendingPlay = true;									// Surface is not ready, abort playback until it's ready
        }
	}
	
	/**
	 * Default internal play
	 * 
	 * @param w Width of playback
	 * @param h Height of playback
	 * @param urlToPlay URL to play
	 * @param startPosition Position to start playback
	 */
    private void playInternal(int w, int h, String urlToPlay, int startPosition) {
    	Log.d("playInternal", "Url to play: " + urlToPlay);
        // An empty URL, as left by stop(), starts nothing and fires no URL change.
        if (urlToPlay.length() > 0) 
        {
            fireEvent(AKAMAI_PLAYEREVENT_URL_CHANGE);
            
            initPlayerEngine(w, h, urlToPlay, startPosition);
        	// Clearing these lets the events loop fire playback started or error for this new
        	// load.
        	mPlayingSent = false;
        	mError = 0;
        }
    }
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("AkamaiPlayer","Surface Change!");
        if ((mWidth!= width) || mHeight!= height) 
        {
        	mWidth = width;
        	mHeight = height;
        }
        
    	// A deferred start uses the size just received. Otherwise the engine is told of the resize
    	// through the native overload.
    	if (mPendingPlay) 
        {
			// If a Play is pending, set variable to false and start playback
        	mPendingPlay = false;
        	playInternal(mWidth, mHeight, mUrl, mInitialPosition);
        }
        else
        {
            Log.d("AkamaiPlayer", "Updating surface");
        	onSurfaceChanged(width, height);
        }
        
        fireEvent(AKAMAI_PLAYEREVENT_GLSURFACE_CHANGED);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void pause() {
		// The native command toggles, so the state check keeps pause and resume from undoing each
		// other.
		if ( !isPaused() ) 
		{
           togglePauseCommand();
           fireEvent(AKAMAI_PLAYEREVENT_PAUSE);
			if (mAnalyticsPlugin != null) {
				mAnalyticsPlugin.handlePause();
			}
		}
	}
	
	public void resume() { 
		// A load held by a listener takes priority: resume starts it and does not touch pause.
		if( mLoadWasInterruptedByPlugin ) {
			LogManager.log("AkamaiPlayer", "Calling resume after plugin paused load request. Intializing playback...");
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();
		} else if (isPaused()) 
		{                        
			togglePauseCommand();             
            fireEvent(AKAMAI_PLAYEREVENT_RESUME);
        	if( mAnalyticsPlugin != null ) {
        		mAnalyticsPlugin.handleResume(false);
        	}
		}
	}
	
	private boolean mAnalyticsForceResume = false;
	
	/**
	 * Stop playback
	 */
	public void stop( ) {
		// Clean internal player playback URL
		mUrl = "";
		Log.d("stop","Url reset");
		
		if( mAnalyticsPlugin != null ) {
			mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
			mAnalyticsForceResume = true;
		}
		
		terminatePlayerEngine();
        
        // Reset loading status flag, but not playing sent because we still need it for stop detection
        mIsLoading = false;
        // Read by the events loop to fire the stopped event once.
        mStopped = true;
	}
	
	/**
	 * Returns null until playback has started once. Position is truncated to whole seconds:
	 * started at T with position 12.9 gives T + 12000 ms.
	 */
	public Date getTimePositionAsDate() {
		if( mInitPlaybackDate == null )
			return null;
		
		Date result = new Date();
		// The cast to long truncates the position before scaling.
		result.setTime(mInitPlaybackDate.getTime() + ((long)getTimePosition()) * 1000);
		return result;
	}
	
	/**
	 * Seek to a specific position (special algorithm)
	 * 
	 * @param position Position to seek in seconds (negative: seconds back in the DVR window)
	 * @param flags Seek mode (I-Frame seek, Non I-Frame seek...)
	 */
	public void seekInternal(int position, int flags) {
		seek(position, flags);
		mSeekingPending = true;
		mSeekingPosition = position;
	}
	
	/**
	 * Get current FPS
	 * 
	 * @return Current count of FPS
	 */
	public long getFPS() { return mFPS; }
	/**   
	 * Get overall FPS average (from first playback play)
	 * 
	 * @return Overall average of frames per second
	 */
	public long getAvgFPS() {
		// Guards division by zero before the first FPS window closes.
		if (mAvgFPSCount == 0)
			return 0;
		else
			return mAvgFPS / mAvgFPSCount; }

	private String getUserAgentString() {
	    return String.format("Android SDK SW (%s; %s; %s; %s)",
	        "5.1.4",
	        Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
    }
	
	// ################### Analytics methods ###############################################
	
	private String mAnalyticsConfigUrl = null; 	/**< Analytics configuration URL to be used by CoreAnalytics plugin */
	private Hashtable<String, String> mAnalyticsDimensions = null;	/**< Custom analytics dimensions created by user after set config. URL */
	
	/**
	 * Set CoreAnalytics configuration URL that will be used when playback starts
	 * 
	 * @param configUrl URL to be loaded as analytics configuration
	 */
	public void setMediaAnalyticsConfigUrl(String configUrl) {
		mAnalyticsConfigUrl = configUrl;
		// Creates a new plugin each call, dropping the previous one. Defaults are added only for
		// missing keys, so values set earlier through setMediaAnalyticsData are kept.
		mAnalyticsPlugin = new AnalyticsPlugin(mContext, mAnalyticsConfigUrl);
		
		if( mAnalyticsDimensions == null )
			mAnalyticsDimensions = new Hashtable<String,String>();
		if( !mAnalyticsDimensions.containsKey("device") )
			mAnalyticsDimensions.put("device", "Android SDK");
		if( !mAnalyticsDimensions.containsKey("format") )
			mAnalyticsDimensions.put("format", "L");
		if( !mAnalyticsDimensions.containsKey("os") )
			mAnalyticsDimensions.put("os", "Android");
		if( !mAnalyticsDimensions.containsKey("playerId") )
			mAnalyticsDimensions.put("playerId", "Akamai Android SDK 5.1.4 player");
	}
	
	/**
	 * Set CoreAnalytics custom dimensions variables
	 * 
	 * @param key Dimension name
	 * @param data Dimension value
	 */
	public void setMediaAnalyticsData(String key, String data) {
		if( mAnalyticsDimensions == null )
			mAnalyticsDimensions = new Hashtable<String,String>();
		// Null keys or values are ignored, as Hashtable does not accept null.
		if( (key != null) && (data != null) ) {
			// Hashtable.contains checks values, not keys; put below replaces an existing key in
			// any case.
			if( mAnalyticsDimensions.contains(key) )
				mAnalyticsDimensions.remove(key);
			mAnalyticsDimensions.put(key, data);
		}
	}

	/**
	 * Set CoreAnalytics Viewer Id
	 * 
	 * @param viewerId
	 */
	public void setMediaAnalyticsViewerId(String viewerId) {
		AnalyticsPlugin.setViewerId(viewerId);
	}
	
	/**
	 * Set CoreAnalytics Viewer Diagnostics Id
	 * 
	 * @param viewerDiagnosticsId
	 */
	public void setMediaAnalyticsViewerDiagnosticsId(String viewerDiagnosticsId) {
		AnalyticsPlugin.setViewerDiagnosticsId(viewerDiagnosticsId);
	}

	// #################### Internal methods for playback ended, playback timer ###############
	
	/**
	 * Activate internal playback timer
	 */
	private void startEventsTimer() {
		synchronized (this) {
			if( !mEventsTimerActived ) {
				mEventsHandler.sendEmptyMessageDelayed(0, EVENTS_TIMER_PERIOD);
				mEventsTimerActived = true;
			}
		}
	}
	
	/**
	 * Stop internal playback timer
	 */
	private void stopEventsTimer() {
		// Only clears the flag; an already queued tick still runs once and then does not
		// reschedule.
		synchronized (this) {
			mEventsTimerActived = false;
		}
	}
	
	/**
	 * Stop internal timers
	 */
	public void onDestroy() {
		stopEventsTimer();
	}
	
	/**
	 * Check if player is loading/waiting for playback
	 * 
	 * @return TRUE if still waiting, otherwise FALSE
	 */
	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * Delayed playback of a URL. It will wait for player to be stopped or ready for receiving another playend
	 * 
	 * @param urlToPlay Url to play
	 * @param isAudioOnly Flag to indicate if URL includes audio or video
	 * @param startTime Start time to initiate playback
	 */
	public void delayedPlayback(String urlToPlay, boolean isAudioOnly, int startTime) {
		// Used only when the events loop next sees the engine playing with no start reported yet;
		// a later delayedStop cancels it.
		mDelayedUrl = urlToPlay;
		mDelayedAudioOnly = isAudioOnly;
		mDelayedPosition = startTime;
		mDelayedStop = false;
	}
	
	/**
	 * Delayed stop. It will wait for player to stop current playing or ready for receiving another playend
	 */
	public void delayedStop() {
		// Delayed stop and delayed URL exclude each other; the last call wins.
		mDelayedUrl = null;
		mDelayedStop = true;
	}
	
    private AudioController mAudioController = new AudioController();
}
