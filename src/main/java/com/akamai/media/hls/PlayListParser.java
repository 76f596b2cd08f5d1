/*
 * Parses HLS M3U8 text into a list of MediaSegmentsInfo entries, either variant streams of a
 * master playlist or media segments with duration, byte range, discontinuity and AES-128 key data.
 * load() stores the base URL and cookies and runs parse(), which walks the lines and gathers
 * per-segment tags into a map until a URI line turns them into an entry. Key files are downloaded
 * during parsing, and the last key URL and expiry are kept so a repeated key tag reuses the bytes.
 * A parser built from a previous one inherits its complete and event flags.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PlayListParser {
	private static final String TAG = "Android SDK HW - PlayListParser";
	
	/**
	 * Set only when the first split line is exactly "#EXTM3U"; without it every tag is skipped, so
	 * the first URI line fails for lack of a duration.
	 */
	private boolean mIsExtM3U;
	private Map<String, Object> mMeta;
	private ArrayList<MediaSegmentsInfo> mItems;
	private Map<String, Object> mItemsHash;
	private String mBaseUrl;
	private KeyInfo mKeyInfo = null;
	private String mLastKeyUrl = "";
	/**
	 * Expiry taken from HttpDownloader.getExpiration() when the key was fetched; zero means the
	 * stored key is reused for as long as the URI stays the same.
	 */
	private long mLastKeyExpiration = 0; // ms
	private String mContentData;
	private boolean mIsMasterPlaylist;
	private int mMediaSequence = 0;
	private boolean mIsValid;
	private boolean mIsComplete;
	private final int MIN_URL_LEN = 4;
	Hashtable<String, String> mCookies = null;
	private boolean mIsEventType = false;
	/**
	 * Byte offset where the next segment starts when a BYTERANGE tag gives only a size; reset by
	 * load().
	 */
	private long mCalculatedStartValue = 0;
	private PlayListParser mLastPlaylist = null;
	private int mLastHTTPErrorCode;
	private float mDuration = 0;
	
	public PlayListParser() {
		mMediaSequence = 0;
		mIsComplete = false;
		mIsEventType = false;
	}
	
	public PlayListParser(PlayListParser lastListParser) {
	  mLastPlaylist = lastListParser;
	  mIsComplete = mLastPlaylist.isComplete();
	  mIsEventType = mLastPlaylist.isEvent();
	}
	
	/**
	 * mIsComplete, mIsEventType, mKeyInfo and the key URL cache are not reset here, so they carry
	 * over from earlier loads or from the playlist given to the copy constructor.
	 */
	public void load(String url, String contentData, Hashtable<String,String> cookies) {
		mBaseUrl = url;
		mIsExtM3U = false;
		mIsMasterPlaylist = false;
		mMeta = null;
		mItems = null;
		mItemsHash = null;
		mCookies = cookies;
		
		mContentData = contentData;
		mCalculatedStartValue = 0;
		mIsValid = parse(contentData);
		
		if (!mIsValid)
		  Log.e(TAG, "Invalid format of M3U8 file");
	}
	
	public boolean isValid() {
	  return mIsValid;
	}
	
	public ArrayList<MediaSegmentsInfo> items() {
		return mItems;
	}
	
	public int getMediaSequence() {
		return mMediaSequence;
	}
	
	public boolean isEvent() {
	  return mIsEventType;
	}
	
	public String getContentData() {
	  return mContentData;
	}

	public Map<String, Object> meta() {
		return mMeta;
	}
	
	public boolean isComplete() {
	  return mIsComplete;
	}
	
	/**
	 * mDuration is already a rounded sum; for a master playlist it stays at whatever it was
	 * before, zero on a new parser.
	 */
	public int getDuration() {
	  return Math.round(mDuration);
	}
	
	public boolean isMasterPlaylist() {
	  return mIsMasterPlaylist;
	}
	
	/**
	 * Only media segments are hashed, so for a master playlist this returns null.
	 */
	public MediaSegmentsInfo getItemByUrl(String urlKey) {
	  if (mItemsHash != null) {
      if (mItemsHash.containsKey(urlKey)) {
        return (MediaSegmentsInfo)mItemsHash.get(urlKey);
      }
    }
	  return null;
	}
	
	private boolean parse(String contentData) {
		Map<String, Object> itemMeta = new HashMap<String, Object>();
		mMediaSequence = 0;
		mLastHTTPErrorCode = 0;
		// The character class matches CR, LF and a literal '|', so a CRLF pair or a run of blank
		// lines counts as one break.
		String[] lines = contentData.split("[\\r\\n|\\r|\\n]+");
		if (lines == null) {
			Log.e(TAG, "Failed to split playlist");
			return false;
		}
		// Sum of the durations of segments already added; its rounded value becomes the start time
		// of the next segment.
		float currentDuration = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			boolean res = true;
			if (i == 0 && line.compareTo("#EXTM3U") == 0)
				mIsExtM3U = true;
			if (mIsExtM3U) {
				if (line.startsWith("#")) {
					if (line.startsWith("#EXTINF")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXTINF");
							res = false;
						} else {
							res = parseMetaData(line, itemMeta, "duration", true);
						}
					} else if (line.startsWith("#EXT-X-TARGETDURATION")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXT-X-TARGETDURATION");
							res = false;
						} else {
							if (mMeta == null)
								mMeta = new HashMap<String, Object>();
							res = parseMetaData(line, mMeta, "target-duration", false);
						}
	
					} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXT-X-MEDIA-SEQUENCE");
							res = false;
						} else {
							if (mMeta == null)
								mMeta = new HashMap<String, Object>();
							res = parseMetaData(line, mMeta, "media-sequence", false);
							// The counter then rises by one per URI line, so MEDIA-SEQUENCE:100
							// followed by three segments numbers them 100, 101 and 102.
							if (res)
							  mMediaSequence = (Integer)mMeta.get("media-sequence");
						}
	
					} else if (line.startsWith("#EXT-X-ENDLIST")) {
						// Once set, nothing in this class clears it.
						mIsComplete = true;
					} else if (line.startsWith("#EXT-X-BYTERANGE")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXT-X-BYTERANGE");
							res = false;
						} else {
							res = parseMetaDataByteRange(line, itemMeta);
						}
					} else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
						if (mIsMasterPlaylist) {
							LogManager.log(TAG, "Invalid format: #EXT-X-DISCONTINUITY");
							res = false;
						} else {
							 itemMeta.put("discontinuity", true);
						}
					} else if (line.startsWith("#EXT-X-STREAM-INF")) {
						// A target duration or media sequence tag creates mMeta, so a variant tag
						// after either of them rejects the whole playlist; the variant attributes
						// go into itemMeta for the next URI line.
						if (mMeta != null) {
							Log.e(TAG, "Invalid format: #EXT-X-STREAM-INF: mMeta should be null here");
							res = false;
						} else {
							mIsMasterPlaylist = true;
							res = parseStreamInfo(line, itemMeta);
						}
					} else if (line.startsWith("#EXT-X-KEY:")) {
						Map<String, Object> keyParams = new HashMap<String, Object>();
						// Key attributes use the same NAME=VALUE parser, so names arrive
						// lowercased and values without quotes.
						res = parseStreamInfo(line, keyParams);
						if (res && "aes-128".equalsIgnoreCase((String)keyParams.get("method"))) {
							String keyUri = (String)keyParams.get("uri");
							if (keyUri == null) {
								Log.e(TAG, "Invalid key URI");
								res = false;
							} else {
							  String ivVal = (String) keyParams.get("iv");
								byte[] iv = null;
								if(ivVal != null) {
									  iv = hexStringToByteArray(ivVal);
										if(iv == null) {
											Log.e(TAG, "Invalid IV attribute");
											return false;
										}	
								}
								Date d = new Date();
								// The key is fetched again only when its URI changes or its known
								// expiry has passed; an expiry of zero means the key never
								// expires, and the stored key is reused with the new IV; earlier
								// segments keep their own KeyInfo.
								if((!mLastKeyUrl.equals(keyUri)) 
								    || (d.getTime() > mLastKeyExpiration && mLastKeyExpiration > 0)) {
							    Log.v(TAG, "Updating key file.");
							    Log.v(TAG, "Last url: " + mLastKeyUrl + ". New Url: " + keyUri);
							    Log.v(TAG, "Last time: " + mLastKeyExpiration + ". Current Time: " + d.getTime());								
								  HttpDownloader hd = new HttpDownloader();
								  if (mCookies != null)
								    hd.setCookies(mCookies);
								  // The key URI is resolved against the playlist URL like a
								  // segment URI, and the stored cookies are sent with the request.
								  byte[] key = hd.loadFile(makeItemUrl(keyUri), null, false);
								  if (key == null) {
								    Log.e(TAG, "Failed to get key data");
								    mLastHTTPErrorCode = hd.getLastHttpResponseCode();
								    return false;
								  }
								  
								  // The URL and expiry are updated only after a successful
								  // download, so a failed fetch leaves the previous key cache in
								  // place.
								  mLastKeyExpiration = hd.getExpiration();
								  mKeyInfo = new KeyInfo(key, iv);
			            mLastKeyUrl = keyUri;
								} else {
								  mKeyInfo = new KeyInfo(mKeyInfo.getKeyData(), iv);
								}
							}
						} else if (res) {
							// METHOD=NONE: the following segments are clear.
							mKeyInfo = null;
							mLastKeyUrl = "";
						}
					} else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
					  parseTypeLine(line);
					}
					// Any failed tag aborts the whole parse; entries added before it remain in
					// mItems but load() marks the playlist invalid.
					if (!res)
						return false;
				}
			}
	
			// A line not starting with '#' is a URI; in a media playlist it needs a preceding
			// EXTINF, or parsing fails.
			if (!line.startsWith("#")) {
				if ((!mIsMasterPlaylist)
						&& (itemMeta == null || itemMeta.get("duration") == null)) {
					Log.e(TAG, "Invalid format: invalid itemMeta");
					Log.e(TAG, "ItemMeta: " +
							((itemMeta == null) ? "Is Null" : "OK"));
					Log.e(TAG, "Line: " + line);
					Log.e(TAG, "All: " + contentData);
					return false;
				}
	
				if (mItems == null) {
					mItems = new ArrayList<MediaSegmentsInfo>(2048);
					mItemsHash = new HashMap<String, Object>(2048);
				}
				// Each entry takes the current mKeyInfo, so one key tag applies to every following
				// segment until another key tag replaces it.
				MediaSegmentsInfo msi = new MediaSegmentsInfo(itemMeta,
						                                          makeItemUrl(line),
						                                          mMediaSequence,
						                                          Math.round(currentDuration),
						                                          mKeyInfo,
						                                          mIsMasterPlaylist);
				mItems.add(msi);
				
				// Variant entries are neither hashed nor counted toward the duration.
				if (!mIsMasterPlaylist) {
				  mItemsHash.put(msi.getUrlKey(), msi);
				  currentDuration += msi.getDuration();
				}
				mMediaSequence += 1;
				// A fresh map makes duration, byte range and discontinuity tags apply to one URI
				// only.
				itemMeta = new HashMap<String, Object>();
			}
		}
		
		if (mIsMasterPlaylist == false) {
		  mDuration = Math.round(currentDuration);
		}
		
		return true;
	}
	
	/**
	 * Duration, meta data and key state are left as they are.
	 */
	public void clearItems() {
	  if (mItems != null) {
	    mItems.clear();
	  }
	  if (mItemsHash != null) {
	    mItemsHash.clear();
	  }
	  mMediaSequence = 0;
	}
	
	public int getLastHTTPErrorCode() {
	  return mLastHTTPErrorCode;
	}
	
	/**
	 * mItems is created only when a URI line is parsed, so this needs an earlier load that
	 * produced at least one entry; bandwidth is stored as a string, matching values from
	 * parseStreamInfo.
	 */
	public void addVariant(String variantUrl, int bandwidth) {
	  Map<String, Object> itemMeta = new HashMap<String, Object>();
	  itemMeta.put("bandwidth", String.valueOf(bandwidth));
	  MediaSegmentsInfo msi = new MediaSegmentsInfo(itemMeta, variantUrl, 0, 0, null, true);
    mItems.add(msi);
	}

	public PlayListParser getLastPlaylist() {
	  return mLastPlaylist;
	}
	
	/**
	 * Splits the text after the first colon into NAME=VALUE items; for example
	 * BANDWIDTH=1280000,CODECS="avc1,mp4a" gives bandwidth "1280000" and codecs "avc1,mp4a". Items
	 * without '=' are skipped.
	 */
	private boolean parseStreamInfo(String line, Map<String, Object> dt) {
		int val = line.indexOf(":");
		if (val < 0) {
			Log.e(TAG, "parseStreamInfo: colon is missing");
			return false;
		}
		int from = val + 1;
		while (from < line.length()) {
			int to = line.indexOf(",", from);
			if (to < 0)
				to = line.length();
			
			// a quoted value may contain commas: end the item at the first comma after the closing quote
			val = line.indexOf("\"", from);
			if (val != -1 && val < to) {
			  val = val + 1;
			  // For the CODECS item the first comma lies inside the quotes, so the end moves to
			  // the first comma after the closing quote, here the end of the line.
			  to = line.indexOf(",", line.indexOf("\"", val));
        if (to < 0)
          to = line.length();			  
			}

			String item = new String(line.getBytes(), from, to - from);
			item.trim();
			from = to + 1;
			val = item.indexOf("=");
			if (val < 0)
				continue;
			String name = new String(item.getBytes(), 0, val).trim();
			String value = new String(item.getBytes(), val + 1, item.length()
					- val - 1).trim();
			
			Log.d(TAG, "key=_"+name+"_ value="+value);
			// Names are lowercased and every double quote is removed from values, which is why
			// callers look up "uri", "iv" and "method".
			dt.put(name.toLowerCase(), value.replace("\"", ""));
		}
		return true;
	}

	/**
	 * Reads the number between the first colon and the first comma, for example
	 * "#EXTINF:9.97,title" gives 9.97.
	 */
	private boolean parseMetaData(String line, Map<String, Object> dt, String key, boolean isFloat) {
		int from = line.indexOf(":");
		if (from < 0) {
			Log.e(TAG, "parseMetaData colon is missing");
			return false;
		}
		String val = null;
		// The comma is searched in the whole line, so an integer tag such as TARGETDURATION:10
		// gives 10 while a decimal value there fails.
		int to = line.indexOf(",");
		if (to != -1)
			val = line.substring(from + 1, to).trim();
		else val = line.substring(from + 1, line.length()).trim();
		
		try {
		  if (isFloat == false) {
		    dt.put(key, Integer.valueOf(val));
		  }
		  else {
		    dt.put(key, Float.valueOf(val));
		  }
		} catch (NumberFormatException ex) {
			Log.e(TAG, "parseMetaData " + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * "#EXT-X-BYTERANGE:1000@500" stores size 1000 and start 500 and sets the next implied start
	 * to 1500; a following "#EXT-X-BYTERANGE:200" then gets start 1500 and moves it to 1700. A
	 * non-numeric value throws NumberFormatException, which is not caught here or in parse.
	 */
	private boolean parseMetaDataByteRange(String line, Map<String, Object> dt) {
	  int from = line.indexOf(":");
	  if (from < 0) {
	    Log.e(TAG, "parseMetaData colon is missing");
	    return false;
	  }
	  final String RANGE_DELIMITER = "@";
	  int delim = line.indexOf(RANGE_DELIMITER, from + 1);
	  if (delim != -1) {
	    Long rangeSize = Long.valueOf(line.substring(from+1, delim).trim());
	    dt.put("rangeSize", rangeSize);
	    Long rangeStart = Long.valueOf(line.substring(delim + 1).trim());
	    dt.put("rangeStart", rangeStart);
	    mCalculatedStartValue = rangeStart + rangeSize;
	  }
	  else {
	    Long rangeSize = Long.valueOf(line.substring(from+1).trim());
	    dt.put("rangeSize", rangeSize);
	    dt.put("rangeStart", mCalculatedStartValue);
	    mCalculatedStartValue += rangeSize;
	  }
	  return true;
	}

	/**
	 * Absolute http or https URLs pass through; others are resolved against mBaseUrl, and null is
	 * returned for a base without an http, https or file scheme or a relative URL under four
	 * characters.
	 */
	private String makeItemUrl(String url) {
		if (url.startsWith("http://"))
			return url;
		if (url.startsWith("https://"))
		  return url;
		
		if (!(mBaseUrl.startsWith("http://") || mBaseUrl.startsWith("https://") || mBaseUrl.startsWith("file://"))) {
			Log.e(TAG, "makeItemUrl: invalid base URL: " + mBaseUrl);
			return null;
		}
		
		if (url.length() < MIN_URL_LEN) {
			Log.e(TAG, "makeItemUrl: invalid URL: " + url);
			return null;
		}
    if (mBaseUrl.contains("?")) {
      // The query is cut from the field itself, so it stays removed for every later URL of this
      // playlist.
      mBaseUrl = mBaseUrl.substring(0, mBaseUrl.indexOf('?'));
    }
		
		int urlLen = mBaseUrl.length();
		
		String itemUrl;
		if (mBaseUrl.charAt(urlLen - 1) == '/') {
			itemUrl = mBaseUrl + url;
		} else {
			int pathPos = mBaseUrl.lastIndexOf('/');

			if (url.charAt(0) == '/') {
				int doubleSlashPos = mBaseUrl.indexOf("//");
				int firstSlashPos = mBaseUrl.indexOf('/',
						doubleSlashPos + 2);
				String hostPath = mBaseUrl
						.substring(0, firstSlashPos);
				itemUrl = hostPath + url;
			} else if (pathPos > 6) {
				itemUrl = mBaseUrl.substring(0, pathPos) + "/"
						+ url;
			} else
				itemUrl = mBaseUrl + "/" + url;
		}
		return itemUrl;
	}


  /**
   * Only the value EVENT changes the flag, and nothing here clears it.
   */
  private void parseTypeLine(String line) {
    int from = line.indexOf(":");
    if (from < 0) {
      Log.e(TAG, "parseTypeLine colon is missing");
      return;
    }
    
    String type = line.substring(from + 1);
    if (type.equalsIgnoreCase("EVENT"))
      mIsEventType = true;
  }
  
  /**
   * Strips an optional 0x prefix and packs two hex digits per byte, so "0x0A1B" gives {0x0A,
   * 0x1B}; an odd digit count throws StringIndexOutOfBoundsException.
   */
  private static byte[] hexStringToByteArray(String s) {
    if(s.startsWith("0x") || s.startsWith("0X")) {
      s = s.substring(2);
    }
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                  + Character.digit(s.charAt(i+1), 16));
    }
    return data;
 }
}
