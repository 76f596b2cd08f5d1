/*
 * Runs an Android bound service that takes commands from one client Messenger, loads an HLS master
 * playlist through HlsClient, feeds each downloaded segment into NativeHelper and starts a local
 * server on RTSP_PORT once a buffer has been cached. Commands arrive on IncomingHandler, and the
 * playlist loads in an AsyncTask whose result moves the state to IS_MAIN_PLAY_LIST_OBTAINED.
 * MSG_START_PLAY then moves the state to IS_WAITING_FOR_START. After that, processBuffer receives
 * segments, starts the server, reports MSG_PLAY_IS_STARTED and begins a once-per-second status
 * loop. Seeks and bitrate switches run on the handler and share seek state with processBuffer
 * under mProcessingLock.
 */
package com.akamai.media.hls;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;

import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements MemoryBufferProcessor, and this same instance is handed to HlsClient at construction.
 * The interface callbacks and the handler commands therefore read and write the same fields below.
 */
public class AkamaiHLSService extends Service implements MemoryBufferProcessor {
    private static final String TAG = "Android SDK HW - Service";
    /**
     * These Bundle keys and the message codes below form the protocol with the client's Messenger,
     * so both sides must use identical values.
     */
    public static final String START_POSITION_KEY = "StartPositionKey";
    public static final String LAST_PTS_POSITION_KEY = "LastPtsPositionKey";
    public static final String BYTES_LEN_POSITION_KEY = "BytesLenPositionKey";
    public static final String BUFFERS_TO_DOWNLOAD_POSITION_KEY = "BuffersToDownloadPositionKey";
    public static final String STARTOFFSET_POSITION_KEY = "StartOffsetPositionKey";
    public static final String DVR_POSITION_KEY = "DVRPositionKey";
    public static final String DATE_POSITION_KEY = "DatePositionKey";
    public static final String CURRENT_SEGMENT_URL_KEY = "CurrentSegmentUrlKey";
    public static final String HSL_SERVER_URL_KEY = "HlsServerUrl";
    public static final int RTSP_PORT = 7655;
    /**
     * Number of successfully processed buffers held back before the server starts. With 1, the
     * first good buffer is only counted, and the second one reaches the start branch of
     * processBuffer.
     */
    public static final int CACHE_SIZE = 1;
    /**
     * MAIN_PLAYLIST_LOAD_ERROR goes in arg1 of MSG_MAIN_PLAYLIST_IS_LOADED. NO_ERROR also clears
     * mLastHTTPErrorCode at each MSG_START_PLAY.
     */
    public static final int MAIN_PLAYLIST_LOAD_ERROR = 1;
    public static final int PROCESSING_BUFFER_ERROR = 3;
    public static final int INVALID_SERVER_STATE_ERROR = 2;
    public static final int NO_ERROR = 0;
    // Message types
    public static final int MSG_REGISTER_CLIENT               = 1;
    public static final int MSG_UNREGISTER_CLIENT             = 2;
    public static final int MSG_LOAD_MAIN_PLAYLIST            = 3;
    public static final int MSG_MAIN_PLAYLIST_IS_LOADED       = 4;
    public static final int MSG_START_PLAY                    = 5;

    public static final int MSG_PLAY_IS_STARTED               = 6;
    public static final int MSG_STOP_SERVER                   = 7;
    public static final int MSG_QUEUED_SEGMENTS               = 8;
    public static final int MSG_UPDATE_PLAYBACK_INFO          = 9;
    public static final int MSG_PLAYER_SEEK                   = 10;
    public static final int MSG_SEEK_SUCCEEDED                = 11;
    public static final int MSG_PLAYER_PAUSED                 = 12;
    public static final int MSG_PLAYER_RESUMED                = 13;
    public static final int MSG_BANDWIDTH_INFO                = 14;
    public static final int MSG_SWITCH_BITRATE                = 15;
    public static final int MSG_GET_POSITION_REQUEST          = 16;
    public static final int MSG_GET_POSITION_RESULT           = 17;
    public static final int MSG_SWITCH_BITRATE_SUCCEEDED      = 18;
    public static final int MSG_PLAYBACK_FINISHED             = 19;
    public static final int MSG_RESUME_SUCCEEDED              = 20;
    public static final int MSG_NETSESSION_MODE               = 21;
    public static final int MSG_PLAYBACK_ERROR                = 22;
    public static final int MSG_SEGMENT_DOWNLOADED            = 23;


    /**
     * Sent in arg1 of MSG_PLAY_IS_STARTED. processBuffer writes the literal values 0 and 1, and
     * its -1 default, which equal these constants.
     */
    static public final int STREAM_RESULT_IS_ERROR = -1;
    static public final int STREAM_RESULT_IS_LIVE_STREAM = 0;
    static public final int STREAM_RESULT_IS_VOD_STREAM = 1;

    public static final String SEGMENT_DOWNLODED_DATA_KEY = "SegmentDownloadedDataKey";
    public static final String SEGMENT_DOWNLODED_URL_KEY = "SegmentDownloadedUrlKey";

    /**
     * The normal path is IS_STOPPED, then IS_MAIN_PLAY_LIST_OBTAINED after a playlist load, then
     * IS_WAITING_FOR_START after a start or switch, then IS_PLAYING once the native server starts.
     * IS_STOPPING exists only inside stop().
     */
    private static enum ServerState {
        IS_STOPPED,
        IS_MAIN_PLAY_LIST_OBTAINED,
        IS_WAITING_FOR_START,
        IS_PLAYING,
        IS_STOPPING
    }

    /**
     * doInBackground runs on a worker thread, while onPostExecute runs on the main thread, the
     * same thread as IncomingHandler. The state change in sendMainPlaylistLoadedResult therefore
     * never runs alongside a handler command.
     */
    private class MainPlaylistLoader extends AsyncTask<String, Void, VariantItem[]> {
        private AkamaiHLSService mService;
        public MainPlaylistLoader(AkamaiHLSService service) {
            mService = service;
        }

        @Override
        protected VariantItem[] doInBackground(String... strings) {
            // Loading the main media playlist
            String mainPlaylistUrl = strings[0];
            return mService.loadMainPlaylist(mainPlaylistUrl);
        }

        @Override
        protected void onPostExecute(VariantItem[] variantItems) {
            LogManager.log(TAG, "onPostExecute");
            mService.sendMainPlaylistLoadedResult(variantItems);
            super.onPostExecute(variantItems);
        }
    }

    /**
     * Built with the no-argument Handler constructor while the service object is created, so it
     * uses the main thread's looper. Every command and the status cycle run there one at a time.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            String hlsServerUrl;
            switch (msg.what) {
                case MSG_REGISTER_CLIENT :
                    // Logs the previous client, because the assignment comes after the log. A new
                    // registration replaces the old Messenger, so only the latest client gets
                    // replies.
                    LogManager.log(TAG, "New client connected" + mClient);
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT :
                    LogManager.log(TAG, "MSG_UNREGISTER_CLIENT");
                    // With mClient null, the MSG_UPDATE_PLAYBACK_INFO cycle stops reposting
                    // itself.
                    mClient = null;
                    stop(true);
                    break;
                case MSG_LOAD_MAIN_PLAYLIST :
                    // Any active playback is torn down before loading, so a new URL replaces the
                    // media in progress.
                    if (mServerState != ServerState.IS_STOPPED) {
                        LogManager.log(TAG, "MSG_LOAD_MAIN_PLAYLIST: Invalid service state: " + mServerState);
                        // The server is currently processing another media, stopping it
                        stop(true);
                    }

                    hlsServerUrl = msg.getData().getString(HSL_SERVER_URL_KEY);
                    // Becomes -1 when the key is absent. The value is kept until MSG_START_PLAY
                    // passes it to HlsClient.start.
                    mStartPosition = msg.getData().getInt(START_POSITION_KEY, -1);

                    MainPlaylistLoader loader = new MainPlaylistLoader(AkamaiHLSService.this);
                    // The load continues on the worker thread, and its result comes back through
                    // sendMainPlaylistLoadedResult.
                    loader.execute(hlsServerUrl);
                    break;
                case MSG_STOP_SERVER:
                    stop(true);
                    break;
                case MSG_START_PLAY:
                    // A start is accepted only after a playlist has loaded. Otherwise the client
                    // gets MSG_PLAY_IS_STARTED with arg1 -1 (STREAM_RESULT_IS_ERROR), and the
                    // state stays as it is.
                    if (mServerState != ServerState.IS_MAIN_PLAY_LIST_OBTAINED) {
                        sendMessageToClient(MSG_PLAY_IS_STARTED, -1, 0);
                        return;
                    }

                    int variantItemId = msg.arg1;
                    // processBuffer drops every buffer unless the state is IS_WAITING_FOR_START or
                    // IS_PLAYING, so this state must be set before segments arrive.
                    mServerState = ServerState.IS_WAITING_FOR_START;

                    if (!mHlsClient.start(variantItemId, -1, -1, mStartPosition, true)) {
                        notifyStartRefused();
                    }
                    // Per-playback resets: the seek countdown is cleared, the finished event may
                    // fire again, the stored error is cleared, and caching starts again from zero.
                    mSamplesAfterSeeking = -1;
                    mFinishedEventSent = false;
                    mLastHTTPErrorCode = NO_ERROR;
                    mSamplesInCache = 0;
                    mBuffersProcessed = 0;
                    break;
                case MSG_UPDATE_PLAYBACK_INFO:
                    if (null != mClient) {
                        // Reposts itself one second ahead before reporting, so the cycle runs each
                        // second while a client is registered. The first post comes from
                        // processBuffer when the server starts.
                        Message delaydMsg = obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
                        int bytesDownloaded = getClientBandwidth();
                        sendMessageDelayed(delaydMsg, 1000);

                        notifyNumberOfPendingBuffers(getBuffersInQueue(), getBuffersProcessed(), mHlsClient.getNumberOfSegmentsInQueue());
                        notifyClientBandwidth(bytesDownloaded);

                        // Finished is reported only when the native side says playback ended and
                        // HlsClient has no segment left in its queue. notifyPlaybackFinished
                        // limits this to once.
                        if (mNativeHelper.isPlaybackFinished() && mHlsClient.getNumberOfSegmentsInQueue() == 0) {
                            notifyPlaybackFinished();
                        }
                    }
                    break;
                case MSG_PLAYER_SEEK :
                    int offset = msg.arg1;
                    LogManager.log(TAG, "MSG_PLAYER_SEEK: " + offset);

                    seek(offset);
                    break;
                case MSG_PLAYER_PAUSED:
                    LogManager.log(TAG, "MSG_PLAYER_PAUSED");
                    if (mServerState == ServerState.IS_PLAYING) {
                        // The pause time and duration are recorded only while playing.
                        // mStreamDuration also serves as the live DVR position when
                        // MSG_GET_POSITION_REQUEST finds no position.
                        mPauseTime.setToNow();
                        mStreamDuration = mHlsClient.getDuration();

                        // Forcing the pause on live streams before Android 3
                        if (mHlsClient.isLive() && !Utils.isAndroid3OrAbove()) {
                            LogManager.log(TAG, "Forcing pause");
                            mNativeHelper.forcePause();
                        }
                    }
                    break;
                case MSG_PLAYER_RESUMED:
                    LogManager.log(TAG, "MSG_PLAYER_RESUMED");
                    Time resumeTime = new Time();
                    resumeTime.setToNow();

                    // The pause length is only logged. The resume is always acknowledged with
                    // MSG_RESUME_SUCCEEDED and continues from the last position.
                    LogManager.log(TAG, "Paused during " + ((resumeTime.toMillis(true) - mPauseTime.toMillis(true)) / 1000)
                            + " second, less then " + mStreamDuration + ". Continue from last position");
                    sendMessageToClient(MSG_RESUME_SUCCEEDED, 0, 0);

                    // Forcing the resuming on live streams before Android 3
                    if (mHlsClient.isLive() && !Utils.isAndroid3OrAbove()) {
                        LogManager.log(TAG, "Forcing resuming");
                        mNativeHelper.forceResume();
                    }
                    break;
                case MSG_SWITCH_BITRATE :
                    LogManager.log(TAG, "MSG_SWITCH_BITRATE");
                    PlayingSegmentInfo currentSegmentInfo = new PlayingSegmentInfo();
                    String playingSegmentPath = null;
                    // Status 0 means the native side filled currentSegmentInfo. Otherwise the path
                    // stays null and mediaSequence stays -1.
                    int status = mNativeHelper.getCurrentPosition(currentSegmentInfo);
                    if (status == 0) {
                        playingSegmentPath = currentSegmentInfo.path;
                    }

                    LogManager.log(TAG, "Current playing path: " + playingSegmentPath);
                    int dvrPosAfterSwitching = -1;
                    int mediaSequence = -1;
                    if (playingSegmentPath != null) {
                        mediaSequence = mHlsClient.getMediaSequenceForSegment(playingSegmentPath);
                    }

                    // Read before stop(false), because getPosition returns null unless the state
                    // is IS_PLAYING, and stop leaves the state at IS_STOPPED.
                    PositionResult pos = getPosition();
                    // Live streams restart at the current DVR position and tell the client -1. VOD
                    // streams tell the client their current position but pass -1 as that start
                    // argument. Both pass one less than the playing segment's media sequence:
                    // sequence 42 restarts with 41, and an unknown segment gives -2.
                    if (mHlsClient.isLive()) {
                        if (pos != null) {
                            dvrPosAfterSwitching = pos.getPositionInDVR();
                        }
                        notifyBitrateChangeSucceeded(msg.arg1, -1);
                    } else {
                        int vodPosAfterSwitching = 0;
                        if(pos != null) {
                            vodPosAfterSwitching = pos.getPositionInDVR();
                        }
                        notifyBitrateChangeSucceeded(msg.arg1, vodPosAfterSwitching);
                    }

                    // Stopping everything
                    stop(false);
                    mServerState = ServerState.IS_WAITING_FOR_START;
                    // isPlayingPrimary is read after the stop and passed through. A refusal
                    // returns the state to IS_MAIN_PLAY_LIST_OBTAINED.
                    if (!mHlsClient.start(msg.arg1, mediaSequence - 1, dvrPosAfterSwitching, -1, mHlsClient.isPlayingPrimary())) {
                        notifyStartRefused();
                    }
                    LogManager.log(TAG, "Switch command managed properly");
                    break;
                case MSG_GET_POSITION_REQUEST:
                    // Live streams get a DVR position and a wall-clock date, while VOD streams get
                    // only HlsClient's start offset. Both get the playing segment path.
                    Message reply = Message.obtain(null, MSG_GET_POSITION_RESULT);
                    Bundle data = new Bundle();
                    int dvrPosition;

                    currentSegmentInfo = new PlayingSegmentInfo();
                    playingSegmentPath = null;
                    status = mNativeHelper.getCurrentPosition(currentSegmentInfo);
                    if (status == 0) {
                        playingSegmentPath = currentSegmentInfo.path;
                    }

                    Date now;
                    if (mHlsClient.isLive()) {
                        pos = getPosition();
                        // No position (not playing, or the native query failed): falls back to the
                        // duration saved at the last pause, which is 0 if none was saved, plus the
                        // current time.
                        if(pos == null) {
                            now = new Date();
                            dvrPosition = mStreamDuration;

                            data.putInt(DVR_POSITION_KEY, dvrPosition);
                            data.putLong(DATE_POSITION_KEY, now.getTime());
                        } else {
                            now = pos.getPositionAsDate();
                            // A position without a date uses the current time, so
                            // DATE_POSITION_KEY is filled for every live reply.
                            if (null == now) {
                                now = new Date();
                            }
                            data.putInt(DVR_POSITION_KEY, pos.getPositionInDVR());
                            data.putLong(DATE_POSITION_KEY, now.getTime());
                        }
                    } else {
                        data.putInt(STARTOFFSET_POSITION_KEY, getTempStartPositionOffset());
                    }

                    // An unknown segment goes as "", which the client's segment timer compares.
                    data.putString(CURRENT_SEGMENT_URL_KEY, playingSegmentPath != null ? playingSegmentPath : "");
                    reply.setData(data);
                    try {
                        // Without a client the reply is dropped. A send failure is only logged.
                        if (null != mClient) {
                            mClient.send(reply);
                        }
                    } catch (RemoteException e) {
                        LogManager.error(TAG, "Failed to send MSG_GET_POSITION_RESULT message to the client");
                    }
                    break;
                case MSG_NETSESSION_MODE:
                    LogManager.log(TAG, "Changing netsession mode to: " + msg.arg1);
                    // Only stored here; it is read back through getNetsessionMode.
                    mNetSessionMode = msg.arg1;

                    break;
                default :
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * arg1 is the variant id exactly as the switch request carried it. arg2 is the position,
         * which is -1 for live streams.
         */
        private void notifyBitrateChangeSucceeded(int bitrate, int position) {
            sendMessageToClient(MSG_SWITCH_BITRATE_SUCCEEDED, bitrate, position);
        }
    }

    /**
     * The message carries the failure count in arg1 and the error code in arg2. The stored count
     * is what later goes out with MSG_PLAYBACK_FINISHED and with a failed playlist load.
     */
    @Override
    public void setLastErrorCode(int errorCode, int downloadFailuresCount) {
        mLastHTTPErrorCode = downloadFailuresCount;
        sendMessageToClient(MSG_PLAYBACK_ERROR, downloadFailuresCount, errorCode);
    }

    @Override
    public int getBuffersInQueue() {
        return mNativeHelper.getBuffersInQueue();
    }

    /**
     * Successful processSegment calls since the last start or stop, including the cached buffer.
     */
    public int getBuffersProcessed() {
        return mBuffersProcessed;
    }

    @Override
    public boolean forceBufferProcessing() {
        return mSeekResult != null;
    }

    public int getClientBandwidth() {
        return mHlsClient.getClientBandwidth();
    }

    /**
     * Handler for messages coming from the client
     */
    final IncomingHandler mIncomingHandler = new IncomingHandler();
    /**
     * The Messenger whose binder onBind returns. Clients send commands to it and pass their own
     * Messenger in replyTo with MSG_REGISTER_CLIENT.
     */
    final Messenger mMessenger = new Messenger(mIncomingHandler);
    private NativeHelper mNativeHelper = new NativeHelper();
    private HlsClient mHlsClient = new HlsClient(this);
    private Messenger mClient = null;
    /**
     * -1 means no requested start position. It is passed to HlsClient.start on MSG_START_PLAY.
     */
    private int mStartPosition = -1;
    /**
     * Count of cached buffers, compared with CACHE_SIZE in processBuffer. Both start and stop
     * reset it.
     */
    private int mSamplesInCache = 0;
    private int mBuffersProcessed = 0;
    private ServerState mServerState = ServerState.IS_STOPPED;
    /**
     * Result of the last successful seekTo. It stays non-null until the seek outcome has been
     * delivered to the client.
     */
    private SeekResult mSeekResult = null;
    /**
     * Set by a successful seek. It is cleared when the first good buffer of the target segment is
     * processed in IS_PLAYING. While it is set, processBuffer skips buffers whose URL differs from
     * the seek target.
     */
    private boolean mSeekingPending = false;
    private Time mPauseTime = new Time();
    private int mStreamDuration = 0;
    /**
     * Buffers left before MSG_SEEK_SUCCEEDED is sent; -1 means no countdown is running.
     */
    private int mSamplesAfterSeeking = -1;
    private boolean mFinishedEventSent = false;
    /**
     * Guards the seek fields shared by seek on the handler thread and by processBuffer.
     */
    private final Lock mProcessingLock = new ReentrantLock();
    /**
     * Last bandwidth sent, so repeated values are not sent again. It starts at -1, so the first
     * nonzero reading always differs.
     */
    private int mLastClientBandwidthReported = -1;
    private int mLastHTTPErrorCode;
    private int mNetSessionMode = 0;

    /**
     * Returns true when there is no client, so callers treat "nobody to tell" as delivered. It
     * returns false only when the remote send fails. processBuffer relies on this to decide
     * whether to clear mSeekResult.
     */
    private boolean sendMessageToClient(int messageType, int param1, int param2) {
        if (null != mClient) {
            Message msg = Message.obtain(null, messageType);
            msg.arg1 = param1;
            msg.arg2 = param2;

            try {
                mClient.send(msg);
            } catch (RemoteException e) {
                LogManager.error(TAG, "Failed to send message to the client");
                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    /**
     * Carries the segment URL and its raw bytes in the Bundle. processBuffer calls this first for
     * every buffer, whatever the server state.
     */
    private boolean sendMessageToClient(int messageType, String url, byte[] cache) {
        if (null != mClient) {
            Message msg = Message.obtain(null, messageType);
            Bundle data = new Bundle();
            data.putString(SEGMENT_DOWNLODED_URL_KEY, url);
            data.putByteArray(SEGMENT_DOWNLODED_DATA_KEY, cache);
            msg.setData(data);

            try {
                mClient.send(msg);
            } catch (RemoteException e) {
                LogManager.error(TAG, "Failed to send message to the client");
                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    /**
     * Runs under mProcessingLock so that processBuffer never sees mSeekResult and mSeekingPending
     * half-updated. The recursive seek(0) re-enters a lock that is already held, which works only
     * because the lock is a ReentrantLock.
     */
    private void seek(int position) {
        mProcessingLock.lock();

        // A failed seekTo leaves mSeekResult null, which also makes forceBufferProcessing false.
        // Example: if seek(30) fails, seek(0) is tried; if that fails too, the recursion ends
        // because the position is 0, and no seek is pending from this call.
        mSeekResult = mHlsClient.seekTo(position);
        LogManager.log(TAG, "Seek result is null: " + (mSeekResult == null));
        if (mSeekResult == null) {
            LogManager.log(TAG, "Error while seeking. Going to the start of the playback");
            if (position != 0) {
                // Error in the first attempt. Trying to go to the start of the playback
                seek(0);
            }
        } else {
            mSeekingPending = true;
        }

        mProcessingLock.unlock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Called when all clients have unbound with unbindService()
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Stops playback and then the service. Returning false means onRebind is not called for
        // later binds.
        stop(true);

        stopSelf();
        return false;
    }

    /**
     * Called each second from the status cycle. arg1 holds the native queued buffers and arg2 the
     * processed count. The Bundle adds HlsClient's queued segment count and the native last PTS.
     */
    public void notifyNumberOfPendingBuffers(int buffersInQueue, int buffersProcessed, int numberOfSegmentsInQueue) {
        if (null == mClient)  return;

        Bundle data = new Bundle();

        Message msg = Message.obtain(null, MSG_QUEUED_SEGMENTS, buffersInQueue, buffersProcessed);
        data.putInt(BUFFERS_TO_DOWNLOAD_POSITION_KEY, numberOfSegmentsInQueue);
        data.putLong(LAST_PTS_POSITION_KEY, mNativeHelper.getLastPTS());
        msg.setData(data);

        // Then send the Message
        try {
            mClient.send(msg);
        } catch (Exception e) {
            LogManager.error(TAG, "Error sending messsage. sendNumberOfQueuedSegments");
            e.printStackTrace();
        }
    }

    private void notifyClientBandwidth(int bytesDownloaded) {
        // Sends only a new, nonzero value. Readings 500, 500, 0, 700 send 500 and then 700. A 0
        // leaves mLastClientBandwidthReported unchanged, so 500, 0, 500 sends only once.
        if (null != mClient && bytesDownloaded != mLastClientBandwidthReported && 0 != bytesDownloaded) {
            Bundle data = new Bundle();

            Message msg = Message.obtain(null, MSG_BANDWIDTH_INFO, bytesDownloaded, 0);
            // The Bundle adds HlsClient's total downloaded byte count alongside the bandwidth in
            // arg1.
            data.putLong(BYTES_LEN_POSITION_KEY, mHlsClient != null ? mHlsClient.getNumberOfBytesDownloaded() : 0);
            msg.setData(data);

            // Then send the Message
            try {
                mClient.send(msg);
            } catch (Exception e) {
                LogManager.error(TAG, "Error sending messsage. notifyClientBandwidth");
                e.printStackTrace();
            }

            mLastClientBandwidthReported = bytesDownloaded;
        }
    }

    private void notifyPlaybackFinished() {
        // Sent once per playback, with the stored error value in arg1. MSG_START_PLAY and a
        // delivered seek result clear the flag so it can fire again.
        if (null != mClient && !mFinishedEventSent) {
            mFinishedEventSent = true;
            sendMessageToClient(MSG_PLAYBACK_FINISHED, mLastHTTPErrorCode, 0);
        }
    }

    /**
     * Runs on the AsyncTask worker thread, not on the handler thread.
     */
    public VariantItem[] loadMainPlaylist(String playListUrl) {
        return mHlsClient.loadMainPlaylist(playListUrl);
    }

    /**
     * Runs on the main thread from onPostExecute. A null array is reported as
     * MAIN_PLAYLIST_LOAD_ERROR with the stored error value in arg2. The variants travel under the
     * key "Bandwidths".
     */
    public void sendMainPlaylistLoadedResult(VariantItem[] variantItems) {
        Message msg = Message.obtain(null, AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED);
        if (null != variantItems) {
            msg.arg1 = AkamaiHLSService.NO_ERROR;
            Bundle data = new Bundle();
            data.putParcelableArray("Bandwidths", variantItems);
            msg.setData(data);

            // Only a successful load makes MSG_START_PLAY acceptable. A failed load leaves the
            // state as it was.
            mServerState = ServerState.IS_MAIN_PLAY_LIST_OBTAINED;
        } else {
            msg.arg1 = AkamaiHLSService.MAIN_PLAYLIST_LOAD_ERROR;
            msg.arg2 = mLastHTTPErrorCode;
        }
        if (null != mClient) {
            try {
                mClient.send(msg);
            } catch (RemoteException e) {
                LogManager.error(TAG, "Failed to send MSG_MAIN_PLAYLIST_IS_LOADED message to the client");
                // If the client cannot be told, the loaded playlist is discarded, so a later
                // MSG_START_PLAY is refused.
                mServerState = ServerState.IS_STOPPED;
            }
        }
    }

    /**
     * Takes one downloaded segment and either skips, caches or plays it. It returns true for
     * skipped and cached buffers, false when the state rejects the buffer or all processing
     * attempts fail.
     */
    @Override
    public boolean processBuffer(String url, byte[] buffer, int bandwidth, boolean isLastSegmentInStream, boolean forceDiscontinuity, int segmentPosition, int segmentOffset, boolean isSegmentAfterSeek) {
        sendMessageToClient(MSG_SEGMENT_DOWNLOADED, url, buffer);
        // Outside IS_WAITING_FOR_START and IS_PLAYING, the buffer is only forwarded to the client,
        // and false is returned without taking the lock.
        if (mServerState == ServerState.IS_PLAYING || mServerState == ServerState.IS_WAITING_FOR_START) {
            mProcessingLock.lock();

            if (mSeekResult != null) {
                LogManager.log(TAG, "Seeking pending: " + mSeekingPending + ".  SegmentUrl: " + mSeekResult.SegmentUrl + " . url: " + url);
            }

            // URLs are compared ignoring case. After a seek to segment S, buffers for any other
            // segment return true without being processed.
            if (mSeekingPending && mSeekResult != null && !mSeekResult.SegmentUrl.equalsIgnoreCase(url)) {
                // The seeking is pending. The client should not receive any more samples until receiving the sample that
                // matches the seeking offset
                LogManager.log(TAG, "Seeking pending. No processing segment: " + url);
                mProcessingLock.unlock();
                return true;
            }

            LogManager.log(TAG, "Samples in cache: " + mSamplesInCache + " Next Url: " + url + " - State: " + mServerState);
            LogManager.log(TAG, "Process buffer. Size: " + buffer.length);

            int status = -1;
            // Up to three attempts with a 200 ms sleep between failures, so a segment that keeps
            // failing blocks this thread for about 400 ms while holding mProcessingLock. The
            // seek-pending flag is passed so the native side knows the buffer follows a seek.
            for (int i = 0; i < 3; i++) {
                status = mNativeHelper.processSegment(url, buffer, mSeekingPending);
                if (status != 0) {
                    // Probably there is a strange buffer. Retry!
                    LogManager.log(TAG, "Error processing the segment! Retries: " + i);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (i > 0) {
                        LogManager.log(TAG, "Recovered from error!");
                    }
                    break;
                }
            }

            // A success counts toward mBuffersProcessed even when the buffer is only cached.
            if (status == 0) {
                mBuffersProcessed++;

                // With CACHE_SIZE 1, the first good buffer moves the count from 0 to 1 and
                // returns. The second good buffer reaches the start branch below.
                if (mSamplesInCache < CACHE_SIZE) {
                    // Caching buffers before starting the playback
                    mSamplesInCache++;
                    mProcessingLock.unlock();
                    return true;
                }

                // Live streams start the server with duration 0 and report the DVR length; VOD
                // streams pass and report the duration. If startServer fails, streamType -1 is
                // sent and the state stays IS_WAITING_FOR_START, so the next good buffer tries
                // again.
                if (mServerState == ServerState.IS_WAITING_FOR_START) {
                    LogManager.log(TAG, String.format("Starting Server. Port: %d, Duration: %d seconds", RTSP_PORT, mHlsClient.getDuration()));

                    int streamType = -1;
                    int durationToReport = 0;
                    status = mNativeHelper.startServer(RTSP_PORT, mHlsClient.isLive() ? 0 : mHlsClient.getDuration());
                    if (status == 0) {
                        mServerState = ServerState.IS_PLAYING;
                        if (mHlsClient.isLive()) {
                            durationToReport = mHlsClient.getDVRLength();
                            streamType = 0;
                        } else {
                            durationToReport = mHlsClient.getDuration();
                            streamType = 1;
                        }
                    }

                    LogManager.log(TAG, "Sending start command to the media client. Result: " + streamType);
                    sendMessageToClient(MSG_PLAY_IS_STARTED, streamType, durationToReport);

                    // Starts the once-per-second MSG_UPDATE_PLAYBACK_INFO cycle, replacing the one of
                    // an earlier start. Each run of that message reposts itself, so this loop lasts
                    // until there is no client.
                    mIncomingHandler.removeMessages(MSG_UPDATE_PLAYBACK_INFO);
                    Message msg = mIncomingHandler.obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
                    mIncomingHandler.sendMessageDelayed(msg, 1000);
                } else {
                    // The first good buffer of the seek target arms a countdown of 3 and clears
                    // the pending flag. From then on, buffers of any segment are processed.
                    if (mSeekingPending) {
                        LogManager.log(TAG, "Seeking pending. Setting cache size: 1");

                        mSamplesAfterSeeking = 3;
                        mSeekingPending = false;
                    }

                    if (mSamplesAfterSeeking > 0) {
                        mSamplesAfterSeeking--;
                    }

                    // The countdown of 3 drops to 2 on that same buffer, then to 1 and 0 on the
                    // next two, so the result goes out on the third buffer, or sooner once
                    // HlsClient's queue is empty. If the send fails, mSeekResult stays set, and
                    // with the countdown at -1 it is retried only when the queue is empty.
                    if (mSeekResult != null && (mSamplesAfterSeeking == 0 || mHlsClient.getNumberOfSegmentsInQueue() == 0)) {
                        // The buffer matches the buffer for seeking. Sending the remote client the actual result of the seeking operation
                        mSamplesAfterSeeking = -1;
                        LogManager.log(TAG, "Restarting playback after a seeking operation");

                        if (sendMessageToClient(MSG_SEEK_SUCCEEDED, mSeekResult.Offset, 0)) {
                            mSeekResult = null;
                            mFinishedEventSent = false;
                        }
                    }
                }
            } else {
                LogManager.error(TAG, "Failed to process the media segment");
                // Reports error code 6 with the stored error value in arg1. The failed buffer is
                // not counted as processed.
                setLastErrorCode(6, mLastHTTPErrorCode);
            }

            mProcessingLock.unlock();
            return status == 0;
        } else {
            return false;
        }
    }

    /**
     * HlsClient refused to start (unknown bitrate or no playlist): the client gets a failed start
     * and may start again with another bitrate.
     */
    private void notifyStartRefused() {
        // This is the state MSG_START_PLAY checks, so the loaded playlist stays usable for another
        // attempt.
        mServerState = ServerState.IS_MAIN_PLAY_LIST_OBTAINED;
        sendMessageToClient(MSG_PLAY_IS_STARTED, STREAM_RESULT_IS_ERROR, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets IS_STOPPING first so processBuffer rejects buffers during teardown. It ends in
     * IS_STOPPED, so getPosition returns null afterwards and MSG_START_PLAY needs a new playlist
     * load.
     */
    private void stop(boolean needPruge) {
        mServerState = ServerState.IS_STOPPING;
        if (mHlsClient != null) {
            mHlsClient.stop(needPruge);
        }
        mNativeHelper.stopServer();
        mSamplesInCache = 0;
        mBuffersProcessed = 0;
        mServerState = ServerState.IS_STOPPED;
    }

    /**
     * Returns null unless the state is playing and the native side reports a segment path and
     * offset. HlsClient then maps that path and offset to a position.
     */
    private PositionResult getPosition() {
        if (mServerState == ServerState.IS_PLAYING) {
            PlayingSegmentInfo result = new PlayingSegmentInfo();
            if (mNativeHelper.getCurrentPosition(result) == 0) {
                return mHlsClient.getPosition(result.path, result.offset);
            }
        }

        return null;
    }
    /**
     * Forwarded to HlsClient and used only for VOD position replies.
     */
    private int getTempStartPositionOffset() {
        return mHlsClient.getTempStartPositionOffset();
    }

    @Override
    public int getNetsessionMode()
    {
        return mNetSessionMode;
    }

    @Override
    public int getBandwidth() {
        return 0;
    }
}
