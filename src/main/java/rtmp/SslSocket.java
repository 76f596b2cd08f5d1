package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Socket that runs the transport security layer over a plain socket by driving an {@link SSLEngine}.
 */
public final class SslSocket extends Socket {
	
	/** Instead of creating new ByteBuffers from a byte[0] */
	private static final ByteBuffer emptyBuffer = ByteBuffer.wrap(new byte[0]);
	
	/**
	 * Null for client mode: the socket itself (via super) is the transport after connect();
	 * otherwise the given socket carries the bytes.
	 */
	private final Socket socket;
	private final SSLEngine engine;
	private final TrafficCounter stats;
	
	/** How many seconds to wait for incoming or outcoming packets during handshake. Default is 10 */
	private int handshakeTimeoutSeconds = 10;
	
	/** Buffers for decrypted input and to-be-encrypted output */
	private byte[] inBuffer, outBuffer;
	
	private SslInputStream input;
	private SslOutputStream output;
	
	/**
	 * Server mode.
	 * Connects and performs the handshake on the given socket.
	 */
	public SslSocket(Socket closedSocket, SSLEngine engine) throws IOException {
		this.socket = closedSocket;
		this.engine = engine;
		this.engine.setUseClientMode(false); // server mode
		this.stats = new TrafficCounter();
		this.inBuffer = new byte[128 * 1024];
		this.outBuffer = new byte[128 * 1024];
		connect(null);
	}
	
	/**
	 * Client mode.
	 * Must call connect() to actually connect and perform the handshake.
	 */
	public SslSocket(SSLEngine engine, TrafficCounter stats) {
		// 128 KiB each for decrypted input and pending plaintext output; these arrays also serve
		// as scratch space during the handshake.
		this(engine, stats, new byte[128 * 1024], new byte[128 * 1024]);
	}
	
	/**
	 * Client mode.
	 * Must call connect() to actually connect and perform the handshake.
	 */
	public SslSocket(SSLEngine engine, TrafficCounter stats, byte[] inBuffer, byte[] outBuffer) {
		this.socket = null; // real socket not yet created
		this.engine = engine;
		this.engine.setUseClientMode(true); // client mode
		this.stats = stats;
		this.inBuffer = inBuffer;
		this.outBuffer = outBuffer;
	}
	
	/**
	 * Drives the engine by polling: each round handles the current handshake status, then sleeps
	 * 10 ms. Throws once the tries run out before the engine reports FINISHED or NOT_HANDSHAKING.
	 * Returns the count of bytes read past the handshake, moved to the start of inData.
	 */
	public static int handshake(
		InputStream socketIn, OutputStream socketOut,
		SSLEngine engine,
		TrafficCounter stats,
		byte[] inData, byte[] outData, int handshakeTimeoutMillis
	) throws Exception {
		// poll the handshake status every 10 milliseconds
		engine.beginHandshake();
		// One try per 10 ms sleep, e.g. 10000 ms gives 1000 tries. A timeout below 10 ms gives
		// zero tries and an immediate timeout.
		int inOffset = 0, inAvailable = 0, tries = handshakeTimeoutMillis / 10; // 100 tries per second
		while (tries > 0) {
			switch (engine.getHandshakeStatus()) {
			case NOT_HANDSHAKING:
			case FINISHED:
				System.arraycopy(inData, inOffset, inData, 0, inAvailable);
				return inAvailable;
			case NEED_TASK: // run delegated tasks here
				Runnable task = engine.getDelegatedTask();
				if (task != null) {
					task.run();
				}
				break;
			case NEED_UNWRAP:
				// read pending data into the buffer
				int available = socketIn.available();
				if (available > 0) {
					// Only bytes already buffered are read, so this never blocks. The read appends
					// after the bytes still waiting to be unwrapped.
					int read = socketIn.read(inData, inOffset + inAvailable, available);
					inAvailable += read;
				}
				// process the fully received handshake records
				while (inAvailable > 0) {
					SSLEngineResult result = engine.unwrap(
						ByteBuffer.wrap(inData, inOffset, inAvailable),
						ByteBuffer.wrap(outData)
					);
					int consumed = result.bytesConsumed();
					// Nothing consumed means only part of a record has arrived; keep the bytes and
					// retry after more arrive.
					if (consumed == 0) {
						break;
					}
					inOffset += consumed;
					inAvailable -= consumed;
					stats.addReadProgress(consumed);
					// Records after the engine's last handshake message are left for the input stream.
					if (result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
						break;
					}
				}
				break;
			case NEED_WRAP:
				// During the handshake wrap produces protocol records only, so no application
				// bytes are supplied.
				SSLEngineResult result = engine.wrap(emptyBuffer, ByteBuffer.wrap(outData));
				// send all wrapped data
				int produced = result.bytesProduced();
				// Every wrapped byte goes out and is flushed at once, because the peer must
				// receive it before it can answer.
				socketOut.write(outData, 0, produced);
				socketOut.flush();
				stats.addWriteProgress(produced);
				break;
			default: break;
			}
			// The sleep runs after every status, including right after progress. This bounds the
			// handshake to the try count times 10 ms plus processing time.
			Thread.sleep(10);
			tries--;
		}
		throw new Exception("Timeout exception");
	}
	
	@Override public synchronized void close() throws IOException {
		super.close();
		if (socket != null) {
			socket.close();
		}
	}
	
	@Override public void connect(SocketAddress endpoint) throws IOException {
		InputStream socketIn;
		OutputStream socketOut;
		if (socket == null) {
			// Client mode: connect the underlying plain socket first, then run the handshake on
			// its streams.
			super.connect(endpoint);
			socketIn = super.getInputStream();
			socketOut = super.getOutputStream();
		} else {
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
		}
		
		int left;
		try {
			// Seconds are converted to the milliseconds the handshake expects, e.g. 10 gives
			// 10000.
			left = handshake(socketIn, socketOut, engine, stats, inBuffer, outBuffer, handshakeTimeoutSeconds * 1000);
		} catch (Exception e) {
			throw new IOException("SSL handshake exception: "+e.getMessage());
		}
		// The streams exist only after a successful handshake; before that, the getters return
		// null.
		input = new SslInputStream(socketIn, inBuffer);
		output = new SslOutputStream(socketOut, outBuffer);
		// Bytes that came with the handshake's last messages are the input's first raw bytes.
		System.arraycopy(inBuffer, 0, input.rawBuffer, 0, left);
		input.rawCount = left;
	}
	
	@Override public InetAddress getInetAddress() {
		return socket == null ? super.getInetAddress() : socket.getInetAddress();
	}
	
	@Override public InputStream getInputStream() throws IOException {
		return input;
	}
	
	@Override public OutputStream getOutputStream() throws IOException {
		return output;
	}
	
	
	/**
	 * SSLEngine class does not control a Socket very well.<br>
	 * It must be polled by looping the unwrap(inboundByteBuffer, actualFullBuffer).
	 * This class polls the engine every time when available() is called.<br>
	 * The decrypted data is kept in {@link SslSocket#inBuffer}.
	 */
	class SslInputStream extends InputStream {
		
		/** Encrypted data read from the socket, waiting for SSLEngine.unwrap() */
		private byte[] rawBuffer = new byte[32 * 1024];
		
		/** Offset of pending encrypted bytes */
		private int rawOffset = 0;
		
		/** Count of pending encrypted bytes */
		private int rawCount = 0;
		
		/** Unencrypted incoming data in this buffer */
		private byte[] appBuffer;
		
		/** Offset of (readable) byte[] */
		private int appOffset;
		
		/** Length of (readable) byte[] */
		private int appCount;
		
		/** Raw encrypted data source */
		private final InputStream transport;
		
		public SslInputStream(InputStream transport, byte[] buffer) { this.transport = transport;
			this.appBuffer = buffer;
			this.appOffset = 0;
			this.appCount = 0;
		}
		
		/**
		 * Read available bytes from the Socket to the rawBuffer,
		 * polling SSLEngine, then return the available unsecured (ready-to-use) bytes.
		 */
		public int available() throws IOException {
			int avail = transport.available();
			if (avail > 0) {
				int writablePos = rawOffset + rawCount;
				// The read is capped by the free tail of rawBuffer, so a full buffer reads nothing
				// until space frees up.
				int avail2 = rawBuffer.length - writablePos;
				int read = transport.read(
					rawBuffer, writablePos,
					Math.min(avail, avail2)
				);
				rawCount += read;
			}
			if (rawCount > 0) {
				// Unwrap every complete record in the raw buffer, appending the plaintext after
				// the bytes not yet read.
				while (rawCount > 0) { // try to process everything possible
					SSLEngineResult result = engine.unwrap(
						ByteBuffer.wrap(rawBuffer, rawOffset, rawCount),
						ByteBuffer.wrap(appBuffer, appOffset+appCount, appBuffer.length-(appOffset+appCount))
					);
					int consumed = result.bytesConsumed();
					if (consumed == 0) {
						break;
					}
					// increment offsets
					rawOffset += consumed;
					rawCount -= consumed;
					appCount += result.bytesProduced();
					stats.addReadProgress(consumed);
				}
				// A leftover part record is moved to index 0, so the rest of it always has room.
				// Example with 32768 bytes: offset 16000 and count 16768 moves 16768 bytes.
				if (rawCount == 0) {
					rawOffset = 0;
				} else if (rawOffset > 0) {
					// copy remaining chars to the left
					System.arraycopy(rawBuffer, rawOffset, rawBuffer, 0, rawCount);
					rawOffset = 0; // reset offset to begin
				}
			}
			// This is the count of decrypted bytes, not the count of socket bytes.
			return appCount;
		}
		
		/**
		 * Waits, as a socket stream does, until decrypted bytes are there: it reads one more raw byte
		 * while none are. Returns false at the end of the stream.
		 */
		private boolean await() throws IOException {
			while (available() == 0) {
				int b = transport.read();
				if (b < 0) {
					return false;
				}
				rawBuffer[rawOffset + rawCount++] = (byte) b;
			}
			return true;
		}
		
		/**
		 * Returns the next decrypted byte, waiting for one.
		 */
		public int read() throws IOException {
			if (!await()) {
				return -1;
			}
			int c = (int) (appBuffer[appOffset] & 0xFF);
			// When the last byte is taken, both indexes reset to 0, so the next unwrap fills from
			// the start of appBuffer.
			if (appCount == 1) {
				appCount = appOffset = 0;
			} else { // still has bytes available
				appOffset += 1;
				appCount -= 1;
			}
			return c;
		}
		
		/**
		 * Copies decrypted bytes, waiting for some when none are there.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (!await()) {
				return -1;
			}
			// Example: 300 pending and len 100 copies 100 bytes and leaves 200 at appOffset + 100.
			int part1len = Math.min(appCount, len);
			int part2len = appCount - part1len;
			System.arraycopy(appBuffer, appOffset, b, off, part1len);
			if (part2len == 0) {
				appOffset = appCount = 0;
			} else {
				appOffset += part1len;
				appCount = part2len;
			}
			return part1len;
		}
		
	}
	
	
	/**
	 * Collects written bytes and encrypts them on flush().
	 */
	class SslOutputStream extends OutputStream {
		
		/** Encrypted data goes to this array. */
		private byte[] netBuffer = new byte[32 * 1024];
		
		/** Buffer for single-byte writes. */
		private byte[] singleByte = new byte[1];
		
		/** To-be-encrypted data goes to this array */
		private byte[] appBuffer;
		
		/** Offset of (readable) byte[] */
		private int appOffset;
		
		/** Length of (readable) byte[] */
		private int appCount;
		
		/** The OutputStream to the Socket */
		private final OutputStream transport;
		
		public SslOutputStream(OutputStream transport, byte[] buffer) {
			this.transport = transport;
			this.appBuffer = buffer;
			this.appOffset = 0;
			this.appCount = 0;
		}
		
		/**
		 * Encrypt pending data bytes and send them to the Socket.
		 */
		@Override public void flush() throws IOException {
			if (appCount > 0) {
				ByteBuffer netBufSource = ByteBuffer.wrap(netBuffer);
				while (appCount > 0) {
					// wrap into the start of the buffer each time
					netBufSource.clear();
					SSLEngineResult result = engine.wrap(
						ByteBuffer.wrap(appBuffer, appOffset, appCount),
						netBufSource
					);
					int consumed = result.bytesConsumed();
					// If the engine consumes nothing, the loop stops and the remaining bytes stay
					// pending for the next flush.
					if (consumed == 0) break;
					int produced = result.bytesProduced();
					transport.write(netBuffer, 0, produced);
					transport.flush();
					
					appOffset += consumed;
					appCount -= consumed;
					stats.addWriteProgress(produced);
				}
				if (appCount == 0) {
					appOffset = 0;
				}
			}
			transport.flush();
		}
		
		@Override public void write(int b) throws IOException {
			singleByte[0] = (byte) b;
			write(singleByte, 0, 1);
		}
		
		@Override public void write(byte[] b, int off, int len) throws IOException {
			// Grows to twice the needed size, e.g. 100 pending plus 200 new on a 256-byte array
			// gives a 600-byte array.
			if (appCount + len >= appBuffer.length) { // alloc new
				byte[] newContent = new byte[(appCount + len) * 2];
				System.arraycopy(appBuffer, appOffset, newContent, 0, appCount);
				// set the new content in use
				appBuffer = newContent;
				appOffset = 0; // must be zero because a new array
			} else if (appOffset + appCount + len >= appBuffer.length) { // no reallocation but no enough space in tail
				System.arraycopy(appBuffer, appOffset, appBuffer, 0, appCount);
				appOffset = 0;
			}
			// append new bytes to the end
			System.arraycopy(b, off, appBuffer, appOffset+appCount, len);
			appCount += len;
		}
		
	}
	
}
