/*
 * Forwards each acceptor callback to a target as a Runnable. With no executor, the Runnable runs
 * on the caller's thread; otherwise it is handed to the executor.
 */
package rtmp;

import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;

/**
 * Dispatch onAudioData and etc. calls in a thread.
 */
public final class DispatchingAcceptor implements IMediaStreamAcceptor {

	private final ExecutorService executor;
	
	private final IMediaStreamAcceptor target;
	
	/**
	 * When hasSynchronized is false and an executor is given, it is passed through
	 * ExecutorUtils.wrap before use.
	 */
	public DispatchingAcceptor(IMediaStreamAcceptor target, ExecutorService executor, boolean hasSynchronized) {
		this.target = target;
		if (hasSynchronized) {
			this.executor = executor;
		} else {
			this.executor = executor==null ? null : ExecutorUtils.wrap(executor);
		}
	}

	/**
	 * Synchronized so that calls from several threads submit their tasks one at a time.
	 */
	private synchronized void dispatch(Runnable command) {
		if (this.executor==null) {
			command.run();
		} else {
			this.executor.execute(command);
		}
	}

	@Override public void onAudioData(final MediaData data) {
		dispatch(new Runnable() {
			@Override public void run() {
				target.onAudioData(data);
			}
		});
	}

	@Override public void onNotify(final Object data) {
		dispatch(new Runnable() {
			@Override public void run() {
				target.onNotify(data);
			}
		});
	}

	@Override public void onVideoData(final MediaData data) {
		dispatch(new Runnable() {
			@Override public void run() {
				target.onVideoData(data);
			}
		});
	}

	@Override public void release() {
		dispatch(new Runnable() {
			@Override public void run() {
				target.release();
				// The executor is shut down from inside the release task, after target.release.
				// Tasks submitted before that may still run, but later dispatch calls may be
				// rejected.
				if (executor != null) {
					executor.shutdown();
				}
			}
		});
	}

}
