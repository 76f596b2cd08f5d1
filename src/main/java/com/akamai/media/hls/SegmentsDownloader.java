/*
 * Tracks a media playlist and the index of the next segment to hand out. It drives two worker
 * threads, which the constructor creates and start() launches. reloadPlaylist loads new playlist
 * text and repositions mCurrentSegmentIndex, consumers pull segments through hasNextMediaSegment
 * and getNextMediaSegment, and seekTo and the start position turn seconds into a segment index
 * plus an offset via getSeekingSegmentIndex. The reentrant mLock guards the playlist and index
 * state used across these calls, while switchPrimaryBackupStreams uses the object monitor instead.
 * stop signals both threads and waits a bounded time for each.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SegmentsDownloader
{
    private static final String TAG = "Android SDK HW - SegmentsDownloader";

    /**
     * Selects which URL getPlaylistPath returns, and is flipped by switchPrimaryBackupStreams.
     */
    private boolean mWorkingWithPrimary = true;

    private PlayListParser mPlaylist = null;
    /**
     * Set to false only when reloadPlaylist receives text identical (ignoring case) to the current
     * content, otherwise true.
     */
    private boolean mPlaylistChanged = true;
    /**
     * Chooses between initial positioning and continue-after-last-download positioning in
     * reloadPlaylist, and is cleared after the first valid, non-empty load.
     */
    private boolean mFirstlyLoaded = true;
    /**
     * Set by a primary/backup switch and consumed by the next getNextMediaSegment, which marks
     * that segment with a forced discontinuity.
     */
    private boolean mNextSegmentIsFromSwitch = false;
    /**
     * Together with the media sequence below, remembers the last segment handed out so a reload
     * can resume right after it.
     */
    private String mLastDownloadedSegmentUrl = null;
    private long mLastDownloadedSegmentMediaSequence = 0;
    /**
     * Index of the segment getNextMediaSegment returns next, where -1 means there is no valid
     * position and hasNextMediaSegment reports false.
     */
    private int mCurrentSegmentIndex = -1;
    /**
     * Pending seek target, -1 when none. getNextMediaSegment applies and clears it.
     */
    private int mSeekingSegmentIndex = -1;
    /**
     * Seconds into the target segment, written by getSeekingSegmentIndex.
     */
    private int mSeekOffset;
    /**
     * Summed rounded duration of the segments before the seek target, i.e. that segment's start
     * time, also written by getSeekingSegmentIndex.
     */
    private int mSegmentOffset;
    private boolean mCreateForUnitTesting = false;
    private String mPrimaryPlaylistUrl;
    private String mBackupPlaylistUrl;
    /**
     * Media sequence of the last played segment as given to start(), used on the first load to
     * resume after it.
     */
    private int mLastPlayedSegmentSequence = -1;
    /**
     * Requested start time in seconds, -1 for none, applied once by the first reload.
     */
    private int mStartPosition = -1;
    private int mStartPositionOffset = 0;
    private int mTempStartPositionOffset = 0;
    private Hashtable<String,String> mCookies;
    private SegmentsDownloaderThread mSegmentsDownloaderThread;
    private SegmentProcessingThread mSegmentProcessingThread;

    private MemoryBufferProcessor mProcessor;
    /**
     * Last DVR position reported by getPosition, where -1 makes the next lookup take the segment
     * position as is.
     */
    private int mLastDVRPositionReturned = -1;

    /**
     * Must be reentrant because locked methods call other locking methods, e.g.
     * getNextMediaSegment calls hasNextMediaSegment and seekTo calls getSeekingSegmentIndex.
     */
    private final Lock mLock = new ReentrantLock();

    public SegmentsDownloader(
            MemoryBufferProcessor processor,
            String primaryPlaylistPath,
            String backupPlaylistPath,
            Hashtable<String,String> cookies,
            PlayListParser playList,
            int tempStartPositionOffset,
            int startPositionOffset,
            int seekingSegmentIndex)
    {
        // A given playlist is copied through the PlayListParser copy constructor instead of being
        // shared. Both threads are only created here, and start() launches them.
        if(playList != null){
            mPlaylist = new PlayListParser(playList);
        }else{
            mPlaylist = new PlayListParser();
        }

        mPrimaryPlaylistUrl = primaryPlaylistPath;
        mBackupPlaylistUrl = backupPlaylistPath;
        mCookies = cookies;
        mProcessor = processor;
        mTempStartPositionOffset = tempStartPositionOffset;
        mStartPositionOffset = startPositionOffset;
        mSeekingSegmentIndex = seekingSegmentIndex;
        LogManager.log(TAG, "Segments Downloader started. Primary: " + mPrimaryPlaylistUrl + ", Backup: " + mBackupPlaylistUrl);
        mSegmentsDownloaderThread = new SegmentsDownloaderThread(this);
        mSegmentProcessingThread = new SegmentProcessingThread(this);
    }

    /**
     * A negative startPosition leaves any earlier start position unchanged. With the unit-testing
     * flag set, the threads are not launched and only the fields are set.
     */
    public void start(int seqNumber, int positionInDVR, int startPosition, boolean primary){
        if(startPosition >= 0){
            mStartPosition = startPosition;
        }
        mWorkingWithPrimary = primary;
        mLastPlayedSegmentSequence = seqNumber;
        mLastDVRPositionReturned = positionInDVR;

        if(!mCreateForUnitTesting){
            mSegmentsDownloaderThread.start();
            mSegmentProcessingThread.start();
        }
    }

    public int getStreamDuration(){
       return  mPlaylist.getDuration();
    }

    public int getClientBandwidth(){
        return mSegmentProcessingThread.getClientBandwidth();
    }

    public long getNumberOfBytesDownloaded()
    {
        // The total is the sum of the byte counters of both worker threads.
        return mSegmentProcessingThread.getNumberOfBytesDownloaded() + mSegmentsDownloaderThread.getNumberOfBytesDownloaded();
    }

    public boolean isPlayingPrimary(){
        return mWorkingWithPrimary;
    }

    public boolean isFailoverAvailable()
    {
        return (mBackupPlaylistUrl != null);
    }

    public int getSeekingSegmentIndex()
    {
        return mSeekingSegmentIndex;
    }

    /**
     * Each join waits at most 250 ms, so stop can return while a thread is still running. An
     * interrupt during the first wait jumps to the catch block, so the second thread is not
     * signalled.
     */
    void stop()
    {
        try {
            if (mSegmentsDownloaderThread != null) {
                LogManager.log(TAG, "Stopping mSegmentsDownloaderThread");
                mSegmentsDownloaderThread.stopThread();
                mSegmentsDownloaderThread.join(250);
                LogManager.log(TAG, "The mSegmentsDownloaderThread is stopped");
            }

            if(mSegmentProcessingThread != null){
                LogManager.log(TAG, "Stopping mSegmentProcessingThread");
                mSegmentProcessingThread.stopThread();
                mSegmentProcessingThread.join(250);
                LogManager.log(TAG, "The mSegmentProcessingThread is stopped");
            }

        }
        catch (InterruptedException e)
        {
            Log.e(TAG,"stopDownloader: " + e.getMessage());
        }
    }

    public int getNumberOfSegmentsInQueue()
    {
        // Counts the segments from the next index to the end, e.g. 10 items with index 7 gives 3,
        // and gives 0 when there is no position.
        int res = 0;
        if(mCurrentSegmentIndex != -1){
            res = mPlaylist.items().size() - mCurrentSegmentIndex;
        }
        return res;
    }

    public SeekResult seekTo(int position)
    {
        // The valid range is 0 to the time before the last three segments for live streams, and 0
        // to the full duration otherwise. These checks run before the lock is taken.
        if(isLive()){
            int streamDuration = getSegmentsBeforeLiveDuration();
            if(position < 0 || position > streamDuration){
                Log.e(TAG,"Invalid position: " + position + ". Segments before live duration: " + getSegmentsBeforeLiveDuration());
                return null;
            }
        }else{
            int streamDuration = getStreamDuration();
            if(position < 0 || position > streamDuration){
                Log.e(TAG,"Invalid position: " + position + ". Stream Duration: " + getStreamDuration());
                return null;
            }
        }
        try
        {
            mLock.lock();

            // getSeekingSegmentIndex also writes mSeekOffset and mSegmentOffset, which are read
            // below, so this call must come first.
            mSeekingSegmentIndex = getSeekingSegmentIndex(position);
            // The index is set right away as well as kept pending, so getNextMediaSegment resumes
            // here and also calls resetCancelDownload.
            mSegmentProcessingThread.cancelCurrentDownload(); // Cancel current download as we don't need it anymore
            mCurrentSegmentIndex = mSeekingSegmentIndex;
            Log.d(TAG, "Seeking - CurrentSegment: " + mCurrentSegmentIndex);

            if (mCurrentSegmentIndex < 0)
            {
                Log.e(TAG,"seekTo failed");
                mSeekingSegmentIndex = -1;
                return null;
            }
            else
            {
                SeekResult r = new SeekResult();

                MediaSegmentsInfo mediaSegment = mPlaylist.items().get(mCurrentSegmentIndex);
                // The in-segment offset is stored on the segment itself, while the caller gets the
                // segment's start time (mSegmentOffset) as Offset.
                mediaSegment.setOffset(mSeekOffset);
                mediaSegment.setSegmentAfterSeek(true);

                r.SegmentUrl = mediaSegment.getUrlKey();
                r.Offset = mSegmentOffset;
                // Clearing the last DVR position makes the next getPosition report the new
                // segment's position without smoothing.
                mLastDVRPositionReturned = -1;
                mTempStartPositionOffset = 0;
                LogManager.log(TAG, "Seeking position: " + position + " mCurrentSegmentIndex: " + mCurrentSegmentIndex + " " + r.SegmentUrl);
                return r;
            }
        }
        finally
        {
            mLock.unlock();
        }
    }

    public boolean isLive()
    {
        // Counts as live only when the playlist is neither complete nor an event playlist.
        return !mPlaylist.isComplete() && !mPlaylist.isEvent();
    }

    public MediaSegmentsInfo getNextMediaSegment()
    {
        mLock.lock();
        try
        {
            if (!hasNextMediaSegment()){
                return null;
            }

            // A pending seek overrides the current index once, and its cleared download
            // cancellation lets downloading resume.
            if(mSeekingSegmentIndex != -1){
                if (mCurrentSegmentIndex != mSeekingSegmentIndex)
                {
                    mCurrentSegmentIndex = mSeekingSegmentIndex;
                }
                mSegmentProcessingThread.resetCancelDownload();
                mSeekingSegmentIndex = -1;
            }

            MediaSegmentsInfo res = mPlaylist.items().get(mCurrentSegmentIndex);
            // The index advances after reading, so it always points at the next segment to hand
            // out.
            mCurrentSegmentIndex++;

            mLastDownloadedSegmentMediaSequence = res.getMediaSequence();
            mLastDownloadedSegmentUrl = res.getUrlKey();

            if(mNextSegmentIsFromSwitch)
            {
                LogManager.log(TAG, "Next segment is from switch: forcing discontinuity");
                res.setForceDiscontinuity(true);
                mNextSegmentIsFromSwitch = false;
            }

            return res;
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Synchronizes on this object rather than mLock, so it does not exclude the lock-guarded
     * methods. Without a backup URL it simply pins playback to the primary.
     */
    public synchronized void switchPrimaryBackupStreams()
    {
        if(mBackupPlaylistUrl != null)
        {
            mWorkingWithPrimary = !mWorkingWithPrimary;
            if(mSegmentsDownloaderThread != null){
                // The downloader thread is asked to refresh the playlist so that the other URL
                // takes effect.
                mSegmentsDownloaderThread.forcePlaylistUpdate();
            }
            mNextSegmentIsFromSwitch = true;
            LogManager.log(TAG, "switchPrimaryBackup. Working with primary: " + mWorkingWithPrimary);
        }else{
            mWorkingWithPrimary = true;
        }
    }

    public void reportSegmentDownloadIssues(){
        if(mSegmentsDownloaderThread != null){
            // Download trouble is handed to the downloader thread as a forced switch plus a
            // playlist refresh.
            mSegmentsDownloaderThread.forcePrimaryBackupSwitch();
            mSegmentsDownloaderThread.forcePlaylistUpdate();
        }
    }

    public boolean hasNextMediaSegment()
    {
        mLock.lock();
        try
        {
            // False before any successful reload (index -1) and once the index has passed the last
            // item.
            return(mPlaylist != null
                    && mPlaylist.items() != null
                    && mPlaylist.items().size() != 0
                    && mCurrentSegmentIndex != -1
                    && mCurrentSegmentIndex < mPlaylist.items().size());
        }
        finally
        {
            mLock.unlock();
        }
    }

    public boolean isPlaylistComplete()
    {
        return (mPlaylist != null && mPlaylist.isValid() && mPlaylist.isComplete());
    }

    public boolean reloadPlaylist(String path, String contentData)
    {
        // Identical content returns early without the lock and keeps the current index.
        if(mPlaylist != null && mPlaylist.getContentData() != null && mPlaylist.getContentData().equalsIgnoreCase(contentData)){
            mPlaylistChanged = false;
            return true;
        }

        mLock.lock();
        mPlaylistChanged = true;
        // The index is reset before loading, so an invalid or empty playlist leaves it at -1 and
        // playback has nothing to fetch until a later reload succeeds.
        mCurrentSegmentIndex = -1;

        try
        {
            mPlaylist.load(path, contentData, mCookies);

            if (!mPlaylist.isValid() || mPlaylist.items().size() == 0)
            {
                return false;
            }

            int count = mPlaylist.items().size();
            if (!mFirstlyLoaded)
            {
                for (int i = 0; i < count; i++)
                {
                    MediaSegmentsInfo segment = mPlaylist.items().get(i);
                    // With a non-zero playlist media sequence, resumes at the first segment newer
                    // than the last download. For example, last 105 with segments 103 to 108 gives
                    // index 3 (segment 106).
                    if (mPlaylist.getMediaSequence() != 0)
                    {
                        if (segment.getMediaSequence() > mLastDownloadedSegmentMediaSequence)
                        {
                            mCurrentSegmentIndex = i;
                            break;
                        }
                    }
                    else
                    {
                        // Without media sequences, matching is by URL. If the match is the last
                        // item, the index equals count and hasNextMediaSegment stays false until
                        // more segments appear.
                        if(segment.getUrlKey().equalsIgnoreCase(mLastDownloadedSegmentUrl))
                        {
                            mCurrentSegmentIndex = i + 1;
                            break;
                        }
                    }
                }

                if(mCurrentSegmentIndex == -1)
                {
                    // No matching segment in the reloaded playlist: restart near the live edge or from the beginning
                    if(isLive())
                    {
                        // Live playback restarts three segments before the end, or at 0 when there
                        // are three or fewer.
                        mCurrentSegmentIndex = (count > 3) ? count - 3 : 0;
                    }
                    else
                    {
                        mCurrentSegmentIndex = 0;
                    }
                }
            }
            else
            {
                boolean needToSwitchToBegin = true;
                if(mLastPlayedSegmentSequence != -1){
                    needToSwitchToBegin = true;
                    // The loop does not break, so the last item with the matching sequence
                    // decides. A live match on the final item leaves needToSwitchToBegin set.
                    for (int i = 0; i < count; i++){
                        MediaSegmentsInfo segment = mPlaylist.items().get(i);
                        if(segment.getMediaSequence() == mLastPlayedSegmentSequence){
                            if (i < count - 1){
                                mCurrentSegmentIndex = i + 1;
                                needToSwitchToBegin = false;
                            } else if(!isLive()){
                                mCurrentSegmentIndex = i + 1;
                                needToSwitchToBegin = false;
                            }
                        }
                    }
                }

                if(mStartPosition != -1){
                    // A start time inside the playlist overrides the resume point. It is cleared
                    // either way, so it applies only to the first load.
                    if(mStartPosition < mPlaylist.getDuration()) {
                        mCurrentSegmentIndex = getSeekingSegmentIndex(mStartPosition);
                        // Both start offsets take the chosen segment's position, while the
                        // in-segment remainder goes onto the segment as its offset.
                        mTempStartPositionOffset = mPlaylist.items().get(mCurrentSegmentIndex).getPosition();
                        mStartPositionOffset = mTempStartPositionOffset;
                        mPlaylist.items().get(mCurrentSegmentIndex).setOffset(mSeekOffset);
                        needToSwitchToBegin = false;
                    }
                    mStartPosition = -1;
                }

                LogManager.log(TAG, "Switch to begin...");
                if(needToSwitchToBegin){
                    if(isLive()){
                        mCurrentSegmentIndex = (count > 3) ? count - 3 : 0;
                    }else{
                        mCurrentSegmentIndex = 0;
                    }
                    // The fallback segment is flagged as following a seek, like the result of
                    // seekTo.
                    mPlaylist.items().get(mCurrentSegmentIndex).setSegmentAfterSeek(true);
                }
                mFirstlyLoaded = false;
            }

            if (mCurrentSegmentIndex != -1){
                return true;
            }else{
                LogManager.log(TAG, "Invalid playback");
            }
        }
        finally
        {
            mLock.unlock();
        }

        return false;
    }

    public boolean isPlaylistChanged(){
        return mPlaylistChanged;
    }

    public Hashtable<String,String> getCookies()
    {
        return mCookies;
    }

    public String getPlaylistPath(){
        return mWorkingWithPrimary ? mPrimaryPlaylistUrl : mBackupPlaylistUrl;
    }

    public int getLastSegmentDuration(){
        // Gives the last item's duration rounded to whole seconds.
        return Math.round(mPlaylist.items().get(mPlaylist.items().size() - 1).getDuration());
    }

    public MemoryBufferProcessor getBufferProcessor(){
        return mProcessor;
    }

    public PositionResult getPosition(String segmentUrl, int offset)
    {
        mLock.lock();
        PositionResult result = new PositionResult();

        try
        {
            int segmentDuration = 0;
            int segmentPosition = 0;
            MediaSegmentsInfo mediaSegment = null;
            PlayListParser playlist = null;

            boolean segmentFound = false;

            // Looks the URL up in the current playlist and then in up to two earlier ones through
            // getLastPlaylist. The second fallback runs only when the first earlier playlist
            // existed.
            mediaSegment = mPlaylist.getItemByUrl(segmentUrl);

            if(mediaSegment == null)
            {
                playlist = mPlaylist.getLastPlaylist();
                if(playlist != null)
                {
                    mediaSegment = playlist.getItemByUrl(segmentUrl);
                }
            }

            if(playlist != null && mediaSegment == null)
            {
                playlist = playlist.getLastPlaylist();
                if(playlist != null)
                {
                    mediaSegment = playlist.getItemByUrl(segmentUrl);
                }
            }

            if(mediaSegment != null){
                segmentDuration = Math.round(mediaSegment.getDuration());
                segmentPosition = mediaSegment.getPosition();
                segmentFound = true;
            }

            Date currentTime = new Date();

            if(segmentFound){
                if(mLastDVRPositionReturned == -1){
                    mLastDVRPositionReturned = segmentPosition;
                }
                // Smooths the reported DVR position by keeping the previous value unless the jump
                // exceeds one segment's duration. For example, a previous value of 40 with a
                // segment at 50 and duration 6 reports 50, while a segment at 44 keeps 40.
                if(Math.abs(mLastDVRPositionReturned - segmentPosition) > segmentDuration){
                    mLastDVRPositionReturned = segmentPosition;
                }else{
                    segmentPosition = mLastDVRPositionReturned;
                }

                result.setPositionInDVR(segmentPosition);
                if(isLive()){
                    // For live streams the date is now minus the distance to the live-edge point
                    // in seconds, clamped at 0. For example, 120 minus 100 gives a date 20 s ago.
                    int msDiff = getSegmentsBeforeLiveDuration() - segmentPosition;
                    if(msDiff < 0){
                        msDiff = 0;
                    }else{
                        msDiff = msDiff * 1000;
                    }
                    currentTime = new Date(currentTime.getTime() - msDiff);
                    result.setPositionAsDate(currentTime);
                }else{
                    result.setPositionAsDate(currentTime);
                }
            }else{
                if(isLive()){
                    // An unknown segment on a live stream is dated the whole pre-live duration
                    // before now.
                    int msDiff = getSegmentsBeforeLiveDuration();
                    msDiff = msDiff * 1000;
                    currentTime = new Date(currentTime.getTime() - msDiff);
                    result.setPositionAsDate(currentTime);
                }else{
                    result.setPositionAsDate(currentTime);
                }
            }

        }finally
        {
            mLock.unlock();
        }

        return result;
    }

    /**
     * Stops start() from launching the threads.
     */
    public void setCreateForUnitTesting(){
        mCreateForUnitTesting = true;
    }

    private int getSeekingSegmentIndex(int seekPosition)
    {
        if(mPlaylist != null){
            if(mPlaylist.items() != null){
                if(mPlaylist.items().size() != 0){

                    int segmentIndex = -1;
                    mSegmentOffset = 0;

                    mLock.lock();
                    try{
                        int count = mPlaylist.items().size();

                        // A seek exactly to the duration maps to count - 3 for live streams or to
                        // the last segment otherwise. This branch does not set mSeekOffset and
                        // leaves mSegmentOffset at 0.
                        if (seekPosition == getStreamDuration())
                        {
                            if(isLive()){
                                segmentIndex = count - 3;
                            }else{
                                segmentIndex = count - 1;
                            }
                            return segmentIndex;
                        }
                        // Walks the cumulative rounded durations. For example, with segments of
                        // 10, 10 and 10 s, a non-live seek to 25 gives index 2, mSeekOffset 5 and
                        // mSegmentOffset 20.
                        for(int i = 0; i < count; i++)
                        {
                            int segDuration = Math.round(mPlaylist.items().get(i).getDuration());
                            if (mSegmentOffset + segDuration > seekPosition)
                            {
                                mSeekOffset = 0;

                                if(isLive()){
                                    // live streams never seek past the last three segments
                                    segmentIndex = (count > 3) ? count - 3 : 0;
                                    // For a live stream, a target beyond count - 3 is pulled back
                                    // to count - 3 with a zero offset.
                                    if(i <= segmentIndex){
                                        mSeekOffset = seekPosition - mSegmentOffset;
                                        segmentIndex = i;
                                    }
                                }else{
                                    mSeekOffset = seekPosition - mSegmentOffset;
                                    segmentIndex = i;
                                }
                                Log.d(TAG,"seekTo segment: " + segmentIndex + ", offset(s): " + mSeekOffset);
                                return segmentIndex;
                            }
                            else
                            {
                                mSegmentOffset += segDuration;
                            }
                        }
                        // Reached when the position is not below the summed rounded durations,
                        // which can differ from the playlist's integer duration.
                        return -1;
                    }finally
                    {
                        mLock.unlock();
                    }
                }else{
                    return -1;
                }
            }else{
                return -1;
            }
        }else{
            return -1;
        }
    }

    public int getMediaSequenceForSegment(String segmentUrl)
    {
        MediaSegmentsInfo mediaSegment;

        mLock.lock();

        try
        {
            // Only the current playlist is searched, so a URL found only in earlier playlists
            // gives -1.
            mediaSegment = mPlaylist.getItemByUrl(segmentUrl);

            if(mediaSegment == null)
            {
                return -1;
            }

            return mediaSegment.getMediaSequence();
        }
        finally
        {
            mLock.unlock();
        }
    }

    public int getSegmentsBeforeLiveDuration()
    {
        mLock.lock();
        try{
            PlayListParser playlist = mPlaylist;
            // When the current items are null, falls back through at most two earlier playlists
            // and gives 0 if none has items.
            if(playlist.items() == null){
                playlist = playlist.getLastPlaylist();
                if(playlist == null){
                    return 0;
                }else{
                    if(playlist.items() == null){
                        playlist = playlist.getLastPlaylist();
                        if(playlist == null){
                            return 0;
                        }else{
                            if(playlist.items() == null){
                                return 0;
                            }
                        }
                    }
                }
            }

            int startPosition = 0;
            int duration = 0;
            int itemsCount = playlist.items().size();

            if(itemsCount > 2){
                startPosition = itemsCount - 3;
            }else{
                startPosition = 0;
            }

            for(int i = startPosition; i < itemsCount; i++){
                // Adding a float into an int truncates at every step. For example, three segments
                // of 6.5 s sum to 18, not 19.5.
                duration += playlist.items().get(i).getDuration();
            }

            // The result is the playlist duration minus its last three segments, e.g. 60 minus 18
            // gives 42. With fewer than three items, all of them are subtracted.
            return playlist.getDuration() - duration;
        }finally
        {
            mLock.unlock();
        }
    }

    public int getStartPositionOffset(){
        return mStartPositionOffset;
    }

    public int getTempStartPositionOffset(){
        return mTempStartPositionOffset;
    }

    public PlayListParser getPlaylist()
    {
        return mPlaylist;
    }

}
