/*
 * Fetches a URL over HttpURLConnection and returns the whole body as a byte array, or null on any
 * failure. loadFile records side results that callers read afterwards: the response code,
 * expiration, measured bandwidth, final URL and an out-of-memory flag. Cookies set with setCookies
 * go out on the next request. When loadFile is asked to save cookies, the table is replaced with
 * the response's Set-Cookie values. cancelDownload may be called from another thread; the read
 * loop checks the flag after each chunk, and the flag stays set until resetCancelDownload.
 */
package com.akamai.media.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class HttpDownloader {

	private final static int READ_TIMEOUT = 30000;
	private final static int CONNECT_TIMEOUT = 20000;
	
	private final static String TAG 			= "HttpDownloader";
	private final static int 	READ_BUFFER_SIZE = 4096;
	/**
	 * This is only the initial capacity of the ByteArrayBuffer (2 MiB); append grows it when a
	 * body is larger.
	 */
	private final static int 	STORE_BUFFER_SIZE = 1024 * 1024 * 2;

	HttpURLConnection mConnection = null;
	BufferedInputStream mInputStream = null;
	private long mExpiration = 0;
	private int mBandwidth = 0;
	private int mLastHttpResponseCode = 0;
	/**
	 * Once set, it makes every later loadFile return null after its first chunk, until
	 * resetCancelDownload clears it.
	 */
	private boolean mCancel = false;
	private Hashtable<String, String> mCookies = null;
	private String mReferer = "";
	private String mProcessedURL = null;
	private boolean mOutOfMemoryRaised = false;
	
	// download list of files
	public byte[] loadFile(String urlString, String range, boolean saveCookies) {
		
		URL url = null;
		String host = null;
		long currentTime = 0;

		// The response code keeps its previous value here, because it is only reset after the URL
		// has been parsed.
		if (urlString == null || urlString.length() == 0) {
			Log.e(TAG, "URL to download is null or empty");
			return null;
		}

		Log.d(TAG, "Downloading file: " + urlString.substring(urlString.lastIndexOf('/') + 1));

		StringBuilder sb = new StringBuilder (urlString);
		if (sb.charAt(0) == '"') {
			sb.deleteCharAt(0);
		}
		if (sb.charAt(sb.length() - 1) == '"') {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		urlString = sb.toString();
		
        try {
            url = new URL(urlString);

            // For a host Utils flags as non-standard, the URL is rewritten by Utils.setIPasHost
            // and the original host name is sent in the Host header.
            if (Utils.isNonStandardHost(url.getHost())) {
                host = url.getHost();
            	url = Utils.setIPasHost(url);
            }
        } catch (Exception e) {
        	Log.e(TAG, urlString + " " + e.getMessage());
            return null;
        }
        
		currentTime = System.currentTimeMillis();
		try {
			// Create connection
			mLastHttpResponseCode = 0;
			mConnection = (HttpURLConnection) url.openConnection();
		
			String userAgent = String.format("Android SDK HW (%s; %s; %s; %s)", "5.1.4", Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI); 
			
            if (host != null) {
                mConnection.setRequestProperty("Host", host);
            }
            
			mConnection.setRequestProperty("User-Agent", userAgent);
			if (mReferer.length() > 0) {
				mConnection.setRequestProperty("Referer", mReferer);
			}
			
			if (range != null) {
				mConnection.addRequestProperty("Range", range);
			}
			
			if (mCookies != null) {
				writeCookies(mConnection, mCookies);
			}
			
	        // Reading the expiration header makes the connection send the request, so the timing
	        // that started above includes connect time.
	        mExpiration = mConnection.getExpiration();
	        mLastHttpResponseCode = mConnection.getResponseCode();

	        // Client and server errors return null at once, keeping the status for
	        // getLastHttpResponseCode. The finally block still disconnects.
	        if(mLastHttpResponseCode >= 400 && mLastHttpResponseCode < 600) {
	        	Log.e(TAG, "Aborting download" + " [HTTP response code " + mLastHttpResponseCode + "] for " + urlString.substring(urlString.lastIndexOf('/') + 1));
	        	return null;
	        }

			// Create a buffered input stream for efficient reading
			mInputStream = new BufferedInputStream(mConnection.getInputStream(), READ_BUFFER_SIZE);

			byte[] byteChunk = new byte[READ_BUFFER_SIZE];
			ByteArrayBuffer storeBuffer = new ByteArrayBuffer (STORE_BUFFER_SIZE);
			
			int bytesRead;
			// A cancel is noticed only after a read returns, so at most one more chunk is read
			// after cancelDownload.
			while ((bytesRead = mInputStream.read(byteChunk)) != -1) {
				// User canceled
				if (mCancel) {
					mInputStream.close();
					return null;
				}
				
				// Append chunk to string buffer
				storeBuffer.append(byteChunk, 0, bytesRead);
			}
			mInputStream.close();
			
			// Bytes*8 over elapsed ms gives kilobits per second, e.g. 500000 bytes in 1000 ms is
			// 4000. A download finishing within the same millisecond counts as 1 ms.
			mBandwidth = (int)((storeBuffer.length()  * 8) / Math.max(1, System.currentTimeMillis() - currentTime));

			Log.d(TAG, "Downlad complete. File: " + urlString.substring(urlString.lastIndexOf('/') +1) + ". Size: " + storeBuffer.length() / 1024 + "K, Bandwidth: " + mBandwidth + "KB/s");
			
			// store cookies
			if (saveCookies) {
				readCookies (mConnection, false, true);
			}

			// Recorded only on success. After a failed call, getProcessedURL still returns the URL
			// from the last successful one.
			mProcessedURL = mConnection.getURL().toString();
			
			return storeBuffer.toByteArray();
		}
		catch (UnknownHostException e) {
			// The retry uses the connection's already rewritten URL and only runs when that host
			// is still flagged non-standard. Otherwise the result is null with response code 0.
			if (Utils.isNonStandardHost(mConnection.getURL().getHost())) {
				return this.loadFile(mConnection.getURL().toString(), range, saveCookies);
			}

            return null;
		}
		catch (IOException e) {
			try {
				// The status is fetched once more, so callers can see an HTTP code behind an I/O
				// error; failing that, it stays 0.
				mLastHttpResponseCode = mConnection.getResponseCode();
			}
			catch(Exception inner) {
				inner.printStackTrace();
			}

			if (!mCancel) {
				Log.e(TAG, "Error: " + e.getMessage());
				Log.e(TAG, "Url: " + urlString);
			}
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Error: " + e.getMessage());
			// The flag is never cleared, so it reports whether any earlier call on this instance
			// ran out of memory.
			mOutOfMemoryRaised = true;
			e.printStackTrace();
		}
		catch (Exception E) {
		}
		finally {
			if (mConnection != null) {
				// A cancelled connection is disconnected here only on newer platform versions;
				// cancelDownload handles that on older ones.
				if (!mCancel || Build.VERSION.SDK_INT > 20) {
					mConnection.disconnect();
				}
			}
		}

		// Every failure path that did not return earlier ends here.
		return null;
	}

	public Hashtable<String, String> getCookies () {
		// Returns null rather than an empty table, or when no cookies were ever read or set.
		if (mCookies != null && !mCookies.isEmpty()) {
			return mCookies;
		}
		return null;
	}

	public void setCookies (Hashtable<String, String> cookies) {
		mCookies = cookies;
	}

	public void writeCookies (HttpURLConnection connection, Hashtable<String, String> cookies) {
		// Builds a single header such as "a=1; b=2", in Hashtable enumeration order, which is
		// unspecified.
		String header = "";
		Enumeration<String> keys = cookies.keys();
		while (keys.hasMoreElements()) {
			String k = keys.nextElement();
			header += k + "=" + cookies.get(k);
			if (keys.hasMoreElements()) {
				header += "; ";
			}
		}
		connection.setRequestProperty("Cookie", header);
	}

	public void readCookies (HttpURLConnection connection, boolean printCookies, boolean bDeleteOld) {
		
		
		// Index 0 is skipped because HttpURLConnection gives the status line a null key there. The
		// loop stops at the first later index whose key is null.
		int j = 1;

		String key = "";
		String hcookie = "";
		String hfname = "";
		if (mCookies == null) {
			mCookies = new Hashtable<String, String>();
		}
		// loadFile passes true, so the table then holds only this response's cookies. A response
		// without Set-Cookie leaves it empty, and getCookies then returns null.
		if (bDeleteOld) {
			mCookies.clear();
		}

		while ( !((key = connection.getHeaderFieldKey(j))==null) ) {

			if (key.equals("Set-Cookie")) {

				hcookie = connection.getHeaderField(j);
				// get only the cookie part -> ie before first ;
				int cookieSeparator = hcookie.indexOf(";");
				// Only the name=value part before the first ';' is kept, so "sid=abc; Path=/"
				// stores sid → abc. A header with no ';' after its first character is not stored.
				if (hcookie != null && cookieSeparator > 0) {
					hcookie = hcookie.substring (0, cookieSeparator);
					// split name and value
					cookieSeparator = hcookie.indexOf("=");
					if (cookieSeparator != -1) {
						hfname = hcookie.substring(0, cookieSeparator );

						// When a name repeats within one response, the first value wins.
						if(!mCookies.containsKey(hfname)) {
							mCookies.put(hcookie.substring(0, cookieSeparator ), hcookie.substring(cookieSeparator + 1));
							if (printCookies) {
								System.out.println("Reading Key: " + hcookie.substring(0, cookieSeparator ));
								System.out.println("        Val: " + hcookie.substring(cookieSeparator + 1));
							}
						}
					}
				}
			}
			j++;
		}
	}

	// canceled is used to save the time to read the complete downloaded data and set by the application
	public boolean getDownloadCanceled() {
		return mCancel;
	}

	// set cancel flag and try to disconnect from server so any read/write command will receive an exception
	public void cancelDownload() {
		Log.d(TAG, "Cancel download requested");
		mCancel = true;

		// Up to API 20, the stream is closed and the connection dropped from the cancelling
		// thread, so a blocked read fails at once. On newer versions only the flag is set, and
		// loadFile disconnects in its finally block.
		if (Build.VERSION.SDK_INT <= 20 && mInputStream != null) {
			try {
				mInputStream.close();
				mInputStream.notify();
			}
			catch (Exception E) {
			}
	
			try {
				if (mConnection != null) {
					mConnection.disconnect();
					mConnection = null;
				}
			}
			catch (Exception E) {
			}
		}
	}
	
	// reset cancel flag of the download
	public void resetCancelDownload() {
		// Must be called before reusing an instance after a cancel.
		mCancel = false;
	}

	public int getLastHttpResponseCode () {
		return mLastHttpResponseCode;
	}

	public int getBandwidth ()
	{
		return mBandwidth;
	}

	public long getExpiration () {
		return mExpiration;
	}

	public void setReferer (String referer) {
		mReferer = referer;
	}
	
	public String getProcessedURL() {
		return mProcessedURL;
	}
	
	public boolean isOutOfMemoryRaised() {
		return mOutOfMemoryRaised;
	}
}
