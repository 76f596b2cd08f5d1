package com.akamai.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.media.exceptions.BitrateNotSupportedException;
import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.BandwidthManager;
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
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * The view is its own surface callback, MediaPlayer listener and feed-loader listener, so every
 * callback lands on this object and reads the same shared fields.
 */
public class VideoPlayerViewHardware extends SurfaceView implements VideoPlayerView, SurfaceHolder.Callback,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnVideoSizeChangedListener ,
	MediaPlayer.OnInfoListener ,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnBufferingUpdateListener,
	AMPFeedLoader.AMPFeedLoaderListener {
	
	private static final String TAG = "Android SDK HW - VideoPlayerView";
	
	/**
	 * getMediaServerPath returns this address unchanged, so every new session, seek and recovery
	 * points MediaPlayer at the same place, and the service decides which content is served there.
	 */
	private static final String RTSP_PATH = "rtsp://localhost:7655/hls_stream.mp4";
	
	/**
	 * Message codes for mPlayHandler only: MSG_PROGRESS drives the repeating position poll, and
	 * MSG_LICENSE_TRIAL_EXPIRATION fires event 3 and stops a player that exists.
	 */
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_LICENSE_TRIAL_EXPIRATION = 2;
	
	/**
	 * Lets the anonymous callback objects and handlers reach the view's public getters and
	 * fireEvent.
	 */
	private VideoPlayerViewHardware mThis;

	/**
	 * Surface size from surfaceChanged; while either value is 0, requestPlaybackStart defers a
	 * video start and sets mPendingPlay instead.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Display size in the orientation at creation time; isBitrateResolutionSupported orders the
	 * two values itself, so the orientation does not matter there.
	 */
	private int mMaxScreenWidth = 0;
	private int mMaxScreenHeight = 0;
	private int mScreenDensity = 0;
	
	/**
	 * Set when a video start was requested before the surface had a size; surfaceChanged consumes
	 * it, and both sides touch it inside synchronized(this).
	 */
	private boolean mPendingPlay = false;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsLiveStream = false;
	
	/**
	 * 1 sizes the view to the video pixels, 2 keeps the aspect ratio in onMeasure, and any other
	 * value fills the parent; setFullScreen(true) uses 3.
	 */
	private int mFullscreenMode = 2;
	
	private String mStreamUrl = "";
	private String mServerIp = "";
	private int mServerPort = 80;
	/**
	 * -1 means no requested start; the value goes to the service unchanged as StartPositionKey.
	 */
	private int mStartPosition = -1;
	
	// HLS Service stuff
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mVideoSurfaceHolder;
	private Messenger mService = null;
	private boolean mBound = false;
	/**
	 * Set as replyTo on every message to the service; the handler runs on the looper of the thread
	 * that created the view, so replies are processed there.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Smooths the service's bandwidth reports; requestPlaybackStart resets it so a new stream
	 * starts with no history.
	 */
	private BandwidthManager mBandwidthManager;
	
	/**
	 * Index, after sorting, of the variant that was listed first in the playlist; -1 until a
	 * playlist is parsed or when no match is found.
	 */
	private int mFirstBitrateInPlaylist = -1;
	/**
	 * An index into mAvailableBandwidths, not a bitrate value; getCurrentBitrate turns it into
	 * bits per second.
	 */
	private int mCurrentBitrate = 0;
	private int mCurrentBufferingProgress = 0;
	
	/**
	 * Variants sorted when the playlist arrives, and null before that; switchBitrateUp,
	 * switchBitrateDown, setBitrateToPlay and isBitrateSupported read its length directly, so they
	 * need a loaded playlist.
	 */
	private VariantItem[] mAvailableBandwidths;
	
	/**
	 * Set on detach so a start still queued in mPlayHandler returns without contacting the
	 * service.
	 */
	private boolean mQuit = false;
	/**
	 * Duration in seconds for on-demand streams and 0 for live; mDVRLength holds the live window
	 * from the same service reply.
	 */
	private int mDuration = 0 ;
	private int mDVRLength = 0 ;
	private boolean mRebuffering = false;
	/**
	 * Processed-buffer count when rebuffering began; the rebuffer ends once the service reports
	 * more than three further processed buffers.
	 */
	private int mLastProcessedBuffers = 0;
	
	/**
	 * Accumulated in whole seconds, because each interval is divided by 1000 as a long before
	 * being added.
	 */
	private double mRebufferingTime = 0;
	private Date mLastRebufferEvent;
	
	/**
	 * Upper bound in bits per second for manual switches and for the default starting-variant
	 * search.
	 */
	private int mMaxBitrate = 8000000;
	/**
	 * -1 leaves the choice to calculateStartingBitrate's other rules; any in-range index overrides
	 * them.
	 */
	private int mStartingBitrateIndex = -1;
	private boolean mErrors = false;
	private int mLastHttpErrorCode = 0;
	private int mLastReportedBandwidth;
	private int mLastErrorCode = 0;
	
	/**
	 * Last whole-second position announced with event 0; playUrlInternal resets it to -1 so the
	 * first progress tick of a session always differs and fires.
	 */
	private int mLastReportedPosition;
	
	/**
	 * Milliseconds read from the old player just before a seek; while seeking, the position
	 * getters return this because the new player has no position yet.
	 */
	private long mPositionBeforeSeek = -1;
	/**
	 * Start offset in seconds reported by the service with every position result and added to
	 * positions computed from MediaPlayer.
	 */
	private int mStartPositionOffset = 0;
	
	private Context mContext = null;
	private ArrayList<IPlayerEventsListener> mListeners = new ArrayList<IPlayerEventsListener>();
	private ArrayList<ISegmentInfoListener> mSegmentInfoListeners = new ArrayList<ISegmentInfoListener>();
	/**
	 * Stream time in seconds at which the current MediaPlayer session begins, taken from seek and
	 * bitrate-switch replies and added to the player's own position.
	 */
	private int mSeekOffset = 0;
	private boolean mIsSeeking = false;
	/**
	 * When true, startVideoPlayback prepares the new session but does not start it, so a pause
	 * made before or during a seek survives the seek.
	 */
	private boolean mIsPausedOnSeeking = false;
	private boolean mIsSwitchingBitrate = false;
	private int mPositionInDVR = 0;
	private Date mPositionAsDate = null;
	private long mBytesDownloaded = 0;
	/**
	 * Raised before a player is torn down so that onError and onCompletion from the dying session
	 * are ignored; cleared just before the next setDataSource so the new session's errors are
	 * reported.
	 */
	private boolean mClosingPreviousSession = false;
	private boolean mPlaybackFinished = false;
	private boolean mAudioOnlyStream = false;
	
	// Plugins and analytics stuff - Init
	private boolean mLoadWasInterruptedByPlugin = false;
	/**
	 * Custom analytics dimensions, pushed into the plugin at each fresh start (event 2);
	 * setMediaAnalyticsConfigUrl creates it and fills in defaults.
	 */
	private Hashtable<String, String> mAnalyticsDimensions = null;
	private String mAnalyticsConfigUrl = null;
	
	/**
	 * True once an analytics session has been reported; the next playInternal then ends that
	 * session and builds a new plugin before starting another one.
	 */
	private boolean mAnalyticsForceResume = false;
	private String mCurrentSegmentUrl = "";
	/**
	 * Threshold in bits per second for the default starting-variant search; the starting variant
	 * is the highest one below both this and mMaxBitrate.
	 */
	private int mAkamaiStartingBitrate = 300000;
	
	// Debugging stuff
	private Boolean mDebuggingActive = false;
	private String mDebugUrl;
	
	// License stuff
	private String mLicense = "";
	private boolean mIsLicenseValid = false;
	private LicenseManager mLicenseManager;
	
	/**
	 * Whole seconds of the first position read after startVideoPlayback; subtracting it makes
	 * positions start from the service offsets instead of the player's own start.
	 */
	private int mInitialTime = -1;
	/**
	 * 1 starts on the variant listed first in the playlist; other values use the threshold search
	 * in calculateStartingBitrate.
	 */
	private int mInitialBitrateSelection = 1;
	
	// Analytics stuff
	private AnalyticsPlugin mAnalyticsPlugin = null;
	
	// Advanced Settings stuff
	
	private int mNetSessionMode = 0;
	/**
	 * When set, variants whose video profile is not accepted are rejected by setBitrateToPlay and
	 * skipped by the starting-variant choice.
	 */
	private Boolean mBitrateProfileProtectionEnabled = false;
	/**
	 * When set, variants larger than the screen are rejected or skipped in the same two places.
	 */
	private Boolean mBitrateResolutionProtectionEnabled = false;
	/**
	 * With auto-resume on, onPause stops playback and remembers the position, and onResume
	 * restarts the same URL from there.
	 */
	private boolean mAutomaticResume = false;
	private boolean mNeedToRestorePlayingVideo = false;
	private int mLastPlayingPosition = -1;
	private View mProgressBar = null;
	
	private AMPFeed mAMPFeed = null;
	
	private boolean mResumingAfterActivityResume = false;
	
	/**
	 * Each constructor hands off to initialize, so the view gets the same setup whether it is
	 * built in code or inflated from a layout.
	 */
	public VideoPlayerViewHardware(Context context) {
		super(context);
		initialize(context);
	}

	public VideoPlayerViewHardware(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public VideoPlayerViewHardware(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	private void initialize(Context ctx) {
		// Besides first construction, playUrlInternal calls this again after stop has released the
		// player and unbound the service, which is why it rebinds and rebuilds the player.
		mContext = ctx;
		mThis = this;
		
		mVideoSurfaceHolder = getHolder();
		// Add Surface Holder Callback
		mVideoSurfaceHolder.addCallback(this);
		// Enable direct rendering
		mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Initialize license manager
		mLicenseManager = new LicenseManager(mContext);

		// Initialize bandwidth manager
		mBandwidthManager = new BandwidthManager();
		
		// The display size and density gathered here feed only the resolution check for variants;
		// when the window manager or display is missing they stay 0, and a density of 0 makes
		// every variant pass that check.
		WindowManager mWm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		
		if(mWm != null) {
			Display mDisplay = mWm.getDefaultDisplay();
			if(mDisplay != null) {
				mMaxScreenWidth = mDisplay.getWidth();
				mMaxScreenHeight = mDisplay.getHeight();
				
				DisplayMetrics metrics = new DisplayMetrics();

				mDisplay.getMetrics(metrics);

				mScreenDensity = metrics.densityDpi;
			}
			
			LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
		}
		
		this.setFocusable(true);
	    this.setFocusableInTouchMode(true);
	    this.requestFocus();
		
		// The player exists before the service connects, so playback calls made early find a
		// non-null player.
		initializeMediaPlayer();
		
		Intent mServiceIntent = new Intent(ctx, AkamaiHLSService.class);
		
		// Binding is asynchronous: mService stays null until onServiceConnected runs, and if
		// binding fails mBound stays false and mPlayTask keeps rescheduling itself every 300 ms.
		if(!ctx.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
			LogManager.error(TAG, "Failed to bind a service");
		}
		
		// One SegmentTimer per view, created with this view as its listener; its reports come back
		// through onSegmentProgress.
		if (mSegmentTimer == null) {
			mSegmentTimer = new SegmentTimer(this);
			mSegmentTimer.start("");
		}
	}
	
	private void initializeMediaPlayer() {
		// Every seek, bitrate switch and recovery releases the old player and calls this, so all
		// listeners must be attached again on each new instance.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);

		mMediaPlayer.setScreenOnWhilePlaying(true);
		this.setKeepScreenOn(true);
	}
	@Override
	public void playUrl(String url) {
		// Keeps a loaded feed's URL in step with what is actually played, so getFeed and the
		// analytics variables see the same stream.
		if(mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}
		
		this.playUrlInternal(url, false, -1);
	}
	
	@Override
	public void playUrl(String url, int startPosition) {
		if(mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}
		
		this.playUrlInternal(url, false, startPosition);
	}
	
	@Override
	public void playAudioUrl(String url) {
		// The audio variants set mAudioOnlyStream, so playback does not wait for a surface and no
		// display is attached to the player.
		if(mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}
		
		this.playUrlInternal(url, true, -1);
	}
	
	@Override
	public void playAudioUrl(String url, int startPosition) {
		if(mAMPFeed != null) {
			mAMPFeed.setStreamUrl(url);
		}
		
		this.playUrlInternal(url, true, startPosition);
	}

	@Override
	public void playFeedFromUrl(String url) {
		// The loader fetches and parses the feed, then calls feedLoaded with the result or null.
		new AMPFeedLoader(this).execute(url);
	}

	@Override
	public void feedLoaded(AMPFeed feed) {
		// A failed load clears the feed, records SDK error 4 and fires event 3, which reaches
		// analytics as handleError with that code.
		if(feed == null) {
			mAMPFeed = null;
			
			mLastErrorCode = 4;
			
			fireEvent(3);
			
			return;
		}
		
		// A feed without a stream URL is dropped and any earlier feed stays in place; nothing is
		// played.
		if(feed.getStreamUrl() != null) {
			mAMPFeed = feed;
		
			playUrl(feed.getStreamUrl());
		}
	}
	
	@Override
	public void playFeedFromJson(String json) {
		// Unlike feedLoaded, the parsed feed is stored even when it has no stream URL, and in that
		// case nothing is played.
		AMPFeed feed = new AMPFeed();
		feed.loadFeedFromString(json);
		
		mAMPFeed = feed;
		
		if(feed.getStreamUrl() != null) {
			playUrl(feed.getStreamUrl());
		}
	}
	
	private void playUrlInternal(String url, boolean isAudio, int startPosition) {
		// A null player means stop ran earlier, so the whole setup is redone, including binding
		// the service again.
		if(mMediaPlayer == null) {
			initialize(mContext);
		}
		
		Log.d(TAG, "Android SDK 5.1.4. Url: " + url);
		Log.d(TAG, "Using Hardware Decoding Module");
	
		// Clearing the system log here means the report posted by stop holds only this session's
		// lines.
		if(mDebuggingActive) {
			resetLog();
		}
		
		// The license is checked again on every start, and a failure fires event 3 before any
		// session state is touched.
		mIsLicenseValid = mLicenseManager.checkLicense(mLicense);

		if(!mIsLicenseValid) {
			// Show error
			LogManager.error("AkamaiPlayer", "There was an error while checking the license");
			fireEvent(3);
			return;
		}
		
		this.mStreamUrl = url;
		this.mStartPosition = startPosition;
		
		// Per-session counters and flags are reset so getters, rebuffer statistics and error codes
		// describe only the new stream.
		mIsVideoSizeKnown = false;
		mCurrentBufferingProgress = 0;
		mRebuffering = false;
		mRebuffersCount = 0;
		mRebufferingTime = 0;
		mErrors = false ;
		mSeekOffset = 0;
		mIsSeeking = false;
		mIsSwitchingBitrate = false;
		mBytesDownloaded = 0;
		mPlaybackFinished = false;
		mLastReportedBandwidth = 0;
		mLastReportedPosition = -1;
		
		mFirstBitrateInPlaylist = -1;
		
		mLastHttpErrorCode = 0;
		mLastErrorCode = 0;

		// Decides whether requestPlaybackStart waits for a surface size and whether a display is
		// attached when the player is prepared.
		mAudioOnlyStream = isAudio;
		
		// Notify the asset load; a listener may interrupt it
		mLoadWasInterruptedByPlugin = !fireEvent(13);
		
		if(!mLoadWasInterruptedByPlugin) {
			requestPlaybackStart();
		}
		
		// This runs only after the start request, so the flag set by onResume is true for every
		// event fired during that call and false afterwards.
		mResumingAfterActivityResume = false;
	}
	
	private void requestPlaybackStart() {
		// Reset bandwidth manager data
		mBandwidthManager.reset();
		
		fireEvent(8);
		
		loadServerParameters();
		
		// Reset MediaPlayer
		mMediaPlayer.reset();
	
		// Checking the size and setting mPendingPlay under the same lock as surfaceChanged keeps a
		// start from being lost between the check and the surface arriving.
		synchronized (this) {
			if (mAudioOnlyStream == false && (mWidth == 0 || mHeight == 0)) {
				mPendingPlay = true;
			} else {
				mPendingPlay = false;
				// The task checks that the service is bound and retries every 300 ms until it is.
				mPlayHandler.postDelayed(mPlayTask, 50);
			}
		}
	}
	
	private void loadServerParameters() {
		// Get server params
		new Thread() {

		    public void run() {

		        try {

		            URL url_object = new URL(mStreamUrl);

		            InetAddress address = InetAddress.getByName(url_object.getHost());

		            mServerIp = address.getHostAddress();

		            mServerPort = url_object.getPort();

		        } catch (UnknownHostException e) {
		            e.printStackTrace();

		        } catch (MalformedURLException e) {
		            e.printStackTrace();

		        } catch (Exception e) {
		            e.printStackTrace();

		        }
		    }
		}.start();
	}
	
	@Override
	public void stop() {
		LogManager.log(TAG, "stop");
		
		// Raised first so the error or completion callbacks caused by stopping and releasing are
		// ignored.
		mClosingPreviousSession = true;
		
		// A player still idle or preparing refuses stop(); it is released all the same.
		if (mMediaPlayer != null) {
			// A player that is still idle or preparing rejects stop, and it is released anyway.
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mMediaPlayer.release();
		}

		// A null player marks the session as gone: the progress loop ends at its next tick and the
		// next playUrl rebuilds everything.
		mMediaPlayer = null;
		
		if(mBound) {
			LogManager.log(TAG, "Sending MSG_UNREGISTER_CLIENT message");
			// The unregister message goes out before unbinding, while mService still holds the
			// binder.
			sendMessageToService(AkamaiHLSService.MSG_UNREGISTER_CLIENT, 0, 0);
			
			mContext.unbindService(mConnection);
			
			mBound = false;
		}
		
		if(mDebuggingActive) {
			postDebugData();
		}

		// Media Analytics stuff
		if(mAnalyticsPlugin != null) {
			// Ends the analytics session with the close reason and sets mAnalyticsForceResume so
			// the next playInternal builds a new plugin before starting another session.
			mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
			
			mAnalyticsForceResume = true;
		}
		
		fireEvent(1);
	}
	
	@Override
	public void pause() {
		LogManager.log(TAG, "Calling pause");
		
		// Pausing is ignored while a seek or switch is in progress, because the player then is a
		// fresh instance that is not playing.
		if(mMediaPlayer != null && isPlaying() && !mIsSeeking && !mIsSwitchingBitrate) {
			if(isLive()) {
				// For live streams the service is told about the pause as well as the player.
				sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);
			}
			
			mMediaPlayer.pause();
			
			if(mAnalyticsPlugin != null){
				mAnalyticsPlugin.handlePause();
			}
			
			fireEvent(15);
		}
		
		// A pause during a seek is remembered so startVideoPlayback leaves the new session paused;
		// any other call clears the flag.
		mIsPausedOnSeeking = mIsSeeking;
	}
	
	@Override
	public boolean isPlaybackProcessInterrupted() {
		return mLoadWasInterruptedByPlugin;
	}
	
	@Override
	public void resume() {
		// Two meanings: after a listener vetoed event 13 this starts the deferred load; otherwise
		// it restarts a paused player.
		if(mLoadWasInterruptedByPlugin) {
			LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
			
			mLoadWasInterruptedByPlugin = false;
			
			requestPlaybackStart();
		}else{
			LogManager.log(TAG, "Calling resume");
			
			if(mMediaPlayer != null && !isPlaying()) {
				if(isLive()) {
					sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);
				}
				
				mMediaPlayer.start();
				
				fireEvent(14);
				
				if(mAnalyticsPlugin != null){
					mAnalyticsPlugin.handleResume(false);
				}
			}
		}
		
		mIsPausedOnSeeking = false;
	}
	
	@Override
	public void seek(int offset, int type) {
  		LogManager.log(TAG, "seek");
		
		if(mMediaPlayer == null) {
			LogManager.log(TAG, "seek: MediaPlayer is null");
			
			return;
		}
		
		// A player whose duration reads 0 also passes isFinished's position-equals-duration test,
		// so only a nonzero duration blocks the seek.
		if(isFinished() && mMediaPlayer.getDuration() != 0) {
			LogManager.log(TAG, "Video is finished, seek aborted");
			return;
		}
		
		if(mIsSwitchingBitrate) {
			LogManager.log(TAG, "Seek not allowed while switching bitrate");
			return;
		}
		
		mIsPausedOnSeeking = isPaused();
		
		// The old session is torn down below, so its error and completion callbacks must be
		// ignored.
		mClosingPreviousSession = true;
		
		mPlaybackFinished = false;
		
		mStartPositionOffset = 0;
		
		if(mMediaPlayer != null) {
			// Saved before release so getTimePosition returns the pre-seek position until the new
			// session starts.
			mPositionBeforeSeek = mMediaPlayer.getCurrentPosition();
		
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;

		}
		
		initializeMediaPlayer();
		
		// Event 4 marks the start of buffering for analytics and shows the progress bar.
		fireEvent(4);
		
		// Live seeks are sent as a negative distance from the live edge (DVR length 600 and offset
		// 540 give -60); an on-demand seek to exactly the duration is pulled back one second (300
		// becomes 299) and any other offset is sent unchanged.
		if(sendMessageToService(AkamaiHLSService.MSG_PLAYER_SEEK, isLive() ? (int) (offset - getDVRLength()) : offset == getDuration() ? (offset - 1) : offset, 0)) {
			// Only a sent message starts the seek state; MSG_SEEK_SUCCEEDED then prepares the new
			// player and startVideoPlayback clears the flag.
			mIsSeeking = true;
		
			if(mAnalyticsPlugin != null){
				mAnalyticsPlugin.handleSeekStart(offset * 1000.0F);
			}
		}
	}
	
	@Override
	public void seekToLive() {
		if(this.isLive()) {
			// Seeking to the DVR length makes seek send 0, the live edge itself.
			this.seek((int) (getDVRLength()), 0);
		}
	}
	
	@Override
	public void switchBitrateUp() throws Exception {
		// Skips over one neighbour with the same bitrate: with [300k, 800k, 800k, 1500k] and index
		// 1, index 2 matches and 3 is chosen; if the duplicate is the last entry nothing changes.
		if(mCurrentBitrate < mAvailableBandwidths.length - 1) {
			int newIndex = mCurrentBitrate + 1;
			
			if(getBitrateByIndex(newIndex) == getBitrateByIndex(mCurrentBitrate)) {
				if(newIndex < mAvailableBandwidths.length - 1) {
					newIndex++;
					
					setBitrateToPlay(newIndex);
				}
			}else{
				setBitrateToPlay(newIndex);
			}
			
		}else{
			LogManager.log(TAG, "Higher bitrate reached");
		}
	}
	
	@Override
	public void switchBitrateDown() throws Exception {
		// The mirror of switchBitrateUp: one equal-bitrate neighbour is skipped, and at index 1
		// with a duplicate at 0 nothing changes.
		if(mCurrentBitrate > 0) {
			int newIndex = mCurrentBitrate - 1;
			
			if(getBitrateByIndex(newIndex) == getBitrateByIndex(mCurrentBitrate)) {
				if(newIndex > 0) {
					newIndex--;
					
					setBitrateToPlay(newIndex);
				}
			}else{
				setBitrateToPlay(newIndex);
			}
		}
	}
	
	@Override
	public void setMaxBitrate(int maxBwValue) {
		mMaxBitrate = maxBwValue;
	}
	
	@Override
	public void setBitrateToPlay(int bitrateIndex) throws Exception {
		LogManager.log(TAG, "setBitrateToPlay");
		
		// An out-of-range index is ignored without a log or exception.
		if(bitrateIndex >= 0 && bitrateIndex < mAvailableBandwidths.length) {
			if(!mIsSeeking && !mIsSwitchingBitrate) {
				VariantItem item = (VariantItem) mAvailableBandwidths[bitrateIndex];

				// Switching is refused when the target equals the current bitrate or exceeds
				// mMaxBitrate; protection checks apply only when their flags are set.
				if(getCurrentBitrate() != item.getBitrate() && item.getBitrate() <= mMaxBitrate) {
					if(mBitrateProfileProtectionEnabled && !isBitrateVideoCodecSupported(item).booleanValue()) {
						LogManager.log(TAG, "Video Profile not supported. Selected bitrate profile: " + item.getVideoProfile());

						// The exception's second argument is the reason: 0 for an unsupported
						// video profile, 1 for a resolution larger than the screen.
						throw new BitrateNotSupportedException("Video Profile not supported. Selected bitrate profile: " + item.getVideoProfile(), 0, bitrateIndex);
					}else if(mBitrateResolutionProtectionEnabled && !isBitrateResolutionSupported(item).booleanValue()) {
						LogManager.log(TAG, "Bitrate selected has a resolution bigger than the screen size. Video: " + item.getWidth() + "x" + item.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
	
						throw new BitrateNotSupportedException("Bitrate selected has a resolution bigger than the screen size. Video: " + item.getWidth() + "x" + item.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity, 1, bitrateIndex);
					}
					
					// The sequence matches seek: ignore callbacks from the old player, release it,
					// build a fresh one and fire event 4 while the service repositions.
					mClosingPreviousSession = true;
					
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					
					initializeMediaPlayer();
					
					fireEvent(4);
					
					// The index is updated before the service confirms, so getCurrentBitrate
					// already reports the target during the switch.
					mCurrentBitrate = bitrateIndex;
					
					LogManager.log(TAG, "setBitrateToPlay. Index: " + bitrateIndex + " Bitrate: " + item.getBitrate());
					
					if(sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, item.getBitrate(), 0)) {
						mIsSwitchingBitrate = true;
					}
					
					LogManager.log(TAG, "SetBitrateToPlay finished");
				}else{
					// Do nothing. Disallowed bitrate change
			    	LogManager.log(TAG, "Bitrate switching not allowed. Current Bitrate: " + getCurrentBitrate() + ", bitrate: " + item.getBitrate() + ", Max: " + mMaxBitrate);
				}
			}else{
				LogManager.log(TAG, "Bitrate switching not allowed at this time");
			}
		}
	}
	
	@Override
	public void setStartingBitrateIndex(int bitrateIndex) {
		mStartingBitrateIndex = bitrateIndex;
	}

	@Override
	public int getBitratesCount() {
		if(mAvailableBandwidths != null) {
			return mAvailableBandwidths.length ;
		}else{
			return 0 ;
		}
	}

	@Override
	public int getBitrateByIndex(int index) {
		if(mAvailableBandwidths != null) {
			// No bounds check: index must lie between 0 and getBitratesCount() - 1 once a playlist
			// exists.
			return mAvailableBandwidths[index].getBitrate() ;
		}else{
			return 0 ;
		}
	}
	
	@Override
	public int getIndexByBitrate(int bitrate) {
		// Returns the highest index whose bitrate does not exceed the value, given the ascending
		// sort: with [300k, 800k, 1500k], 1000000 gives 1, and anything below 300k gives 0.
		int index = 0 ;
		
		if(mAvailableBandwidths != null) {
			for(int f = 0; f < mAvailableBandwidths.length; f++) {
				if(bitrate >= mAvailableBandwidths[f].getBitrate()) {
					index = f ;
				}
			}
			
			return index ;
		}else{
			return 0 ;
		}
	}

	@Override
	public boolean isPlaying() {

		if(mMediaPlayer != null) {
			// A finished stream counts as not playing even if MediaPlayer still reports playing.
			return mMediaPlayer.isPlaying() && !isFinished() ;
		}else{
			return false ;
		}
	}
	
	@Override
	public boolean isPaused() {
		// Transitional states count as neither playing nor paused, so during rebuffering, seeking
		// or switching this returns false although the player is stopped.
		if(!mRebuffering && !mIsSeeking && !mIsSwitchingBitrate && !isFinished()) {
			return !isPlaying() ;
		}else{
			return false ;
		}
	}

	@Override
	public boolean isError() {
		return mErrors ;
	}

	@Override
	public boolean isFinished() {
	
		if(mMediaPlayer == null) {
			return false ;
		}else{
			// Finished once the service has reported the end, or when the player's position equals
			// its duration.
			return mPlaybackFinished || mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration() ;
		}
	}
	
	@Override
	public boolean isSeeking() {
		return mIsSeeking ;
	}
	
	@Override
	public boolean isFullScreen() {
		// Only mode 1 counts as windowed; modes 2 and 3 both fill the parent.
		return mFullscreenMode != 1;
	}
	
	@Override
	public boolean isLive() {
		return mIsLiveStream ;
	}
	
	@Override
	public boolean isResumingAfterActivityResume() {
		return mResumingAfterActivityResume;
	}
	
	@Override
	public int getTimePosition() {	
		if(mMediaPlayer != null) {
			int pos = -1 ;

			// After the service reports the end, the duration is returned so the final position is
			// exact.
			if(mPlaybackFinished) {
				pos = getDuration() ;
			}else{
				int mediaPlayerPos = -1 ;
				
				if(isSeeking()) {
					mediaPlayerPos = (int) mPositionBeforeSeek;
				}else{
					mediaPlayerPos = mMediaPlayer.getCurrentPosition();
				}
				
				// The first position read after each startVideoPlayback fixes the baseline; this
				// method and getTimePositionMS share it, so whichever runs first sets it.
				if(mInitialTime < 0) {
					mInitialTime = mediaPlayerPos / 1000;
					
					LogManager.log(TAG, "Initial Time: " + mInitialTime);
				}
				
				try
				{
					pos = mediaPlayerPos / 1000 + mSeekOffset - mInitialTime + mStartPositionOffset;
				}catch(Exception e) {
					LogManager.error(TAG, "Error trying to get current position");
					
					e.printStackTrace();
					
					pos = mLastReportedPosition;
				}
			}
			
			return pos ;
		}else{
			return -1 ;
		}
	}
	
	@Override
	public long getTimePositionMS() {
		if(mMediaPlayer != null) {
			long pos = -1 ;

			if(mPlaybackFinished) {
				pos = getDuration() * 1000 ;
			}else{
				int mediaPlayerPos = -1 ;
				
				if(isSeeking()) {
					mediaPlayerPos = (int) mPositionBeforeSeek;
				}else{
					mediaPlayerPos = mMediaPlayer.getCurrentPosition();
				}
				
				if(mInitialTime < 0) {
					mInitialTime = mediaPlayerPos / 1000;
					
					LogManager.log(TAG, "Initial Time: " + mInitialTime);
				}
				
				try 
				{
					pos = mediaPlayerPos + ((mSeekOffset - mInitialTime + mStartPositionOffset) * 1000);
				}catch(Exception e) {
					LogManager.error(TAG, "Error trying to get current position");

					e.printStackTrace();
					
					pos = mLastReportedPosition;
				}
			}
			
			return pos ;
		}else{
			return -1 ;
		}
	}
	
	@Override
	public Date getTimePositionAsDate() {
		// Updated only from live position results, and only while the player reports playing.
		return mPositionAsDate ;
	}
	
	@Override
	public int getPositionInDVR() {
		return mPositionInDVR ;
	}
	
	@Override
	public String getCurrentSegmentUrl() {
		return mCurrentSegmentUrl;
	}
	
	/**
	 * Asynchronous: the answer arrives later as MSG_GET_POSITION_RESULT, which updates the DVR
	 * position, date, start offset and segment URL.
	 */
	public void requestPositionFromService() {
		sendMessageToService(AkamaiHLSService.MSG_GET_POSITION_REQUEST, 0, 0);
	}
    		
	@Override
	public long getDVRLength() {
		return mDVRLength ;
	}
	
	@Override
	public void setAutoResume(boolean activate) {
		mAutomaticResume = activate;
	}

	@Override
	public void setProgressBarControl(View view) {
		mProgressBar = view;
	}
	
	@Override
	public View getProgressBarControl() {
		return mProgressBar;
	}
	
	@Override
	public void onResume() {
		// Restores playback only when onPause stopped it under auto-resume and no listener is
		// holding the load.
		if(mAutomaticResume && mNeedToRestorePlayingVideo && !mLoadWasInterruptedByPlugin) {
			mResumingAfterActivityResume = true;
			
			// The saved value is whole seconds from getTimePosition, passed as the start position;
			// -1 means onPause did not save one.
			if(mLastPlayingPosition != -1) {
				playUrl(getStreamUrl(), mLastPlayingPosition);
			}
		}
		
		// The analytics plugin is told about leaving the background whether or not playback is
		// restored.
		if(mAnalyticsPlugin != null) {
			mAnalyticsPlugin.handleExitBackground();
		}
	}
	
	@Override
	public void onPause() {
		// Under auto-resume, leaving the foreground stops playback completely, so stop's release
		// and unbind happen here and onResume rebuilds via playUrl.
		if(mAutomaticResume && !mLoadWasInterruptedByPlugin && !isFinished()) {
			mNeedToRestorePlayingVideo = true;
			mLastPlayingPosition = this.getTimePosition();
			
			stop();
		}else{
			// Finished or plugin-held streams save no position, so onResume does not restart them.
			mLastPlayingPosition = -1;
		}
		
		if(mAnalyticsPlugin != null){
			mAnalyticsPlugin.handleEnterBackground();
		}
	}
	
	@Override
	public void onDestroy() {
		// Nothing to clean
	}
	
	@Override
	public String getStreamsInfo() {
		// Lists every variant's bitrate in one line; an empty string when no playlist has arrived.
		String str = "" ;

		if(mAvailableBandwidths != null) {

			for(int f = 0; f < mAvailableBandwidths.length; f++) {
				str += "Bandwidth: " + mAvailableBandwidths[f].getBitrate() + " Kbps; " ;
			}
			
			return str ;
		}else{
			return str ;
		}
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth ;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight ;
	}
	

	@Override
	public int getDuration() {
		return mDuration ;
	}

	@Override
	public long getCurrentBitrate() {
		// Converts the current index to bits per second; 0 before a playlist arrives.
		if(mAvailableBandwidths != null && mCurrentBitrate < mAvailableBandwidths.length) {
			VariantItem item = mAvailableBandwidths[mCurrentBitrate];
			return item.getBitrate();
		}else{
			return 0 ;
		}
	}
	
	@Override
	public void setFullScreenMode(int mode) {
		Log.i(TAG, "Calling setFullScreen: " + mode);
		
		mFullscreenMode = mode;
		
		// The view must already have layout parameters. Mode 1 sizes it to the video's pixel size,
		// and every other mode fills the parent, with onMeasure applying the aspect rule for mode
		// 2.
		if(mFullscreenMode == 1) {
			ViewGroup.LayoutParams layout = this.getLayoutParams();
			layout.width = mVideoWidth;
			layout.height = mVideoHeight;
			this.setLayoutParams(layout);
		}else{
			ViewGroup.LayoutParams layout = this.getLayoutParams();
			layout.width = ViewGroup.LayoutParams.FILL_PARENT;
			layout.height = ViewGroup.LayoutParams.FILL_PARENT;
			this.setLayoutParams(layout);
		}
			
		// Event 11 reaches analytics as handleFullScreen with isFullScreen's answer.
		fireEvent(11);
			
		return;
	}
	
	@Override
	public void setFullScreen(boolean screen) {
		if(screen == true) {
			// true selects mode 3, which fills the parent without the aspect correction of mode 2.
			setFullScreenMode(3);
		}else{
			setFullScreenMode(1);
		}
	}
	
	@Override
	public int getFullScreenMode() {
		return mFullscreenMode;
	}

	@Override
	public int getBufferingPercentage() {
		return mCurrentBufferingProgress ;
	}

    // unsupported property
    
	@Override
	public void setVideoQuality(int quality) {
		LogManager.error(TAG, "setVideoQuality not available in hardware decoding mode");
	}

	@Override
	public void setAvoidAudioOnlyStreams(boolean avoid) {
		LogManager.error(TAG, "setAvoidAudioOnlyStreams not available in hardware decoding mode");
	}

	@Override
	public void setRebufferingMode(int mode) {
		LogManager.error(TAG, "setRebufferingMode not implemented");
	}
	
	@Override
	public void setRebufferingSize(int size) {
		LogManager.error(TAG, "setRebufferingSize not implemented");
	}

	@Override
	public int getRebuffers() {
		// Counts rebuffers detected from MSG_QUEUED_SEGMENTS in this session; playUrlInternal
		// resets it.
		return mRebuffersCount;
	}
	
	@Override
	public double getRebufferingTime() {
		return mRebufferingTime;
	}
	
	@Override
	public String getServerIp() {
		return mServerIp;
	}

	
	@Override
	public int getServerPort() {
		return mServerPort;
	}
	
	@Override
	public int getLastHttpErrorCode() {
		return mLastHttpErrorCode;
	}
	
	@Override
	public int getLastMeasuredBandwidth() {
		return mLastReportedBandwidth;
	}
	
	@Override
	public void setDropFrames(boolean drop) {
		LogManager.error(TAG, "SetDropFrames not implemented");
	}

	@Override
	public void setEventsListener(IPlayerEventsListener listener) {
		mListeners.add(listener);
	}

	/**
	 * The analytics plugin pulls the current state through these callbacks; times are converted
	 * from seconds to milliseconds.
	 */
	private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks() {
        
        @Override
        public String viewSize() {

            return mThis.getWidth() + "x" + mThis.getHeight();
        }
        
        @Override
        public String videoSize() {

        	return mThis.getVideoWidth() + "x" + mThis.getVideoHeight();
        }
        
        @Override
        public String streamURL() {
            
    		return mStreamUrl;
        }
   
        @Override
        public float streamLength() {
        	
            // mDuration is in seconds, so a 300 s stream reports 300000.
            return mThis.getDuration() * 1000.0F; 
        }
        
        @Override
        public float streamHeadPosition() {
        	
        	return mThis.getTimePosition() * 1000.0F;
        }
        
        @Override
        public String serverIP() {
        	
        	// Empty until loadServerParameters' background lookup fills the address; otherwise the
        	// address and port are joined with a colon.
        	String serverIP = mThis.getServerIp();
        	
        	return (serverIP != "" ? serverIP + ":" + mThis.getServerPort() : "");
        }
        
        @Override
        public float playBackRate() {
        	
            // Bits per second of the selected variant, 0 before a playlist.
            return mThis.getCurrentBitrate();
        }
 
        @Override
        public boolean isLive() {
            
            return mIsLiveStream;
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
			// Reports a constant 0 dropped frames and, below, a constant 25 fps, whatever the
			// stream.
			return 0;
		}
		
		@Override
		public float getFps() {
			return (float) 25.0;
		}
	};
	
	@Override
	public void setDebugUrl(String debugUrl) {
		mDebugUrl = debugUrl;
	}
	
	@Override
	public void setDebugingActive(Boolean active) {
		mDebuggingActive = active;
	}
	
	private void resetLog() {
		try
		{
			// logcat -c clears the device's log buffer; a failure to run it is ignored.
			Runtime.getRuntime().exec(new String[] { "logcat", "-c" });

		}
		catch (IOException e) {}
	}
	
	private void postDebugData() {
		// Runs on its own thread because it makes a network call; the report is written to the
		// local log even when no debug URL is set.
		new Thread()
	    {
		public void run() {
			String deviceId = Utils.getDeviceId(mContext);

			String debugText = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\n" +
					"Avg FPS: %d\r\nUrl: %s\r\nStreams:\r\n" + "%s\r\nError: %d", deviceId, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE, 
						Build.CPU_ABI, getWidth(), getHeight(), getAvgFPS(), mStreamUrl, getStreamsInfo(), getLastHttpErrorCode());

			LogManager.log("Android Player Report", debugText);

			if(mDebugUrl == null) {
				return;
			}

			try {
				// %DEVICE, %TIME and %ERRORCODE in the configured URL are replaced with the device
				// id, the current epoch milliseconds and the last HTTP error code.
				String buildedUrl = mDebugUrl.replace("%DEVICE", deviceId)
				                		     .replace("%TIME", System.currentTimeMillis() + "")
				                		     .replace("%ERRORCODE", getLastHttpErrorCode() + "");

				URL url = new URL(buildedUrl);

				HttpURLConnection httpUrlConnection;
				httpUrlConnection = (HttpURLConnection) url.openConnection();

				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

				// The body is the report text followed by the captured log lines, between the
				// boundary markers named in the Content-Type header.
				DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

				request.writeBytes("--" + "*****" + "\r\n");
				request.writeBytes("\r\n");
				request.writeBytes(debugText);
				request.writeBytes("\r\n");
				request.writeBytes("\n\n\n********* LOG **********\n");
				request.writeBytes(getLogLines());

				request.writeBytes("--" + "*****" + "--" + "\r\n");
				request.flush();

				// Reading the response message and code sends the request and waits for the reply.
				LogManager.log("Android Player Report", httpUrlConnection.getResponseMessage());
				LogManager.log("Android Player Report", httpUrlConnection.getResponseCode() + "");

				request.close();

			} catch (MalformedURLException e) {
				// Exception handling	
				e.printStackTrace();
			} catch (IOException e) {
				// Exception handling
				e.printStackTrace();
			} 
		}
		}.start();
	}

	private String getLogLines() {
		StringBuilder logData = new StringBuilder();

		BufferedReader reader = null;

		try {
			// logcat -d prints the current buffer and exits, so the read loop ends at end of
			// stream.
			Process proc = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S" });
			reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			String newLineChar = System.getProperty("line.separator");

			String newline;
			while ((newline = reader.readLine()) != null) {
				logData.append(newline).append(newLineChar);
			}

		} catch (IOException e) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {

				}
			}
		}

		// An empty string when logcat could not be run.
		return logData.toString();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		LogManager.log(TAG, "View Detached");

		// Raised before stop so any start still queued in mPlayHandler gives up.
		mQuit = true;

		stop();

		super.onDetachedFromWindow();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int width, int height) {
		LogManager.log(TAG, "Surface Change! Width: " + width + ", Height: " + height);
        
		// Event 12 fires only when the size really changes, not on every surface update.
		if(mWidth != width || mHeight != height){
	        mWidth = width;
	        mHeight = height;
	        
	        fireEvent(12);
		}
        
        synchronized (this) {
			// A start deferred for lack of a surface is posted now, 200 ms later.
			if (mPendingPlay) {
				mPendingPlay = false;
				mPlayHandler.postDelayed(mPlayTask, 200);
			}else{
				LogManager.log(TAG, "Updating surface");
			}
        }
	}
		
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
        LogManager.log(TAG, "Surface created");

	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		 LogManager.log(TAG, "Surface destroyed");
		
		 // Video can't play without its surface, so the session is stopped; audio-only sessions
		 // keep playing.
		 if(mMediaPlayer != null && !mAudioOnlyStream) {
			 stop() ;
		 }
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		LogManager.log(TAG, "onVideoSizeChanged called: width(" + width + "), height(" + height + ")");

		// Zero sizes arrive while the size is still unknown and would collapse the layout, so they
		// are dropped.
		if (width == 0 || height == 0) {
			LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}

		// Runs before the fields below change, so it applies the size stored earlier, for example
		// from onPrepared.
		calculateVideoSize() ;

		Log.i(TAG, "Video Widht: " + width + " Video Height: " + height);

		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;


		// Re-applies the current mode with the new video size, which updates the layout and fires
		// event 11.
		setFullScreenMode(mFullscreenMode);
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		LogManager.log(TAG, "onPrepared called");

		mVideoWidth = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();

		// Audio-only or not-yet-known video reports 0x0, in which case the surface size is left
		// unchanged.
		if (mVideoWidth != 0 && mVideoHeight != 0) {
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}
		
		LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);
    	
		startVideoPlayback();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// Callbacks from a player being torn down are reported as handled so they cause no error
		// event.
		if(mClosingPreviousSession) {
			LogManager.error(TAG, "Error while closing the previous session");
			
			return true;
		}
		
		// The reporting branch is reached only when a player exists and it reports playing.
		if (mMediaPlayer != null && (mMediaPlayer == null || (mMediaPlayer != null && mMediaPlayer.isPlaying()))) {
			String errorType = "Unknown";
			
			switch(what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					errorType = "Media not valid for progressive playback" ;
					break ;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					errorType = "Server died" ;
					break ;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					errorType = "Unknown media error" ;
					break ;
			}
	
			mErrors = true;
			fireEvent(3);
			
			LogManager.error(TAG, "Error while playing. Error code: " + errorType);
			
			// Returning false lets MediaPlayer go on to call onCompletion after this error.
			return false;
		}else{
			LogManager.error(TAG,"Error - Session already stopped");

			return true;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		// Unknown info codes are consumed without logging.
		if(what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
			return true;
		}
		
		String infoType;
		
		switch(what)
		{
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			{
				infoType = "Video track lagging";
				break ;
			}
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			{
				LogManager.log(TAG, "Rebuffering start event received");
				
				infoType = "Start Buffering";
				break ;
			}
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			{
				// Only buffering end produces an event; buffering start is logged here, while
				// rebuffer starts come from MSG_QUEUED_SEGMENTS.
				fireEvent(5);
				
				infoType = "End Buffering";
				break ;
			}
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			{
				infoType = "Bad interleaving";
				break ;
			}
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			{
				infoType = "Media not seekable";
				break ;
			}
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			{
				infoType = "Metadata update";
				break ;
			}
			default:
			{
				infoType = "Unknown";
				break ;
			}
		}
		
		LogManager.error(TAG, "Media Info: " + infoType + " Code: " + what);
		
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer player) {
		// A live stream has no end, so a completion there is treated as a stalled session and
		// rebuilt, unless the player is already being torn down.
		if(isLive()) {
			LogManager.error(TAG, "OnCompletion received for a live stream!");
			
			if(!mClosingPreviousSession && mMediaPlayer != null) {
				LogManager.log(TAG, "Trying to recover...");
				
				recoverPlayback();
			}
		}else{
			// For on-demand streams event 1 fires only if the service has already reported the
			// end; MSG_PLAYBACK_FINISHED also fires it on Android 3 and above.
			mClosingPreviousSession = false;
			
			if (mMediaPlayer != null && mPlaybackFinished) {
				LogManager.log(TAG, "OnCompletion");
				
				fireEvent(1);
			}else{
				LogManager.log(TAG, "OnCompleting called but ignored");
			}
		}
	}
	
	@Override
	public void setInitialSeekingPosition(int offset) {
		
	}
	
	@Override
	public void setHardwareSeekingProtection(boolean seeking) {
	}
	
	@Override
	public void setForceFormatChange(boolean force) {
	}

	@Override
	public void setUseMultiThread(boolean active) {
		LogManager.error(TAG, "setUseMultiThread not available in hardware decoding mode");
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent m) {
		// Touch events are left unhandled so they reach the parent views.
		return false ;
	}
	
	private int calculateStartingBitrate() {
		// Precedence: an explicit index, then the playlist's first variant when
		// mInitialBitrateSelection is 1, then the highest variant below both
		// mAkamaiStartingBitrate and mMaxBitrate.
		int selectedBitrate = 0;
		
		if(mStartingBitrateIndex >= 0 && mStartingBitrateIndex < mAvailableBandwidths.length) {
			selectedBitrate = mStartingBitrateIndex;
		}else if(mInitialBitrateSelection == 1 && mFirstBitrateInPlaylist != -1) {
			// This early return bypasses the protection checks below.
			return mFirstBitrateInPlaylist;
		}else{
			// With [200k, 400k, 800k] and a 300k threshold, the loop stops at 400k and index 0 is
			// kept; when nothing is below the threshold index 0 is kept too.
			for(int f = 0; f < mAvailableBandwidths.length; f++) {
				if(mAvailableBandwidths[f].getBitrate() < mAkamaiStartingBitrate) {
					if(mAvailableBandwidths[f].getBitrate() < mMaxBitrate) {
						selectedBitrate = f;
					}else{
						break;
					}
				}else{
					break;
				}
			}
		}

		if(mBitrateProfileProtectionEnabled || mBitrateResolutionProtectionEnabled) {
			// Walks downward from the chosen index to the first acceptable variant; if none
			// passes, the original choice is returned.
			for(int i = selectedBitrate; i >= 0; i--) {
				VariantItem item = mAvailableBandwidths[i];
				
				if(mBitrateProfileProtectionEnabled && !isBitrateVideoCodecSupported(item).booleanValue()) {
					LogManager.log(TAG, "Video Profile of the starting bitrate (bitrate: " + item.getBitrate() + ") not supported. Selected bitrate profile: " + item.getVideoProfile());
				}else if(mBitrateResolutionProtectionEnabled && !isBitrateResolutionSupported(item).booleanValue()) {
					LogManager.log(TAG, "Bitrate of the starting bitrate (bitrate: " + item.getBitrate() + ") has a resolution bigger than the screen size. Video: " + item.getWidth() + "x" + item.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
				}else{
					return i;
				}
			}
		}
		
		return selectedBitrate;
	}

	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		// The surface is fixed to the size read in onPrepared before the player starts drawing.
		mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		
		mLastProcessedBuffers = 0;
		// Resetting the baseline makes the next position read anchor positions to the new session.
		mInitialTime = -1 ;
		
		// A session prepared after a paused seek stays paused.
		if(!mIsPausedOnSeeking) {
			mMediaPlayer.start();
		}

		// A fresh start reports events 2 and 7; after a seek or switch event 5 ends the buffering
		// begun by event 4.
		if(!mIsSeeking && ! mIsSwitchingBitrate) {
			fireEvent(2);
			fireEvent(7);
		}else{
			fireEvent(5);
		}

		if(mIsSeeking) {
			// Extended event 10 carries the new offset in seconds and reaches analytics as the end
			// of the seek.
			fireExtendedEvent(10, mSeekOffset, 0) ;
			mIsSeeking = false ;
		}
		
		if(mIsSwitchingBitrate) {
			fireEvent(7);
			mIsSwitchingBitrate = false ;
		}
		
		// Starts the progress loop, which re-posts itself every 500 ms while a player exists.
		Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS) ;
		mPlayHandler.sendMessage(msg) ;
	}
	
	
	private void calculateVideoSize() {
		if (mVideoWidth != 0 && mVideoHeight != 0) {
			mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		}
	}
	
	private int calculateBestBitrate(int clientMax) {
		// Returns the highest index strictly below clientMax, given the ascending sort: an
		// estimate of 1000000 with [300k, 800k, 1500k] gives 1, and 0 when nothing is lower.
		int best = 0 ;
		
		if(mAvailableBandwidths == null) {
			Log.e(TAG, "calculateBestBitrate - mAvailableBandwidths == null");
		}

		for(int f = 0; f < mAvailableBandwidths.length; f++) {
			if(mAvailableBandwidths[f].getBitrate() < clientMax) {
				best = f ;
			}else{
				break ;
			}
		}

		return best ;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default size is the video size, bounded by what the parent allows.
		int _width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int _height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		
		if(mFullscreenMode == 2) {
			// Keep the video aspect ratio
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				 
				// Mode 2 compares the two aspect ratios by cross-multiplying: a 1280x720 video in
				// 1080x1920 gives 1280*1920 > 1080*720, so height becomes 1080*720/1280 = 607.
				if ( mVideoWidth * _height  > _width * mVideoHeight ) {
					_height = _width * mVideoHeight / mVideoWidth;
		        } else if ( mVideoWidth * _height  < _width * mVideoHeight ) {
		        	 _width = _height * mVideoWidth / mVideoHeight;
		        }
		    } 
		}else if(mFullscreenMode == 1) {
			// Mode 1 takes the video's pixel size regardless of the space offered.
			_width = mVideoWidth;
			_height = mVideoHeight;
		}
	
		Log.i(TAG, "Setting size: " + _width + "x" + _height);
		
		this.setMeasuredDimension(_width, _height);

		// The surface buffer follows the measured size so the picture scales to the view.
		mVideoSurfaceHolder.setFixedSize(_width, _height);
		
		Log.i(TAG, "Setting size: " + _width + "x" + _height);
	}
	
	private boolean fireEvent(int event) {
		// Each event goes to analytics first, then to the UI handler when a progress bar is set,
		// then to listeners in registration order.
		boolean accepted = true;
		
		if(mAnalyticsPlugin != null) {
			switch(event) {
				case 2:
					// Seeks and switches end with event 5, so only a fresh start pushes dimensions
					// and opens a play session.
					if(!mIsSeeking && !mIsSwitchingBitrate) {
						// Custom dimensions and the config defaults are sent only when a dimension
						// table exists, which setMediaAnalyticsConfigUrl creates.
						if(mAnalyticsDimensions != null) {
							for (Map.Entry<String, String> entry : mAnalyticsDimensions.entrySet()) {
								mAnalyticsPlugin.setData(entry.getKey().toString(), entry.getValue().toString());
							}
							
							Hashtable<String, String> defaultdims = ConfigModel.getInstance().getMediaAnalyticsDimensions();
							
							if(defaultdims != null) {
								for (Map.Entry<String, String> entry : defaultdims.entrySet()) {
									mAnalyticsPlugin.setData(entry.getKey().toString(), ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, entry.getValue().toString()));
								}
							}
						}
						
						mAnalyticsPlugin.setData("deliveryType", isLive() ? "L" : "O");
						mAnalyticsPlugin.handlePlay();
						
						mAnalyticsForceResume = true;
					}
					
					break;
				case 4:
					mAnalyticsPlugin.handleBufferStart();
					
					break;
				case 5:
					mAnalyticsPlugin.handleBufferEnd();
					
					break;
				case 3:
					mAnalyticsPlugin.handleError("SDK:" + String.valueOf(mLastErrorCode) + " HTTP:" + String.valueOf(mLastHttpErrorCode));
					
					break;
				case 1:
					mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
					
					break;
				case 7:
					mAnalyticsPlugin.handleSwitchedTo((int) getCurrentBitrate());
					
					break;
				case 11:
					mAnalyticsPlugin.handleFullScreen(isFullScreen());
					
					break;
			}
		}
		
		if(mProgressBar != null) {
			// Send message to UI Handler
			mUIEventsHandler.sendEmptyMessage(event);
		}
		
		for(int f = 0; f < mListeners.size(); f++) {
			// Once a listener returns false, the remaining listeners are skipped and the result is
			// false; with no listeners it is true.
			if(accepted && mListeners.get(f).onPlayerEvent(event)) {
				accepted = true;
			}else{
				accepted = false;
			}
		}
		
		return accepted;
	}
	
	private Handler mUIEventsHandler = new Handler() {
		// Shows the progress bar for buffering events 4 and 13, the latter only when no listener
		// held the load, and hides it for events 2, 5 and 3.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 2:
					if(mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					
					break;
				case 4:
					if(mProgressBar != null) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
					
					break;
				case 5:
					if(mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					
					break;
				case 3:
					if(mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					
					break;
				case 13:
					if(mProgressBar != null && !mLoadWasInterruptedByPlugin) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
					
					break;
				default:
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	private boolean fireExtendedEvent(int event, int param1, int param2) {
		boolean accepted = true;
		
		// Only extended event 10 reaches analytics, converted from seconds to milliseconds; the
		// result follows the same rule as fireEvent.
		if(event == 10 && mAnalyticsPlugin != null) {
			mAnalyticsPlugin.handleSeekEnd(param1 * 1000.0F);
		}
				
		for(int f = 0; f < mListeners.size(); f++) {
			if(accepted && mListeners.get(f).onPlayerExtendedEvent(event, param1, param2)) {
				accepted = true;
			}else{
				accepted = false;
			}
		}
		
		return accepted;
	}
	
	private boolean fireExtendedEvent(int event, String url, byte [] data) {
		boolean accepted = true;
		
		// Segment events go only to segment listeners, with the same stop-at-first-false rule.
		for(int f = 0; f < mSegmentInfoListeners.size(); f++) {
			if(accepted && mSegmentInfoListeners.get(f).onPlayerExtendedEvent(event, url, data)) {
				accepted = true;
			}else{
				accepted = false;
			}
		}
		
		return accepted;
	}
	
	private boolean fireExtendedEvent(int event, String url, int status) {
		boolean accepted = true;
		
		for(int f = 0; f < mSegmentInfoListeners.size(); f++) {
			if(accepted && mSegmentInfoListeners.get(f).onPlayerExtendedEvent(event, url, status)) {
				accepted = true;
			}else{
				accepted = false;
			}
		}
		
		return accepted;
	}

	// Service Communication Handlers
	
	private int mRebuffersCount;
	private SegmentTimer mSegmentTimer;
	
	// handle incoming messages
	 class IncomingHandler extends Handler {
	     /**
	      * Processes the service's replies on the view's looper; each case updates shared state
	      * and may answer the service.
	      */
	     @Override
	     public void handleMessage(Message msg) {

	         switch (msg.what) {
	         	case AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED:
	        		LogManager.log(TAG, "Playlist received");
	         		
	         		// arg1 of 0 means the playlist loaded; otherwise arg2 carries the HTTP status.
	         		if(msg.arg1 == 0){
	         			mAvailableBandwidths = (VariantItem [])(msg.getData().getParcelableArray("Bandwidths"));
	        			
	        			// The first variant's bitrate is noted before sorting so its new index can
	        			// be found: [800k, 300k, 1500k] sorts to [300k, 800k, 1500k] and index 1
	        			// is recorded.
	        			int firstBitrate = -1;
	        			
	        			if(mAvailableBandwidths.length > 0) {
	        				firstBitrate = mAvailableBandwidths[0].getBitrate(); 
	        			}
	        			
	        			// Sorts by VariantItem's natural order; the index searches in this class
	        			// treat the result as ascending bitrate.
	        			Arrays.sort(mAvailableBandwidths);
	        			
	        			for(int j = 0; j < mAvailableBandwidths.length; j++) {
	        				// With duplicate bitrates the first match after sorting wins.
	        				if(firstBitrate == mAvailableBandwidths[j].getBitrate()) {
	        					mFirstBitrateInPlaylist = j;
	        					
	        					break;
	        				}
	        			}
	        			
	        			LogManager.log(TAG, "Number of bitrates: " + mAvailableBandwidths.length);
	        			
	        			mCurrentBitrate = calculateStartingBitrate();

	        			LogManager.log(TAG, "Playing bitrate: " + mAvailableBandwidths[mCurrentBitrate]);
	        			
	        			// The service is told the bitrate value, not the index.
	        			sendMessageToService(AkamaiHLSService.MSG_START_PLAY, mAvailableBandwidths[mCurrentBitrate].getBitrate(), 0);
	         		}else{
	         			mLastHttpErrorCode = msg.arg2;
	         			// Maps the HTTP status to an SDK code through getErrorCode, then fires
	         			// event 3.
	         			mLastErrorCode = getErrorCode(mLastHttpErrorCode);
	         			
	         			fireEvent(3);
	         		}
	        		
	        		break;
	         	case AkamaiHLSService.MSG_PLAY_IS_STARTED:
	         		LogManager.log(TAG, "Media service ready. Result: " + msg.arg1);
	         		
	         		// arg1 of -1 means the service failed; 0 marks a live stream with arg2 as the
	         		// DVR length, and any other value an on-demand stream with arg2 as its
	         		// duration.
	         		if(msg.arg1 != -1) {
	         			LogManager.log(TAG, "Service is started successfully. Calling play method");
	         			
	         			mLastErrorCode = 0;
	         			if(msg.arg1 == 0) {
	         				mIsLiveStream = true;
	         				mDuration = 0;
	         				mDVRLength = msg.arg2;
	    	        	}else{
	    	        		mIsLiveStream = false;
	    	        		
	    	        		mDuration = msg.arg2;
	    	        		mDVRLength = 0;
	    	        	}
	         			
	         			try {
	         				LogManager.log(TAG, "Starting playback");

	         				// Cleared just before the new data source so this session's errors are
	         				// reported.
	         				mClosingPreviousSession = false;

	         				mMediaPlayer.setDataSource(getMediaServerPath());

	         				if(mAudioOnlyStream) {
	         					mMediaPlayer.setDisplay(null);
	         				}else{
	         					mMediaPlayer.setDisplay(mVideoSurfaceHolder);
	         				}
	         				
	         				mMediaPlayer.setScreenOnWhilePlaying(true);
	         				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	         				// Preparation finishes asynchronously in onPrepared, which starts
	         				// playback.
	         				mMediaPlayer.prepareAsync();

	         			} catch(Exception e) {
	         				LogManager.error(TAG, "error: " + e.getMessage());

	         				mLastErrorCode = 5;
	         				fireEvent(3);
	         			}
	         		}else{
	         			mLastHttpErrorCode = msg.arg2;

	         			// 0, 200 and 206 are not HTTP failures, so they get SDK code 4 instead of
	         			// being mapped.
	         			if(mLastHttpErrorCode == 0 || mLastHttpErrorCode == 200 || mLastHttpErrorCode == 206) {
	         				mLastErrorCode = 4;
	         			}else{
	         				mLastErrorCode = getErrorCode(mLastHttpErrorCode);
	         			}
	         			
	         			fireEvent(3);
	         			
	         			LogManager.error(TAG, "Failed to launch service");
	         		}
	         		
	         		break;
	         	case AkamaiHLSService.MSG_GET_POSITION_RESULT:
	         		// Live position changes fire event 0 only while playing and only when the DVR
	         		// position or the date differs at second level; on-demand position events come
	         		// from the progress loop.
	         		if(isLive()) {
	        			int newPositionInDVR = msg.getData().getInt("DVRPositionKey");
	        			Date positionAsDate = new Date(msg.getData().getLong("DatePositionKey"));
	        			
	        			if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
		        			if(newPositionInDVR != mPositionInDVR || !Utils.equalDatesSecondLevel(positionAsDate, mPositionAsDate)) {
		        				mPositionInDVR = newPositionInDVR;
		        				mPositionAsDate = positionAsDate;
		        				
		        				mThis.fireEvent(0);
		        			}
	        			}
	         		}
	         		
	        		// The start offset and segment URL are refreshed for live and on-demand
	        		// streams alike.
	        		mStartPositionOffset = msg.getData().getInt("StartOffsetPositionKey");
	        		mCurrentSegmentUrl = msg.getData().getString("CurrentSegmentUrlKey");

	        		Log.d("--- Test", String.valueOf(mStartPositionOffset));
	        		
	        		break;
	        	case AkamaiHLSService.MSG_SEGMENT_DOWNLOADED:
	        		byte [] mSegmentData = msg.getData().getByteArray("SegmentDownloadedDataKey");
	        		String mSegmentUrl = msg.getData().getString("SegmentDownloadedUrlKey");
	        		
	        		// Raw segment bytes go to segment listeners as extended event 1.
	        		fireExtendedEvent(1, mSegmentUrl, mSegmentData);	
	        		
	        		break;
	        	case AkamaiHLSService.MSG_SEEK_SUCCEEDED:
	        		LogManager.log(TAG, "Seeking Result: " + msg.arg1);
	        		
	        		// For on-demand streams arg1 is the new start offset in seconds; live seeks
	        		// and -1 leave mSeekOffset alone.
	        		if(!isLive() && msg.arg1 != -1) {
	        			mSeekOffset = msg.arg1;
	        		}
	        		
	        		try{
	        			// The player here is the fresh one built by seek; reset puts it in the
	        			// idle state that setDataSource needs.
	        			mMediaPlayer.reset();

	        			mClosingPreviousSession = false;

	        			mMediaPlayer.setDataSource(getMediaServerPath());

	        			if(mAudioOnlyStream) {
	         				mMediaPlayer.setDisplay(null);
	         			}else{
	        				mMediaPlayer.setDisplay(mVideoSurfaceHolder) ;
	         			}
	        			
	        			mMediaPlayer.setScreenOnWhilePlaying(true);
	        			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	
	        			mMediaPlayer.prepareAsync();
	        		}catch(IllegalArgumentException e) {
	        			e.printStackTrace();
	        		}catch(IllegalStateException e){
	        			e.printStackTrace();
	        		}catch(IOException e){
	        			e.printStackTrace();
	        		}
	        		
	        		break;
	        	case AkamaiHLSService.MSG_PLAYBACK_FINISHED:
	        		LogManager.log(TAG, "Playback finished event received");
	        		
					mPlaybackFinished = true;
					
					// arg1 carries the HTTP status at the end of playback.
					mLastHttpErrorCode = msg.arg1;
					
					// On Android 3 and above the end event fires here; below that it comes only
					// from onCompletion, which checks mPlaybackFinished.
					if(Utils.isAndroid3OrAbove()) {
						fireEvent(1);
					}
	        		
					break;
	        	case AkamaiHLSService.MSG_SWITCH_BITRATE_SUCCEEDED:
	        		LogManager.log(TAG, "Bitrate changed successfully. New bitrate: " + msg.arg1 / 1000 + " kbps. Time Offset: " + msg.arg2);
	        		
	        		// arg2 is the new start offset in seconds; negative values leave the offset
	        		// unchanged.
	        		if(msg.arg2 >= 0) {
	     
	        			mSeekOffset = msg.arg2;
	        		}
	        		
	        		break;
	        	case AkamaiHLSService.MSG_RESUME_SUCCEEDED:
				break;
	        	case AkamaiHLSService.MSG_BANDWIDTH_INFO:
	        		// arg1 arrives in kilobits per second and is stored in bits: 1200 becomes
	        		// 1200000.
	        		mBandwidthManager.addMeasurement(msg.arg1 * 1000);
	        		
	        		mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
	        		
	        		// Only a recommendation: it is reported to listeners as extended event 9 and
	        		// no switch happens here.
	        		int bandwidthRecommend = calculateBestBitrate(mLastReportedBandwidth);
		
	        		LogManager.log(TAG, "Client Bandwidth: " + mLastReportedBandwidth + " bps. Recommended Index: " + bandwidthRecommend);
	        		LogManager.log(TAG, "Instant Bandwidth measure: " + msg.arg1);
	        		
	        		mBytesDownloaded = msg.getData().getLong("BytesLenPositionKey");
	        		
					fireExtendedEvent(9, mLastReportedBandwidth, bandwidthRecommend);
	        		
	        		break;
	        	case AkamaiHLSService.MSG_PLAYBACK_ERROR:
	        		mLastHttpErrorCode = msg.arg1;
	        			        		
	        		// arg2 of -1 means SDK code 4; 6 keeps the previous code and keeps playing;
	        		// anything else maps the HTTP status.
	        		if(msg.arg2 == -1) {
	        			mLastErrorCode = 4;
	        		}else if (msg.arg2 != 6){
	        			mLastErrorCode = getErrorCode(mLastHttpErrorCode);
	        		}
	        		
	        		LogManager.log(TAG, "Playback error message detected. Error: " + mLastErrorCode + ". Http error code: " + mLastHttpErrorCode);
	        		fireEvent(3);
	        		
	        		if(msg.arg2 != 6) {
	        			stop();
	        		}
	        		
	        		break;
	        	case AkamaiHLSService.MSG_QUEUED_SEGMENTS:
	        		// Queue reports are ignored during seeks and switches, when the player is
	        		// between sessions.
	        		if(mIsSeeking || mIsSwitchingBitrate) {
	        			return;
	        		}
	        		
	        		int inMemory = msg.arg1;
	        		int processed = msg.arg2;	
	        		int prcBuffers = msg.getData().getInt("BuffersToDownloadPositionKey");
	        		long presentationTS = msg.getData().getLong("LastPtsPositionKey");

	        		if(mRebuffering) {
	        			LogManager.log(TAG, "NotifyNumberOfPendingBuffers. In Memory: " + inMemory + ". Processed: " + processed + " (" + (processed - mLastProcessedBuffers) + "). Total to download: " + prcBuffers);
	        		}

	        		// Start rebuffering when no buffers are left in memory
	        		if(!mRebuffering && isPlaying() && inMemory == 0 && 
	        			((!isLive() && prcBuffers > 0) || (isLive() && mSeekOffset + (presentationTS / 90000) - getTimePosition() < 15))) {

	        			// Reached when nothing is in memory and, on demand, segments remain to
	        			// download, or, live, less than 15 s is buffered ahead: PTS 10800000 at 90
	        			// kHz is 120 s, and with offset 0 and position 110 the margin of 10 s
	        			// starts a rebuffer.
	        			mLastRebufferEvent = new Date();
	        			mRebuffering = true;
	        			mLastProcessedBuffers = processed;
			
	        			mRebuffersCount++;
	        			
	        			// The player is paused and the service told to pause too, so both sides
	        			// wait for buffers.
	        			mMediaPlayer.pause();

	        			fireEvent(4);

	        			LogManager.log(TAG, "Rebuffering starts. Buffers in Memory: " + inMemory + ". Processed: " + processed + ". Total to download: " + prcBuffers);

	        			sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);
	        		}else if(mRebuffering && processed - mLastProcessedBuffers > 3) {
	        			LogManager.log(TAG, "Finishing rebuffering situation");

	        			sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);

	        			Date now = new Date();

	        			// Whole seconds only: a 2.9 s stall adds 2.
	        			mRebufferingTime += ((now.getTime() - mLastRebufferEvent.getTime()) / 1000);

	        			mRebuffering = false;

	        			mMediaPlayer.start();

	        			fireEvent(5);
	        		}
	        		
	        		break;
	         	default:
	         		super.handleMessage(msg);
	         }
	     }
	 }
	
	 // For sending messages to service
	 
	 private boolean sendMessageToService(int messageId, int arg1, int arg2) {
		 // mService is null until onServiceConnected and only RemoteException is caught, so this
		 // may only be called once the service is connected; the return value says whether the
		 // message went out.
		 Message msg = Message.obtain(null, messageId);
		 msg.arg1 = arg1;
		 msg.arg2 = arg2;
	       
		 // Replies to every message come back through IncomingHandler.
		 msg.replyTo = mMessenger;
	
		 boolean sentMessageStatus = true;
		 
		 try {
			 mService.send(msg);
		 } catch (RemoteException e) {
			 // The service crashed
			 e.printStackTrace();
			 
			 sentMessageStatus = false;
		 }     	
		 
		 return sentMessageStatus;
	 }

	private String getMediaServerPath() {
		return String.format(RTSP_PATH);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
        // Registering right after connecting lets the service address its replies to this view.
        public void onServiceConnected(ComponentName className, IBinder service) {
        	LogManager.log(TAG, "onServiceConnected");
        	
        	mService = new Messenger(service);
            mBound = true;
            
            LogManager.log(TAG, "Sending MSG_REGISTER_CLIENT message");
            sendMessageToService(AkamaiHLSService.MSG_REGISTER_CLIENT, 0, 0);
        }

        public void onServiceDisconnected(ComponentName className) {
        	LogManager.log(TAG, "onServiceDisconnected");

        	// Clearing the binder and flag makes mPlayTask wait again for a new connection.
        	mService = null;
            mBound = false;
        }
    };
    
    private Runnable mPlayTask = new Runnable() {
    	public void run() {
    		// Gives up once the view has been detached.
    		if(mQuit) {
        		return;
    		}
    		
    		if(mBound){
    			LogManager.log(TAG, "Playing!!!");
    			
    			playInternal(mWidth, mHeight, mStreamUrl, mStartPosition);
    		}else{
    			// The service binding completes asynchronously, so the start is retried every 300
    			// ms until it is bound.
    			mPlayHandler.postDelayed(this, 300);
    		}
    	}
    };
    
    private Handler mPlayHandler = new Handler()
    {
        // Runs the position poll: each tick asks the service for a position, announces
        // whole-second on-demand changes as event 0, ends a rebuffer that is still flagged while
        // playing, and re-posts itself in 500 ms until the player is gone.
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what) {
            	case MSG_PROGRESS:
                    if (mMediaPlayer == null) {
                             return;
                    }
                    
                    if (isPlaying()) {                                  
                    	// The reply arrives later, so this tick's live position comes from the
                    	// previous reply.
                    	requestPositionFromService();
                    	
                    	if(!isLive() && mLastReportedPosition != getTimePosition()) {
                    		mLastReportedPosition = getTimePosition();
                    		
                    		fireEvent(0); 
                    	}
                    	
                    	if(mRebuffering) {
                    		Date now = new Date();
                    		
                    		mRebufferingTime += ((now.getTime() - mLastRebufferEvent.getTime()) / 1000);
                    		
                    		mRebuffering = false;
                    		
                    		fireEvent(5);
                    		
                    		LogManager.log(TAG, "Out of rebuffering. Is this ok?");
                    	}
                    }
                    
                    sendMessageDelayed(obtainMessage(MSG_PROGRESS), 500);

                    break ;
                case MSG_LICENSE_TRIAL_EXPIRATION:
                	if(mMediaPlayer != null) {
                		fireEvent(3);
                		
                		LogManager.error(TAG, "There was an error while playing the stream. Closing...");

                   		stop();
                	}
                
                	break;
            }
        }
        
        
    };
    
	private void playInternal(int x, int y, String url, int startPositionInDVR) {
		LogManager.log(TAG, "playInternal");
	    
	    // The main-playlist request carries the stream URL and the requested start position (-1
	    // for none).
	    Message msg = Message.obtain(null, AkamaiHLSService.MSG_LOAD_MAIN_PLAYLIST);

	    Bundle bundle = new Bundle();
	    bundle.putString("HlsServerUrl", url);
	    bundle.putInt("StartPositionKey", startPositionInDVR);
	    
	    msg.setData(bundle);
	       
	    msg.replyTo = mMessenger;
	    
	    if(mAnalyticsPlugin != null) {
	    	// A previous reported session is closed and a new plugin built before the new session
	    	// starts.
	    	if(mAnalyticsForceResume) {
	    		mAnalyticsForceResume = false;
				
	    		mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
				
	    		setMediaAnalyticsConfigUrl(mAnalyticsConfigUrl);
		    }
	    	
			mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
		}
	    
	    try {
	    	LogManager.log(TAG, "Sending MSG_LOAD_MAIN_PLAYLIST message");
			mService.send(msg);
		} catch (RemoteException e) {
			LogManager.error(TAG, "Failed to send MSG_LOAD_MAIN_PLAYLIST message to the remote server.");
		}   
	     
	    // Sent after the load request so the service gets the current mode for this session.
	    sendNetSessionModeMessage();
	}

	@Override
	public void setLicense(String license) {
		// A null license is ignored; playUrlInternal checks the stored license again at every
		// start.
		if(license != null) {
			mLicense = license;
	
			mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
		}
	}
	
	@Override
	public String getLicensePackageName() {
		return mLicenseManager.getLicensePackageName();
	}

	@Override
	public Date getLicenseExpirationDate() {
		return mLicenseManager.getLicenseExpirationDate();
	}

	@Override
	public boolean isLicenseExpired() {
		// True for any invalid license, not only one past its expiry date.
		return !mIsLicenseValid;
	}
	
	@Override
	public void setHLSStartingAlgorithm(int type) {
		mInitialBitrateSelection = type;
	}

	@Override
	public void setSegmentInfoListener(ISegmentInfoListener listener) {
		mSegmentInfoListeners.add(listener);
	}
	
	@Override
	public void setNetSessionMode(int mode) {
		mNetSessionMode  = mode;
		
		// While not playing, the mode is sent at the next playInternal instead.
		if(isPlaying()) {
			sendNetSessionModeMessage();
		}
	}
	
	private void sendNetSessionModeMessage() {
		if(mService == null) {
			return;
		}
		
		sendMessageToService(AkamaiHLSService.MSG_NETSESSION_MODE, mNetSessionMode, 0);
	}
	
	@Override
	public void setLogEnabled(boolean enable) {
		LogManager.setLogEnabled(enable);
	}

	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean avoid) {
		mBitrateProfileProtectionEnabled = avoid;
	}

	@Override
	public void setManualSwitching(boolean enabled) {
		LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");
	}

	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean avoid) {
		mBitrateResolutionProtectionEnabled = avoid;
	}

	private int getErrorCode(int httpError) {
		// 403 gives 3, any other status from 400 to 599 gives 2, and everything else, -1 included,
		// gives 1: 404 and 500 give 2, 302 gives 1.
		switch(httpError) {
			case -1:
				
				break;
			case 403:
				return 3;
			default:
				if(httpError >= 400 && httpError < 600) {
					return 2;
				}
		}
		
		return 1;
	}

	@Override
	public long getBytesLoaded() {
		return mBytesDownloaded;
	}
	
	private void recoverPlayback() {
		// Rebuilds the session at the current bitrate using the switch path, so startVideoPlayback
		// later fires events 5 and 7 instead of a fresh start.
		mClosingPreviousSession = true;
		
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		initializeMediaPlayer();
		
		fireEvent(4);
		
		if(sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, (int) getCurrentBitrate(), 0)) {
			mIsSwitchingBitrate = true;
		}
	}
	
	@Override
	public Boolean isBitrateSupported(int index) {
		// Both checks apply regardless of the protection flags; an out-of-range index gives false.
		if(index >= 0 && index < mAvailableBandwidths.length) {
			VariantItem item = (VariantItem) mAvailableBandwidths[index];
			
			if(isBitrateVideoCodecSupported(item) && isBitrateResolutionSupported(item)) {
				return true;
			}
		}
		
		return false;
	}
	
	private Boolean isBitrateResolutionSupported(VariantItem item) {
		// When density or the item's video size is unknown, the variant is allowed.
		if(mScreenDensity == 0 || item.getHeight() == 0 || item.getWidth() == 0) {
			return true;
		}else if(mScreenDensity == 240 || (item.getWidth() <= 800 && item.getHeight() <= 600)) {
			return true;
		}else{
			int highestDimension = 0;
			int lowestDimension = 0;
			
			// The larger screen side is compared with the video width: on a 720x1280 screen,
			// 1280x720 passes and 1920x1080 fails.
			if(mMaxScreenWidth > mMaxScreenHeight) {
				highestDimension = mMaxScreenWidth;
				lowestDimension = mMaxScreenHeight;
			}else{
				highestDimension = mMaxScreenHeight;
				lowestDimension = mMaxScreenWidth;
			}
			
			if(item.getWidth() <= highestDimension && item.getHeight() <= lowestDimension) {
				return true;
			}else{
				return false;
			}
		}
	}
	
	private Boolean isBitrateVideoCodecSupported(VariantItem item) {
		// Accepts an empty profile or exactly "Baseline"; any other profile is rejected.
		return (item.getVideoProfile().length() <= 0 || item.getVideoProfile().equals("Baseline")) ? true : false;
	}
	
	@Override
	public String about() {
		return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
	}
	
	@Override
	public void setUseBufferingWhenStarting(boolean enabled) {
		LogManager.error(TAG, "setUseBufferingWhenStarting not available in hardware decoding mode");
	}
	
	@Override
	public int [] getLocationOnScreen(){
		int [] location = new int [2];
		
		 try {
			 // Returns {0, 0} instead of throwing when the position can't be read.
			 super.getLocationOnScreen(location);
		 } catch(Exception e) {
			 Log.w(TAG, "getLocationOnScreen: " + e.getMessage());
			 
			 return new int [2];
		 }
		 
		 return location;
	}
	
	@Override
	public void setAkamaiAlgorithmValue(int bitrate) {
		// Negative values are ignored and the previous threshold kept.
		if(bitrate >= 0) {
			mAkamaiStartingBitrate = bitrate;
		}
	}

	// Analytics methods
	
	
	@Override
	public void setMediaAnalyticsConfigUrl(String url) {
		// Each call builds a new plugin; default dimensions are added only when absent, so values
		// set earlier through setMediaAnalyticsData win.
		mAnalyticsConfigUrl = url;
		mAnalyticsPlugin = new AnalyticsPlugin(mContext, mAnalyticsConfigUrl);
		
		if(mAnalyticsDimensions == null) {
			mAnalyticsDimensions = new Hashtable<String, String>();
		}
		
		// Set some default dimensions
		if(!mAnalyticsDimensions.containsKey("device")) {
			mAnalyticsDimensions.put("device", "Android SDK");
		}
		
		if(!mAnalyticsDimensions.containsKey("format")) {
			mAnalyticsDimensions.put("format", "L");
		}
		
		if(!mAnalyticsDimensions.containsKey("os")) {
			mAnalyticsDimensions.put("os", "Android");
		}
		
		if(!mAnalyticsDimensions.containsKey("playerId")) {
			mAnalyticsDimensions.put("playerId", "Akamai Android SDK 5.1.4 player");
		}
	}

	@Override
	public void setMediaAnalyticsData(String key, String value) {
		// The table is created on demand; null keys or values are ignored, and values are sent at
		// the next fresh start.
		if(mAnalyticsDimensions == null) {
			mAnalyticsDimensions = new Hashtable<String, String>();
		}
		
		if(key != null && value != null) {
			if(mAnalyticsDimensions.contains(key)) {
				mAnalyticsDimensions.remove(key);
			}
			
			mAnalyticsDimensions.put(key, value);
		}
	}

	@Override
	public void setMediaAnalyticsViewerDiagnosticsId(String viewerDiagnosticsId) {
		AnalyticsPlugin.setViewerDiagnosticsId(viewerDiagnosticsId);
	}

	@Override
	public void setMediaAnalyticsViewerId(String viewerId) {
		AnalyticsPlugin.setViewerId(viewerId);
	}

	@Override
	public void onSegmentProgress(String url, int seconds) {
		// Progress reports are forwarded to segment listeners as extended event 2, with the
		// seconds passed as the status argument.
		fireExtendedEvent(2, url, seconds);			
	}
	
	@Override
	public String getStreamUrl() {
		return mStreamUrl;
	}

	@Override
	public AMPFeed getFeed() {
		return mAMPFeed;
	}

	@Override
	public int getLastErrorCode() {
		return mLastErrorCode;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		// The buffering percentage that MediaPlayer reports, returned by getBufferingPercentage.
		mCurrentBufferingProgress = percent ;
	}
	
	@Override
	public boolean isAudioOnly() {
		return false;
	}
	
	@Override
	public void clearRenderBuffer() {
		// Nothing to clear
	}
	
	@Override
	public double getEncodedFPS() {
		return 0;
	}
	
	@Override
	public long getFPS() {
		return 0;
	}

	@Override
	public long getLastPTS() {
		return 0;
	}

	@Override
	public long getAvgFPS() {
		return 0;
	}
	
	@Override
	public void setDefaultAudioConfig(int freq, int nb_channels) {
		// Hw player doesn't support this property
	}

	@Override
	public void setForceOMXdecoding(boolean force) {
		// Hw player doesn't support this property
	}
	
	@Override
	public void setDropWrongTimestampPacketsMode(int mode) {
		// Hw player doesn't support this property
	}
	
	@Override
	public void setAdjustTimestamps(boolean adjust) {
		// Hw player doesn't support this property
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
	public void setDisableDynamicAudioFeature(boolean disabled) {
		// Feature not supported
	}

	@Override
	public String getProtocol() {
		return "HLS";
	}
	
	@Override
	public String getVersionDescription() {
		return "Java Lib Version: 5.1.4";
	}
}
