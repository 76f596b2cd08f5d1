/*
 * Plays media by running one audio worker and, when a surface is supplied, one video worker, each
 * on its own thread that keeps calling doWork with the shared play/pause state until stopped or
 * finished. Incoming buffers are routed to workers by buffer type. Workers report buffering and
 * end of playback back through this engine. The engine counts those reports under a lock and
 * forwards them to the parent only when the worker counts line up. The worker flagged as master
 * answers buffer-count and segment-URL queries.
 */
package com.akamai.media.decoder;

import android.util.Log;
import android.view.Surface;

import com.akamai.media.MediaCodecHelper;

import java.util.ArrayList;

public class MediaEngine
{
	private String TAG = "MediaEngine";

	public static int MEDIA_STATE_PLAYING = 1;
	public static int MEDIA_STATE_PAUSED = 0;

	public long masterSampleTime = 0;
	public long masterSampleTimestamp = 0;

	public boolean masterIsDown = false;
	public boolean masterIsReady = false;

	public Surface surface = null;

	private MediaCodecHelper _parent;
	private ArrayList<IMediaEngineWorker> _workers;

	private Object lock = new Object();
	private boolean _stop = false;
	private int _state = MEDIA_STATE_PAUSED;
	private int _rebufferWorkerCount = 0;	
	private int _finishedWorkerCount = 0;

	public MediaEngine(MediaCodecHelper parent, Surface engineSurface)
	{
		_parent = parent;
		_workers = new ArrayList<IMediaEngineWorker>();

		// The audio worker is always added, so the worker count is 1 without a surface and 2 with
		// one; the buffering and finish counters compare against that size.
		_workers.add(new MediaEngineAudioWorker(this,true));

		if (engineSurface != null)
		{
			surface = engineSurface;
			_workers.add(new MediaEngineVideoWorker(this,false,surface));
		}
	}

	public void start()
	{
		for (final IMediaEngineWorker worker : _workers)
		{
			// One unnamed thread per worker; no reference to it is kept, and it ends when its loop
			// exits.
			new Thread() 
			{
				public void run()
				{
					if (worker instanceof MediaEngineVideoWorker)
					{
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
					}
					else if (worker instanceof MediaEngineAudioWorker)
					{
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					}

					while (!_stop && !worker.isFinished())
					{
						try
						{
							// While paused the loop sleeps 10 ms per pass but still calls doWork,
							// passing the paused state.
							if (_state == MEDIA_STATE_PAUSED)
								Thread.sleep(10);

							worker.doWork(_state);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// Setting the shared _stop also makes every other worker loop exit at
							// its next check.
							_stop = true;
							_parent.onError();
							return;
						}
					}

					// Need to reset if we didn't finish naturally
					if (!worker.isFinished())
					{
						// Reached when the loop ended through _stop rather than the worker
						// finishing, so the worker is reset and any master role is dropped and
						// flagged as down.
						_state = MEDIA_STATE_PAUSED;
						worker.reset();
						if (worker.isMaster())
						{
							worker.setMaster(false);
							masterIsDown = true;
							masterIsReady = false;
						}
					}
				}
			}.start();
		}
	}

	public void enqueueBuffer(MediaBuffer buffer)
	{
		Log.d(TAG,"New buffer enqueued");

		for (IMediaEngineWorker worker : _workers)
		{
			// An AUDIO_VIDEO buffer matches both the audio and the video branch, so it is queued
			// to both workers.
			if (worker.getBufferType() == MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO &&
					(buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO ||
					buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO))
				worker.getBufferManager().enqueueBuffer(buffer);
			else if (worker.getBufferType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO &&
					(buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO ||
					buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO))
				worker.getBufferManager().enqueueBuffer(buffer);
			else if (worker.getBufferType() == MediaBuffer.MEDIA_BUFFER_TYPE_DATA &&
					(buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_DATA))
				worker.getBufferManager().enqueueBuffer(buffer);
		}
	}

	public int getBufferCount()
	{
		// Only check the master
		for (IMediaEngineWorker worker : _workers)
		{
			if (worker.isMaster())
				return worker.getBufferManager().getBufferCount();
		}

		// With no master worker this returns Integer.MAX_VALUE rather than 0.
		return Integer.MAX_VALUE;
	}

	public void clearBuffers()
	{
		for (IMediaEngineWorker worker : _workers)
			worker.reset();
	}

	public String getCurrentSegmentURL()
	{
		for (IMediaEngineWorker worker : _workers)
		{
			if (worker.isMaster())
			{
				MediaBuffer buffer = worker.getCurrentBuffer();
				
				if (buffer != null)
					return buffer.getSegmentUrl();
			}
		}

		return null;
	}

	public int getMediaState() { return _state; }
	public void setMediaState(int state) { _state = state; }
	public boolean isRebuffering() { return _rebufferWorkerCount > 0; }

	public void terminate()
	{
		Log.d(TAG,"Terminate");

		// Worker threads see _stop only at their next loop check.
		masterSampleTime = 0;
		_rebufferWorkerCount = 0;
		_finishedWorkerCount = 0;
		_stop = true;
	}

	public int onVideoPropertiesChange(int width,int height,int frameRate,int bitrateIndex)
	{
		Log.d(TAG,"onVideoPropertiesChange");

		return _parent.onVideoPropertiesChange(width, height, frameRate, bitrateIndex);
	}

	public int onAudioPropertiesChange(int channelCount, int sampleRate,int bitRate)
	{
		Log.d(TAG,"onAudioPropertiesChange");

		return _parent.onAudioPropertiesChange(channelCount, sampleRate, bitRate);
	}

	public int onStartBuffering()
	{
		synchronized (lock)
		{
			_rebufferWorkerCount++;

			// With two workers, the first call raises the count to 1 and returns 0. The second
			// raises it to 2 and notifies the parent.
			if (_rebufferWorkerCount == _workers.size())
			{
				Log.d(TAG,"onStartBuffering");
				return _parent.onStartBuffering();
			}
			else
				return 0;
		}
	}

	public int onEndBuffering()
	{
		synchronized (lock)
		{
			// With two workers buffering, the first end drops the count to 1 and returns 0. The
			// next end reaches 0 and notifies the parent.
			_rebufferWorkerCount--;

			if (_rebufferWorkerCount == 0)
			{
				Log.d(TAG,"onEndBuffering");
				return _parent.onEndBuffering();
			}
			else
				return 0;
		}
	}

	public int onPlaybackFinished()
	{
		synchronized (lock)
		{
			_finishedWorkerCount++;

			if (_finishedWorkerCount == _workers.size())
			{
				// Resetting the counter lets a later round of finishes be reported again.
				_finishedWorkerCount = 0;

				Log.d(TAG,"onPlaybackFinished");
				return _parent.onPlaybackFinished();
			}
			else
				return 0;
		}
	}
}
