package com.akamai.media.decoder;

import java.util.ArrayDeque;

/**
 * First-in first-out queue of MediaBuffers between the thread that downloads segments and a
 * MediaEngine worker thread.
 */
public class BufferManager {
	private final ArrayDeque<MediaBuffer> _buffers = new ArrayDeque<MediaBuffer>();

	public synchronized void enqueueBuffer(MediaBuffer buffer) {
		_buffers.addLast(buffer);
	}

	// Returns null when the queue is empty
	public synchronized MediaBuffer dequeueBuffer() {
		return _buffers.pollFirst();
	}

	public synchronized int getBufferCount() {
		return _buffers.size();
	}

	public synchronized void clearBuffers() {
		_buffers.clear();
	}
}
