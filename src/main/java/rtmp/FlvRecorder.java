package rtmp;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Writes received media data to an FLV file, interleaving audio and video tags by timestamp.
 */
public final class FlvRecorder implements IMediaStreamAcceptor {

	private static final ErrorHandler NO_OP_LISTENER = new NullErrorHandler();
	
	private final String filePath;
	private final boolean append;
	private final int bufferSize;
	
	private final long audioOffset, videoOffset;
	private long firstTimestamp = -1,
		audioTimestamp = -1, videoTimestamp = -1;
	
	private OutputStream output = null;
	private ErrorHandler errorHandler = null;
	private LinkedList<QueuedTag> audioQueue = null, videoQueue = null;
	
	public FlvRecorder(String filePath, int bufferSize) throws Exception {
		this(filePath, false, bufferSize);
	}
	
	/**
	 * @param bufferSize byte count, no buffer if <=0
	 */
	public FlvRecorder(String filePath, boolean append, int bufferSize) throws Exception { this.filePath = filePath;
		this.append = append;
		this.bufferSize = bufferSize;
		this.errorHandler = NO_OP_LISTENER;
		if (!append) {
			this.audioOffset = this.videoOffset = 0;
		} else {
			// In append mode, new tags continue after the file's last timestamp plus 100 ms, e.g.
			// last 5000 gives 5100. A missing file or unreadable tail gives offset 0.
			long lastTimestamp = readLastTimestamp(filePath);
			if (lastTimestamp <= 0) {
				this.audioOffset = this.videoOffset = 0;
			} else {
				this.audioOffset = this.videoOffset = lastTimestamp + 100;
			}
		}
		this.audioQueue = new LinkedList<FlvRecorder.QueuedTag>();
		this.videoQueue = new LinkedList<FlvRecorder.QueuedTag>();
	}
	
	public FlvRecorder(File filePath, int bufferSize) throws Exception {
		this(filePath.getAbsolutePath(), false, bufferSize);
	}
	
	public FlvRecorder(File filePath, boolean append, int bufferSize) throws Exception {
		this(filePath.getAbsolutePath(), append, bufferSize);
	}
	
	private static long resolveTimestamp(long lastTimestamp, MediaData md) {
		// rtime is the time since the stream's previous packet, e.g. last 1000 with rtime 40 gives 1040.
		return lastTimestamp + md.rtime;
	}
	
	/**
	 * Get FLV file last timestamp.
	 * @return -1=error or not exists
	 */
	private static long readLastTimestamp(final String filePath) {
		SeekableInputStream seekable = null;
		try {
			seekable = new FileSeekableStream(filePath);
			// try to the last tag footer
			int fileSize = seekable.available();
			// The last 4 bytes hold the previous-tag-size, which excludes those 4 bytes.
			seekable.seek(fileSize-4); // the last four bytes hold the size of the last tag
			int lastTagBytes = DataCodec.readInt32Be(seekable);
			// Seeking back by that size lands 4 bytes into the last tag, right on its timestamp
			// field.
			seekable.seek(fileSize - lastTagBytes);
			// lower three bytes plus the upper one byte
			long timestamp = DataCodec.readUint24Be(seekable) + ((long) seekable.read(/* timestamp extension */) << 24);
			return timestamp;
		} catch(Exception ex) {
			return -1;
		} finally {
			if (seekable != null) {
				try {
					seekable.close();
				} catch(Exception ex) {
					// ignore
				}
			}
		}
	}
	
	private QueuedTag pollQueue(LinkedList<QueuedTag> queue) {
		return queue.isEmpty() ? null : queue.removeFirst();
	}
	
	/**
	 * A limit of 0 means drain: with one queue empty, everything in the other is written. With a
	 * nonzero limit, a short queue waits, and a long one (8 video or 16 audio) is half written.
	 */
	private void writeQueued(int maxAudioQueueLength, int maxVideoQueueLength) {
		int audioQueueLength = audioQueue.size();
		int videoQueueLength = videoQueue.size();
		if (audioQueueLength == 0) {
			if (maxVideoQueueLength != 0) {
				// with a limit, write only half of a long queue
				if (videoQueueLength >= 8) {
					videoQueueLength = videoQueueLength / 2;
				} else {
					videoQueueLength = 0;
				}
			}
			for (int i=0; i<videoQueueLength; ++i) {
				writeTag(pollQueue(videoQueue));
			}
		} else if (videoQueueLength == 0) {
			if (maxAudioQueueLength != 0) {
				// with a limit, write only half of a long queue
				if (audioQueueLength >= 16) {
					audioQueueLength = audioQueueLength / 2;
				} else {
					audioQueueLength = 0;
				}
			}
			for (int i=0; i<audioQueueLength; ++i) {
				writeTag(pollQueue(audioQueue));
			}
		} else {
			// have both audio and video queues
			while (audioQueue.size() > maxAudioQueueLength && videoQueue.size() > maxVideoQueueLength) {
				final QueuedTag audioTag = audioQueue.getFirst();
				final QueuedTag videoTag = videoQueue.getFirst();
				if (videoTag.timestamp <= audioTag.timestamp) {
					writeTag(pollQueue(videoQueue));
				} else {
					writeTag(pollQueue(audioQueue));
				}
			}
		}
	}
	
	private void writeTag(QueuedTag tag) {
		try {
			OutputStream output = openOutput();
			switch (tag.tagType) {
			case Flv.Tag.TYPE_AUDIO:
			case Flv.Tag.TYPE_VIDEO:
				// before
				MediaData md = (MediaData) tag.payload;
				final int mdSize = md.size();
				Flv.writeTagHeader(output, tag.tagType, tag.timestamp, mdSize);
				// body
				md.write(output, 0, mdSize);
				// after
				Flv.writeTagTrailer(output, mdSize);
				break;
			case Flv.Tag.TYPE_DATA:
				final CommandMessage cm = (CommandMessage) tag.payload;
				// write to a buffer at first
				final byte[] buffer = new byte[16 * 1024];
				final ByteArrayOutputStream bb = new ByteArrayOutputStream(buffer);
				RtmpCodec.writeAmf3Command(bb, cm, new ReferenceTables(), null);
				final int cmLength = bb.getWritten();
				// before
				Flv.writeTagHeader(output, tag.tagType, tag.timestamp, cmLength);
				// body
				output.write(buffer, 0, cmLength);
				// after
				Flv.writeTagTrailer(output, cmLength);
				break;
			}
		} catch (Exception e) {
			errorHandler.onError(e);
		}
	}

	/**
	 * Open output stream and write the header if neccessary.
	 */
	public final OutputStream openOutput() throws IOException {
		if (this.output != null) {
			return this.output;
		}
		// The header is written on first open, unless appending to a file that has one.
		final boolean hasHeader = append && new File(filePath).length() > 0;
		this.output = new FileOutputStream(filePath, append);
		this.output = bufferSize > 0 ? new BufferedOutputStream(this.output, bufferSize) : this.output;
		// the flv header
		if (!hasHeader) Flv.writeHeader(this.output, new Flv.Header(true, true));
		return this.output;
	}
	
	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler==null ? NO_OP_LISTENER : errorHandler;
	}

	@Override public void onAudioData(MediaData data) {
		if (data.size() <= 0) {
			return;
		}
		// The first packet of either stream sets the time origin. Each stream starts at minus that
		// origin, so its first resolved timestamp is near 0.
		if (firstTimestamp < 0) {
			firstTimestamp = data.rtime;
			audioTimestamp = -data.rtime;
		} else if (audioTimestamp < 0) {
			audioTimestamp = -firstTimestamp;
		}
		audioTimestamp = resolveTimestamp(audioTimestamp, data);
		this.audioQueue.add(new QueuedTag(
			Flv.Tag.TYPE_AUDIO, audioTimestamp + audioOffset, data
		));
		writeQueued(0, 0);
	}
	
	@Override public void onNotify(Object data) {
		// only command messages are written
		if (!(data instanceof CommandMessage)) {
			return;
		}
		// Goes into the audio queue if it is longer, otherwise into the video queue. It is stamped
		// with the latest timestamp seen so far.
		LinkedList<QueuedTag> queue = this.audioQueue.size() > this.videoQueue.size() ?
			this.audioQueue : this.videoQueue;
		queue.add(new QueuedTag(
			// notify event
			Flv.Tag.TYPE_DATA,
			// notify has no timestamp, put it at last; before any media (timestamps still -1) at 0
			Math.max(0, Math.max(audioOffset + audioTimestamp, videoOffset + videoTimestamp)),
			data
		));
		writeQueued(0, 0);
	}

	@Override public void onVideoData(MediaData data) {
		// Packets of 5 bytes or less are dropped.
		if (data.size() <= 5) {
			return;
		}
		if (firstTimestamp < 0) {
			firstTimestamp = data.rtime;
			videoTimestamp = -data.rtime;
		} else if (videoTimestamp < 0) {
			videoTimestamp = -firstTimestamp;
		}
		int tag = data.tag();
		int codecId = VideoTagInfo.codecId(tag);
		int frameType = VideoTagInfo.frameType(tag);
		// Frame types 5 and above are dropped.
		if (frameType >= 5) {
			return;
		}
		// drop AVC keyframes whose packet type byte is above 1
		if (codecId == 7/* AVC */ && frameType == 1/* keyframe */) {
			byte cont;
			if (data instanceof MediaDataByteArray) {
				final MediaDataByteArray mdba = (MediaDataByteArray) data;
				// The second payload byte, the one after the tag byte, is the AVC packet type;
				// values above 1 are dropped.
				cont = mdba.payload.array[mdba.payload.offset + 1/* first byte is the tag byte */];
			} else {
				cont = 0;
				try {
					final byte[] c = new byte[2];
					data.read().read(c);
					cont = c[1];
				} catch (IOException e) {
					// ignore
				}
			}
			final int frameTypeCont = cont & 0xFF;
			if (frameTypeCont > 1) {
				return;
			}
		}
		videoTimestamp = resolveTimestamp(videoTimestamp, data);
		this.videoQueue.add(new QueuedTag(
			Flv.Tag.TYPE_VIDEO, videoTimestamp + videoOffset, data
		));
		writeQueued(0, 0);
	}

	@Override public void release() {
		// Nothing was ever written, so there is nothing to flush and onWarning is not called.
		if (this.output == null) {
			return;
		}
		try {
			writeQueued(0, 0);
			this.output.flush();
			this.output.close();
			this.output = null;
		} catch (Exception e) {
			errorHandler.onError(e);
		} finally {
			// Runs whether or not the close failed.
			errorHandler.onWarning(filePath);
		}
	}

	final class QueuedTag {
		
		public final int tagType;
		public final long timestamp;
		public final Object payload;
		
		public QueuedTag(int tagType, long timestamp, Object payload) {
			super();
			this.tagType = tagType;
			this.timestamp = timestamp;
			this.payload = payload;
		}
		
	}
	
	public static interface ErrorHandler {
		
		public void onError(Exception exception);
		
		/** Called with the FLV file path when the recorder is released */
		public void onWarning(String filePath);
		
	}
	
	public static class NullErrorHandler implements ErrorHandler {

		@Override public void onError(Exception exception) {}

		@Override public void onWarning(String filePath) {}
		
	}
	
}
