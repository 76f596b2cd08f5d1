/*
 * Holds one media payload split across several ByteArray chunks and serves it as if it were one
 * contiguous block. The tag byte is given or taken from the first chunk. read() streams the chunks
 * in order, and size() sums their lengths. write copies any byte range, even one that spans chunk
 * borders.
 */
package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChunkedMediaData extends MediaData {
	
	private static final long serialVersionUID3 = 1;

	public final int tagType;
	@Override public int tag() {
		return this.tagType;
	}

	public final ByteArray[] chunks;
	
	/**
	 * @param tagType the first byte in the media payload
	 * @param chunks ByteArray[]: the first element for {@link #tag()}
	 */
	public ChunkedMediaData(int msgTag, long timestamp, int tagType, ByteArray[] chunks) {
		super(msgTag, timestamp);
		this.tagType = tagType;
		this.chunks = chunks;
	}
	
	public ChunkedMediaData(int msgTag, long timestamp, ByteArray[] chunks) {
		// The first chunk must hold at least one byte; masking with 0xFF turns that signed byte
		// into a tag from 0 to 255.
		this(msgTag, timestamp, chunks[0].array[chunks[0].offset] & 0xFF, chunks);
	}

	@Override public InputStream read() throws IOException {
		return new ChunkInputStream(chunks);
	}

	@Override public int size() {
		return (int) ByteUtils.totalLength(chunks);
	}

	/** Always reports {@code length} as written. */
	@Override public int write(OutputStream os, int offset, int length) throws IOException {
		int written = 0, totalWritten = 0;
		for (final ByteArray b : this.chunks) {
			if (written >= offset) {
				// write whole chunk
				final int wantToWrite = Math.min(b.length, length - totalWritten);
				os.write(b.array, b.offset, wantToWrite);
				totalWritten += wantToWrite;
				if (totalWritten == length) {
					break;
				}
			} else {
				// This counts the bytes of this chunk that lie at or past offset. With chunk
				// lengths 4 and 4, offset 6 and length 2, the first chunk gives -2 and is skipped
				// (written becomes 4). The second gives 2, so 2 bytes are written from index 2 of
				// that chunk. Once a chunk is partly written, written is set to offset so later
				// chunks go whole.
				final int wantToWrite = b.length + written - offset;
				if (wantToWrite <= 0) {
					// skip
					written += b.length;
				} else {
					// write part of chunk
					final int wantToWrite2 = Math.min(wantToWrite, length - totalWritten);
					os.write(b.array, b.offset+offset-written, wantToWrite2);
					totalWritten += wantToWrite2;
					if (totalWritten == length) {
						break;
					}
					written = offset;
				}
			}
		}
		return length;
	}
	
}
