/*
 * Runs a worker thread that takes media segments from a SegmentsDownloader, downloads them with an
 * HttpDownloader, decrypts them with AES-CBC when they carry key info, and passes them to the
 * downloader's MemoryBufferProcessor. The run loop only fetches while the processor's queue is
 * below a cap or processing is forced. Each segment goes through a retry loop, then the cancel,
 * failover, failure, decryption and processing steps in that order. stopThread and
 * cancelCurrentDownload are called from other threads and act through the volatile stop flag and
 * the loader's cancel flag, which run checks after every download attempt.
 */
package com.akamai.media.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.utils.LogManager;

import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SegmentProcessingThread extends Thread  {
	private SegmentsDownloader mSegmentsDownloader;
	private long mNumberOfBytesDownloaded;
	private HttpDownloader mHttpLoader;
	private volatile boolean mStop;
	private static final String TAG = "Android SDK HW - SegmentProcessingThread";
	/**
	 * Attempts per segment; when the last response code is 0 the counter wraps back to 0 at this
	 * value, so those retries continue until a stop or cancel.
	 */
	private final int MAX_DOWNLOAD_RETRIES = 40;
	/**
	 * Fetch cap on queued buffers; it drops to 2 once the loader reports an out-of-memory
	 * condition.
	 */
	private final int MAX_SEGMENTS_IN_QUEUE = 4;
	private String NETSESSION_URL_FORMAT = "http://127.0.0.1:9421/api?function=serveFile&url=%s";
	/**
	 * Set back to true at the start of each run; cleared after the first failed attempt in mode 1,
	 * so later segments in that run use the plain URL.
	 */
	private boolean mNetsessionInterfaceWorking = true;

	static {
		// On x86 devices with SDK 14 to 20, the provider is inserted at position 1, so the later
		// Cipher.getInstance call resolves AES through it before any other provider.
		if (Build.CPU_ABI.startsWith("x86")
				&& android.os.Build.VERSION.SDK_INT >= 14
				&& android.os.Build.VERSION.SDK_INT <= 20)
		{
			Log.d(TAG, "Enabling Spongycastle libs");
			Security
					.insertProviderAt(
							new BouncyCastleProvider(),
							1);
		}
	}

	/**
	 * Constructor. These threads are used to download segments and prepare them to be put on a
	 * queue and processed.
	 *
	 * @param segmentsDownloader
	 *            Object that implements the SegmentsDownloader interface
	 */
	public SegmentProcessingThread(SegmentsDownloader segmentsDownloader) {
		super();
		mSegmentsDownloader = segmentsDownloader;
		mHttpLoader = new HttpDownloader();
	}

	/**
	 * Stop this thread. Stop any pending download but does not call join
	 */
	public void stopThread() {
		mStop = true;

		// The cancel runs on a new thread, so stopThread returns without waiting for it.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mHttpLoader.cancelDownload();
			}
		});
		t.start();
	}

	/**
	 * Get the number of bytes downloaded by this thread since the last start
	 * @return number of bytes downloaded
	 */
	public long getNumberOfBytesDownloaded() {
		return mNumberOfBytesDownloaded;
	}

	/**
	 * Clears the cancel download flag of the HTTP loader
	 */
	public void resetCancelDownload() {
		mHttpLoader.resetCancelDownload();
	}

	@Override
	public void run() {
		super.run();

		LogManager.log(TAG, "Running Segment Processing Thread: " + mStop);

		// The byte count and proxy state cover only the current run.
		mNumberOfBytesDownloaded = 0;
		mNetsessionInterfaceWorking = true;

		MemoryBufferProcessor mbp = mSegmentsDownloader.getBufferProcessor();

		// Declared outside the loop so a failover detected in the retry loop survives until the
		// failover step handles it and clears it.
		boolean isFailoverRequest = false;
		loop: while (!mStop) {
			try {

				// Parsed as hasNext && (queue < cap || forced): with 4 buffers queued and no
				// forcing, nothing is fetched and the thread sleeps 200 ms.
				if (mSegmentsDownloader.hasNextMediaSegment() &&
						(mbp.getBuffersInQueue() < (mHttpLoader.isOutOfMemoryRaised() ? MAX_SEGMENTS_IN_QUEUE/2 : MAX_SEGMENTS_IN_QUEUE) ||
								mbp.forceBufferProcessing())) {
					MediaSegmentsInfo msi = mSegmentsDownloader.getNextMediaSegment();

					// A null segment only causes a pause; the msi != null check below then skips
					// to the next iteration.
					if (msi == null) {
						sleep(200);
					}

					if (msi != null) {

						int netsessionMode = mSegmentsDownloader.getBufferProcessor().
								getNetsessionMode();

						mHttpLoader.setCookies(mSegmentsDownloader.getCookies());

						// Mode 2 always wraps the segment URL in the local proxy format; mode 1
						// wraps it only until a download through the proxy fails.
						String urlToUse = (netsessionMode == 2 ||
								(netsessionMode == 1 &&
										mNetsessionInterfaceWorking)) ?
								String.format(NETSESSION_URL_FORMAT, msi.getUrl()) : msi.getUrl();

						byte[] tsFile = null;

						int numTries = 0;
						boolean shouldDownloadFailed = false;
						while (numTries < MAX_DOWNLOAD_RETRIES && !mStop) {

							LogManager.log(TAG, "Downloading: " + urlToUse);

							tsFile = mHttpLoader.loadFile(urlToUse, msi.getRangeHeader(), false);
							if (mStop) {

								return;
							}

							if (tsFile != null) {
								// An empty body is treated as a failure and, like a 404, can
								// trigger failover.
								if (tsFile.length == 0) {
									LogManager.error(TAG, "Segment data size is 0");
									tsFile = null;
									shouldDownloadFailed = true;
								} else {
									shouldDownloadFailed = false;
								}
							}

							// Cancellation is checked before success, so a canceled download is
							// abandoned even if some data came back.
							if (mHttpLoader.getDownloadCanceled()) {
								LogManager.log(TAG, "Download canceled (" + urlToUse + "). Going to " +
														"next segment");
                                break;
							} else if (tsFile != null) {
								break;
							}

							numTries++;

							LogManager.error(TAG, "Failed to load media segment: " +
									msi.getUrlKey() +
									" (" + urlToUse + "). Number of retries: " + numTries +
									". Last HTTP code: " + mHttpLoader.getLastHttpResponseCode());

							if (netsessionMode == 1 &&
									mNetsessionInterfaceWorking) {
								LogManager.log(TAG, "There was an error while using the netsession " +
										"interface");
								mNetsessionInterfaceWorking = false;
								urlToUse = msi.getUrl();
							}

							// Example: with response code 0 on every attempt, numTries goes 1..40,
							// resets to 0, and the loop keeps going.
							if (mHttpLoader.getLastHttpResponseCode() == 0) {
								// no HTTP response code: keep retrying without limit

								if (numTries == MAX_DOWNLOAD_RETRIES) {
									numTries = 0;
								}
							} else if ((mHttpLoader.getLastHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND
									|| shouldDownloadFailed) && mSegmentsDownloader.isFailoverAvailable()) {
								// in failover situations, the player should
								// wait here for 20 retries before switching
								if (numTries == 20) {
									isFailoverRequest = true;
									break;
								}
							}

							sleep(200);
						}

						if (mStop) {
							return;
						}

						// Clears the cancel flag so the next segment's downloads are not treated
						// as canceled.
						if (mHttpLoader.getDownloadCanceled()) {
							mHttpLoader.resetCancelDownload();
							continue;
						}

						if (isFailoverRequest) {
							LogManager.log(TAG, "Primary/backup switch requested by thread processing " +
									"segments");
							mSegmentsDownloader.reportSegmentDownloadIssues();
							isFailoverRequest = false;

							// wait for 5 seconds (in intervals of 250 ms) and then continue
							int delayToSwitch = 0;
							while (delayToSwitch < 20 && !mStop) {
								sleep(250);
								delayToSwitch++;
							}
							continue loop;
						}

						// Reached after all retries fail; the thread ends only if the queue is
						// empty, otherwise it keeps playing from queued buffers and asks for a
						// segment again.
						if (tsFile == null) {

							LogManager.error(TAG, "Failed to load media segment: " + msi.getUrlKey());

							int buffersInQueue = mbp.getBuffersInQueue();

							if (buffersInQueue == 0) {
								LogManager.error(TAG, "No buffers in queue. Stopping...");
								mbp.setLastErrorCode(0,
										mHttpLoader.getLastHttpResponseCode());
								return;
							} else {

								LogManager.error(TAG, "There are " + buffersInQueue +
										" buffers in queue. Retrying...");
								continue;
							}
						}

						// Counts the downloaded size before decryption.
						mNumberOfBytesDownloaded += tsFile.length;

						if (msi.getKeyInfo() != null) {
							tsFile = decryptSegment(msi, tsFile);

							if (tsFile == null) {
								LogManager.error(TAG, "Failed to decrypt media segment: " +
										msi.getUrlKey());
								mbp.setLastErrorCode(0,
										mHttpLoader.getLastHttpResponseCode());
								return;
							}
						}

						// A cancel during decryption drops this segment instead of processing it.
						if (mHttpLoader.getDownloadCanceled()) {
							mHttpLoader.resetCancelDownload();
						} else {
							LogManager.log(TAG, "Processing... " + msi.getUrl());

							int newBandwidth = mbp.getBandwidth();

							// True only when the playlist is complete and no segment remains after
							// this one.
							boolean isLastSegmentInStream = mSegmentsDownloader.isPlaylistComplete()
									&& !mSegmentsDownloader.hasNextMediaSegment() ? true : false;

							if (isLastSegmentInStream) {
								LogManager.log(TAG, "Last segment of the stream");
							}

							// A false result from processBuffer ends the thread; on success the
							// after-seek flag is cleared so only the first segment after a seek
							// carries it.
							if (!mbp.processBuffer(msi.getUrlKey(), tsFile, newBandwidth,
									isLastSegmentInStream, msi.forceDiscontinuity(),
									msi.getPosition(), msi.getOffset(), msi.isSegmentAfterSeek())) {
								LogManager.log(TAG, "Returning...");
								return;
							} else {
								msi.setSegmentAfterSeek(false);
							}
						}
					}
				} else {
					sleep(200);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// Unexpected errors record an error code unless stopping, and the loop carries on
				// with the next segment.
				if (!mStop) {
					LogManager.error(TAG, "Unexpected exception");
					mbp.setLastErrorCode(0,
							mHttpLoader.getLastHttpResponseCode());
				}
			}
		}

		LogManager.log(TAG, "Segment Processing Returning");
	}

	/**
	 * Returns null on any crypto failure or out-of-memory error, and the caller then reports the
	 * error and ends the thread.
	 */
	private byte[] decryptSegment(MediaSegmentsInfo msi, byte[] tsFile) {

		KeyInfo ki = msi.getKeyInfo();

		byte[] iv = ki.getIV();

		// if the IV is not set, it should be the media sequence number
		if (iv == null) {
			iv = new byte[16];

			int mediaSeqNum = msi.getMediaSequence();

			// IV for media sequence number 2 looks like this (it's a byte array so each
			// element is 8 bits): 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,2
			iv[12] = (byte) (mediaSeqNum >>> 24);
			iv[13] = (byte) (mediaSeqNum >>> 16);
			iv[14] = (byte) (mediaSeqNum >>> 8);
			iv[15] = (byte) (mediaSeqNum);
		}

		try {
			// doFinal removes the PKCS7 padding, so the returned array can be shorter than the
			// input.
			Cipher c = Cipher.getInstance("AES/CBC/PKCS7PADDING");

			SecretKeySpec sks = new SecretKeySpec(ki.getKeyData(), "AES");

			IvParameterSpec ivs = new IvParameterSpec(iv);

			c.init(Cipher.DECRYPT_MODE, sks, ivs);

			return c.doFinal(tsFile);
		} catch (NoSuchPaddingException e) {
			LogManager.error(TAG, e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			LogManager.error(TAG, e.getLocalizedMessage());
		} catch (InvalidKeyException e) {
			LogManager.error(TAG, e.getLocalizedMessage());
		} catch (InvalidAlgorithmParameterException e) {
			LogManager.error(TAG, e.getLocalizedMessage());
		} catch (BadPaddingException e) {
			LogManager.error(TAG, e.getLocalizedMessage());
		} catch (IllegalBlockSizeException e) {
			LogManager.error(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogManager.error(TAG, e.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Reports the bandwidth measured by this thread's HttpDownloader.
	 */
	public int getClientBandwidth() {
		return mHttpLoader.getBandwidth();
	}

	/**
	 * Unlike stopThread, this cancels only the current download and leaves the stop flag
	 * untouched, so run treats it as a canceled segment and moves on.
	 */
	public void cancelCurrentDownload() {
		mHttpLoader.cancelDownload();
	}
}
