package com.akamai.media.decoder;

/**
 * A MediaEngine worker: decodes the buffers of its type, run by the engine on its own thread.
 */
public interface IMediaEngineWorker {
	int getBufferType();

	boolean isMaster();

	void setMaster(boolean isMaster);

	void doWork(int mediaPlayerState) throws Exception;

	BufferManager getBufferManager();

	void reset();

	MediaBuffer getCurrentBuffer();

	boolean isRebuffering();

	boolean isFinished();
}
