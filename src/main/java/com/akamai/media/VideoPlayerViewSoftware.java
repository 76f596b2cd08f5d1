/*
 * Implements the VideoPlayerView interface as an OpenGL surface view that hands almost every call
 * to a PlayerRenderer, which draws the frames and holds the playback state. Play requests arrive
 * directly, from a feed loaded asynchronously, or from a feed parsed from JSON, and all of them go
 * through playUrlInternal. That method shares a lock with stop: while media is still loading, both
 * hand the request to the renderer to run later; otherwise playUrlInternal re-checks the license
 * and starts playback. The activity onPause and onResume callbacks can stop playback and later
 * replay the same stream from the saved position. A debug mode clears the system log at each play
 * and, after each stop, posts a device, stream and log report to a configurable URL.
 */
package com.akamai.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.akamai.android.analytics.ErrorCodes;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Date;

public class VideoPlayerViewSoftware extends GLSurfaceView implements VideoPlayerView,
        AMPFeedLoader.AMPFeedLoaderListener {

    /**
     * Current View Context
     */
    private Context mContext = null;

    /**
     * Variables for Debugging mode
     */
    private String mDebugUrl;
    /**
     * Set through setDebugingActive; when true, playUrlInternal clears logcat before starting and
     * stop posts a debug report afterwards.
     */
    private Boolean mDebuggingActive = false;

    /**
     * PlayerRenderer is the renderer of this GLSurfaceView. PlayerView object
     * will delegate calls to this object.
     */
    private PlayerRenderer mPlayerRenderer;

    /**
     * Variables for Licensed Mode
     */
    private LicenseManager mLicenseManager;
    private String mLicense = "";
    /**
     * Result of the most recent license check, refreshed by setLicense and again on every direct
     * play; isLicenseExpired reports its inverse.
     */
    private boolean mIsLicenseValid = false;

    /**
     * Playing Url
     */
    private String mStreamUrl = "";

    /**
     * Returned by isPlaybackProcessInterrupted; while true, onPause does not save a position and
     * onResume does not replay.
     */
    private boolean mLoadWasInterruptedByPlugin = false;

    /**
     * Variables to control if playing has to be resumed after the activity
     * is resumed
     */
    private boolean mAutomaticResume = false;
    /**
     * Set by onPause when it stops playback so that onResume knows a replay was requested.
     */
    private boolean mNeedToRestorePlayingVideo = false;
    /**
     * Position in seconds saved by onPause for the replay; -1 means nothing to restore, and
     * playUrlInternal resets it to -1 whenever it starts playback itself.
     */
    private int mLastPlayingPosition = -1;

    /**
     * Feed whose stream URL is kept in step with every playUrl and playAudioUrl call; it is also
     * handed to the renderer.
     */
    private AMPFeed mAMPFeed = null;

    // Control variable to know if resuming after activity resume
    private boolean mResumingAfterActivityResume = false;

    /** Lock object for threads synchronization */
    private Object mLock = new Object();

    /**
     * Create a new instance of PlayerView
     * @param context
     *            view context
     */
    public VideoPlayerViewSoftware(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Create a new instance of PlayerView with the given attributes
     *
     * @param context
     *            view context
     * @param attributeSet
     *            attribute set
     */
    public VideoPlayerViewSoftware(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context);
    }

    /**
     * Initializes current instance with the given context
     *
     * @param context
     *            view context
     */
    private void initialize(Context context) {

        mContext = context;
        // Asks for an RGB 5-6-5 surface with no alpha, depth or stencil bits; GLSurfaceView
        // requires the config chooser to be set before setRenderer, so this order must be kept.
        setEGLConfigChooser(5, 6, 5, 0, 0, 0);
        setDebugFlags(0);

        // The renderer is created once per view and is never replaced, so every delegating method
        // below may use it without a null check.
        mPlayerRenderer = new PlayerRenderer(mContext);
        setRenderer(mPlayerRenderer);

        mLicenseManager = new LicenseManager(context);
    }

    @Override
    public void playUrl(String url) {

        // Keeps the current feed's stream URL equal to the URL actually played; the same step
        // precedes each play variant.
        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(url);
        }
        playUrlInternal(url, false, 0);
    }

    @Override
    public void playUrl(String url, int seconds) {

        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(url);
        }
        playUrlInternal(url, false, seconds);
    }

    @Override
    public void playAudioUrl(String url) {
        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(url);
        }
        playUrlInternal(url, true, 0);
    }

    @Override
    public void playAudioUrl(String url, int seconds) {

        if (mAMPFeed != null) {
            mAMPFeed.setStreamUrl(url);
        }
        playUrlInternal(url, true, seconds);
    }

    @Override
    public void playFeedFromUrl(String url) {

        // Loads the feed off the calling thread; the result comes back through feedLoaded.
        new AMPFeedLoader(this).execute(url);
    }

    @Override
    public void feedLoaded(AMPFeed feed) {

        // A failed load clears both this view's feed and the renderer's, then fires event 3 on the
        // renderer instead of playing.
        if (feed == null) {
            mAMPFeed = null;
            mPlayerRenderer.setAMPFeed(null);
            mPlayerRenderer.fireEvent(3);
        } else if (feed.getStreamUrl() != null) {
            mAMPFeed = feed;
            mPlayerRenderer.setAMPFeed(mAMPFeed);
            playUrl(feed.getStreamUrl());
        }
    }

    @Override
    public void playFeedFromJson(String json) {

        AMPFeed feed = new AMPFeed();
        feed.loadFeedFromString(json);

        // Unlike feedLoaded, the parsed feed is stored even when it has no stream URL, in which
        // case nothing is played.
        mAMPFeed = feed;
        if (mPlayerRenderer != null) {
            mPlayerRenderer.setAMPFeed(mAMPFeed);
        }
        if (feed.getStreamUrl() != null) {
            playUrl(feed.getStreamUrl());
        }
    }

    @Override
    public void stop() {

        // Shares mLock with playUrlInternal so that a stop and a play cannot interleave their
        // loading checks.
        synchronized (mLock) {
            // While the renderer is still loading, the stop is handed to the renderer to run later
            // rather than applied at once.
            if (mPlayerRenderer.isLoading()) {
                Log.d("Android SDK SW", "Media is loading: delaying stop");
                mPlayerRenderer.delayedStop();
            } else {
                mPlayerRenderer.stop();
            }

            // The report is built on a background thread after the stop was issued or deferred.
            if (mDebuggingActive)
                postDebugData();
        }

    }

    @Override
    public void pause() {
        mPlayerRenderer.pause();
    }

    @Override
    public void resume() {
        mPlayerRenderer.resume();
    }

    @Override
    public void seek(int time, int delta) {

        Log.d("playUrl", "seek:  " + time);

        // For live streams the requested time is checked against the DVR window, then negated with
        // the delta dropped; for example time 30 reaches the renderer as seekInternal(-30, 0).
        if (isLive()) {
            if (time > getDVRLength()) {
                return;
            }
            time = -time;
            delta = 0;
        } else {
            int duration = getDuration();
            int pos = getTimePosition();
            // For on-demand media both the absolute time and position plus delta must stay within
            // the duration; with duration 600 and position 590, a delta of 20 gives 610 and the
            // seek is dropped.
            if (time > duration || (pos + delta) > duration) {
                Log.d("playUrl", "Seeking error (" + time + ", " + delta + "): Duration: " + duration + ", position: "
                        + pos);
                return;
            }
        }

        mPlayerRenderer.seekInternal(time, delta);
    }

    @Override
    public void seekToLive() {

        Log.d("playUrl", "seek to live!!!");
        mPlayerRenderer.seekToLive();
    }

    @Override
    public void setMaxBitrate(int maxBitrate) {
        mPlayerRenderer.setMaxBitrate(maxBitrate);
    }

    @Override
    public void setBitrateToPlay(int bitrate) throws Exception {
        mPlayerRenderer.setBitrateToPlay(bitrate);
    }

    @Override
    public void switchBitrateDown() throws Exception {
        mPlayerRenderer.switchBitrateDown();
        // Event 6 is fired after both the down and the up switch.
        mPlayerRenderer.fireEvent(6);
    }

    @Override
    public void switchBitrateUp() throws Exception {
        mPlayerRenderer.switchBitrateUp();
        mPlayerRenderer.fireEvent(6);
    }

    @Override
    public int getBitratesCount() {
        return mPlayerRenderer.getBitratesCount();
    }

    @Override
    public int getBitrateByIndex(int index) {
        return mPlayerRenderer.getBitrateByIndex(index);
    }

    @Override
    public int getIndexByBitrate(int bitrate) {
        return mPlayerRenderer.getIndexByBitrate(bitrate);
    }

    @Override
    public boolean isPlaying() {
        return mPlayerRenderer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mPlayerRenderer.isPaused();
    }

    @Override
    public boolean isError() {
        return mPlayerRenderer.isError();
    }

    @Override
    public boolean isFinished() {
        return mPlayerRenderer.isFinished();
    }

    @Override
    public boolean isSeeking() {
        return mPlayerRenderer.isSeeking();
    }

    @Override
    public boolean isAudioOnly() {
        return mPlayerRenderer.isAudioOnly();
    }

    @Override
    public boolean isFullScreen() {
        return mPlayerRenderer.isFullScreen();
    }

    @Override
    public boolean isLive() {
        return mPlayerRenderer.isLive();
    }

    @Override
    public boolean isResumingAfterActivityResume() {
        return mResumingAfterActivityResume;
    }

    @Override
    public int getTimePosition() {
        // The renderer's position is truncated to whole seconds.
        return (int) mPlayerRenderer.getTimePosition();
    }

    @Override
    public long getTimePositionMS() {
        // Scales the renderer position by 1000 and truncates, so 12.3456 becomes 12345.
        return (long)(mPlayerRenderer.getTimePosition()*1000.0);
    }

    @Override
    public Date getTimePositionAsDate() {
        return mPlayerRenderer.getTimePositionAsDate();
    }

    @Override
    public int getPositionInDVR() {

        // On-demand streams and live streams without a wall-clock position both report 0.
        if (!isLive())
            return 0;

        Date posDate = getTimePositionAsDate();
        if (posDate == null) {
            return 0;
        }

        Date now = new Date();
        long diff = now.getTime() - posDate.getTime();

        // Subtracts the seconds elapsed since the position's date from the DVR length, then
        // truncates to a multiple of 10; with a DVR length of 3600 and a position 125000 ms old,
        // 3600 - 125 = 3475, and 3475 / 10 * 10 = 3470.
        return (int) ((getDVRLength() - (diff / 1000)) / 10) * 10;
    }

    @Override
    public long getDVRLength() {
        return mPlayerRenderer.getDVRLength();
    }
    
    @Override
    public void setAdjustTimestamps(boolean adjustTimestamps) {
		mPlayerRenderer.setAdjustTimestamps(adjustTimestamps);
	}
    @Override
    public void setDisableDynamicAudioFeature(boolean optionValue) {
        mPlayerRenderer.setDisableDynamicAudioFeature(optionValue);
    }

    @Override
    public void setDropWrongTimestampPacketsMode(int mode) {
        mPlayerRenderer.setDropWrongTimestampPacketsMode(mode);
    }

    @Override
    public void onDestroy() {
        // The analytics plugin is told of the application close before the renderer is destroyed.
        if (mPlayerRenderer.mAnalyticsPlugin != null) {
            mPlayerRenderer.mAnalyticsPlugin.handleError(ErrorCodes.Application_Close.toString());
        }

        mPlayerRenderer.onDestroy();
    }

    @Override
    public String getStreamsInfo() {
        return mPlayerRenderer.getStreamsInfo();
    }

    @Override
    public int getVideoWidth() {
        return mPlayerRenderer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayerRenderer.getVideoHeight();
    }

    @Override
    public int getDuration() {
        return mPlayerRenderer.getDuration();
    }

    @Override
    public long getCurrentBitrate() {
        return mPlayerRenderer.getCurrentBitrate();
    }

    @Override
    public void setFullScreenMode(int mode) {

        // Mode 1 means windowed; every other value requests full screen.
        if (mode == 1) {
            setFullScreen(false);
        } else {
            setFullScreen(true);
        }
    }

    @Override
    public int getFullScreenMode() {
        return 0;
    }

    @Override
    public void setFullScreen(boolean fullscreen) {

        /*
         * If current mode and requested mode are different trigger fullscreen
         * toggle, in other case do not trigger it
         */
        if (fullscreen == !isFullScreen())
            mPlayerRenderer.toggleFullscreen();
        else if (!fullscreen == isFullScreen()) {
            mPlayerRenderer.toggleFullscreen();
        }

        // The analytics plugin receives the state read back after any toggle, not the requested
        // value.
        if (mPlayerRenderer.mAnalyticsPlugin != null) {
            mPlayerRenderer.mAnalyticsPlugin.handleFullScreen(isFullScreen());
        }
    }

    @Override
    public int getBufferingPercentage() {
        return (int) mPlayerRenderer.getBufferingPercentage();
    }

    @Override
    public void setRebufferingMode(int mode) {
        mPlayerRenderer.setRebufferingMode(mode);
    }

    @Override
    public void setRebufferingSize(int milliseconds) {
        mPlayerRenderer.setRebufferingSize(milliseconds);
    }

    @Override
    public void setStartingBitrateIndex(int index) {
    }

    @Override
    public void setInitialSeekingPosition(int timeMS) {
    }

    @Override
    public Boolean isBitrateSupported(int index) {
        return true;
    }

    @Override
    public long getBytesLoaded() {
        return 0;
    }

    @Override
    public long getLastPTS() {
        return 0;
    }

    @Override
    public String getCurrentSegmentUrl() {
        return null;
    }

    @Override
    public void setEventsListener(IPlayerEventsListener listener) {
        mPlayerRenderer.setEventsListener(listener);
    }

    @Override
    public void setSegmentInfoListener(ISegmentInfoListener listener) {
    }

    @Override
    public void onSegmentProgress(String segmentUrl, int progress) {
    }

    @Override
    public int getBitratesSwitchesUp() {
        return mPlayerRenderer.getBitratesSwitchesUp();
    }

    @Override
    public int getBitratesSwitchesDown() {
        return mPlayerRenderer.getBitratesSwitchesDown();
    }

    @Override
    public int getRebuffers() {
        return mPlayerRenderer.getRebuffers();
    }

    @Override
    public double getRebufferingTime() {
        return mPlayerRenderer.getRebufferingTime();
    }

    @Override
    public long getFPS() {
        return mPlayerRenderer.getFPS();
    }

    @Override
    public long getAvgFPS() {
        return mPlayerRenderer.getAvgFPS();
    }

    @Override
    public double getEncodedFPS() {
        return mPlayerRenderer.getEncodedFPS();
    }

    @Override
    public String getProtocol() {
        return mPlayerRenderer.getProtocol();
    }

    @Override
    public String getServerIp() {
        return mPlayerRenderer.getServerIp();
    }

    @Override
    public int getServerPort() {
        return mPlayerRenderer.getServerPort();
    }

    @Override
    public int getLastErrorCode() {
        return mPlayerRenderer.getLastErrorCode();
    }

    @Override
    public int getLastHttpErrorCode() {
        return mPlayerRenderer.getLastHttpErrorCode();
    }

    @Override
    public int getLastMeasuredBandwidth() {
        return mPlayerRenderer.getLastMeasuredBandwidth();
    }

    @Override
    public void setDropFrames(boolean value) {
        mPlayerRenderer.setDropFrames(value);
    }

    @Override
    public void setVideoQuality(int value) {
        mPlayerRenderer.setVideoQuality(value);
    }

    @Override
    public void setForceFormatChange(boolean value) {
    }

    @Override
    public void setAvoidAudioOnlyStreams(boolean value) {
        mPlayerRenderer.setAvoidAudioOnlyStreams(value);
    }

    @Override
    public void setUseBufferingWhenStarting(boolean value) {
        mPlayerRenderer.setUseBufferingWhenStarting(value);
    }

    @Override
    public void setHardwareSeekingProtection(boolean value) {
    }

    @Override
    public void setForceOMXdecoding(boolean value) {
    }

    @Override
    public void setHLSStartingAlgorithm(int algorithm) {
        mPlayerRenderer.setHLSStartingAlgorithm(algorithm);
    }

    @Override
    public void setAvoidIncompatibleVideoProfiles(boolean value) {
    }

    @Override
    public void setAvoidIncompatibleVideoResolutions(boolean value) {
    }

    @Override
    public void setNetSessionMode(int mode) {
        mPlayerRenderer.setNetSessionMode(mode);
    }

    @Override
    public void setLogEnabled(boolean enabled) {
        mPlayerRenderer.setLogEnabled(enabled);
    }

    @Override
    public void setUseMultiThread(boolean value) {
        mPlayerRenderer.setUseMultiThread(value);
    }

    @Override
    public void setManualSwitching(boolean value) {
        mPlayerRenderer.setManualSwithing(value);
    }

    @Override
    public void setDebugUrl(String url) {
        mDebugUrl = url;
    }

    @Override
    public void setDebugingActive(Boolean active) {
        mDebuggingActive = active;
    }

    @Override
    public void setLicense(String license) {
        // A null license is ignored, keeping the previous license string and validity.
        if (license != null) {

            mLicense = license;
            // The string is stored so that playUrlInternal can re-check it before each playback.
            mIsLicenseValid = mLicenseManager.checkLicense(license);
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
        // Any failed check counts as expired here, whatever the license manager's reason for
        // rejecting it.
        return !mIsLicenseValid;
    }

    @Override
    public String getVersionDescription() {
        return "Java Lib Version: 5.1.4 - Native Library Version: "
                + mPlayerRenderer.getNativeComponentVersion();
    }

    @Override
    public void setDefaultAudioConfig(int sampleRate, int channelCount) {
        mPlayerRenderer.setDefaultAudioConfig(sampleRate, channelCount);
    }

    @Override
    public void setMediaAnalyticsConfigUrl(String url) {
        mPlayerRenderer.setMediaAnalyticsConfigUrl(url);
    }

    @Override
    public void setMediaAnalyticsData(String propertyName, String propertyValue) {
        mPlayerRenderer.setMediaAnalyticsData(propertyName, propertyValue);
    }

    @Override
    public void setMediaAnalyticsViewerDiagnosticsId(String viewerDiagnosticsId) {
        mPlayerRenderer.setMediaAnalyticsViewerDiagnosticsId(viewerDiagnosticsId);
    }

    @Override
    public void setMediaAnalyticsViewerId(String viewerId) {
        mPlayerRenderer.setMediaAnalyticsViewerId(viewerId);
    }

    public Bitmap captureFrame(int width, int height) {

        int videoWidth = mPlayerRenderer.getVideoWidth();
        int videoHeight = mPlayerRenderer.getVideoHeight();

        // Without a known video size there is nothing to copy, so null is returned.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }

        // The bitmap matches the video's own size; scaling to the requested size happens only at
        // the end.
        Bitmap bm = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
        // RGB_565 stores two bytes per pixel, so a 640x360 frame needs 640 * 360 * 2 = 460800
        // bytes.
        ShortBuffer buff = ByteBuffer.allocateDirect(videoWidth * videoHeight * 2).asShortBuffer();

        if (bm != null && buff != null) {
            // The renderer fills the short buffer with the current frame at the video's size, and
            // the bitmap then takes its pixels from that buffer.
            mPlayerRenderer.captureFrame(buff, videoWidth, videoHeight);

            bm.copyPixelsFromBuffer(buff);

            // Scales the full-size capture to the caller's width and height, which may change the
            // aspect ratio.
            return getResizedBitmap(bm, width, height);
        } else {
            return null;
        }
    }

    @Override
    public boolean isPlaybackProcessInterrupted() {
        return mLoadWasInterruptedByPlugin;
    }

    private void playUrlInternal(String url, boolean onlyAudio, final int delta) {

        // Taking the lock keeps the loading check and the start of playback atomic with respect to
        // stop.
        synchronized (mLock) {
            Log.d("AkamaiPlayer", "Android SDK 5.1.4. Url: " + url);
            Log.d("AkamaiPlayer", "Using Software Decoding Module");

            // A request arriving while media is loading is handed to the renderer unchanged and
            // returns early, so the license check and the field updates below are skipped for it.
            if (mPlayerRenderer.isLoading()) {
                Log.d("Android SDK SW", "Media is loading: delaying playback");
                mPlayerRenderer.delayedPlayback(url, onlyAudio, delta);
                return;
            }

            // Clearing logcat here means the report posted after stop holds only entries written
            // since this playback started.
            if (mDebuggingActive)
                resetLog();

            // Update licensing status
            mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
            // An invalid license fires event 3 on the renderer and leaves the stream URL and saved
            // position as they were.
            if (mIsLicenseValid == false) {
                Log.d("AkamaiPlayer", "There was an error while checking the license");
                mPlayerRenderer.fireEvent(3);
            } else {
                // Stored before playback starts so that getStreamUrl and the onResume replay use
                // this URL.
                mStreamUrl = url;
                // Discards any position saved by onPause, so a replay happens once per pause at
                // most.
                mLastPlayingPosition = -1;
                mPlayerRenderer.playUrl(url, onlyAudio, delta);
                // Cleared only after the renderer call returns, so the flag set by onResume stays
                // true while that call runs.
                mResumingAfterActivityResume = false;
            }
        }

    }

    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // The scale factors are target size over source size, so 640 to 320 gives 0.5; the
        // division is safe because captureFrame only passes frames with positive dimensions.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Filtering is disabled, so scaling uses nearest-neighbour sampling.
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    private void resetLog() {
        try {
            // logcat -c empties the log buffer; a failure to launch it is ignored.
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (IOException e) {
        }

    }

    /* Posts device, stream and logcat information to the debug url */
    private void postDebugData() {
        // Runs on its own thread because it performs blocking network I/O and reads the system
        // log.
        new Thread() {
            @Override
            public void run() {

                String boundary = "*****";
                String twoHyphens = "--";
                String lineEnd = "\r\n";

                String id = Utils.getDeviceId(mContext);

                String device = Build.DEVICE;
                String model = Build.MODEL;
                String androidVersion = Build.VERSION.RELEASE;
                String cpu = Build.CPU_ABI;

                String debugInfo = String.format(
                        "Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\n" + "Screen: %dx%d\r\n"
                                + "Avg FPS: %d\r\n" + "Url: %s\r\n" + "Streams:\r\n" + "%s\r\n" + "Error: %d", id,
                        device, model, androidVersion, cpu, getWidth(), getHeight(), getAvgFPS(),
                        mPlayerRenderer.getUrl(), getStreamsInfo(), mPlayerRenderer.getLastErrorCode());

                Log.d("Android Player Report", debugInfo);

                // Without a debug URL the report is only written to the local log.
                if (mDebugUrl == null) {
                    return;
                }

                try {
                    // Fills the URL's %DEVICE, %TIME and %ERRORCODE placeholders with the device
                    // id, the current time in milliseconds and the renderer's last error code.
                    String urlString = mDebugUrl.replace("%DEVICE", id)
                            .replace("%TIME", "" + System.currentTimeMillis())
                            .replace("%ERRORCODE", "" + mPlayerRenderer.getLastErrorCode());

                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // The boundary declared here must match the delimiter lines written into the
                    // body below.
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    // The body is one multipart section: the opening delimiter, a blank line, the
                    // report text, then the filtered logcat dump.
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(debugInfo);
                    dos.writeBytes(lineEnd);
                    dos.writeBytes("\n\n\n********* LOG **********\n");
                    dos.writeBytes(getLogLines());
                    // The closing delimiter adds two trailing hyphens after the boundary, as
                    // multipart encoding requires.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    dos.flush();

                    // Reading the response message is what makes the connection send the request
                    // and wait for the server's reply.
                    Log.d("Android Player Report", conn.getResponseMessage());
                    Log.d("Android Player Report", conn.getResponseCode() + "");
                    dos.close();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    private String getLogLines() {
        Process process = null;
        BufferedReader reader = null;
        // The filter keeps error entries from AndroidRuntime and every level from the player's own
        // tag, and silences all other tags.
        String filter = "AndroidRuntime:E AkamaiPlayer:V *:S";
        StringBuilder log = new StringBuilder();

        try {
            // logcat -d dumps the current buffer and exits, so the read loop below ends once the
            // dump is consumed.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", filter});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            String separator = System.getProperty("line.separator");
            // Each line is re-joined with the platform line separator; on an I/O failure, whatever
            // was read so far is returned.
            while ((line = reader.readLine()) != null) {

                log.append(line);
                log.append(separator);
            }
        } catch (IOException e) {
        } finally {
            // Only the reader is closed; the logcat process is left to exit after its dump.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return log.toString();
    }

    @Override
    public void setAutoResume(boolean resume) {
        mAutomaticResume = resume;
    }

    /**
     * Activity actions methods (OnResume and OnPause)
     */
    @Override
    public void onResume() {
        super.onResume();

        // A replay needs auto-resume on, a stop made by onPause, and no interruption by a plugin.
        if (mAutomaticResume == true && mNeedToRestorePlayingVideo == true && mLoadWasInterruptedByPlugin == false) {
            mResumingAfterActivityResume = true;

            // A saved position of -1 means onPause saved nothing, or a later playback already
            // consumed it, so the flag is set but nothing is replayed.
            if (mLastPlayingPosition != -1)
                playUrl(getStreamUrl(), mLastPlayingPosition);
        }

        // The analytics plugin is told of leaving the background whether or not playback is
        // replayed.
        if (mPlayerRenderer.mAnalyticsPlugin != null)
            mPlayerRenderer.mAnalyticsPlugin.handleExitBackground();
    }

    @Override
    public void onPause() {
        super.onPause();

        // When auto-resume is off, a plugin interrupted loading, or playback finished, nothing is
        // saved, and the -1 position stops onResume from replaying.
        if (mAutomaticResume == false || mLoadWasInterruptedByPlugin == true || isFinished()) {
            mLastPlayingPosition = -1;
        } else {
            // The position is read before stop, because stopping may reset the renderer's
            // position.
            mNeedToRestorePlayingVideo = true;
            mLastPlayingPosition = getTimePosition();
            // Playback is actually stopped, and onResume restarts it from the saved second through
            // playUrl.
            stop();
        }

        if (mPlayerRenderer.mAnalyticsPlugin != null)
            mPlayerRenderer.mAnalyticsPlugin.handleEnterBackground();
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
    public void setProgressBarControl(View progressBarControl) {
        mPlayerRenderer.setProgressBarControl(progressBarControl);
    }

    @Override
    public View getProgressBarControl() {
        return mPlayerRenderer.getProgressBarControl();
    }

    @Override
    public void setAkamaiAlgorithmValue(int value) {
        // Negative values are dropped without reaching the renderer.
        if (value >= 0)
            mPlayerRenderer.setAkamaiAlgorithmValue(value);
    }

    @Override
    public String about() {
        return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
    }

    @Override
    public void clearRenderBuffer() {
        mPlayerRenderer.clearRenderBuffer();
    }

    @Override
    public int[] getLocationOnScreen() {
        // Any exception from the view is logged, and two zeros are returned instead of a location.
        try {
            int[] locations = new int[2];
            super.getLocationOnScreen(locations);

            return locations;
        } catch (Exception e) {
            Log.w("", "getLocationOnScreen: " + e.getMessage());
        }
        return new int[2];
    }
}
