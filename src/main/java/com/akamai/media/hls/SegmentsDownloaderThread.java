/*
 * Polls an HLS playlist on its own thread. It fetches the playlist through an HttpDownloader,
 * hands the text to the SegmentsDownloader for parsing, and schedules the next fetch by moving
 * mReloadTime forward. On each pass, run either sleeps until mReloadTime, ends once the playlist
 * is complete and no next media segment is left, or calls reloadPlaylist, which retries the
 * download and can switch between primary and backup streams. Other threads steer the loop through
 * stopThread, forcePlaylistUpdate and forcePrimaryBackupSwitch, which share mStop, mReloadTime and
 * mForcePlaylistSwitch with it.
 */
package com.akamai.media.hls;

import android.text.format.Time;
import android.util.Log;

import com.akamai.utils.LogManager;

public class SegmentsDownloaderThread extends Thread {

	private static final String TAG = "Android SDK HW - SegmentsDownloaderThread";
	/**
	 * Volatile so that a stop set from another thread is seen by both the run loop and the retry
	 * loop in reloadPlaylist.
	 */
	private volatile boolean mStop;
	private SegmentsDownloader mSegmentsDownloader;
	private HttpDownloader mHttpLoader; 
	/**
	 * At half this count, the 21st try, a lingering 404 triggers a primary/backup switch request.
	 */
	private final int MAX_DOWNLOAD_RETRIES = 40;
	/**
	 * Set by forcePrimaryBackupSwitch and consumed by reloadPlaylist before its next fetch.
	 */
	private boolean mForcePlaylistSwitch = false;
	private Time mReloadTime = null;
	private Time mLastFailoverTime = null;
	/**
	 * Counts reloads in a row that found the playlist unchanged; it lengthens the wait before the
	 * next reload and resets to 0 on any change.
	 */
	private int mUnchangedCount = 0;
	private int mStreamDuration = 0;
	private int mLastSegmentDuration = 0;
	private long mNumberOfBytesDownloaded = 0;
	
	public SegmentsDownloaderThread(SegmentsDownloader segmentDownloader) {
		mSegmentsDownloader = segmentDownloader;
		mStop = false;
		mReloadTime = new Time();
		mHttpLoader = new HttpDownloader();
	}

	public void stopThread() {
		mStop = true;
		// The cancel runs on a new thread so the caller returns at once; mStop is set first so
		// both loops exit once the download is cancelled.
		new Thread(new Runnable() {
			public void run() {
				mHttpLoader.cancelDownload();
			}
		}).start();
	}
	
	public void forcePlaylistUpdate() {
		if (mReloadTime != null) {
			// Moving the reload time to now makes the next pass of run reload the playlist instead
			// of sleeping.
			mReloadTime.setToNow();
		}
	}
	public long getNumberOfBytesDownloaded() {
		return mNumberOfBytesDownloaded;
	}
	
	public void run() {
		super.run();

		Log.i(TAG, "Running Segment Downloader Thread: " + mStop);
		
		// Counts only playlist bytes fetched by this thread, starting from zero on each run.
		mNumberOfBytesDownloaded = 0;
		for(;;) {
			try {
				if (mStop) {
					LogManager.log(TAG, "Thread 1: returning");
					break;
				}
			
				// Load playlist only when it's needed based on unchanged counter
			
				// If cached playlist is not ready for reloading yet, throw it to sleep
				if (mReloadTime != null) {
					Time now = new Time();
					now.setToNow();
					// Polls every 200 ms rather than sleeping the full wait, so a stop or
					// forcePlaylistUpdate takes effect within one poll.
					if (Time.compare(now, mReloadTime) < 0) {
						sleep(200);
						continue;
					}
				}
			
				// A complete playlist is not fetched again; the thread lingers only until the
				// queued segments are used up or a stop arrives.
				if (mSegmentsDownloader.isPlaylistComplete()) {
					// Before finishing thread, wait while all media items are played
					while ((mSegmentsDownloader.hasNextMediaSegment() == true) &&
						   (mStop == false)) {
						sleep(200);
					}
					
					if (!mStop) {
						LogManager.log(TAG, "Playlist is completed");
						// The thread marks itself stopped, so later checks of mStop treat a
						// finished playlist like a stop.
						mStop = true;
					} else {
						LogManager.log(TAG, "Thread 1: returning *");
					}
					break;
				} else if (reloadPlaylist() == false) {
					// A failed reload ends the thread; the only retries are the ones inside
					// reloadPlaylist.
					LogManager.error(TAG, "Failed to reload a playlist");
					break;
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during sleep, also ends the loop.
				LogManager.error(TAG, "Error in thread: " + e.getMessage());
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Throttled so that a switch is flagged at most once per 8000 ms; repeated requests within
	 * that window are ignored.
	 */
	public synchronized void forcePrimaryBackupSwitch() {
		Time now = new Time();
		now.setToNow();
		if (mLastFailoverTime == null ||
				(now.toMillis(true) - mLastFailoverTime.toMillis(true) > 8000)) {
			mForcePlaylistSwitch = true;
			mLastFailoverTime = now;
		}
	}

	private boolean reloadPlaylist() {		
		byte[] data = null;
		String url = null;
		// Cookies are refreshed from the segments downloader before each reload.
		mHttpLoader.setCookies(mSegmentsDownloader.getCookies());
		
		int i = 0;
		for (i = 0; i < MAX_DOWNLOAD_RETRIES && !mStop; i++) {
			
			// After repeated 404 responses, request a switch to the other stream
			if (mHttpLoader.getLastHttpResponseCode() == 404 && i == MAX_DOWNLOAD_RETRIES/2) {
				// The code checked comes from the previous attempt, and this check can fire only
				// once per reload.
				LogManager.log(TAG, "Primary/backup switch requested by playlist thread");
				forcePrimaryBackupSwitch();
			}
			
			if (mForcePlaylistSwitch) {
				LogManager.log(TAG, "Primary/backup switch executed by playlist thread and ordered by segment thread");
				// The switch is made before the playlist path is read, so this fetch already uses
				// the other stream.
				mSegmentsDownloader.switchPrimaryBackupStreams();				
				mForcePlaylistSwitch = false;
			}
			
		    url = mSegmentsDownloader.getPlaylistPath();
			data = mHttpLoader.loadFile(url, null, false);
			// An empty body is treated like a failed download and retried after 200 ms.
			if (data == null || data.length == 0) {
				LogManager.error(TAG, "Failed to load variant playlist: " + mSegmentsDownloader.getPlaylistPath()
						+ ". Number of retries: " + (i + 1) + ". Last HTTP code: " + mHttpLoader.getLastHttpResponseCode());
				try {
					sleep(200);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			} else {
				break;
			}
		}
		
		// A null body means no attempt succeeded; the last HTTP code is reported unless the loop
		// ended because of a stop.
		if (data == null) {
			if (!mStop) {
				mSegmentsDownloader.getBufferProcessor().setLastErrorCode(0, mHttpLoader.getLastHttpResponseCode());
			}
			return false;
		}
		mNumberOfBytesDownloaded+=data.length;
		if (!mSegmentsDownloader.reloadPlaylist(url, new String(data))) {
			LogManager.error(TAG, "ReloadPlaylist: Failed to parse variant playlist");
			return false;
		}
		mLastSegmentDuration = mSegmentsDownloader.getLastSegmentDuration();

		// Fall back to a default duration when none is known
		if (mLastSegmentDuration == 0) {
			mLastSegmentDuration = 10;
		}
		
		if(mSegmentsDownloader.isPlaylistChanged() == false) {
			// If playlist is unchanged, wait for two thirds of a growing multiple
			// of the last segment duration
			long waitTime;
			// With a 10 s last segment, the first unchanged reload waits 10000*2/3 = 6666 ms, the
			// second 15000*2/3 = 10000 ms, and every later one 30000*2/3 = 20000 ms.
			if (mUnchangedCount == 0) {
				waitTime = mLastSegmentDuration * 1000;
			} else if (mUnchangedCount == 1) {
				waitTime = 1500 * mLastSegmentDuration;
			} else {
				waitTime = 3000 * mLastSegmentDuration;
			}
			
			waitTime *= 2;
			waitTime /= 3;
			mUnchangedCount++;
			mReloadTime.setToNow();
			mReloadTime.set(mReloadTime.toMillis(false) + waitTime);
		}
		else{
            // If playlist is changed, reload it after the duration of the last segment
			mUnchangedCount = 0;
			// A changed playlist with a 10 s last segment is fetched again after 10000 ms.
			long waitTime = (mLastSegmentDuration * 1000);
			mReloadTime.setToNow();
			mReloadTime.set(mReloadTime.toMillis(false) + waitTime);
		}

		return true;
	}
	
	public int getStreamDuration() {
		return mStreamDuration;
	}
}
