/*
 * Polls a VideoPlayerView every 50 ms on one background thread. While the view is playing and not
 * seeking, it reports the current segment URL and the time spent on it. A change of segment URL
 * resets the count. With the constructor's INFINITY duration, the finish branch does not run.
 */
package com.akamai.utils;

import com.akamai.media.VideoPlayerView;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SegmentTimer {
	private long mInterval;
	private long mDuration;
	private int mElapsedTime;
	/**
	 * Shared between caller threads and the scheduler thread, which also calls cancel and start.
	 */
	private volatile boolean mIsRunning;
	private Future<?> mFuture;
	private ScheduledExecutorService mExecService;
	private VideoPlayerView mParentVideoPlayerView;
	private String mCurrentSegmentUrl;
	public final static int DEFAULT_TICK = 50;
	public final static int INFINITY = -1;
	
	public SegmentTimer(VideoPlayerView parent) {
		mDuration = 0;
		mInterval = 0;
		mExecService = Executors.newSingleThreadScheduledExecutor();
		mIsRunning = false;
		mFuture = null;
		mParentVideoPlayerView = null;
		mCurrentSegmentUrl = "";
		mParentVideoPlayerView = parent;
		mInterval = DEFAULT_TICK;
		mDuration = INFINITY;
		mElapsedTime = 0;
	}
	
	protected void onTick() {
		mParentVideoPlayerView.onSegmentProgress(mCurrentSegmentUrl, mElapsedTime);
	}
	
	protected void onFinish() {
	}
	
	public void cancel() {
		pause();
		mElapsedTime = 0;
	}
	
	public long getElapsedTime() {
		return mElapsedTime;
	}
	
	public long getRemainingTime() {
		if(mDuration < 0) {
			return INFINITY;
		}
		return mDuration - mElapsedTime;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	
	/**
	 * cancel(false) lets a run already in progress finish. Returning early when not running also
	 * keeps a null mFuture from being touched before the first start.
	 */
	public void pause() {
		if(!mIsRunning ) {
			return;
		}
		
		mFuture.cancel(false);
		mIsRunning = false;
	}
	
	public void restart(String segmentUrl) {
		start(segmentUrl);
	}
	
	/**
	 * Begins a fresh count for the stored URL instead of continuing the old elapsed time.
	 */
	public void resume() {
		start(mCurrentSegmentUrl);
	}
	
	public void start(String segmentUrl){
		// onTick runs before the increment, so the first tick reports -50, the next 0, then 50,
		// 100 and so on.
		mElapsedTime = -1 * DEFAULT_TICK;
		mIsRunning = true;

		mFuture = mExecService.scheduleWithFixedDelay(new Runnable() {
	        public void run() {
	        	String url;
	        	url = mParentVideoPlayerView.getCurrentSegmentUrl();
	        	
	        	// An empty URL from the view is ignored. A different URL, compared
	        	// case-insensitively, resets the elapsed time and schedules a new task for it.
	        	if(!url.equals("") && !url.equalsIgnoreCase(mCurrentSegmentUrl)){
	        		mCurrentSegmentUrl = url;
	        		
	        		cancel();
	        		restart(url);
	        	}
	        	if(mParentVideoPlayerView.isPlaying() && !mParentVideoPlayerView.isSeeking()) {
		        	onTick();
					mElapsedTime += mInterval;
	        	
		        	// Skipped while mDuration is INFINITY (-1), so onFinish is reached only with a
		        	// positive duration.
		        	if(mDuration > 0) {
		        		if(mElapsedTime >= mDuration) {
		        			onFinish();
		        			mFuture.cancel(false);
		        		}
		        	}
	        	}
	        }
	      }, 0, mInterval, TimeUnit.MILLISECONDS);
	}
}
