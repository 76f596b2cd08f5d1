package com.akamai.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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
import com.akamai.android.analytics.ErrorCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.media.hls.VariantItem;
import com.akamai.model.ConfigModel;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.LogManager;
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
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * View that renders and controls various types of media streams.
 */
public class VideoPlayerViewNativeBasic extends SurfaceView implements VideoPlayerView, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, AMPFeedLoader.AMPFeedLoaderListener {

    private static final int MSG_PROGRESS = 1;
    private static final String TAG = "Android SDK Native Basic - VideoPlayerView";

    private int mWidth = 0;
    private int mHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mMaxScreenWidth = 0;
    private int mMaxScreenHeight = 0;

    private SurfaceHolder mVideoSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    private boolean mPendingPlay = false;
    private boolean mIsVideoSizeKnown = false;

    private boolean mIsLiveStream = false;
    // View mode: 1 = original size, 2 = aspect fit, 3 = full screen
    private int mFullscreenMode = 2;
    private String mStreamUrl = "";
    private VariantItem[] mAvailableBandwidths;
    private String mServerIp = "";
    private int mServerPort = 80;
    private int mCurrentBitrate = 0;
    private int mCurrentBufferingProgress = 0;
    private boolean mQuit = false;
    private int mDuration = 0;
    private int mDVRLength = 0;
    private boolean mRebuffering = false;
    private int mRebuffersCount;
    private double mRebufferingTime = 0;
    private boolean mErrors = false;
    private int mLastHttpErrorCode = 0;
    private Context mContext = null;
    private ArrayList<IPlayerEventsListener> mListeners = new ArrayList<IPlayerEventsListener>();
    private boolean mIsSeeking = false;
    private boolean mIsSwitchingBitrate = false;
    private int mPositionInDVR = 0;
    private Date mPositionAsDate = null;
    private long mBytesDownloaded = 0;
    private boolean mPlaybackFinished = false;
    private int mStartPosition = -1;
    private AMPFeed mAMPFeed = null;
    private Hashtable<String, String> mAnalyticsDimensions = null;
    private String mDebugUrl;
    private Boolean mDebuggingActive = false;
    private LicenseManager mLicenseManager;
    private String mLicense = "";
    private boolean mIsLicenseValid = false;
    private boolean mAudioOnlyStream = false;
    private boolean mLoadWasInterruptedByPlugin = false;

    private AnalyticsPlugin mAnalyticsPlugin = null;
    private boolean mPlaybackStartedEventSend = false;
    private boolean mAutomaticResume = false;
    private boolean mNeedToRestorePlayingVideo = false;
    private int mLastPlayingPosition = -1;

    private Date mLastRebufferEvent;
    private int mLastReportedBandwidth;
    private int mLastReportedPosition;
    private int mLastSeekingPos;
    private View mProgressBar = null;
    private boolean mResumingAfterActivityResume = false;
    private VideoPlayerViewNativeBasic mThis;

    /**
     * Event for displaying out progress bar
     */
    private Handler mUIEventsHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) { 
            case 4: // buffering started
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            break;

            case 5: // buffering ended
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            break;

            case 2: // playback started
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);
                    break;

            case 3: // error
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);
            break;

            case 13: // loading
                // When a plugin vetoed the load, the spinner stays hidden, because no loading is
                // going on.
                if (mProgressBar != null && !mLoadWasInterruptedByPlugin) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            break;
            }
            super.handleMessage(msg);
        }
      };

	// AkamaiMediaApiCallbacks
	private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks() {
		@Override
		public float streamHeadPosition() {
			// The analytics plugin expects ms, but the position comes in whole seconds, so this
			// value only changes in steps of 1000.
			return mThis.getTimePosition() * 1000.0f;
		}
		
		@Override
		public float streamLength() {
			// mDuration is in whole seconds and stays 0 until setPlaybackAsStarted runs.
			return mThis.getDuration() * 1000.0f;
		}
		
		@Override
		public String streamURL() {
			return mStreamUrl;
		}
		
		@Override
		public int droppedFrames() {
			return 0;
		}
		
		@Override
		public String videoSize() {
			return mThis.getVideoWidth() + "x" + mThis.getVideoHeight();
		}
		
		@Override
		public boolean isPlaying() {
			return mThis.isPlaying();
		}
		
		@Override
		public boolean isLive() {
			return mIsLiveStream ? true : false;
		}
		
		@Override
		public long bytesLoaded() {
			return mThis.getBytesLoaded();
		}
		
		@Override
		public float playBackRate() {
			return mThis.getCurrentBitrate();
		}
		
		@Override
		public String serverIP() {
			return mThis.getServerIp() + ":" + mThis.getServerPort();
		}
		
		@Override
		public String viewSize() {
			return mThis.getWidth() + "x" + mThis.getHeight();
		}

		@Override
		public float getFps() {
			return 25.0f;
		}
	};

    /**
     * Constructor
     * @param context
     */
    public VideoPlayerViewNativeBasic(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public VideoPlayerViewNativeBasic(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public VideoPlayerViewNativeBasic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Common initializations
     * @param context
     */
    private void initialize(Context context) {

        mContext = context;
        // The anonymous callback object calls back through mThis, so it must be set before any
        // analytics session starts.
        mThis = this;

        // Get surface holder for dealing with playback states and display.
        mVideoSurfaceHolder = getHolder();
        mVideoSurfaceHolder.addCallback(this);
        // The push-buffer surface type is requested here, which MediaPlayer rendering needs on
        // older Android versions.
        mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Initialize license model
        mLicenseManager = new LicenseManager(mContext);

        // Get dimensions
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
             Display display = wm.getDefaultDisplay();
             if (display != null) {                
                 mMaxScreenWidth = display.getWidth();
                 mMaxScreenHeight = display.getHeight();
                 display.getMetrics(new DisplayMetrics());
             }
             LogManager.log(TAG, "Display dimensions " + mMaxScreenWidth + "x" + mMaxScreenHeight);
        }

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        //Initialize media player configuration
        initializeMediaPlayer();
    }

    /**
     * Initialize MediaPlayer object
     */
    private void initializeMediaPlayer() {
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);

        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        setKeepScreenOn(true);
    }

    /**
     * Starts playing a HLS stream
     * @param url Stream url
     */
    @Override
    public void playUrl(String url) {
        // The feed, if one is loaded, is told about the URL before playback. mStartPosition is
        // always overwritten, so a position from an earlier call never leaks into this one.
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(url);
        mStartPosition = -1;
        playUrlInternal(url, false);
    }

    /**
     * Starts playing a HLS stream
     * @param url
     * @param startPosition
     */
    @Override
    public void playUrl(String url, int startPosition) {
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(url);
        mStartPosition = startPosition;
        playUrlInternal(url, false);
    }

    /**
     * Starts playing an audio only HTTP Live Streaming url
     * @param url
     */
    @Override
    public void playAudioUrl(String url) {
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(url);
        mStartPosition = -1;
        playUrlInternal(url, true);
    }

    /**
     * Starts playing an audio only HTTP Live Streaming url.
     * @param url
     * @param startPosition
     */
    @Override
    public void playAudioUrl(String url, int startPosition) {
        if (mAMPFeed != null) mAMPFeed.setStreamUrl(url);
        mStartPosition = startPosition;
        playUrlInternal(url, true);
    }

    /**
     * Starts playing content from an AMP feed.
     * This method occurs asynchronously. When the feed is loaded, the 'feedLoaded' callback will be called.
     * @param ampFeedUrl AMP feed url.
     */
    @Override
    public void playFeedFromUrl(String ampFeedUrl) {
        (new AMPFeedLoader(this)).execute(ampFeedUrl);
    }

    /**
     * Called when an AMP feed has been fully loaded
     * @param feed
     */
    @Override
    public void feedLoaded(AMPFeed feed) {
        // A null feed counts as a load error. A feed without a stream URL is ignored and leaves
        // the previous feed in place.
        if (feed == null) {
            mAMPFeed = null;
            fireEvent(3);
        } else {
            if (feed.getStreamUrl() != null) {
                mAMPFeed = feed;
                playUrl(feed.getStreamUrl());
            }
        }
    }

    /**
     * Starts playing content from an AMP feed in json format
     * @param jsonFeed AMP feed in json format
     */
    @Override
    public void playFeedFromJson(String jsonFeed) {
        AMPFeed feed = new AMPFeed();
        feed.loadFeedFromString(jsonFeed);
        mAMPFeed = feed;
        if (feed.getStreamUrl() != null) {
            playUrl(feed.getStreamUrl());
        }
    }

    /**
     * Starts requested url for playing. Loads the necessary information from server until the playback is started.
     * @param url Url to play
     * @param audioStream True if stream is audio only
     */
    private void playUrlInternal(String url, boolean audioStream) {
        Log.d(TAG, 	"Android SDK 5.1.4. Url: " +  url);
        Log.d(TAG, 	"Using Native Basic Decoding Module");
        if (mDebuggingActive) {
            resetLog();
        }
        //Check license
        mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
        if (!mIsLicenseValid) {
            LogManager.error("AkamaiPlayer", "There was an error while checking the license");
            fireEvent(3);
            return;
        }

        if ((!Utils.isAndroid31rAbove()) && url.contains(".m3u8")) {
            mStreamUrl = url.replace("http://", "httplive://");
        } else {
            mStreamUrl = url;
        }

        // This resets all per-load statistics and flags. It must happen before event 13 fires, so
        // listeners and analytics see a fresh session.
        mIsVideoSizeKnown = false;
        mCurrentBufferingProgress = 0;
        mRebuffering = false;
        mRebuffersCount = 0;
        mRebufferingTime = 0;
        mErrors = false;
        mIsSeeking = false;
        mIsSwitchingBitrate = false;
        mBytesDownloaded = 0;
        mPlaybackFinished = false;

        mLastReportedBandwidth = 0;
        mLastReportedPosition = -1;
        mPlaybackStartedEventSend = false;
        mLastHttpErrorCode = 0;
        mLastSeekingPos = -1;
        mAudioOnlyStream = audioStream;

        // Notify events and start playback (depending on its response)
        mLoadWasInterruptedByPlugin = !fireEvent(13);
        if (!mLoadWasInterruptedByPlugin) {       
           requestPlaybackStart();
        }

        // Update flags
        mResumingAfterActivityResume = false;
    }

    /**
     * Requests media playback passes necessary parameters to internal call in order to render media stream.
     */
    private void requestPlaybackStart() {
        
        // Notify events and start playback (depending on its response)
        fireEvent(8);

        loadServerParameters();

        // A player released by stop() is rebuilt. Otherwise reset() returns it to the idle state
        // that setDataSource requires.
        if (mMediaPlayer == null) {
            initializeMediaPlayer();
        } else {
            mMediaPlayer.reset();
        }

        //Start playing
        synchronized (this) {        
            if (!mAudioOnlyStream && (mWidth == 0 || mHeight == 0)) {
                mPendingPlay = true;
                return;
            } else {
                mPendingPlay = false;
                mPlayHandler.postDelayed(mPlayTask, 50);
                return;
            }
        }
    }

    /*
     * Gets server's parameters based on specified StreamUrl.
     */
    private void loadServerParameters() {
        // DNS lookup would block, so it runs on its own thread. mServerIp and mServerPort are
        // filled in later and stay at their previous values if parsing or the lookup fails.
        // URL.getPort() returns -1 when the URL names no port.
        new Thread() {

            public void run() {
                try {
                    URL url = new URL(mStreamUrl);

                    InetAddress hostAddress;
                    hostAddress = InetAddress.getByName(url.getHost());
                    mServerIp = hostAddress.getHostAddress();
                    mServerPort = url.getPort();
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

    /**
     * Stops playback entirely. Next time playUrl is called, it will start playing from 0 seconds.
     */
    @Override
    public void stop() {
        LogManager.log(TAG, "stop");

        // Stop runs in a try block. Whether it throws or not, the player is released, the
        // reference is cleared and event 1 fires in finally, so the progress loop and other null
        // checks treat the player as gone.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
            } finally {
                mMediaPlayer.release();
                mMediaPlayer = null;
                fireEvent(1);
            }
        }
        
        // The debug report is sent on a background thread after the player has been released.
        if (mDebuggingActive) {
            postDebugData();
        }
        
        if (mAnalyticsPlugin != null) {
            mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
        }
    }

    /**
     * Pauses playback. This call has no effect if the video is already paused.
     */
    @Override
    public void pause() {
        LogManager.log(TAG, "Calling pause");

        // A pause during a seek or bitrate switch is dropped. Event 15 and the analytics pause are
        // only reported when the player was really playing.
        if (mMediaPlayer != null && isPlaying() && !mIsSeeking && !mIsSwitchingBitrate) {
            mMediaPlayer.pause();
            fireEvent(15);

            if (mAnalyticsPlugin != null) {
                mAnalyticsPlugin.handlePause();
            }
        }
    }

    /**
     * Returns true if a plugin had interrupted player operation. 
     * This can only occur when there are more modules like CDI and PluginAPI 
     */
    @Override
    public boolean isPlaybackProcessInterrupted() {
    	return mLoadWasInterruptedByPlugin;
    }
    
    /**
     * Sets the video playing after it was previously paused.
     */
    @Override
    public void resume() {
        // This is the second half of a vetoed load. Clearing the flag first means onPause/onResume
        // treat the player as active again once the start request has gone out.
        if (mLoadWasInterruptedByPlugin) {
            LogManager.log(TAG, "Calling resume after plugin paused load request. Intializing playback...");
            
            // Reset the flag used to notify the load interruption and notify media player operation
            mLoadWasInterruptedByPlugin = false;
            requestPlaybackStart();
            return;
        }
        
        LogManager.log(TAG, "Calling resume");
        if (mMediaPlayer != null && !isPlaying()) {
            mMediaPlayer.start();
            fireEvent(14);
            
            if (mAnalyticsPlugin != null) {
                mAnalyticsPlugin.handleResume(false);
            }
        }
    }

    /**
     * Seeks the playback to the specified time
     *
     * @param secondsOffset seconds to wind back from the live position. Call 'Live.defaultOffset' to use the default offset provided by the live server.
     *
     * @param lbw Maximum number of seconds to load before the seek time. Useful when seeking to a previous live position (doesn't affect VOD playbacks).
     */
    @Override
    public void seek(int secondsOffset, int lbw) {    	
        LogManager.log(TAG, "seek");
        // A player released by stop() or onPause has nothing to seek.
        if (mMediaPlayer == null) {
            return;
        }
        // seek takes seconds, and MediaPlayer.seekTo takes ms. For example, 90 becomes 90000.
        mMediaPlayer.seekTo(secondsOffset*1000);

        fireEvent(4);
        mLastRebufferEvent = new Date();
        // notify seeking position to media analytics plugin
        if (mAnalyticsPlugin != null) {
        	mAnalyticsPlugin.handleSeekStart(secondsOffset*1000.0f);
        }

        // Seeking after the end restarts the player, because completion leaves it stopped.
        if (mPlaybackFinished) {
            resume();
            mPlaybackFinished = false;
        }
        
        // These flags hold the seek open until the progress loop sees the position move or
        // onSeekComplete clears mIsSeeking. Meanwhile pause() is ignored.
        mRebuffering = true;
        mIsSeeking = true;
    }

    /**
     * Seeks to the end of a live stream buffer.
     */
    @Override
    public void seekToLive() {
    	if (mMediaPlayer != null) {
    		seek(mMediaPlayer.getDuration() / 1000, 0);
    	}
    }

    /**
     * Returns the number of available bandwidths (after manifest has been parsed)
     *
     * @return Number of available bandwidths
     */
    @Override
    public int getBitratesCount() {
        if (mAvailableBandwidths != null) {
            return mAvailableBandwidths.length;
        }
        return 0;
    }

    /**
     * Returns the bandwidth associated with a given index.
     * @param index Index of bandwidth that corresponds to an available bandwidth detected in manifest
     * @return Bandwidth associated with a given index
     */
    @Override
    public int getBitrateByIndex(int index) {
        if (mAvailableBandwidths != null) {
            // The index is not bounds-checked. Callers must keep it within getBitratesCount().
            return mAvailableBandwidths[index].getBitrate();
        }
        return 0;
    }

    /**
     * Returns index of bandwidth item for a given bandwidth.
     * @param bandwidth Bandwidth which index is querying
     * @return Index of the specified bandwidth
     */
    @Override
    public int getIndexByBitrate(int bandwidth) {

        // Returns the last index whose bitrate is at or below the bandwidth. When no entry
        // qualifies it returns 0. For example, with bitrates 300, 800, 1500 and a bandwidth of
        // 1000, the result is 1. A bandwidth of 100 gives 0.
        if (mAvailableBandwidths != null) {
            int minIndex = 0;
            for (int i = 0; i < mAvailableBandwidths.length; i++) {
                if (bandwidth >= mAvailableBandwidths[i].getBitrate()) {
                    minIndex = i;
                }
            }
            return minIndex;
        }
        return 0;
    }

    /**
     * Determine if the player is playing or not
     * @return True if the player is playing; false otherwise.
     */
    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Determine if the player is paused or not
     * @return True if the player is paused; false otherwise.
     */
    @Override
    public boolean isPaused() {
        return !isPlaying();
    }

    /**
     * Determine if an error has occurred
     * @return True if an error has occurred; false otherwise.
     */
    @Override
    public boolean isError() {
        return mErrors;
    }

    /**
     * Returns true if the playback has reached the end
     * @return true if the playback has reached the end
     */
    @Override
    public boolean isFinished() {
        if (mMediaPlayer == null)
            return false;

        return mPlaybackFinished || (mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration());
    }

    /**
     * Determine if a seek operation is under execution
     * @return True if a seek operation is under execution; false otherwise.
     */
    @Override
    public boolean isSeeking() {
        return mIsSeeking;
    }

    @Override
    public boolean isFullScreen() {
        // Modes 2 (aspect fit) and 3 both count as full screen. Only mode 1, original size, does
        // not.
        return mFullscreenMode != 1;
    }

    /**
     * Returns true if content being played is 'live'
     * @return
     */
    @Override
    public boolean isLive() {
        return mIsLiveStream;
    }

    /**
     * Return true if playback is resuming after coming back from a pause
     */
    @Override
    public boolean isResumingAfterActivityResume() {
    	return mResumingAfterActivityResume;
    }

    /**
     * Gets the current playing position of the stream in seconds. You can also get position in DVR and current date (but is up to the Live Stream to specify).
     * @return Current position in seconds
     */
    @Override
    public int getTimePosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition() / 1000;
        }
        return -1;
    }

    /**
     * Gets the current playing position of the stream in milliseconds. 
     * You can also get position in DVR and current date (but is up to the Live Stream to specify).
     * @return Current position in milliseconds.
     */
    @Override
    public long getTimePositionMS() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
	 * Returns the stream position as a date
	 *
	 * @return The stream position as a date
     */
    @Override
    public Date getTimePositionAsDate() {
    	return mPositionAsDate;
    }

    /**
     * Returns the stream position respect the DVR
     *
     * @return TPosition respect the DVR
     */
    @Override
    public int getPositionInDVR() {
    	return mPositionInDVR;
    }

    /**
     * Returns DVR length
     *
     * @return DVR length;
     */
    @Override
    public long getDVRLength() {
    	return mDVRLength;
    }

    /**
     * Set automatic resume for automatic resuming last position when activity is 
     * coming from background 
     *
     * @param autoResume True to resume automatically
     */
    @Override
    public void setAutoResume(boolean autoResume) {
    	mAutomaticResume = autoResume;
    }


    /**
     * Set UI control as progress bar
     *
     * @param barControl
     */
    @Override
    public void setProgressBarControl(View barControl) {
        mProgressBar = barControl;
    }
    
    /**
     * Stored view set via setProgressBarContol
     *
     * @return Progress bar view
     */
    @Override
    public View getProgressBarControl() {
        return mProgressBar;
    }
    
    /**
     * A temporal solution for events not being listened after activity being paused/resumed
     */
    @Override
    public void onResume() {
    	Log.d(TAG, "Automatic resume=" + mAutomaticResume + ", Restore=" + mNeedToRestorePlayingVideo + ", Load Int="+mLoadWasInterruptedByPlugin);
    	
    	// The reload goes through playUrl with the saved seconds. startVideoPlayback then seeks
    	// there once the player has started.
    	if (mAutomaticResume && mNeedToRestorePlayingVideo && !mLoadWasInterruptedByPlugin) {   
    		mResumingAfterActivityResume = true;
    		if (mLastPlayingPosition != -1) {
    			Log.d(TAG, "Resuming from last pos. Pos=" + mLastPlayingPosition);
    			playUrl(getStreamUrl(), mLastPlayingPosition);
    		}
    	} else {
    		Log.d(TAG, "No need of resuming");
    	}
    	
    	if (mAnalyticsPlugin != null) {
    	    mAnalyticsPlugin.handleExitBackground();
    	}
    }
    
    /**
     * Used for saving last position of played video
     */
    @Override
    public void onPause() {
    	Log.d(TAG, "onPause. Auto resume=" + mAutomaticResume + ", LoadInterrupted="+mLoadWasInterruptedByPlugin);
    	// With auto-resume on, leaving the foreground stores the whole-second position and
    	// releases the player, so onResume can reload it. A finished stream or a vetoed load is
    	// not saved, and -1 marks that nothing is stored.
    	if (mAutomaticResume && !mLoadWasInterruptedByPlugin && !isFinished()) {
    		mNeedToRestorePlayingVideo = true;
            mLastPlayingPosition = getTimePosition();
            Log.d(TAG, "Storing last playback pos. Pos = " + mLastPlayingPosition);
            stop();
    	} else {
    		Log.d(TAG, "No need of saving last position");
    		mLastPlayingPosition = -1;
    	}
    	
    	if (mAnalyticsPlugin != null) {
            mAnalyticsPlugin.handleEnterBackground();
        }
    }
    
    /*
     * Helper public method used to show a the streams available and its bandwidths.
     * @return String of streams information
     */
    @Override
    public String getStreamsInfo() {
        String streamsInfo = "";

        if (mAvailableBandwidths != null) {           

            for (int i = 0; i < mAvailableBandwidths.length; i++) {
            	streamsInfo += "Bandwidth: " + mAvailableBandwidths[i].getBitrate() + " Kbps; ";
            }
        }

        return streamsInfo;
    }


    /**
     * Get width of the video being renderized.
     * NOTE: This is the native dimension not the scaled. For example, a 1280x720 video in a 640x480 view, this method will return 1280
     *
     * @return Video width
     */
    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * Get video height of the video being renderized.
     * NOTE: This is the native dimension not the scaled. For example, a 1280x720 video in a 640x480 view, this method will return 720
     *
     * @return Video height
     */
    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    
    /**
     * Get duration (if the Stream is Live, it will return 0)
     *
     * @return Duration
     */
    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Get current bandwidth
     *
     * @return Current bandwidth being renderized
     */
    @Override
    public long getCurrentBitrate() {

        // mCurrentBitrate is used as an index into the variants, not as a rate. If it is out of
        // range, the result is 0.
        if (mAvailableBandwidths != null && mCurrentBitrate < mAvailableBandwidths.length) {
            return mAvailableBandwidths[mCurrentBitrate].getBitrate();
        }
        return 0;
    }

    /**
     * Set view mode of the played video
     * @param value new view mode
     * 
     */
    @Override
    public void setFullScreenMode(int value) {
        Log.i(TAG, "Calling setFullScreen: " + value);
        mFullscreenMode = value;

        // Mode 1 sizes the layout to the video's native pixels. Before the video size is known
        // these are 0. Every other mode fills the parent. getLayoutParams must be non-null here,
        // which means the view is already inside a layout.
        if (mFullscreenMode == 1) {
            android.view.ViewGroup.LayoutParams lp = VideoPlayerViewNativeBasic.this.getLayoutParams();
            lp.width = mVideoWidth;
            lp.height = mVideoHeight;
            VideoPlayerViewNativeBasic.this.setLayoutParams(lp);
        } else {
            android.view.ViewGroup.LayoutParams lp = VideoPlayerViewNativeBasic.this.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.FILL_PARENT;
            lp.height = ViewGroup.LayoutParams.FILL_PARENT;
            VideoPlayerViewNativeBasic.this.setLayoutParams(lp);
        }
        fireEvent(11);
    }

    /**
     * Set view mode of the played video
     * @param fullscreen true to go full-screen, false to set original video dimensions.
     * 
     */
    @Override
    public void setFullScreen(boolean fullscreen) {
        if (fullscreen) {
            setFullScreenMode(3);
        } else {
            setFullScreenMode(1);
        }
    }

    /**
     * Get the full-screen mode code
     * @return The full-screen mode code
     */
    @Override
    public int getFullScreenMode() {
        return mFullscreenMode;
    }

    /**
     * Get current percentage available for show a buffering progress
     *
     * @return Percentage of available buffer before rebuffering (value between 0 and 100). Returns 0 if it could not calculate the buffering size.
     */
    @Override
    public int getBufferingPercentage() {
        return mCurrentBufferingProgress;
    }

    /**
     * The rebuffering mode determine if rebuffering will be done based on buffering ms or based on a remaining number of frames
     * It should be called before playUrl, or else it will be ignored.
     *
     * @param mode New rebuffering mode
     */
    @Override
    public void setRebufferingMode(int mode) {
        LogManager.error(TAG, "setRebufferingMode not implemented");
    }

    /**
     * This method is used to define the amount of buffered data (expressed in milliseconds or a amount of frames, depending on current rebuffering mode).
     * You can use this property to adjust the initial buffer, setting a greater number in case of playback cuts. It should be called before playUrl, or else it will be ignored.
     *
     * @param size The amount of buffered data, expressed in milliseconds or a amount of frames, depending on current rebuffering mode.
     */
    @Override
    public void setRebufferingSize(int size) {
        LogManager.error(TAG, "setRebufferingSize not implemented");
    }

    /**
     * Set media events listener
     * @param listener
     */
    @Override
    public void setEventsListener(IPlayerEventsListener listener) {
        mListeners.add(listener);
    }

    /**
     * Begins playing video
     */
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);        
        mMediaPlayer.start();
        // -1 means no start position. Otherwise it is seconds, sought after start() because
        // seeking needs a started or prepared player.
        if (mStartPosition != -1) {
            mMediaPlayer.seekTo(mStartPosition * 1000);
        }
    }

    /**
     * Calculates the video size
     */
    private void calculateVideoSize() {
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    /*
     * Returns number of rebuffers
     */
    @Override
    public int getRebuffers() {
        return mRebuffersCount;
    }

    /*
     * Returns time consumed for rebuffering
     */
    @Override
    public double getRebufferingTime() {
        return mRebufferingTime;
    }

    
    /**
     * Returns server's IP
     *
     * @return Server's IP
     */
    @Override
    public String getServerIp() {
        return mServerIp;
    }

    /**
     * Returns server's port
     *
     * @return Server's port
     */
    @Override
    public int getServerPort() {
        return mServerPort;
    }

    /**
     * Return last http error code sent from server
     *
     * @return Last http error code sent from server. 0 if there was no http error.
     */
    @Override
    public int getLastHttpErrorCode() {
        return mLastHttpErrorCode;
    }

    /**
     * Return current available average bandwidth
     */
    @Override
    public int getLastMeasuredBandwidth() {
        return mLastReportedBandwidth;
    }

    /**
     * Enables or Disables the dropFrame feature
     *
     * @param dropFrame If true when is necessary, some frames are dropped for catch sync. Only for audio only stream.
     */
    @Override
    public void setDropFrames(boolean dropFrame) {
        LogManager.error(TAG, "SetDropFrames not implemented");
    }

    /**
     * Sets the limit quality to players.
     * @param quality Maximum video quality to be played
     */
    @Override
    public void setVideoQuality(int quality) {
        LogManager.error(TAG, "setVideoQuality not available in hardware decoding mode");
    }
    
    /**
     * Enables or disables set of only audio streams.
     * @param value True if player should play only audio bitrates of the stream
     */
    @Override
    public void setAvoidAudioOnlyStreams(boolean value) {
        LogManager.error(TAG, "setAvoidAudioOnlyStreams not available in hardware decoding mode");
    }
    
    /**
     * Sets if the app should wait to start playout until SDK is buffered when starting stream.
     * @param useBuffering True if player should wait for rebuffering time to start playing stream
     */
    @Override
    public void setUseBufferingWhenStarting(boolean useBuffering) {
        LogManager.error(TAG, "setUseBufferingWhenStarting not available in hardware decoding mode");
    }

    /**
     * Enable or disable logs generated by SDK 
     * @param enable Pass true for generating logs, false otherwise
     */
    @Override
    public void setLogEnabled(boolean enable) {
    	LogManager.setLogEnabled(enable);
    }


    /**
     * Enables access unit parsing and filling writer thread pool.
     * 
     * Warning: if access unit parsing is disabled, setMaxBitrate and setVideoQuality will not work.
     * If access unit parsing is disabled, the player will not switch bitrate while playing.
     * 
     * @param useMultiThread If true uses multi-thread.
     */
    @Override
    public void setUseMultiThread(boolean useMultiThread) {
        LogManager.error(TAG, "setUseMultiThread not available in hardware decoding mode");
    }
    
    /**
     * Disables automatic bitrate switching, if param value is true.
     * 
     * @param manualSwitching If true sets media player to manual bitrate switching.
     */
    @Override
    public void setManualSwitching(boolean manualSwitching) {
        LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");
    }

    /**
     * Return amount of data consumed until user reproduced media chunk
     * @return amount of data consumed until user reproduced media chunk
     */
    @Override
    public long getBytesLoaded() {
        return mBytesDownloaded;
    }
     
    /**
     * Resets the log for debugging process
     */
    private void resetLog() {        
        try {
           // logcat -c clears the buffer, so the report posted on stop() only contains this
           // playback. Failures are ignored.
           Runtime.getRuntime().exec(new String[] {"logcat", "-c"});
        } catch (IOException e) {
        }        
    }

    /**
     * Posts debug data to web server
     */
    private void postDebugData() {

        Thread thread = new Thread() {
            @Override
            public void run() {

                String urlAsync = null;
                DataOutputStream dos = null;
                final String twoHyphens = "--";
                final String boundary =  "*****";
                int response = 0;
                
                String deviceId = Utils.getDeviceId(mContext);

                // Read OS Information
                String message = String.format(
                	    "Id: %s\r\n" +
                        "Device: %s\r\n" +
                        "Model: %s\r\n" + 
                		"Android Os: %s\r\n" +
                		"Cpu Abi: %s\r\n" +
                        "Screen: %dx%d\r\n" +
                		"Avg FPS: %d\r\n" +
                		"Url: %s\r\n" +
                		"Streams:\r\n" +
                		"%s\r\n" +
                		"Error: %d",
                	    deviceId,
                	    Build.DEVICE,
                		Build.MODEL,
                		Build.VERSION.RELEASE,
                		Build.CPU_ABI,
                		getWidth(), getHeight(),
                		getAvgFPS(),
                		mStreamUrl,
                		getStreamsInfo(),
                		getLastHttpErrorCode()
                	);        

                // Log on console
                LogManager.log("Android Player Report", message);

                if (mDebugUrl != null) {

                    try {

                        // Read some variables
                        urlAsync = mDebugUrl.replace("%DEVICE", deviceId);
                        urlAsync = urlAsync.replace("%TIME", "" + System.currentTimeMillis());
                        urlAsync = urlAsync.replace("%ERRORCODE", "" + getLastHttpErrorCode());

                        URL url = new URL(urlAsync);
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

                        httpUrlConnection.setDoInput(true);
                        httpUrlConnection.setDoOutput(true);
                        httpUrlConnection.setUseCaches(false);

                        httpUrlConnection.setRequestMethod("POST");
                        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");

                        // Prepare request to server    
                        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        dos = new DataOutputStream(httpUrlConnection.getOutputStream());
                        // This writes a single multipart part using the boundary given in the
                        // Content-Type header. It must end with the closing "--boundary--" line,
                        // which follows the log.
                        dos.writeBytes(twoHyphens + boundary + "\r\n");
                        dos.writeBytes("\r\n");

                        dos.writeBytes(message);
                        dos.writeBytes("\r\n");

                        dos.writeBytes("\n\n\n********* LOG **********\n");
                        dos.writeBytes(getLogLines());

                        dos.writeBytes(twoHyphens + boundary + twoHyphens + "\r\n");
                        dos.flush();

                        // Read web server answer
                        String responseMsg = httpUrlConnection.getResponseMessage();
                        LogManager.log("Android Player Report", responseMsg);
                        response = httpUrlConnection.getResponseCode();
                        LogManager.log("Android Player Report", response + "");
                        dos.close();

                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Accesses console in order to retrieve log entries.
     */
    private String getLogLines() {
        StringBuilder logLinesBuilder = new StringBuilder();
        
        BufferedReader reader = null;
        
        try {
            // Only AndroidRuntime errors and AkamaiPlayer verbose lines are kept, and everything
            // else is silenced. The -d option dumps the current buffer and exits, so the read loop
            // ends.
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String logLine = "";
            String newLineChar = System.getProperty("line.separator");
            
            while ((logLine = reader.readLine()) != null) {
            	logLinesBuilder.append(logLine);
            	logLinesBuilder.append(newLineChar);
            }
            
        } catch (IOException ex) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return logLinesBuilder.toString();
    }

    /**
     * Set debug URL for log posting
     * @param url URL for log posting after playback ended
     */
    @Override
    public void setDebugUrl(String url) {
        mDebugUrl = url;
    }

    /**
     * Set debugging
     * @param debuggingActive
     */
    @Override
    public void setDebugingActive(Boolean debuggingActive) {
        mDebuggingActive = debuggingActive;
    }

    /**
     * Sets license to enable or disable player playback. 
     * 
     * @param licenseKey Key to validate license
     */
    @Override
    public void setLicense(String licenseKey) {
        if (licenseKey != null) {
            mLicense = licenseKey;
            mIsLicenseValid = mLicenseManager.checkLicense(licenseKey);
        }
    }

    /**
     * Returns the name of the package set for current license.
     * 
     * @return Package name
     */
    @Override
    public String getLicensePackageName() {
        return mLicenseManager.getLicensePackageName();
    }

    /**
     * Returns the expiration date of current license
     * 
     * @return Expiration date of current license
     */
    @Override
    public Date getLicenseExpirationDate() {
        return mLicenseManager.getLicenseExpirationDate();
    }

    @Override
    public boolean isLicenseExpired() {
        return !mIsLicenseValid;
    }
    
    /**
     * This method is destroyed by Android upon finalization of Activity where view is contained.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Gracefully stop playing
        LogManager.log(TAG, "View Detached");
        // mQuit must be set before stop(), so a queued mPlayTask does not reuse the released
        // player.
        mQuit = true;
        stop();
        super.onDetachedFromWindow();
    }

    /*
     *  Called when SurfaceHolder has been created and is ready to get operations and buffers.
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        
    }

    /*
     *  Called when SurfaceHolder is destroyed.
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        
    }

    /*
     *  Called when the surface changes its format or size. Starts a pending playback.
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        LogManager.log(TAG, "Surface Change!");
        // The view-size event 12 fires only when the size really changes. A repeated
        // surfaceChanged with the same size still goes on to the pending-play check below.
        if (mWidth != j || mHeight != k) {
            mWidth = j;
            mHeight = k;
            
            // Update view size
            fireEvent(12);
        }
        
        // This picks up a start deferred by requestPlaybackStart. The flag is cleared before
        // posting, so a later size change does not post mPlayTask a second time for the same load.
        synchronized (this) {
            if (mPendingPlay) {
                mPendingPlay = false;
                mPlayHandler.postDelayed(mPlayTask, 200);
            } else {
                LogManager.log("OnSurfaceChanged", "Updating surface");
            }
        }
    }

    /*
     *  Called to indicate that the size of the video source has been determined.
     * @see android.media.MediaPlayer.onVideoSizeChangedListener#onVideoSizeChanged(android.media.MediaPlayer, int, int)
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
        
        LogManager.log(TAG, "onVideoSizeChanged called: " + "width(" + width + "), height(" + height + ")");

        // Zero dimensions are logged and dropped. This keeps mVideoWidth/mVideoHeight from being
        // overwritten and keeps onMeasure's aspect code from dividing by zero.
        if (width == 0 || height == 0) {
            LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
        } else {
            calculateVideoSize();
            
            Log.i(TAG, "Video Widht: " + width + " Video Height: " + height);
            
            mIsVideoSizeKnown = true;
            mVideoWidth = width;
            mVideoHeight = height;

            // The current mode is applied again now that native dimensions exist, so mode 1 gets a
            // real size and event 11 reaches listeners and analytics.
            setFullScreenMode(mFullscreenMode);
        }
    }

    /**
     * This method is called when a OnPreparedListener is set on a single surface or multiple surface case. 
     * This is used to start player at the most appropriate time.        
     * 
     * @param mp the MediaPlayer that is ready for playback
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        
        LogManager.log(TAG, "onPrepared called");
        // The size read here can still be 0 until onVideoSizeChanged reports it. The fixed size is
        // only set for non-zero values.
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);           
        }
        
        LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);        
        LogManager.log(TAG,"Duration: " + mMediaPlayer.getDuration());
        
        startVideoPlayback();
    }

    /**
     * Called to indicate an error.
     * 
     * @param mp the MediaPlayer where the error occurred
     * @param what error code
     * @return True if the method handled the error, false if it didn't.
     *         Returning false (or not having an OnErrorListener at all) 
     *         will cause the OnCompletionListener to be called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        
        mErrors = true;
        String errorCode;
        switch (what) {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            errorCode = "Media not valid for progressive playback";    
            fireEvent(3);
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            errorCode = "Server died";
            fireEvent(3);
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            errorCode = "Unknown media error";
            fireEvent(3);
			break;

        default:
            errorCode = "Unknown";
            break;
        }

        LogManager.error(TAG, "Error while playing. Error code: " + errorCode);        
        // Returning false lets the platform go on to call onCompletion, which skips the end event
        // if playback never started. Only the three known error codes fire event 3. Other codes
        // are just logged.
        return false;
    }

    /**
     * Called to indicate an info.
     * 
     * @param mp the MediaPlayer where the error occurred
     * @param what error code
     * @return True if the method handled the info, false if it didn't
     * Returning false, or not having an OnInfoListener at all, will cause the message to be discarded.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {
        String errorCode = "";
        boolean ignoreEvent = false;
        switch (what) {

        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
            errorCode = "Bad interleaving";
            break;

        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            errorCode = "End Buffering";
            setPlaybackAsStarted();
            break;

        case MediaPlayer.MEDIA_INFO_BUFFERING_START:            
            LogManager.log(TAG, "Rebuffering start event received");
            errorCode = "Start Buffering";
            // Counted once per stall; the progress loop ends it with event 5 when the position
            // moves. Loading and seeks already hold mRebuffering.
            if (!mRebuffering) {
                mRebuffering = true;
                mRebuffersCount++;
                mLastRebufferEvent = new Date();
                fireEvent(4);
            }
            break;

        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
            errorCode = "Metadata update";
            break;

        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            errorCode = "Media not seekable";
            break;

        // The first rendered frame counts as both buffer end (event 5) and playback start.
        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            errorCode = "Media Info rendering start";
            fireEvent(5);
            setPlaybackAsStarted();
            break;
            
        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            errorCode = "Video track lagging";
            break;

        case MediaPlayer.MEDIA_INFO_UNKNOWN:
            ignoreEvent = true;
            break;

        default:
            errorCode = "Unknown";
            break;
        }
        
        if (!ignoreEvent) {
            LogManager.log(TAG, "MediaPlayerEvent: " + errorCode + " Code: " + what);
        }

        // True is returned only for MEDIA_INFO_UNKNOWN. Every other info code reports false after
        // being logged.
        return ignoreEvent;
    }

    /**
     * Called when the end of a media source has been reached during playback.
     * 
     * @param mp the MediaPlayer that reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        
        // Completion before playback was ever reported started is ignored. onError returns false,
        // and the platform then calls onCompletion, so a failed load would otherwise also fire
        // event 1.
        if (!mPlaybackStartedEventSend) {
            return;
        }
        
        // This guard makes event 1 fire once per finished playback. seek() clears
        // mPlaybackFinished when it resumes a finished stream.
        if (!mPlaybackFinished) {
            mPlaybackFinished = true;
            LogManager.log(TAG, "OnCompletion");
            fireEvent(1);
        }
    }   

    /**
     * Measure the view and its content to determine the measured width and the measured height.
     * 
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent. 
     * The requirements are encoded with View.MeasureSpec.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent. 
     * The requirements are encoded with View.MeasureSpec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Starts from the size the parent allows, with the video's native size as the fallback.
        // Mode 2 then fits the video's aspect ratio inside that box. Mode 1 uses the native size
        // directly. Mode 3 fills the box.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        if (mFullscreenMode == 2) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // for compatibility, we adjust size based on
                // aspect ratio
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

        Log.i(TAG, "Setting size: " + width + "x" + height);
        setMeasuredDimension(width, height);
        // The surface buffer size always follows the measured view size. This replaces any fixed
        // size set earlier from the video dimensions.
        mVideoSurfaceHolder.setFixedSize(width, height);
    }


    /**
     * Fires event to listeners
     * @param event ID of associated event with this notification
     */
    private boolean fireEvent(int event) {
    	Log.d("Android SDK", "Fire event: " + event);
    	
    	if (mAnalyticsPlugin != null) {
    		switch (event) {
    		case 11: // full-screen mode changed
    			mAnalyticsPlugin.handleFullScreen(isFullScreen());
    			break;
    		case 1: // playback ended
    			mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
    			break;
    		case 2: // playback started
    			// A start event seen while seeking or switching is not a new session, so analytics
    			// is initialised only for a real start. Dimensions set through
    			// setMediaAnalyticsData are applied first, then the ConfigModel dimensions, so
    			// config values win on equal keys.
    			if (!mIsSeeking && !mIsSwitchingBitrate) {
    			    mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
               		// Fixed dimensions to comply with analytics requirements
               		if (mAnalyticsDimensions != null) {
               			for (Map.Entry<String, String> entry : mAnalyticsDimensions.entrySet()) {
               				mAnalyticsPlugin.setData(entry.getKey().toString(), entry.getValue().toString());
               			}
               		}

               		Hashtable<String, String> mediaAnalyticsDimensions = ConfigModel.getInstance().getMediaAnalyticsDimensions();
               		if (mediaAnalyticsDimensions != null) {
               			for (Map.Entry<String, String> entry : mediaAnalyticsDimensions.entrySet()) {
               				String key = entry.getKey();
               				String value = ConfigModel.getInstance().evaluateVariable(mContext, mAMPFeed, entry.getValue().toString());
               				mAnalyticsPlugin.setData(key, value);
               			}
               		}

               		// Live streams are tagged "L" and everything else "O".
               		mAnalyticsPlugin.setData("deliveryType", isLive() ? "L" : "O");
               		mAnalyticsPlugin.handlePlay();
    			}
    			break;
    		case 5: // buffering ended
    			mAnalyticsPlugin.handleBufferEnd();
    			break;
    		case 4: // buffering started
    			mAnalyticsPlugin.handleBufferStart();
    			break;
    		case 3: // error
    			mAnalyticsPlugin.handleError(ErrorCodes.Stream_Not_Found.toString());
    			break;
    		case 7: // bitrate switched
    			mAnalyticsPlugin.handleSwitchedTo((int) getCurrentBitrate());        
    			break;
    		}   		    
    	}
    	
        // update UI models
        if (mProgressBar != null) {
            // The progress bar is only updated on the UI handler, and only when a bar has been
            // set. Unknown event codes fall through that handler's switch unchanged.
            mUIEventsHandler.sendEmptyMessage(event);
        }
        
        boolean continueEvent = true;
        for (int i = 0; i < mListeners.size(); i++) {
            if (continueEvent && mListeners.get(i).onPlayerEvent(event)) {
                continueEvent = true;
            } else {
                continueEvent = false;
            }
        }

        return continueEvent;
    }

    /**
	 * Fires event to listeners only if they request that specific events. 
	 * 
	 * @param event ID of associated event with this notification
     * @param extra1 Sets manually seeking
     * @param extra2 Sets extra info
     * @return ContinueEqEvent indicates if other listeners should be notified or not
     */
    private boolean fireExtendedEvent(int event, int extra1, int extra2) {
    	Log.d("Android SDK", "Fire extended event: " + event);
    	
        // 10: seek ended
        if (event == 10 && mAnalyticsPlugin != null) {    	
        	mAnalyticsPlugin.handleSeekEnd(extra1 * 1000.0f);
        }
        
        boolean continueEvent = true;
        // Same short-circuit rule as fireEvent. After the first listener returns false, the later
        // ones are skipped and false is returned. An empty listener list yields true.
        for (int i = 0; i < mListeners.size(); i++) {
            if (continueEvent && mListeners.get(i).onPlayerExtendedEvent(event, extra1, extra2)) {
                continueEvent = true;
            } else {
                continueEvent = false;
            }
        }

        return continueEvent;
    }

    /**
     * Event for processing player operations
     */
    private Handler mPlayHandler = new Handler() {

        public void handleMessage(Message m) {

        	if (m.what == MSG_PROGRESS) { // Event for progress bar
                if (mMediaPlayer == null)
                    return;
                
                if (isPlaying()) {
                    if (mLastReportedPosition != getTimePosition()) {
                        mLastReportedPosition = getTimePosition();
                        fireEvent(0);
                        
                        LogManager.log(TAG,"Duration: " + mMediaPlayer.getDuration());
                    }
                    
                    // A seek or rebuffer counts as over once the whole-second position moves away
                    // from the value first seen. For example, a reading of 12 followed later by 13
                    // ends it. The first pass only records the baseline.
                    if (mIsSeeking || mRebuffering) {
                        if (mLastSeekingPos == -1) {
                            mLastSeekingPos = getTimePosition();
                        } else {
                            if (mLastSeekingPos != getTimePosition()) {
                                
                                if (mLastRebufferEvent != null) {
                                    Date currentDate = new Date();
                                    // The difference in ms is a long, and dividing by the int 1000
                                    // keeps whole seconds. A 2600 ms stall adds 2 to
                                    // mRebufferingTime.
                                    mRebufferingTime += (currentDate.getTime()-mLastRebufferEvent.getTime()) / 1000;
                                }
                                mRebuffering = false;
                                
                                // The first time the position moves after loading, this counts as
                                // playback start, not buffer end. setPlaybackAsStarted then fires
                                // event 2 once.
                                if (mPlaybackStartedEventSend) {
                                	fireEvent(5);
                                } else {
                                    setPlaybackAsStarted();
                                }
                                mIsSeeking = false;
                                mLastSeekingPos = -1;
                            }
                        }
                        LogManager.log(TAG, "Out of rebuffering. Is this ok?");                 
                    }
                }
                sendMessageDelayed(obtainMessage(MSG_PROGRESS), 500);                
            }
        }
    };

    /**
     * Task to be post to player's queue
     */
    private Runnable mPlayTask = new Runnable() {

        public void run() {

            // mQuit is set by onDetachedFromWindow. A task still queued when the view leaves the
            // window must not touch the released player.
            if (mQuit)
                return;

            try {
                mMediaPlayer.setDataSource(mStreamUrl);
                
                if (!mAudioOnlyStream) {
                    mMediaPlayer.setDisplay(mVideoSurfaceHolder);
                } else {
                    mMediaPlayer.setDisplay(null);
                }
                
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                
                mMediaPlayer.prepareAsync();
                
                // Loading counts as rebuffering, so the progress loop can spot the first forward
                // move of the position and report playback start through setPlaybackAsStarted.
                mRebuffering = true;
                
                Message m = mPlayHandler.obtainMessage(MSG_PROGRESS);
                mPlayHandler.sendMessage(m);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (IOException e) {
                e.printStackTrace();
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    };

    /**
     * Implements the onBufferingUpdate method so we are warned if the
     * buffer is running low and we should pause until more data has
     * been buffered.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LogManager.log(TAG, "MediaPlayerEvent - OnBuffering: " + percent);
        mCurrentBufferingProgress = percent;
    }
    
    // ///////////////////////////////////////////////////////
    // AKAMAI MEDIA PLUGIN METHODS - FOR PLAYER AGNOSTIC SUPPORT
    // ///////////////////////////////////////////////////////

	/**
	 * Initializes media analytics (QOS) data
	 * 
	 * @param configUrl
	 *            URL pointing to the analytics configuration xml file.
	 */
    @Override
    public void setMediaAnalyticsConfigUrl(String configUrl) {
    	mAnalyticsPlugin = new AnalyticsPlugin(mContext, configUrl);
    	
        // Default dimensions are only added for keys the caller has not already set, so earlier
        // setMediaAnalyticsData calls take priority. A new AnalyticsPlugin replaces any previous
        // one.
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
	 * Add analytic data key-value pairs in successive calls, to append them to
	 * the properties in the XML. This can overwrite properties loaded from the
	 * XML file or properties set in other successive calls. Note that the
	 * properties are appended just before sending the session to analytics, so
	 * additional changes made with the class AnalyticsPluginAPI after setting
	 * these dimensions may be overwritten.
	 * 
	 * @param key
	 *            The dimension name or key
	 * @param value
	 *            The dimension value
	 */
    @Override
    public void setMediaAnalyticsData(String key, String value) {
    	if (mAnalyticsDimensions == null) {
    		mAnalyticsDimensions = new Hashtable<String, String>();
    	}
    	
    	if (key != null && value != null) {        
            if (mAnalyticsDimensions.contains(key)) {
                mAnalyticsDimensions.remove(key);
            }
            // put replaces any earlier value for the key. A null key or value is ignored.
            mAnalyticsDimensions.put(key, value);
        }
    }
    
	/**
	 * Overwrites the viewer ID generated by the plugin. This must be called
	 * before any view is initiated, to be set properly in the analytics
	 * reports.
	 * 
	 * @param viewerId
	 *            viewer ID as alphanumeric string
	 */
    @Override
    public void setMediaAnalyticsViewerDiagnosticsId(String viewerId) {
    	AnalyticsPlugin.setViewerDiagnosticsId(viewerId);
    }
    
	/**
	 * Allows setting a viewer ID to associate content views between the
	 * analytics and client applications. By default, the analytics generates
	 * its own random ID to identify each video content view. The plugin allows
	 * using viewer IDs generated by third party analytics. This function should
	 * be called just before every view is initiated (i.e. successive calls are
	 * necessary for more than one view).
	 * 
	 * @param viewerId
	 *            viewer ID as alphanumeric string
	 */
    @Override
    public void setMediaAnalyticsViewerId(String viewerId) {
    	AnalyticsPlugin.setViewerId(viewerId);
    }

    /**
     * Segment transfer progress callback; not used by this player
     */
    @Override
    public void onSegmentProgress(String segment, int progres) {
        // not included
    }

    /**
     * Returns protocol used by stream
     */
    @Override
    public String getProtocol() {
        return "HLS";
    }

    /**
     * Returns the url of the segment being played; not available in this player
     * @return null
     */
    @Override
    public String getCurrentSegmentUrl() {
        return null;
    }
  
    /**
     * Returns the url of currently playing stream.
     * @return Url of currently playing stream
     */
    @Override
    public String getStreamUrl() {
        return mStreamUrl;
    }
    
    /**
     * When being called this method overrides timestamps received on every segment with timestamps
     * generated locally. Also resets segments timestamps when method is called.
     * @param value True if segment timestamps should be generated locally
     */
    @Override
    public void setAdjustTimestamps(boolean value) {
        // not included
    }

    /**
     * Gets AMP feed loaded into player.
     * @return Amp feed if http content delivery is used for loading data, null otherwise
     */
    @Override
    public AMPFeed getFeed() {
        return mAMPFeed;
    }

    /**
     * Sets media segment information listener
     * @param listener
     */
    @Override
    public void setSegmentInfoListener(ISegmentInfoListener listener) {
        // not included
    }
    
    /**
     * Returns the error code derived from the last http error code.
     * @return 3 for 403, 2 for other 4xx/5xx codes, 1 otherwise
     */
    @Override
    public int getLastErrorCode() {
        return getErrorCode(getLastHttpErrorCode()) ;
    }

    /**
     * Clears the render buffer; not used by this player
     */
    @Override
    public void clearRenderBuffer() {
       // not included
    }
    
    private int getErrorCode(int httpErrorCode) {

        if (httpErrorCode == 403) {
            return 3;
        }

        // 403 maps to 3, other 4xx and 5xx codes map to 2, and anything else, including 0 for no
        // error, maps to 1.
        if (httpErrorCode >= 400 && httpErrorCode < 600) {
            return 2;
        }
        return 1;
    }

    @Override
    public String about() {
        return "This software uses source code of FFmpeg licensed under the LGPLv3 and " +
        		"its source code can be downloaded from the following url: ";
    }

    @Override
    public void setAkamaiAlgorithmValue(int value) {
        // not included
    }

    @Override
    public long getAvgFPS() {
        // not included
		return 0;
    }

    @Override
    public int getBitratesSwitchesDown() {
        // not included
		return 0;
    }

    @Override
    public int getBitratesSwitchesUp() {
        // not included
		return 0;
    }
    
    @Override
    public double getEncodedFPS() {
        // not included
        return 0;
    }
    
    @Override
    public void onDestroy() {
    }

    @Override
    public void setAvoidIncompatibleVideoProfiles(boolean enable) {
        // not included
    }

    @Override
    public void setAvoidIncompatibleVideoResolutions(boolean enable) {
        // not included
    }

    @Override
    public void setBitrateToPlay(int bitrate) throws Exception {
        // not included
    }

    @Override
    public void setDefaultAudioConfig(int sampleRate, int numAudioChannels) {
        // not included
    }

    @Override
    public void setDisableDynamicAudioFeature(boolean value) {
        // not included
    }

    @Override
    public void setDropWrongTimestampPacketsMode(int mode) {
        // not included
    }

    @Override
    public void setForceFormatChange(boolean force) {
        // not included
    }

    @Override
    public void setForceOMXdecoding(boolean value) {
        // not included
    }
    
    @Override
    public void setHLSStartingAlgorithm(int algorithm) {
        // not included
    }

    @Override
    public void setHardwareSeekingProtection(boolean enable) {
        // not included
    }

    @Override
    public void setInitialSeekingPosition(int seekPos) {
        // not included
    }

    @Override
    public void setMaxBitrate(int bitrate) {
        // not included
    }

    @Override
    public void setNetSessionMode(int value) {
        // not included
    }

    @Override
    public void setStartingBitrateIndex(int index) {
        // not included
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // not included
        return false;
    }

    @Override
    public String getVersionDescription() {
        return "Java Lib Version: 5.1.4";
    }

    @Override
    public boolean isAudioOnly() {
        // not included
        return false;
    }

    @Override
    public void switchBitrateUp() throws Exception {
        // not included
    }

    @Override
    public void switchBitrateDown() throws Exception {
        // not included
    }

    @Override
    public long getFPS() {
        // not included
        return 0;
    }

    @Override
    public Boolean isBitrateSupported(int bitrate) {
        // not included
        return null;
    }

    @Override
    public long getLastPTS() {
        // not included
        return 0;
    }

    @Override
    public int[] getLocationOnScreen() {
        // On failure {0,0} is returned, so callers always get a two-element array.
        try {
            int [] location = new int[2];
            super.getLocationOnScreen(location);
            return location;
        } catch (Exception e) {
            Log.w(TAG, "getLocationOnScreen: "+e.getMessage());
            return new int [2];
        }
    }
    
    /*
     * Callback after seek operation has finished its execution.
     * @see android.media.MediaPlayer.onSeekCompleteListener#onSeekComplete(android.media.MediaPlayer)
     */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LogManager.log(TAG, "MediaPlayerEvent. Seeking completed");
		// This clears the seek flag directly and reports buffer end. The progress loop may also
		// report a separate event 5 once the position moves.
		mIsSeeking = false;
		fireEvent(5);
	}
	
	/**
	 * mDuration is kept in seconds, so 125400 ms becomes 125. Event 2 fires only once per load,
	 * because playUrlInternal resets mPlaybackStartedEventSend. Both the progress loop and onInfo
	 * may reach here.
	 */
	void setPlaybackAsStarted() {
		mDuration = mMediaPlayer.getDuration() / 1000;
    	
        if (!mPlaybackStartedEventSend) {
            fireEvent(2);
            mPlaybackStartedEventSend = true;
        }	
	}
}
