package com.akamai.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.media.hls.BandwidthManager;
import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.MemoryBufferProcessor;
import com.akamai.media.hls.PlayingSegmentInfo;
import com.akamai.media.hls.PositionResult;
import com.akamai.media.hls.SeekResult;
import com.akamai.media.hls.VariantItem;
import com.akamai.model.ConfigModel;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.LogManager;
import com.akamai.utils.SegmentTimer;
import com.akamai.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements MemoryBufferProcessor so HlsClient can deliver segments, IStreamPropertiesChange so
 * the codec helper can report format, buffering, end and error callbacks, and the feed loader
 * listener so playFeedFromUrl gets its parsed feed back.
 */
public class VideoPlayerViewHardwareAdvanced extends SurfaceView implements SurfaceHolder.Callback,
		MemoryBufferProcessor, VideoPlayerView, IStreamPropertiesChange, AMPFeedLoader.AMPFeedLoaderListener
{
	// /////////////////////////////////////
	// ///// CONSTANTS
	private static final String 	TAG 				        = "VideoPlayerViewHardwareAdvanced";
	/**
	 * Message code for the self-rescheduling progress loop in mPlayHandler; processBuffer sends
	 * the first one when playback starts.
	 */
	private static final int 		MSG_PROGRESS 		        = 1;
	/**
	 * Milliseconds processBuffer waits, when mHardwareSeekingProtection is on, before clearing
	 * mIsSeekRequested and reporting the seek, so seek() keeps refusing new requests during that
	 * window.
	 */
	private static final int 		MULTIPLE_SEEKS_PROTECTION_DELAY = 3000;
	
	// ///////////////////////////////////////
	// ///// MEMBERS
	private VideoPlayerViewHardwareAdvanced mThis;
	private boolean 							mPaused 				    	= false;
	private ArrayList<IPlayerEventsListener> 	mListeners 					= new ArrayList<IPlayerEventsListener>();
	private ArrayList<ISegmentInfoListener> 	mSegmentInfoListeners		= new ArrayList<ISegmentInfoListener>();
	private IPlayerCodecHelper 					mPlayerCodecHelper;
	private boolean 							mMediaPlayerCreated 		= false;
	private boolean 							mMediaPlaybackStarted 	    = false;
	private int 								mWidth 						= 0;
	private int 								mHeight 					= 0;
	/**
	 * Layout mode read by onMeasure and isFullScreen: 1 sizes the view to the video, 2 fits the
	 * video inside the measured space keeping its aspect ratio, and any value other than 1 counts
	 * as full screen.
	 */
	private int 								mFullscreenMode				= 2;
	private int 								mVideoWidth					= 0;
	private int 								mVideoHeight 				= 0;
	/**
	 * Set by requestPlaybackStart when a video start has no surface size yet; surfaceChanged
	 * consumes it and posts mPlayTask.
	 */
	private boolean 							mPendingPlay 				= false;
	private boolean 							mQuit						= false;
	private String 								mStreamUrl;
	private HlsClient 							mHlsClient;
	private boolean 							mIsSegmentProcessing 		= false;
	private int 								mMaxBitrate 				= 8000000;
	private int 								mInitialBitrateSelection 	= 1;
	/**
	 * Count of buffers enqueued, capped at 10 by processBuffer, reset to 0 on each play request
	 * and by seekInternal.
	 */
	private int 								mSamplesInCache  			= 0;
	private VariantItem[] 						mAvailableBandwidths;
	/**
	 * Lifecycle of a stream: IS_INITIALIZED or IS_STOPPED allow a fresh play, loadMainPlaylist
	 * moves through IS_MAIN_PLAY_LIST_OBTAINED to IS_WAITING_FOR_START, and the first buffer the
	 * decoder accepts moves it to IS_PLAYING. processBuffer rejects segments unless the state is
	 * waiting or playing.
	 */
	private ServerState 						mServerState 				= ServerState.IS_INITIALIZED;
	/**
	 * Result of the last HlsClient.seekTo; while it is non-null the next buffer in processBuffer
	 * is treated as the first after a seek, and that call consumes it and reads its Offset.
	 */
	private SeekResult 							mLastSeekOperation 			= null;
	/**
	 * Integer.MIN_VALUE means no seek is parked; any other value is a position seek() could not
	 * run at once because of a load, a processed switch or a missing timestamp offset, later run
	 * by the processBuffer timer.
	 */
	private int 								mDelayedSeekPos 			= Integer.MIN_VALUE;
	private String 								mServerIp 					= "";
	private int 								mServerPort 				= 80;
	private int 								mVideoFrameRate 			= 0;
	private SegmentTimer 						mSegmentTimer;
	private BitrateSelector 					mBitrateSelector 			= null;		
	/**
	 * Goes NO_SWITCH, then SWITCH_REQUESTED when processBuffer schedules the timer, then
	 * SWITCH_PROCESSED when the timer asks BitrateSelector to switch; the next buffer handled
	 * resets it to NO_SWITCH and is flagged as the first after the switch.
	 */
	private BitrateSwitchState 					mBitrateSwitchState 		= BitrateSwitchState.NO_SWITCH;
	/**
	 * Default display size and density captured once in initialize; isBitrateResolutionSupported
	 * compares the video size against them and treats a zero density as unknown.
	 */
	private int 								mMaxScreenWidth				= 0;
	private int 								mMaxScreenHeight 			= 0;
	private int 								mScreenDensity 				= 0;
	private boolean 							mAudioMode 					= false;
	private int 								mLastErrorCode;
	private int 								mLastHttpErrorCode;
	private int 								mLastReportedPosition;
	private int 								mLastReportedBandwidth;
	private int 								mNetsessionMode;
	private Context 							mContext 					= null;
	private AnalyticsPlugin 					mAnalyticsPlugin 			= null;
	private String 								mLicense 					= "";
	private boolean 							mIsLicenseValid				= false;
	/**
	 * Position handed to HlsClient.start; -1 when the caller gave none.
	 */
	private int 								mStartPosition				= -1;
	private Date 								mPositionAsDate				= null;
	private int 								mPositionInDVR				= 0;
	/**
	 * -1 until calculateLivePosition records the first positive live position together with the
	 * wall-clock date; playInternalUrl resets both.
	 */
	private int 								mInitialLiveTime			= -1;
	private Date 								mInitialLiveDate			= null;
	/**
	 * True from playInternalUrl until the first buffer starts playback or loading fails; while it
	 * is true, play and stop requests are parked instead of being run.
	 */
	private boolean 							mIsLoading					= false;
	private boolean 							mManualBitrateSwitching		= false;
	private boolean 							mFinished					= false;
	private boolean 							mWasPausedBeforeSeeking		= false;
	/**
	 * Bitrate recorded when processBuffer schedules a switch, and -1 when none is watched;
	 * mPlayHandler fires the switched-to event once getCurrentBitrate differs from it.
	 */
	private long 								mBitrateBeforeSwitch		= -1;
	/**
	 * True when a listener returned false for the load-request event; resume() then starts the
	 * playback that was held back, and onPause and onResume skip auto-restore.
	 */
	private boolean 							mLoadWasInterruptedByPlugin	= false;
	private SurfaceHolder 						mVideoSurfaceHolder;
	/**
	 * Decoder clock value that maps to position zero, with 0 meaning not yet captured;
	 * getTimePositionMS fills it on first use while playing.
	 */
	private long 								mSegmentTSoffset            = 0;
	private long 								mInitialTSFix               = -1;
	/**
	 * When set, a buffer that starts a discontinuity or follows a seek is also flagged to the
	 * codec helper as the first after a bitrate switch.
	 */
	private boolean 							mForceFormatChange			= false;
	private boolean 							mForceOMXdecoding			= false;
	/**
	 * Chooses between reporting a completed seek inline in processBuffer and reporting it from a
	 * separate thread after MULTIPLE_SEEKS_PROTECTION_DELAY.
	 */
	private boolean 							mHardwareSeekingProtection	= false;
	/**
	 * Set by seek() before the seek runs; while set, seek() ignores new requests and processBuffer
	 * discards segments not flagged as after-seek.
	 */
	private boolean 							mIsSeekRequested			= false;
		
	private Hashtable<String, String> 			mAnalyticsDimensions		= null;
	private String 								mAnalyticsConfigUrl			= null;
	/**
	 * Set after a stop while an analytics plugin exists; the next playInternalUrl rebuilds the
	 * plugin from mAnalyticsConfigUrl before starting its session.
	 */
	private boolean 							mAnalyticsForceResume		= false;
	
	/**
	 * With auto-resume on, onPause stops playback and keeps the whole-second position in
	 * mLastPlayingPosition, and onResume replays the stream URL from there when
	 * mNeedToRestorePlayingVideo is set.
	 */
	private boolean 							mAutomaticResume			= false;
	private boolean 							mNeedToRestorePlayingVideo 	= false;
	private int 								mLastPlayingPosition		= -1;
	/**
	 * Passed to BitrateSelector as its last constructor argument; setAkamaiAlgorithmValue replaces
	 * it with any non-negative value.
	 */
	private int 								mAkamaiStartingBitrate		= 300000;
	private View 								mProgressBar				= null;
	/**
	 * Monitor that serializes play and stop requests with replacement and shutdown of the codec
	 * helper.
	 */
	private Object 								mLockObj					= new Object();
	/**
	 * Play request stored by delayedPlayback while a load runs; processBuffer replays it right
	 * after the first buffer starts playback. Storing a URL cancels a parked stop, and parking a
	 * stop clears the URL, so only the latest request survives.
	 */
	private String 								mDelayedUrl 				= null;
	private boolean 							mDelayedAudioOnly			= false;
	private int 								mDelayedPosition			= 0;
	private boolean 								mDelayedStop				= false;
	/**
	 * True while onError restarts the stream on NativeMediaPlayerHelper; it suppresses the
	 * load-start, ready and finished events so listeners do not see a second load, and is cleared
	 * once the restarted stream plays or fails.
	 */
	private boolean 							mOMXfallback				= false;
	private Boolean 							mDebuggingActive			= false;
	private String 								mDebugUrl;
	private LicenseManager 						mLicenseManager;
	private BandwidthManager 					mBandwidthManager;
	private AMPFeed 							mAMPFeed 					= null;
	/**
	 * Raised by onResume's auto-restore and cleared at the end of playInternalUrl, unless that
	 * call was parked as a delayed playback.
	 */
	private boolean 							mResumingAfterActivityResume= false;

	// /////////////////////////////////////
	// ///// INTERNAL STRUCTURES
	private enum BitrateSwitchState {
		NO_SWITCH, 
		SWITCH_REQUESTED, 
		SWITCH_PROCESSED
	}
	
	private enum ServerState {
		IS_INITIALIZED, 
		IS_STOPPED, 
		IS_MAIN_PLAY_LIST_OBTAINED, 
		IS_WAITING_FOR_START,
		IS_PLAYING
	}
	
	// /////////////////////////////////////
	// ///// MEMBER FUNCTIONS
	
	public VideoPlayerViewHardwareAdvanced(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public VideoPlayerViewHardwareAdvanced(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * Shared by both constructors: chooses the decoder helper by Android release, wires its
	 * callbacks back to this view, and creates the HLS client and segment timer, both of which
	 * take this object. Screen size and density are read only here, so they keep their first
	 * values.
	 */
	private void initialize(Context context) {
		mContext = context;
		mThis = this;
		mLastSeekOperation = null;
		mPaused = false;
		mMediaPlaybackStarted = false;
		mAudioMode = false;
		mWasPausedBeforeSeeking = false;
		mIsSeekRequested = false;

		// Registering as surface callback lets surfaceChanged supply the size that gates
		// mPlayTask.
		mVideoSurfaceHolder = getHolder();
		mVideoSurfaceHolder.addCallback(this);
		
		// Check current Android version
		if (Utils.isAndroid412rAbove()) {
			Log.d(TAG, "Using MediaCodec HW Adv decoding module");			
			mPlayerCodecHelper = new MediaCodecHelper();
		} else {
			Log.d(TAG, "Using OMX HW Adv decoding module");
			mPlayerCodecHelper = new NativeMediaPlayerHelper();
		}
		
		// The same three-step setup of callbacks, native engine and properties listener is
		// repeated in setOMXDecodingEngine and onError whenever the helper is replaced.
		mPlayerCodecHelper.initEventCallbacks();
		mPlayerCodecHelper.initNativeEngine();
		mPlayerCodecHelper.setOnStreamPropertiesChange(this);
		
		mLicenseManager = new LicenseManager(mContext);
		mBandwidthManager = new BandwidthManager();
		
		mHlsClient = new HlsClient(this);
		mSegmentTimer = new SegmentTimer(this);
		mSegmentTimer.start("");

		// Calculate the screen resolution
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				mMaxScreenWidth = display.getWidth();
				mMaxScreenHeight = display.getHeight();

				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				mScreenDensity = metrics.densityDpi;
			}
			LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
		}
	}

	/**
	 * Replaces the current helper with a NativeMediaPlayerHelper set up in the same order as in
	 * initialize; playInternalUrl calls it only when OMX decoding is forced for video.
	 */
	private void setOMXDecodingEngine() {
		Log.d(TAG, "Forcing OMX HW Adv decoding module");
		mPlayerCodecHelper = new NativeMediaPlayerHelper();
		mPlayerCodecHelper.initEventCallbacks();
		mPlayerCodecHelper.initNativeEngine();
		mPlayerCodecHelper.setOnStreamPropertiesChange(this);
	}

	/**
	 * Each public play entry keeps the feed's stream URL in step with what is played, then defers
	 * to playInternalUrl; -1 means no start position.
	 */
	public void playUrl(String url) {
		if (mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}

		playInternalUrl(url, false, -1);
	}
	
	@Override
	public void playUrl(final String url, int position) {
		if (mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}
		
		playInternalUrl(url, false, position);
	}
	
	public void playAudioUrl(String url) {
		if (mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}

		playInternalUrl(url, true, -1);
	}
	
	@Override
	public void playAudioUrl(String url, int position) {
		if (mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}	
		
		playInternalUrl(url, true, position);
	}
	
	@Override
	public void playFeedFromUrl(String urlFeed) {
		AMPFeedLoader ampFeedLoader = new AMPFeedLoader(this);
		ampFeedLoader.execute(urlFeed);
    }

	/**
	 * Callback from AMPFeedLoader after playFeedFromUrl. A null feed drops the current feed and
	 * reports an error with code 4; a feed without a stream URL is ignored and leaves the previous
	 * feed in place.
	 */
	@Override
	public void feedLoaded(AMPFeed feed) {
		if (feed == null) {
			mAMPFeed = null;
			mLastErrorCode = 4;
			// Error event
			fireEvent(3);
		} else {
			if (feed.getStreamUrl() != null) {
				mAMPFeed = feed;
				playUrl(feed.getStreamUrl());
			}
		}		
	}
	
	/**
	 * Parses on the caller's thread, unlike playFeedFromUrl, and keeps the feed even when it has
	 * no stream URL.
	 */
	@Override
	public void playFeedFromJson(String jsonFeed) {
		AMPFeed ampFeed = new AMPFeed();
		ampFeed.loadFeedFromString(jsonFeed);
		mAMPFeed = ampFeed;
		
		if (ampFeed.getStreamUrl() != null) {
			playUrl(ampFeed.getStreamUrl());
		}
    }
	
	/**
	 * Entry for every play request. Under mLockObj it either parks the request while an earlier
	 * load is still running, or tears down any live session, resets per-stream state, restarts
	 * analytics and fires the load-request event; playback only proceeds if no listener vetoed
	 * that event.
	 */
	public void playInternalUrl(String url, boolean audioMode, int initialPosition) {
		synchronized (mLockObj) {
			LogManager.log(TAG, "Android SDK 5.1.4. URL: " + url);

			// If there is a current bundle loading, we delay the playback
			if (mIsLoading) {
				Log.d(TAG, "Media is loading: delaying playback");
				delayedPlayback(url, audioMode, initialPosition);
				return;
			}

			mDelayedUrl = null;
			
			// Any state other than initialized or stopped means a session is live, so it is torn
			// down with a full stop that releases the decoder; the private stop is used, so no
			// finished event fires and mFinished stays as it is.
			if (mServerState != ServerState.IS_INITIALIZED && mServerState != ServerState.IS_STOPPED) {
				LogManager.log(TAG, "playInternalUrl: Invalid service state: " + mServerState);
				stop(true);
			}
	
			// Initialize variables
			mIsLoading = true;
			mFinished = false;
			mPaused = false;
			mStreamUrl = url;
			mAudioMode = audioMode;
			mLastHttpErrorCode = 0;
			mLastErrorCode = 0;
			mInitialLiveTime = -1;
			mInitialLiveDate = null;
			mMediaPlaybackStarted = false;
			mSamplesInCache = 0;
			mVideoWidth = 0;
			mVideoHeight = 0;
			mVideoFrameRate = 0;
			mLastReportedPosition = -1;
			mLastReportedBandwidth = 0;
			mWasPausedBeforeSeeking = false;
			// A seek parked for the previous stream must not run on the new one.
			mDelayedSeekPos = Integer.MIN_VALUE;
			mStartPosition = initialPosition;
			mInitialTSFix = -1;
	
			// Audio mode keeps the current helper even when OMX decoding is forced.
			if (mForceOMXdecoding && !mAudioMode) {				
				// Only switch when the OMX helper is not already in use
				if (!(mPlayerCodecHelper instanceof NativeMediaPlayerHelper))
					setOMXDecodingEngine();
			}
	
			if (mAnalyticsPlugin != null) {				
				if (mAnalyticsForceResume) {
					// In order to resume plugin information, we set again the config URL of Media Analytics that calls the initialize function again
					setMediaAnalyticsConfigUrl(mAnalyticsConfigUrl);
				}
				
				mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
			}
			
			// Load request event: a listener returning false interrupts the load
			mLoadWasInterruptedByPlugin = !fireEvent(13);
			
			if (!mLoadWasInterruptedByPlugin) {
				requestPlaybackStart();
			}
			
			mResumingAfterActivityResume = false;
		}
	}

	/**
	 * Second half of starting playback, also reached from resume() after a listener vetoed the
	 * load. In video mode mPlayTask needs a surface size, so without one the start waits for
	 * surfaceChanged; audio mode starts regardless.
	 */
	private void requestPlaybackStart() {
		// Reset the bandwidth manager
		mBandwidthManager.reset();

		// Fire the load start event		
		if (!mOMXfallback) {
			fireEvent(8);
		}
		
		// Load other server parameters
		loadServerParameters();
		
		// Synchronized with surfaceChanged so a size that arrives between this check and setting
		// mPendingPlay cannot leave the flag set with nothing to consume it.
		synchronized (this) {
			if ((mWidth != 0 && mHeight != 0) || mAudioMode) {
				mPendingPlay = false;
				// Posted rather than called, so playInternal runs on mPlayHandler's looper after
				// this lock is released.
				mPlayHandler.postDelayed(mPlayTask, 50);
			} else {
				mPendingPlay = true;
			}
		}
	}
	
	/**
	 * mQuit is set on detach, so a start posted before detach does nothing afterwards.
	 */
	private Runnable mPlayTask = new Runnable() {
		public void run() {
			if (mQuit)
				return;
			LogManager.log(TAG, "Playing!!!");
			playInternal(mWidth, mHeight, mStreamUrl);
		}
	};
	
	/**
	 * Runs on the handler's looper: re-checks the stored license, attaches the surface, creates
	 * the native player and starts the master playlist load in the background. A failed license or
	 * an exception ends loading with an error event; a player that could not be created is only
	 * logged, and loading continues.
	 */
	private void playInternal(int width, int height, String videoPath) {
		LogManager.log(TAG, "playInternal");
		
		// Check license
		mIsLicenseValid = mLicenseManager.checkLicense(mLicense);			

		if (!mIsLicenseValid) {
			LogManager.error("AkamaiPlayer", "There was an error while checking the license");
			fireEvent(3);
			mIsLoading = false;
			return;  // We return because the license is not valid
		} 

		// Start the playback
		try {
			if (!mAudioMode) {
				Surface mSurface = mVideoSurfaceHolder.getSurface();
				
				if (mSurface != null)
					mPlayerCodecHelper.setSurface(mSurface);
			}
			
			// A new native player starts its own clock, so the timeline origin is captured again.
			mSegmentTSoffset = 0;
			mMediaPlayerCreated = mPlayerCodecHelper.createStreamingMediaPlayer();

			if (!mMediaPlayerCreated)
				LogManager.error(TAG, "Error while creating the native media player");
		
			// The playlist fetch is network I/O, so it runs on an AsyncTask instead of the
			// handler's thread.
			MainPlaylistLoader mainPlaylistLoader = new MainPlaylistLoader(this);        	
        	mainPlaylistLoader.execute(videoPath);
		} catch (Exception e) {
			LogManager.error(TAG, "Error while creating the native media player: " + e.getMessage());
			fireEvent(3);
			mIsLoading = false;
			mOMXfallback = false;
			return; // We return because there was an error while creating the MediaPlayer object
		}
	}
	
	/*
	 * Uses an asynchronous task to load the main playlist
	 */
	private class MainPlaylistLoader extends AsyncTask<String, Void, String> {
		private VideoPlayerViewHardwareAdvanced mHardwareAdv;
		
		public MainPlaylistLoader(VideoPlayerViewHardwareAdvanced hardwareAdv) {
			mHardwareAdv = hardwareAdv;
		}
		
		@Override
		protected String doInBackground(String... urls) {
			// Only the first URL passed to execute is used.
			String videoPath = urls[0];
			
			mHardwareAdv.loadMainPlaylist(videoPath);
			
			return videoPath;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs on the AsyncTask worker. Fetches the variants, builds a BitrateSelector from the
	 * configured maximum, starting algorithm and starting value, then starts HlsClient at the
	 * chosen index. A missing or empty variant list or a negative starting index ends loading with
	 * an error event.
	 */
	private void loadMainPlaylist(String videoPath) {
		LogManager.log(TAG, "Loading the master playlist");
		
		mAvailableBandwidths = mHlsClient.loadMainPlaylist(videoPath);
		
		if (mAvailableBandwidths != null) {
			for (VariantItem variantItem : mAvailableBandwidths) {
				LogManager.log(TAG, "Bitrate: " + variantItem.getBitrate());
			}
		}

		if (mAvailableBandwidths == null || mAvailableBandwidths.length == 0) {
			LogManager.error(TAG, "There was an error while trying to load the master playlists or the playlist was empty");
			
			// mFinished is set by stop() and by playback end, and in either case the failure is
			// not reported.
			if (!mFinished) {
				mServerState = ServerState.IS_STOPPED;
				fireEvent(3);
			}			
			
			mIsLoading = false;
			return;
		}

		mServerState = ServerState.IS_MAIN_PLAY_LIST_OBTAINED;
	
		// Instantiate the bitrate selection module
		mBitrateSelector = new BitrateSelector(mHlsClient, mAvailableBandwidths, mMaxBitrate, mInitialBitrateSelection, mAkamaiStartingBitrate);
		mBitrateSelector.setManualBitrateSwitching(mManualBitrateSwitching);
		
		int initialBitrateIndex = mBitrateSelector.getStartingBitrate();
		
		if (initialBitrateIndex < 0) {
			LogManager.error(TAG, "There was an error while trying to set the starting bitrate");
			
			if (!mFinished) {
				mServerState = ServerState.IS_STOPPED;
				fireEvent(3);
			}
			
			mIsLoading = false;
			return;		
		}
		
		LogManager.log(TAG, "Starting playing bitrate: " + initialBitrateIndex);
		
		// Segments delivered after HlsClient.start reach processBuffer, where this state lets the
		// first accepted buffer start playback.
		mServerState = ServerState.IS_WAITING_FOR_START;
		
		// Start the playback of the rendition
		mHlsClient.start(initialBitrateIndex, -1, -1, mStartPosition, true);
	}

	/**
	 * Resolves the stream host on a separate thread because the DNS lookup blocks; the address and
	 * port feed the analytics serverIP callback.
	 */
	private void loadServerParameters() {
	    new Thread(){    
	        public void run() {
	        	try {
					URL url = new URL(mStreamUrl);
					InetAddress address = InetAddress.getByName(url.getHost());
		    		mServerIp = address.getHostAddress();
		    		// URL.getPort returns -1 when the URL has no explicit port, and that -1
		    		// replaces the default of 80.
		    		mServerPort = url.getPort();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
	        }
	    }.start();
	}
	
	/**
	 * Pauses the decoder, then clears all three seek markers so that no parked seek runs later and
	 * seek() accepts a new request.
	 */
	public void pause() {
		mPaused = true;
		
		// setPlayingPauseState(false) pauses and true plays, as its uses in resume and
		// processBuffer show.
		if (mPlayerCodecHelper != null)
			mPlayerCodecHelper.setPlayingPauseState(false);
		
		// No more seeks after a pause requested
		mDelayedSeekPos = Integer.MIN_VALUE;
		mLastSeekOperation = null;
		mIsSeekRequested = false;
		
		// Fire the pause event
		fireEvent(15);
		
		if (mAnalyticsPlugin != null) {
			mAnalyticsPlugin.handlePause();
		}
	}
	
	public boolean isPlaybackProcessInterrupted() {
		return mLoadWasInterruptedByPlugin;
	}
	
	/**
	 * Also continues a load that a listener vetoed at the load-request event: in that case it
	 * starts playback instead of unpausing and fires no resume event.
	 */
	public void resume() {
		if (mLoadWasInterruptedByPlugin) {
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
			mLoadWasInterruptedByPlugin = false;
			requestPlaybackStart();
		} else {
			mPaused = false;
			
			if (mPlayerCodecHelper != null)
				mPlayerCodecHelper.setPlayingPauseState(true);
			
			// Fire the resumed event
			fireEvent(14);
			
			if (mAnalyticsPlugin != null) {
				mAnalyticsPlugin.handleResume(false);
			}
		}
	}

	/**
	 * Parked as a delayed stop while loading. Otherwise it is a full teardown that marks the
	 * stream finished, fires the finished event unless an OMX fallback restart is running, and
	 * uploads debug data when debugging is active. When already stopped it does nothing.
	 */
	public void stop() {
		synchronized (mLockObj) {
			// If there is a current bundle loading, we delay the stop
			if (mIsLoading) {
				Log.d(TAG, "Media is loading: delaying stop");
				delayedStop();
			} else {
				if (mServerState != ServerState.IS_STOPPED) {
					// Set before teardown, so loadMainPlaylist and setLastErrorCode, which both
					// check it, stay silent for a stream being stopped.
					mFinished = true;
					mServerState = ServerState.IS_STOPPED;
							
					stop(true);
	
					// No more seeks after a stop requested
					mDelayedSeekPos = Integer.MIN_VALUE;
					mLastSeekOperation = null;
					mIsSeekRequested = false;
							
					mServerState = ServerState.IS_STOPPED;
					
					if (mDebuggingActive) {
						postDebugData();
					}
								
					// Fire the playback finished event
					if (!mOMXfallback) {
						fireEvent(1);
					}
				} 
			}
		}
	}

	/**
	 * Internal teardown shared by playInternalUrl and the public stop: it stops the HLS client,
	 * and with fullStop pauses and releases the decoder. When an analytics plugin exists, it ends
	 * the session and sets mAnalyticsForceResume so the next play re-creates the plugin.
	 */
	private void stop(boolean fullStop) {
		LogManager.log(TAG, "Stopping player (" + fullStop + ")");
		mHlsClient.stop(fullStop);
		
		if (fullStop && mPlayerCodecHelper != null) {
			mPlayerCodecHelper.setPlayingPauseState(false);
			mPlayerCodecHelper.releasePlayer();
		}
		
		mMediaPlaybackStarted = false;
		
		if (mAnalyticsPlugin != null) {
			mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
			
			mAnalyticsForceResume = true;
		}
	}

	/**
	 * Records the surface size that playInternal uses, and releases a start that
	 * requestPlaybackStart left pending for lack of a size; the 200 ms delay differs from the 50
	 * ms used when a size was already known.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogManager.log(TAG, "surfaceChanged format=" + format + ", width=" + width + ", height=" + height);
		
		synchronized (this) {
			if (mWidth != width || mHeight != height) {
				mWidth = width;
				mHeight = height;
			}
						
			if (mPendingPlay) {
				mPendingPlay = false;
				mPlayHandler.postDelayed(mPlayTask, 200);
			}
		}
	}

	/**
	 * Attaches each newly created surface to the decoder so video keeps rendering after the
	 * surface is recreated; audio mode needs no surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mAudioMode) {
			if (mPlayerCodecHelper != null)
				mPlayerCodecHelper.setSurface(holder.getSurface());
			else
				LogManager.log(TAG, "Surface could not be set. Native Media player not created");
		}
	}

	/**
	 * Nothing is released here; onDestroy releases the surface through releaseSurface.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(TAG, "surfaceDestroyed");
	}

	/**
	 * Serializes processBuffer, seekInternal and the delayed switch or seek timer task, so a seek
	 * or switch never runs while a buffer is being enqueued. It is reentrant, which the timer task
	 * relies on when it calls seekInternal while already holding it.
	 */
	private final Lock mLock = new ReentrantLock();  
	
	/**
	 * Called with each downloaded segment. Under mLock it flags the buffer for the decoder as the
	 * first after a seek, discontinuity or bitrate switch, enqueues it, reports seek completion,
	 * starts playback on the first accepted buffer and updates the bandwidth estimate. It returns
	 * false with no decoder, in a wrong state, or when a switch is scheduled; true after running a
	 * parked play or stop; otherwise the enqueue result.
	 */
	@Override
	public boolean processBuffer(final String path, final byte[] buffer, int bandwidth, boolean isLastSegmentInStream, boolean forceDiscontinuity, final int segmentPosition, final int segmentOffset, boolean isSegmentAfterSeek) {
		try 
		{
			mLock.lock();
			
			Log.d(TAG, "processBuffer start: " + path);
			
			// The helper is null only after onDetachedFromWindow or onDestroy; a stop parked
			// during loading is carried out here, because no buffer can start playback any more.
			if (mPlayerCodecHelper == null) {
				LogManager.log(TAG, "Process Buffer returning. mNativeMediaPlayer is null");
				if (mDelayedStop) {
					mIsLoading = false;
					stop();
					mDelayedStop = false;
				}
					
				return false;
			}
			
			// Segments that arrive after a stop, or before the master playlist has been processed,
			// are rejected.
			if (mServerState != ServerState.IS_PLAYING && mServerState != ServerState.IS_WAITING_FOR_START) {
				LogManager.log(TAG, "Process Buffer returning. State: " + mServerState);
				return false;
			}

			// For MediaCodecHelper the first segment after a seek flushes older queued data and
			// resumes output unless the player is paused.
			if (isSegmentAfterSeek && mPlayerCodecHelper instanceof MediaCodecHelper) {
				mPlayerCodecHelper.clearBuffer();
				
				if (!mPaused) {
					mPlayerCodecHelper.setPlayingPauseState(true);
				}
			}
						
			// Play
			int seekOffset = 0;
			boolean isSeekOperation = false;
			
			// A pending seek result is consumed by the next buffer processed, and its Offset is
			// reported in the seek-completed event.
			if (mLastSeekOperation != null) {
				isSeekOperation = true;
				
				if (!mPaused)
					mPlayerCodecHelper.setPlayingPauseState(true);
				
				seekOffset = mLastSeekOperation.Offset;
				mLastSeekOperation = null;
			}

			// Example: a buffer after a seek with no processed switch is flagged
			// first-after-segment-change but not first-after-switch, and with mForceFormatChange
			// it gets both flags. A buffer after a processed switch gets first-after-switch only,
			// unless forceDiscontinuity also marks a segment change.
			boolean bFirstAfterBitrateSwitch = false;
			
			if (getBitrateSwitchState() == BitrateSwitchState.SWITCH_PROCESSED) {
				bFirstAfterBitrateSwitch = true;
				setBitrateSwitchState(BitrateSwitchState.NO_SWITCH);
			}
			 
			boolean bFirstAfterSegmentChange = isSeekOperation && !bFirstAfterBitrateSwitch;
				
			if (forceDiscontinuity)
				bFirstAfterSegmentChange = true;
			
			// FORCE THE FORMAT CHANGE
			if (bFirstAfterSegmentChange && mForceFormatChange)
				bFirstAfterBitrateSwitch = true;
			
			// Enqueue buffer on the native layer
			boolean queueResult = false;
			
			// While a seek is pending, segments from the old position are reported as queued
			// without reaching the decoder, so delivery keeps going until the after-seek segment
			// arrives.
			if (mIsSeekRequested && !isSegmentAfterSeek) {
				LogManager.log(TAG, "Enqueue buffer: ignoring segment while seek is requested");
				queueResult = true;
			} else {
				queueResult = mPlayerCodecHelper.enqueueBuffer(path, buffer, bFirstAfterSegmentChange, bFirstAfterBitrateSwitch, bandwidth, isLastSegmentInStream, segmentPosition, segmentOffset);
			}
	
			if (mSamplesInCache < 10)
				mSamplesInCache++;
	
			if (isSeekOperation) {
				// Fire the seek completed event
				fireEvent(5);
	
				// Without protection, mIsSeekRequested clears now and seek() accepts the next
				// request straight away.
				if (!mHardwareSeekingProtection) {
					// Notify of the seeking event
					fireExtendedEvent(10, seekOffset, 0);
					
					// Notify of the processed buffer
					fireExtendedEvent(1, path, buffer);	
					
					mIsSeekRequested = false;
				} else {
					// Copied into a final local for the anonymous thread, which reports the seek
					// only after the delay.
					final int reportedSeekOffset = seekOffset;
					
					new Thread(new Runnable(){
					    public void run(){
					    	try {
								Thread.sleep(MULTIPLE_SEEKS_PROTECTION_DELAY);
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
					    	
					    	mIsSeekRequested = false;
					    	
							// Notify of the seeking event
							fireExtendedEvent(10, reportedSeekOffset, 0);
							
							// Notify of the processed buffer
							fireExtendedEvent(1, path, buffer);	
					    }
					}).start();
				}
				
				// seek() resumed a paused player to run the seek, so it is paused again once the
				// seek completes.
				if (mWasPausedBeforeSeeking) {
					mWasPausedBeforeSeeking = false;
					pause();
				}
			} else {
				// Notify of the processed buffer
				fireExtendedEvent(1, path, buffer);
			}
			
			// The first buffer the decoder accepts while waiting turns playback on and fires
			// ready-to-play. mIsLoading is cleared before any parked play or stop runs, so that
			// request is carried out rather than parked again.
			if (queueResult && mServerState == ServerState.IS_WAITING_FOR_START) {
				LogManager.log(TAG, "Starting playback");
				mPlayerCodecHelper.setPlayingPauseState(true);
				mServerState = ServerState.IS_PLAYING;
				mMediaPlaybackStarted = true;
	
				// Fire the ready to play event
				if (!mOMXfallback) {
					fireEvent(2);
				}
				
				mOMXfallback = false;
				mIsLoading = false;
				
				if (mDelayedUrl != null)
				{
					playInternalUrl(mDelayedUrl, mDelayedAudioOnly, mDelayedPosition);
					return true;
				}
				
				if (mDelayedStop) {
					mDelayedStop = false;
					stop();
					return true;
				}
	
				Message message;
				// Start progress 
				message = mPlayHandler.obtainMessage(MSG_PROGRESS);
				mPlayHandler.sendMessage(message);
			}
			
			// Calculate if the bitrate switch is needed
			int currentBandwidth = mHlsClient.getClientBandwidth()*1000;
			
			Log.d(TAG, "processBuffer: Current bandwidth: " + currentBandwidth);
			
			mBandwidthManager.addMeasurement(currentBandwidth);
			
			mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
			
			// The index from calculateBestBitrate is only reported with the bandwidth event; the
			// switch decision below comes from BitrateSelector, which is given the unsmoothed
			// value.
			int algoritmResult = calculateBestBitrate(mLastReportedBandwidth);
			// Bandwidth change event
			fireExtendedEvent(9, mLastReportedBandwidth, algoritmResult);
			
			final boolean isBitrateSwitchNeeded = mBitrateSelector.isBitrateSwitchNeeded(path, currentBandwidth);
			
			LogManager.log(TAG, "Bitrate switch needed: " + isBitrateSwitchNeeded);
	
			// Run from a Timer thread 200 ms later so this call can return first; the task takes
			// mLock, so it cannot start until this call has released it.
			if (isBitrateSwitchNeeded || mDelayedSeekPos != Integer.MIN_VALUE) {
				// Wait till processing all packets from the same segment
				new Timer().schedule(new TimerTask() {
				    @Override
				    public void run() {
				    	try 
						{
				    		mLock.lock();
				    		
				    		// If there is a need to do a TS fix, we must wait till we get the first TS
				    		while (mSegmentTSoffset==0 && !mFinished) {				    			
				    			try 
								{
									Thread.currentThread().sleep(20);
								} catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
				    		}
				    		
				    		// A parked seek position is passed along with the switch so the new
				    		// variant starts there; the -1 branch switches without a target
				    		// position.
				    		if (isBitrateSwitchNeeded) {				    										
								// Update the switch status
								setBitrateSwitchState(BitrateSwitchState.SWITCH_PROCESSED);
		
								if (mDelayedSeekPos != Integer.MIN_VALUE) {
									LogManager.log(TAG, "Doing bitrate switch with position (" + mDelayedSeekPos+ "): " + path);
									mBitrateSelector.doSwitchBitrate(path, mDelayedSeekPos);
								} else {		
									LogManager.log(TAG, "Doing bitrate switch: " + path);
									mBitrateSelector.doSwitchBitrate(path, -1);
								}
							} else if (mDelayedSeekPos != Integer.MIN_VALUE) {
								LogManager.log(TAG, "Doing async seek");
								seekInternal(mDelayedSeekPos);
							}
				    	}
				    	finally 
				    	{
				    		mLock.unlock();	
				    	}
				    }
				}, 200);
				
				// The state is marked requested, firing the switch-request event, even when only a
				// parked seek triggered the timer.
				mBitrateBeforeSwitch = getCurrentBitrate();
				
				// Update the switch status
				setBitrateSwitchState(BitrateSwitchState.SWITCH_REQUESTED);
			} else {
				return queueResult;
			}
			
			LogManager.log(TAG, "Process Buffer returning. Bitrate: " + isBitrateSwitchNeeded);
			
			return !isBitrateSwitchNeeded; // Must be false when bitrate switch is needed
		}
		finally 
		{
			mLock.unlock();
		}
	}
	
	public int getBuffersInQueue() {
		if (mPlayerCodecHelper != null) {
			return mPlayerCodecHelper.getBufferInQueue();
		} else {
			return 0;
		}
	}

	public int getNetsessionMode() {
		return mNetsessionMode;
	}

	/**
	 * Listeners are appended in order, so adding the same listener twice makes it get each event
	 * twice.
	 */
	public void setEventsListener(IPlayerEventsListener listener) {
		mListeners.add(listener);
	}
	
	public void setSegmentInfoListener(ISegmentInfoListener listener) {
		mSegmentInfoListeners.add(listener);
	}

	/**
	 * Periodically reports the current playback position and detects when a requested bitrate switch has
	 * taken effect.
	 */
	private Handler mPlayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Live streams update through calculateLivePosition; VOD only fires the update event
			// when the whole-second position changes.
			if (msg.what == MSG_PROGRESS) {
				// Check if the native library was started
				if (mMediaPlaybackStarted) {					
					// We detect if the playback is in live mode
					if (isLive()) {
						// We send an update just in the case of a live stream
						calculateLivePosition();
					} else {
						// Only send the update notification when the current playing push is different
						if (mLastReportedPosition != getTimePosition()) {
							mLastReportedPosition = getTimePosition();
							
							// Send the update notification for VOD
							fireEvent(0);
						}
					}
					
					// Reschedules only while mMediaPlaybackStarted is true, so the loop ends on
					// stop or end of playback and processBuffer restarts it for the next stream.
					sendMessageDelayed(obtainMessage(MSG_PROGRESS), 500);
				}
				
				// Process the bitrate switch
				if (mBitrateBeforeSwitch != -1) {
					if (mBitrateBeforeSwitch != getCurrentBitrate()) {
						mBitrateBeforeSwitch = -1;
						
						// Switched to event
						fireEvent(7);
					}
				}
			} 
		}
	};
	
	/**
	 * Sends one event ID to three consumers in order: the analytics plugin for the IDs it tracks,
	 * the progress bar handler when a bar is set, and the listeners. It returns false only if a
	 * listener returned false, which also stops the remaining listeners; playInternalUrl uses this
	 * to veto a load.
	 */
	private boolean fireEvent(int eventID) {		
		if (mAnalyticsPlugin != null) {
			switch (eventID) {
			case 1: // Playing finished
				mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
				break;
			case 4: // Buffering start
				mAnalyticsPlugin.handleBufferStart();
				break;
			case 5: // Buffering end
				mAnalyticsPlugin.handleBufferEnd();
				break;
			case 3: // Error
				mAnalyticsPlugin.handleError("SDK:" + String.valueOf(mLastErrorCode) + " HTTP:" + String.valueOf(mLastHttpErrorCode));			
				break;
			case 7: // Switched to
				mAnalyticsPlugin.handleSwitchedTo((int)getCurrentBitrate());
				break;
			// On ready-to-play, dimensions set by the caller are sent first, then the configured
			// defaults resolved through ConfigModel; the defaults are only sent when custom
			// dimensions exist, which setMediaAnalyticsConfigUrl ensures.
			case 2: // Ready to play
				// Set dimensions
				if (mAnalyticsDimensions != null) {
					for (Map.Entry<String, String> entry : mAnalyticsDimensions.entrySet()) {
			            mAnalyticsPlugin.setData(entry.getKey().toString(), entry.getValue().toString());
			        }
					
					Hashtable<String, String> defaultAnalyticsDimensions = ConfigModel.getInstance().getMediaAnalyticsDimensions();
					
					// Fill the Default Dimensions Viewer Id, Location and Additionals
					if (defaultAnalyticsDimensions != null) {
						for (Map.Entry<String, String> entry : defaultAnalyticsDimensions.entrySet()) {
							String key = entry.getKey().toString();
							
				            String value = ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, entry.getValue().toString());				            
				            
				            mAnalyticsPlugin.setData(key, value);
				        }
					}
				}
				
				// Set Data Points
				mAnalyticsPlugin.setData("deliveryType", isLive() ? "L" : "O");
				
				mAnalyticsPlugin.handlePlay();										
				break;
			case 11: // Full screen
				mAnalyticsPlugin.handleFullScreen(isFullScreen());										
				break;
			}
		}

		// Sent as a message, so the progress bar's visibility changes on the handler's looper,
		// whatever thread fired the event.
		if (mProgressBar != null) {
			mUIEventsHandler.sendEmptyMessage(eventID);
		}
    	
		boolean ret = true;
		
		// Once a listener returns false the remaining listeners are not notified
		for (int i = 0; i < mListeners.size(); i++) {
			if (ret)
				ret = mListeners.get(i).onPlayerEvent(eventID);
		}
		
		return ret;
	}
	
	/**
	 * Seek completion is passed to analytics with param1 scaled by 1000, so an offset of 12
	 * becomes 12000.0; listeners receive the unscaled values.
	 */
	private boolean fireExtendedEvent(int eventID, int param1, int param2) 
	{
		// Seek completed
		if (eventID == 10) {
			if (mAnalyticsPlugin != null) {
				mAnalyticsPlugin.handleSeekEnd(((float) param1) * 1000.0f);
			}
		}
		
		boolean ret = true;
		
		for (int i = 0; i < mListeners.size(); i++) {
			if (ret)
				ret =  mListeners.get(i).onPlayerExtendedEvent(eventID, param1, param2);
		}
		
		return ret;
	}	
	
	/**
	 * Segment-level events go to mSegmentInfoListeners instead of mListeners, with the same rule
	 * that a false return stops the remaining listeners.
	 */
	private boolean fireExtendedEvent(int eventID, String url, byte[] buffer) {
		boolean ret = true;
		
		for (int i = 0; i < mSegmentInfoListeners.size(); i++) {
			if (ret)
				ret = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(eventID, url, buffer);
		}
		
		return ret;
	}

	private boolean fireExtendedEvent(int eventID, String url, int value) {
		boolean ret = true;
		
		for (int i = 0; i < mSegmentInfoListeners.size(); i++) {
			if (ret)
				ret = mSegmentInfoListeners.get(i).onPlayerExtendedEvent(eventID, url, value);
		}
		
		return ret;
	}
	
	/**
	 * Looks up and invokes the no-argument release method declared on the surface's own class;
	 * getDeclaredMethod does not find inherited methods, and any reflection failure is printed and
	 * ignored.
	 */
	private void releaseSurface() {
		if (mVideoSurfaceHolder != null) {
			Surface surface = mVideoSurfaceHolder.getSurface();
			if (surface != null) {
				try {
					Class<?>[] partypes = new Class[0];
					Method method = surface.getClass().getDeclaredMethod("release",
							partypes);

					Object[] argList = new Object[0];
					method.invoke(surface, argList);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	/**
	 * Sets mQuit first so posted mPlayTask or mVideoSize runnables become no-ops, then stops and
	 * shuts down the helper under mLockObj; nulling it makes later processBuffer calls return
	 * early.
	 */
	@Override
	protected void onDetachedFromWindow() {
		LogManager.log(TAG, "View Detached");
		mQuit = true;
		stop();

		if (mPlayerCodecHelper != null) {
			synchronized (mLockObj) {
				mPlayerCodecHelper.shutdownNativeMediaEngine();
				mPlayerCodecHelper.close();
				mPlayerCodecHelper = null;
			}
		}		

		super.onDetachedFromWindow();
	}
	
	/**
	 * Holds mLock while it drops queued decoder data, asks HlsClient for the segment at the target
	 * and stores the result, so the next processBuffer treats its buffer as the first after the
	 * seek. A null result abandons the seek and lets seek() accept requests again.
	 */
	private void seekInternal(int seekPosition) {
		try 
		{
			mLock.lock();
			
			if (mPlayerCodecHelper != null)
				mPlayerCodecHelper.clearBuffer();
		
			mSamplesInCache = 0;
			
			mLastSeekOperation = mHlsClient.seekTo(seekPosition);
	
			if (mLastSeekOperation != null) {
				LogManager.log(TAG, "Seek result. Offset: " + mLastSeekOperation.Offset + ". Url: " + mLastSeekOperation.SegmentUrl);
				// Seek operation done properly, so an update of the mDelayedSeekPos is required
				mDelayedSeekPos = Integer.MIN_VALUE;
			} else {
				LogManager.log(TAG, "Seek operation not valid");
				mIsSeekRequested = false;
				mLastSeekOperation = null;
				mDelayedSeekPos = Integer.MIN_VALUE;
			}
		}
		finally
		{
			mLock.unlock();
		}
	}
		
	/**
	 * Rejects a request while another is in flight and pauses output once a timeline exists. It
	 * then either parks the position for the processBuffer timer, during a processed switch, a
	 * load or before the first timestamp, or runs seekInternal on a new thread. Buffering start
	 * fires on both paths, but analytics seek start only on the immediate one.
	 */
	@Override
	public void seek(final int position, int segmentDuration) {
		LogManager.log(TAG, "Seek operation received: " + position);
		
		if (mIsSeekRequested || mLastSeekOperation != null) {
			LogManager.log(TAG, "Seek operation ignored: processing a previous seek");
			return;
		}
		
		// Output is paused only once the timestamp offset exists; processBuffer resumes it with
		// the after-seek buffer.
		if (mPlayerCodecHelper != null && mSegmentTSoffset!=0)
			mPlayerCodecHelper.setPlayingPauseState(false);
		
		mIsSeekRequested = true;
		
		// Check if we are changing the bitrate (playback)
		if (getBitrateSwitchState() == BitrateSwitchState.SWITCH_PROCESSED || mIsLoading || mSegmentTSoffset==0)
		{
			// Parking leaves mIsSeekRequested set, so further seeks are refused until the parked
			// one completes or fails.
			LogManager.log(TAG, "Delaying the seek: " + position + ", state=" + getBitrateSwitchState() + ", mIsLoading=" + mIsLoading + ", mSegmentTSoffset=" + mSegmentTSoffset);
			mDelayedSeekPos = position;
			
			// Trigger the event to notify the seeking
			fireEvent(4);
			
			return;
		}
		
		// A paused player is resumed so the seek can feed the decoder; processBuffer pauses it
		// again when the seek completes.
		if (isPaused()) {
			mWasPausedBeforeSeeking = true;
			resume();
		}
		
		LogManager.log(TAG, "Doing the seek: " + position);
		
		// Run on a separate thread because seekInternal blocks on mLock, which processBuffer or
		// the timer task may hold.
		new Thread(new Runnable(){
			int targetPosition;
        	{targetPosition = position;}
		
			@Override
		    public void run(){
				// Trigger the event to notify the seeking
				fireEvent(4);
				
				seekInternal(targetPosition);						
			}
		}).start();
		
		if(mAnalyticsPlugin != null) {
			mAnalyticsPlugin.handleSeekStart(((float) position) * 1000.0f);
		}
	}
	
	/**
	 * Seeking to the DVR length targets the end of the live window; for VOD nothing happens.
	 */
	@Override
	public void seekToLive() {
		if (isLive()) {
			seek((int) getDVRLength(), 0);
		}
	}

	@Override
	public void switchBitrateUp() {
		if (mBitrateSelector != null) {
			mBitrateSelector.switchBitrateUp();
		}
	}

	@Override
	public void switchBitrateDown() {
		if (mBitrateSelector != null) {
			mBitrateSelector.switchBitrateDown();
		}
	}

	/**
	 * Stored for a BitrateSelector built later, and forwarded to the current one if it exists.
	 */
	@Override
	public void setMaxBitrate(int bitrate) {
		if (mBitrateSelector != null) {
			mBitrateSelector.setMaxBitrate(bitrate);
		}

		mMaxBitrate = bitrate;
	}
	
	/**
	 * Logs every variant, then delegates; the index follows the order of mAvailableBandwidths.
	 */
	@Override
	public void setBitrateToPlay(int bitrateIndex) {
		for (VariantItem variantItem : mAvailableBandwidths) {
			Log.d(TAG, "Bitrate:" + variantItem);
		}

		mBitrateSelector.setBitrateToPlay(bitrateIndex);
	}

	public int getBitratesCount() {
		if (mAvailableBandwidths != null)
			return mAvailableBandwidths.length;
		
		return 0;
	}

	public int getBitrateByIndex(int index) {
		if (mAvailableBandwidths != null) {
			return mAvailableBandwidths[index].getBitrate();
		}

		return 0;
	}

	/**
	 * Returns the highest index whose bitrate is at most the given value, or 0 when none is or no
	 * list exists. Example: variants 300000, 800000 and 1500000 with 1000000 give index 1.
	 */
	public int getIndexByBitrate(int bitrate) {
		int retVal = 0;
		
		if (mAvailableBandwidths != null) {
			for (int i = 0; i < mAvailableBandwidths.length; i++) {
				if (bitrate >= mAvailableBandwidths[i].getBitrate()) {
					retVal = i;
				}
			}
		}
		
		return retVal;
	}

	public boolean isPlaying() {
		return mMediaPlaybackStarted && !mPaused;
	}

	public boolean isPaused() {
		return mPaused;
	}
	
	public boolean isFinished() {
		return mFinished;
	}
	
	/**
	 * True from seek() until the seek is reported complete, including the protection delay, or is
	 * abandoned.
	 */
	public boolean isSeeking() {
		return mLastSeekOperation != null || mIsSeekRequested;
	}

	/*
	 * Check if the view is in fullscreen mode or not
	 */
	public boolean isFullScreen() {		
		// Any mode other than 1 counts as full screen, including the default mode 2.
		if (mFullscreenMode != 1) {
			return true;
		}
		
		return false;
	}		
	
	public boolean isLive() {
		return mHlsClient.isLive();
	}
	
	public boolean isResumingAfterActivityResume() {
		return mResumingAfterActivityResume;
	}
	
	/**
	 * The cast binds before the division, so whole seconds come from the millisecond value: 12345
	 * gives 12, and the -1 returned when not playing gives 0.
	 */
	public int getTimePosition() {
		return (int) getTimePositionMS() / 1000;
	}
	
	public Date getTimePositionAsDate() {
		return mPositionAsDate;
	}
	
	public int getPositionInDVR() {
		return mPositionInDVR;
	}
	
	public long getDVRLength() {
		return mHlsClient.getDVRLength();
	}
	
	public void setAutoResume(boolean isAutoResume) {
		mAutomaticResume = isAutoResume;
	}
	
	public void setProgressBarControl(View progressBar) {
		mProgressBar = progressBar;
	}
	
	public View getProgressBarControl() {
		return mProgressBar;
	}

	/**
	 * Replays a stream that onPause stopped when auto-resume is on and no listener vetoed the
	 * load; the analytics plugin is told about leaving the background either way.
	 */
	public void onResume() {
		if (mAutomaticResume && mNeedToRestorePlayingVideo && !mLoadWasInterruptedByPlugin) {
			mResumingAfterActivityResume = true;
			
			// -1 means onPause did not stop playback, so nothing is replayed.
			if (mLastPlayingPosition != -1) {
				playUrl(getStreamUrl(), mLastPlayingPosition);
			}			
		}
		
		if(mAnalyticsPlugin != null) {
			mAnalyticsPlugin.handleExitBackground();
		}
	}

	/**
	 * With auto-resume on and the stream not finished, keeps the whole-second position and stops,
	 * which releases the decoder; otherwise clears the saved position so onResume replays nothing.
	 */
	public void onPause() {
    	if (mAutomaticResume && !mLoadWasInterruptedByPlugin && !isFinished()) {
    		mNeedToRestorePlayingVideo = true;
    		mLastPlayingPosition = getTimePosition();    		
    		stop();
    	} else {
    		mLastPlayingPosition = -1;
    	}
		
		if(mAnalyticsPlugin != null) {
			mAnalyticsPlugin.handleEnterBackground();
		}
	}

	/**
	 * Same teardown as onDetachedFromWindow without setting mQuit, followed by releasing the
	 * surface.
	 */
	public void onDestroy() {
		stop();
		
		if (mPlayerCodecHelper != null) {
			synchronized (mLockObj) {
				mPlayerCodecHelper.shutdownNativeMediaEngine();
				mPlayerCodecHelper.close();
				mPlayerCodecHelper = null;
			}
		}
		
		releaseSurface();
	}

	/**
	 * Used in the report that postDebugData logs and uploads, with one entry per variant.
	 */
	public String getStreamsInfo() {
		String streamsInfo = "";

		if (mAvailableBandwidths != null) {
			for (int i = 0; i < mAvailableBandwidths.length; i++) {
				streamsInfo += "Bandwidth: "
						+ mAvailableBandwidths[i].getBitrate() + " Kbps; ";
			}
		}

		return streamsInfo;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	/**
	 * Live streams report 0, which analytics receives as the stream length.
	 */
	public int getDuration() {		
		if (isLive())
			return 0;
		else 
			return mHlsClient.getDuration();
	}

	/**
	 * Bitrate of the last segment pushed to the decoder, which the switched-to check in
	 * mPlayHandler compares against.
	 */
	public long getCurrentBitrate() {		
		if (mPlayerCodecHelper != null) {
			return mPlayerCodecHelper.getBitrateOfLastSegmentPushed();
		}
		
		return 0;
	}

	/**
	 * Mode 1 sets the layout to the current video size, which stays 0 until
	 * onVideoPropertiesChange reports it, and every other mode fills the parent; onMeasure then
	 * applies the exact sizing.
	 */
	public void setFullScreenMode(int fullscreenMode) {	
		Log.i(TAG, "Calling setFullScreen: " + fullscreenMode);
		
		mFullscreenMode = fullscreenMode;

		// Mode 1: no fullscreen, use the video size
		if (fullscreenMode == 1) {	
			ViewGroup.LayoutParams l = getLayoutParams();
			l.width = mVideoWidth;
			l.height = mVideoHeight;
			setLayoutParams(l);
		} else {
			// Set the layout parameters
			ViewGroup.LayoutParams l = getLayoutParams();

			l.width = ViewGroup.LayoutParams.MATCH_PARENT;
			l.height = ViewGroup.LayoutParams.MATCH_PARENT;

			setLayoutParams(l);
		}

		// Fire the full screen event
		fireEvent(11);

	}
	
	/**
	 * Maps true to mode 3 and false to mode 1; mode 2 is reached only as the initial value or
	 * through setFullScreenMode.
	 */
	public void setFullScreen(boolean fullscreen) {
		if (fullscreen == true) {
			setFullScreenMode(3);
		} else {
			setFullScreenMode(1);
		}		
	}

	public int getFullScreenMode() {
		return mFullscreenMode;
	}
	
	public String getCurrentSegmentUrl() {
		String currentSegmentUrl = "";
		
		PlayingSegmentInfo seginfo = new PlayingSegmentInfo();
		// Read into a local once, so the null check and the call use the same object even if
		// teardown nulls the field meanwhile; a non-zero result from getCurrentPosition gives an
		// empty URL.
		IPlayerCodecHelper codecHelper = mPlayerCodecHelper;
		
		if (codecHelper != null && codecHelper.getCurrentPosition(seginfo) == 0) 
			currentSegmentUrl = seginfo.path;
		else
			currentSegmentUrl = "";
		
		return currentSegmentUrl;		
	}

	@Override
	public double getEncodedFPS() {
		return mVideoFrameRate;
	}	
	
	public String getServerIp() {
		return mServerIp;
	}
	
	public int getServerPort() {
		return mServerPort;
	}
	
	public int getLastHttpErrorCode() {
		return mLastHttpErrorCode;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// --------------------- Setter functions for Config ---------------------
	
	public void setHLSStartingAlgorithm(int HLS_ALGO) {
		// Only takes effect when loadMainPlaylist builds the next BitrateSelector.
		mInitialBitrateSelection = HLS_ALGO;
	}

	public void setLogEnabled(boolean isEnabled) {
		LogManager.setLogEnabled(isEnabled);
	}
	
	/**
	 * Forwarded to the current selector if one exists, and kept for the one built on the next
	 * load.
	 */
	public void setManualSwitching(boolean manualSwitching) {
		if (mBitrateSelector != null) {
			mBitrateSelector.setManualBitrateSwitching(manualSwitching);
		}

		mManualBitrateSwitching = manualSwitching;
	}

	public String about() {
		return null;
	}

	public long getBytesLoaded() {
		return mHlsClient.getNumberOfBytesDownloaded();
	}
	
	// -----------------------------------------------------------------------
	// --------------------- Debugging variables and options ------------------
	
	private void postDebugData() {
		// Runs on its own thread after a stop when debugging is active. It logs a device and
		// stream report, and if a debug URL is set it fills the %DEVICE, %TIME and %ERRORCODE
		// placeholders and posts the report together with the logcat dump as a multipart body.
		new Thread() {
			public void run() {
				String deviceId = Utils.getDeviceId(mContext);
				
				// Both the Error field and %ERRORCODE carry the last HTTP error code, not
				// mLastErrorCode.
				String report = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\n" +
					    "Cpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d",
					    deviceId, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, Build.CPU_ABI, getWidth(), getHeight(), 
					    getAvgFPS(), mStreamUrl, getStreamsInfo(), getLastHttpErrorCode());
				
				LogManager.log("Android Player Report", report);
				
				if (mDebugUrl == null)
					return;
				
				try {
					String boundary =  "*****";
	
	                String debugUrl = mDebugUrl.replace("%DEVICE", deviceId).replace("%TIME", "" + System.currentTimeMillis()).
	                		replace("%ERRORCODE", "" + getLastHttpErrorCode());
	                
					URL connectURL = new URL(debugUrl);
					HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					dos.writeBytes("--"+boundary+"\r\n");
					dos.writeBytes("\r\n");
					dos.writeBytes(report);
					dos.writeBytes("\r\n");			
					dos.writeBytes("\n\n\n********* LOG **********\n");
					dos.writeBytes(getLogLines());
					dos.writeBytes("--" + boundary + "--" + "\r\n");
										
					dos.flush();
	
					// Reading the response message makes the connection send the written and
					// flushed body and read the reply.
					LogManager.log("Android Player Report", conn.getResponseMessage());
					LogManager.log("Android Player Report", "" + conn.getResponseCode());
                    
					dos.close();
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}			
		}.start();
	}
	
	/**
	 * Dumps the current logcat buffer with the filter shown and joins the lines with the platform
	 * line separator; on a read error it returns whatever was read so far.
	 */
	private String getLogLines() {
		StringBuilder stringBuilder = new StringBuilder( );
		BufferedReader reader = null;
		
		try {
			java.lang.Process process = Runtime.getRuntime( ).exec(new String[]{"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S" } );
            reader = new BufferedReader(new InputStreamReader(process.getInputStream( ) ) );

			String line;
			String separator = System.getProperty( "line.separator" );

			while( ( line = reader.readLine( ) ) != null ) {
				stringBuilder.append( line );
				stringBuilder.append( separator );
			}
		}
		catch( IOException ex ) {	}
		finally { 
			if (reader != null) {
				try { reader.close( ); } catch( IOException e1 ) { }
			}
		} 

		return stringBuilder.toString( );
	}

	public void setDebugUrl(String debugUrl) {
		mDebugUrl = debugUrl;
	}
	
	public void setDebugingActive(Boolean activeDebug) {
		mDebuggingActive = activeDebug;
	}
	
	// ---------------------------------------------------------------------
	// ------------------- Video Player License operations -----------------
	
	@Override
	public void setLicense(String licenseStr) {
		// A null license is ignored and the previous one kept; playInternal checks the stored
		// license again before each playback.
		if (licenseStr != null) {
			mLicense = licenseStr;
			
			mIsLicenseValid = mLicenseManager.checkLicense(licenseStr);			
		}
	}

	public String getLicensePackageName() {		
		return mLicenseManager.getLicensePackageName();		
	}

	public Date getLicenseExpirationDate() {		
		return mLicenseManager.getLicenseExpirationDate();
	}

	/**
	 * Reflects the last check done in setLicense or playInternal, so it reports expired before any
	 * license has been checked.
	 */
	public boolean isLicenseExpired() {					
		return !mIsLicenseValid;		
	}
	
	// -----------------------------------------------------------------------
	// --------------------- Media Analytics Functions -------------------------
	
	public void setMediaAnalyticsConfigUrl(String url) {
		// Creates a new AnalyticsPlugin on every call, which playInternalUrl uses to restart
		// analytics after a stop, and fills default dimensions without overwriting values set
		// earlier through setMediaAnalyticsData.
		mAnalyticsConfigUrl = url;
		mAnalyticsPlugin = new AnalyticsPlugin(mContext, mAnalyticsConfigUrl);
		
		// Initialize the analytics dimensions and set the default values
		if (mAnalyticsDimensions == null) {
			mAnalyticsDimensions = new Hashtable<String, String>();	
		}
			
		if (!mAnalyticsDimensions.containsKey("device")) {
			mAnalyticsDimensions.put("device", "Android SDK");
		}
			
		if (!mAnalyticsDimensions.containsKey("format")) {
			mAnalyticsDimensions.put("format", "L");
		}
			
		if (!mAnalyticsDimensions.containsKey("os")) {
			mAnalyticsDimensions.put("os", "Android");
		}
			
		if (!mAnalyticsDimensions.containsKey("playerId")) {
			mAnalyticsDimensions.put("playerId", "Akamai Android SDK 5.1.4 player");
		}
	}
	
	/**
	 * Stores a dimension that is sent to analytics on the next ready-to-play event; a null
	 * dimension or value is ignored.
	 */
	public void setMediaAnalyticsData(String dimension, String value) {
		if (mAnalyticsDimensions == null) {
			mAnalyticsDimensions = new Hashtable<String, String>();
		}
		
		if (dimension != null && value != null) {
			if (mAnalyticsDimensions.contains(dimension)) {
				mAnalyticsDimensions.remove(dimension);
			}
			
			mAnalyticsDimensions.put(dimension, value);
		}
	}
	
	public void setMediaAnalyticsViewerDiagnosticsId(String id) {
		AnalyticsPlugin.setViewerDiagnosticsId(id);
	}
	
	public void setMediaAnalyticsViewerId(String id) {
		AnalyticsPlugin.setViewerId(id);
	}
	
	public String getStreamUrl() {
		return mStreamUrl;
	}
	
	public AMPFeed getFeed() {
		return mAMPFeed;
	}
	
	/**
	 * Starts from getDefaultSize with the video size as the wanted size. In mode 2, for a 1280x720
	 * video measured into 1000x1000, 1280*1000 exceeds 720*1000, so height becomes 1000*720/1280 =
	 * 562. Mode 1 uses the video size as it is, other modes keep the default size, and the surface
	 * buffer is fixed to the result.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{ 
	    Log.i(TAG, "VideoPlayerHardwareAdv - onMeasure. Width: " + widthMeasureSpec + " Height: " + heightMeasureSpec + " FullScreen: " + mFullscreenMode);
	    
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
	    int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
	    
	    Log.i(TAG, "VideoPlayerHardwareAdv - onMeasure 2. Width: " + width + " Height: " + height + " mVideoWidth: " + mVideoWidth + " mVideoHeight: " + mVideoHeight);
	    
	    // Mode 2 keeps the aspect ratio, mode 1 uses the video size
	    if (mFullscreenMode == 2) {
		    if (mVideoWidth > 0 && mVideoHeight > 0) {
		        if (mVideoWidth * height > mVideoHeight * width) {
		            height = width * mVideoHeight / mVideoWidth;
		        } else if (mVideoWidth * height < mVideoHeight * width) {
		            width = height * mVideoWidth / mVideoHeight;
		        }
		    }			
	    } else if (mFullscreenMode == 1) {
	    	width = mVideoWidth;
	    	height = mVideoHeight;
	    }
	    
	    setMeasuredDimension(width, height);
	    mVideoSurfaceHolder.setFixedSize(width, height);
	    Log.i(TAG, "onMeasure - Setting size: " + width + "x" + height);
	}
	
	// ---------------------------------------------------------------------
	// --------------------- LIVE FUNCTIONS --------------------------------
	
	/*
	 * Calculates the date of the current seek position and the live time position in the DVR
	 */
	private void calculateLivePosition() {
		// The first tick with a positive position records it as the live starting point; a
		// position of 0 or less is retried on later ticks.
		if (mInitialLiveTime <= 0) {
			mInitialLiveTime = getTimePosition();
			mInitialLiveDate = new Date();
			
			LogManager.log(TAG, "Time - Initial time position: " + mInitialLiveTime);
			LogManager.log(TAG, "Time - Initial time date: " + mInitialLiveDate);
		}
		
		if (isPlaying()) {
			int positionInDVR;
			Date positionAsDate;
			
			PlayingSegmentInfo seginfo = new PlayingSegmentInfo();
			
			if (mPlayerCodecHelper != null)
				mPlayerCodecHelper.getCurrentPosition(seginfo);
			
			// HlsClient maps the decoder's current segment path and offset to a position in the
			// DVR window; when that fails, the end of the window is assumed.
			PositionResult positionResult = mHlsClient.getPosition(seginfo.path, seginfo.offset);
			
			if (positionResult != null) {
				positionInDVR = positionResult.getPositionInDVR();
				
				positionAsDate = new Date();
				// The date is now minus the distance from the end of the window: with a DVR length
				// of 600 and a position of 540, it is 60 seconds ago.
				positionAsDate.setTime(positionAsDate.getTime() - (mHlsClient.getDVRLength() - positionInDVR) * 1000);				
			} else {
				positionInDVR = mHlsClient.getDVRLength();
				positionAsDate = new Date();
			}
			
			// Only a change in DVR position or in the date at whole-second resolution fires an
			// update, and none fires while a seek is in progress.
			if (positionInDVR != mPositionInDVR || !Utils.equalDatesSecondLevel(positionAsDate, mPositionAsDate)) {
				mPositionInDVR = positionInDVR;
				mPositionAsDate = positionAsDate;
				
				if (!isSeeking())
					fireEvent(0);
			}				
		}
	}	
	
	// ------------------------------------------------------------------------------------------
	// --------------------------------- BITRATE FUNCTIONS --------------------------------------
	
	private void setBitrateSwitchState(BitrateSwitchState state) {
		mBitrateSwitchState = state;

		// Only SWITCH_REQUESTED fires an event; the other transitions are silent.
		if (state == BitrateSwitchState.SWITCH_REQUESTED) {
			// Switch request event
			fireEvent(6);
		}
	}
	
	private BitrateSwitchState getBitrateSwitchState() {
		return mBitrateSwitchState;
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------- INTERFACE FUNCTIONS ----------------------------------
	
	@Override
	public int onVideoPropertiesChange(int w, int h, int fps, int frames) {		
		// Called by the codec helper when it learns the video format; the size is applied to the
		// surface on mPlayHandler's looper through mVideoSize and used by later onMeasure passes,
		// and fps is what getEncodedFPS returns.
		LogManager.log(TAG, "onVideoPropertiesChange java called!");
		
		mVideoWidth = w;
		mVideoHeight = h;
		mVideoFrameRate = fps;

		mPlayHandler.post(mVideoSize);
		
		// Video size change event
		fireEvent(12);
		return 0;
	}

	@Override
	public int onAudioPropertiesChange(int audioChannels, int audioSampleRate, int audioBitsPerSample) {
		LogManager.log(TAG, "onAudioPropertiesChange java called!");
		return 0;
	}	
	
	@Override
	public int onStartBuffering() {
		LogManager.log(TAG, "onStartBuffering java called!");
		fireEvent(4);
		return 0;
	}
	
	@Override
	public void onSegmentProgress(String url, int progress) {
		fireExtendedEvent(2, url, progress);
	}

	@Override
	public int onEndBuffering() {
		LogManager.log(TAG, "onEndBuffering java called!");
		fireEvent(5);
		return 0;
	}
	
	/**
	 * End of stream from the decoder: clearing mMediaPlaybackStarted stops the progress loop, and
	 * mFinished suppresses error reporting and makes onPause skip auto-resume.
	 */
	@Override
	public int onPlaybackFinished() {		
		LogManager.log(TAG, "onPlaybackFinished java called!");
				
		mMediaPlaybackStarted = false;
		mFinished = true;
		
		// Trigger the event
		fireEvent(1);
		
		return 0;
	}	
	
	/**
	 * In video mode, swaps to NativeMediaPlayerHelper and restarts the same stream with
	 * mOMXfallback set, so listeners see no second load or finished event; VOD restarts 5 seconds
	 * past the last position, for example 42 becomes 47, and live restarts without a position.
	 * Audio mode, or a failed swap, ends playback with error code 6.
	 */
	@Override
	public int onError() {
		if (!mAudioMode) {
			boolean isLive = isLive();
			int livePosition = 0;
			
			if (!isLive) {
				livePosition = getTimePosition();
			}
			
			Log.d(TAG, "onError MediaCodec: using NativeMediaPlayerHelper");
			
			try {
				synchronized (mLockObj) {
					mPlayerCodecHelper = new NativeMediaPlayerHelper();
					mPlayerCodecHelper.initEventCallbacks();
					mPlayerCodecHelper.initNativeEngine();
					mPlayerCodecHelper.setOnStreamPropertiesChange(this);
				}
			} catch (Exception e) {
				Log.e(TAG, "onError: " + e.getMessage());
				
				if (!mFinished) {
					mLastErrorCode = 6;
					fireEvent(3);
					mIsLoading = false;
					stop();	
				}
				
				return 0;
			}			

			mSegmentTSoffset = 0;
			
			// Set before stop() so that the finished event stop() would fire is suppressed.
			mOMXfallback = true;
			
			stop();
			
			if (!isLive) {
				playUrl(mStreamUrl, livePosition + 5);
			} else {
				playUrl(mStreamUrl);
			}
		} else {
			Log.d(TAG, "onError MediaCodec: stopping playback");
			
			if (!mFinished) {
				mLastErrorCode = 6;
				fireEvent(3);
				mIsLoading = false;
				stop();	
			}
		}
		
		return 0;
	}

	/**
	 * Queried by variant index: an index outside the list is unsupported; otherwise both the
	 * resolution check and the codec profile check must pass.
	 */
	@Override
	public Boolean isBitrateSupported(int index) {
		if (index < 0 || index >= mAvailableBandwidths.length)
			return false;
		
		VariantItem variantItem = mAvailableBandwidths[index];
		
		if (isBitrateResolutionSupported(variantItem) && isBitrateVideoCodecSupported(variantItem)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * An unknown density or video size is accepted. Example: a 1920x1080 video on a 1280x720
	 * screen of medium density is rejected, while on a 1920x1200 screen it is accepted.
	 */
	private Boolean isBitrateResolutionSupported(VariantItem variantItem) {
		if (mScreenDensity == 0 || mVideoHeight == 0 || mVideoWidth == 0)
			return true;
		
		// High density screens and videos up to 800x600 are always accepted
		if (mScreenDensity == DisplayMetrics.DENSITY_HIGH || 
				(mVideoWidth <= 800 && mVideoHeight <= 600)) {			
			return true;
		}

		// Compare against the screen size regardless of its orientation
		int maxWidth;
		int maxHeight;

		// The longer screen side is compared with the video width, so the result does not depend
		// on the screen's orientation.
		if (mMaxScreenWidth > mMaxScreenHeight) {
			maxWidth = mMaxScreenWidth;
			maxHeight = mMaxScreenHeight;
		} else {
			maxWidth = mMaxScreenHeight;
			maxHeight = mMaxScreenWidth;
		}
		
		if (mVideoWidth <= maxWidth && mVideoHeight <= maxHeight) {
			return true;
		}
		
		return false;
	}
	
	private Boolean isBitrateVideoCodecSupported(VariantItem variantItem) {
		// Variants with no profile or with the Baseline profile pass; any other declared profile
		// is rejected.
		if (variantItem.getVideoProfile().length() > 0 && !"Baseline".equals(variantItem.getVideoProfile())) {
			return false;
		}
		
		return true;
	}

	@Override
	public int getLastMeasuredBandwidth() {
		return mLastReportedBandwidth;
	}

	@Override
	public int getLastErrorCode() {
		return mLastErrorCode;
	}
	
	/**
	 * Called on download failures: type -1 maps to error code 4, and otherwise the HTTP status is
	 * classified by getErrorCode. The error event and the end of loading are skipped once the
	 * stream is finished.
	 */
	@Override
	public void setLastErrorCode(int type, int errorCode) {
		mLastHttpErrorCode = errorCode;
		
		if (type == -1) {
			mLastErrorCode = 4;			
		} else {
			mLastErrorCode = getErrorCode(mLastHttpErrorCode);
		}
		
		if (!mFinished) {
			fireEvent(3);
			
			mIsLoading = false;
			
			mOMXfallback = false;
		}		
	}
	
	/**
	 * 403 gives 3, any other status from 400 to 599 gives 2, and everything else, including 0 and
	 * 3xx, gives 1.
	 */
	private int getErrorCode(int httpErrorCode) {
		if (httpErrorCode == 403) { // Forbidden
			return 3;
		}
		
		// Check if transport error 4xx - 5xx
		if ((httpErrorCode >= 400) && (httpErrorCode < 600)) {
			return 2;
		} else {
			return 1;
		}
	}
	
	/**
	 * Milliseconds since the stream's start position, or -1 when not playing. Example: a decoder
	 * clock of 90000 on first read with a start offset of 10 stores an offset of 80000, so the
	 * position at that moment is 10000.
	 */
	@Override
	public long getTimePositionMS() { 
		long position = -1;
		
		if (mServerState == ServerState.IS_PLAYING && mPlayerCodecHelper != null)
		{
			// A zero offset means no timestamp has been captured yet. seek() and the
			// delayed-switch timer both wait on this value becoming non-zero, so it must only be
			// reset where the timeline really restarts, as in playInternal and onError.
			if (mSegmentTSoffset==0)
			{
				mSegmentTSoffset = mPlayerCodecHelper.getTimePosition();
			
				// A zero clock reading leaves the offset unset, so the next call tries again.
				if (mSegmentTSoffset != 0)
					mSegmentTSoffset -= (long) (mHlsClient.getStartPositionOffset() * 1000);
			}
			
			position = mPlayerCodecHelper.getTimePosition() - mSegmentTSoffset;
		}
		
		return position; 
	}
	
	/**
	 * Reports the bitrate of the selector's current variant, not a measured bandwidth; it is 0
	 * before the master playlist loads or for an index past the list.
	 */
	@Override
	public int getBandwidth() {
		if (mAvailableBandwidths != null && mBitrateSelector != null) {
			int currentBitrateIndex = mBitrateSelector.getCurrentBitrate();
			
			// With no variant selected the selector reports a negative index, so the first variant
			// is used instead.
			if (currentBitrateIndex < 0)
				currentBitrateIndex = 0;
			
			if (currentBitrateIndex < mAvailableBandwidths.length)
				return mAvailableBandwidths[currentBitrateIndex].getBitrate();
		}
		
		return 0;
	}
	
	/**
	 * Walks the variants in list order and keeps the last one whose bitrate plus 10% is still
	 * below the estimate, stopping at the first that is not. Example: with 300000, 800000 and
	 * 1500000 and an estimate of 1000000, 330000 and 880000 fit and 1650000 does not, giving 1;
	 * index 0 comes back even when none fits.
	 */
	private int calculateBestBitrate(int bandwidth) {		
		if (mAvailableBandwidths == null) {
			Log.e(TAG, "calculateBestBitrate - mAvailableBandwidths == null");
		}
		
		int bestBitrateIndex = 0;
		
        for (int i = 0; i < mAvailableBandwidths.length; i++) {
    		double variantBitrate = mAvailableBandwidths[i].getBitrate();
            if (1.1 * variantBitrate < bandwidth)
                bestBitrateIndex = i;
            else
                break;
        }
        
		return bestBitrateIndex;
	}
	
	/**
	 * Returns a new two-element array instead of filling one, and falls back to 0,0 if the view
	 * cannot report its location.
	 */
	public int[] getLocationOnScreen() {
		try {
			int location[] = new int[2];
			
			super.getLocationOnScreen(location);
			
			return location;
		} catch (Exception e) {
			Log.w(TAG, "getLocationOnScreen: " + e.getMessage());			
			
			return new int[] {0, 0};
		}
	}
	
	@Override
	public void setForceFormatChange(boolean enabled) {
		mForceFormatChange = enabled;
	}
	
	@Override
	public void setHardwareSeekingProtection(boolean enabled) {
		mHardwareSeekingProtection  = enabled;
	}
	
	@Override
	public void setAkamaiAlgorithmValue(int value) {
		if (value >= 0) {
			mAkamaiStartingBitrate = value;
		}
	}
	
	/**
	 * Keeps only the latest parked request: a new play replaces any earlier one and cancels a
	 * parked stop.
	 */
	private void delayedPlayback(String url, boolean audioOnly, int position)
	{
		mDelayedUrl = url;
		mDelayedAudioOnly = audioOnly;
		mDelayedPosition = position;
		mDelayedStop = false;
	}
	
	/**
	 * A parked stop cancels any parked play, so once loading ends the stream is stopped rather
	 * than replaced.
	 */
	private void delayedStop()
	{
		mDelayedUrl = null;
		mDelayedStop = true;
	}
	
	@Override
	public void setForceOMXdecoding(boolean enabled) {			
		mForceOMXdecoding = enabled;
	}

	@Override
	public long getFPS() {
		return 0;
	}

	@Override
	public String getProtocol() {
		return "HLS";
	}

	@Override
	public String getVersionDescription() {
		return "Java Lib Version: 5.1.4";
	}

	/**
	 * From here to forceBufferProcessing the getters return constants and the setters discard
	 * their arguments, so isAudioOnly reports false even when mAudioMode is set.
	 */
	@Override
	public int getRebuffers() {
		return 0;
	}

	@Override
	public double getRebufferingTime() {
		return 0;
	}
	
	@Override
	public long getAvgFPS() {
		return 0;
	}

	@Override
	public long getLastPTS() {
		return 0;
	}

	@Override
	public int getBufferingPercentage() {
		return 0;
	}

	@Override
	public void clearRenderBuffer() {
	}

	@Override
	public void setNetSessionMode(int netSessionMode) {
		// Do nothing
	}

	@Override
	public void setRebufferingSize(int rebufferingSize) {
		// Do nothing
	}

	@Override
	public int getBitratesSwitchesUp() {
		return 0;
	}

	@Override
	public int getBitratesSwitchesDown() {
		return 0;
	}

	@Override
	public boolean isAudioOnly() {
		return false;
	}

	@Override
	public boolean isError() {
		return false;
	}

	@Override
	public void setDefaultAudioConfig(int track, int configValue) {
		
	}

	@Override
	public void setUseBufferingWhenStarting(boolean useBuffering) {
		
	}

	@Override
	public void setRebufferingMode(int rebufferingMode) {
		
	}

	@Override
	public void setStartingBitrateIndex(int startingBitrateIndex) {
		
	}

	@Override
	public void setDropFrames(boolean avoidTimeDrift) {
	}

	@Override
	public void setInitialSeekingPosition(int position) {
	}

	@Override
	public void setVideoQuality(int videoQuality) {
	}

	@Override
	public void setUseMultiThread(boolean useMultiThread) {
	}

	@Override
	public void setDropWrongTimestampPacketsMode(int dropPacketsMode) {
	} 
	
	@Override
	public void setDisableDynamicAudioFeature(boolean disableDynamicAudioFeature) {
	}
	
	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean enable) {
	}

	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean enable) {
	}

	@Override
	public void setAvoidAudioOnlyStreams(boolean enable) {
	}

	@Override
	public void setAdjustTimestamps(boolean adjustTimestamps) {
	}

	@Override
	public boolean forceBufferProcessing() {
		return false;
	}
	
	
	/**
	 * Receives each event ID fireEvent sends while a progress bar is set and toggles its
	 * visibility: shown on buffering start and on a load request no listener vetoed, hidden on
	 * ready, error and buffering end, with other IDs ignored.
	 */
	private Handler mUIEventsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {				
				case 2: // Ready to play
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					break;
					
				case 3: // Error
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					break;
					
				case 4: // Buffering start
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.VISIBLE);
					break;
					
				case 5: // Buffering end
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					break;
					
				case 13: // Load request
					if (mProgressBar != null) {
						if (!mLoadWasInterruptedByPlugin)
							mProgressBar.setVisibility(View.VISIBLE);
					}
					break;	
			}
			
			super.handleMessage(msg);
		}		
	};
	
	/**
	 * Applies the reported video size to the surface buffer on the handler's looper, and is
	 * skipped after detach.
	 */
	private Runnable mVideoSize = new Runnable()
	{
		public void run()
		{
			if (mQuit)
				return;
			
			LogManager.log(TAG, "setting Video size!!!");
			LogManager.log(TAG, "Setting size of the video surface");
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}
	};
	
	/**
	 * Answers the analytics plugin's queries from current player state; duration and position are
	 * scaled by 1000 before being returned.
	 */
	private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks() {
		 @Override
		 public String viewSize() {
			 return "" + mThis.getWidth() + "x" + mThis.getHeight();
		 }

		 @Override
		 public String videoSize() {
			 return "" + mThis.getVideoWidth() + "x" + mThis.getVideoHeight();
		 }

		 @Override
		 public String streamURL() {
			 return mStreamUrl;
		 }

		 @Override
		 public float streamLength() {
			 return ((float)mThis.getDuration())*1000.0f;
		 }

		 @Override
		 public float streamHeadPosition() {
			 return ((float)mThis.getTimePosition())*1000.0f;
		 }

		 @Override
		 public String serverIP() {
			 String address = mThis.getServerIp();
			 
			 if (address != "")
				 return address + ":" + mThis.getServerPort();
			 else
				 return "";
		 }

		 @Override
		 public float playBackRate() {
			 return mThis.getCurrentBitrate();
		 }

		 @Override
		 public boolean isLive() {
			 return mThis.isLive();
		 }

		 @Override
		 public long bytesLoaded() {
			 return mThis.getBytesLoaded();
		 }

		 @Override
		public boolean isPlaying() {
			 return mThis.isPlaying();
		}

		@Override
		public int droppedFrames() {
			return 0;
		}

		@Override
		public float getFps() {
			// Reports a constant 25 whatever mVideoFrameRate holds.
			return 25;
		}
	 };
}
