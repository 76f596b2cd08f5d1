/*
 * Loads an HLS playlist, exposes its variant streams, and runs one SegmentsDownloader for the
 * chosen variant. loadMainPlaylist must be called first: it fills the shared PlayListParser and
 * cookie table that start later reads to pick the playlist URLs for a bandwidth. Every start stops
 * the current downloader and builds a new one, passing on the old one's playlist and offsets. The
 * remaining getters forward to the current downloader and return fixed defaults when there is
 * none.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

// Main class of the HLS client api. Responsible to start and stop the segment downloader.
public class HlsClient {
    private static final String TAG = "Android SDK HW - HlsClient";
    private MemoryBufferProcessor mProcessor = null;
    private PlayListParser mParser = null;
    /**
     * Replaced on each successful start. stop(false) keeps it, so the getters and the next start
     * can still read its playlist and offsets; only stop(true) clears it.
     */
    private SegmentsDownloader mSegmentsDownloader = null;
    /**
     * Cookies from the main playlist response, handed to every SegmentsDownloader built by start;
     * null when the response set none.
     */
    private Hashtable<String, String> mCookies = null;

    public HlsClient(MemoryBufferProcessor processor) {
        mProcessor = processor;

        mParser = new PlayListParser();
    }

    // load manifest
    public VariantItem[] loadMainPlaylist(String playlistURL) {
        LogManager.log(TAG, "loadMainPlaylist. URL: " + playlistURL);

        HttpDownloader httpDownloader = new HttpDownloader();
        byte[] data = httpDownloader.loadFile(playlistURL, null, true);
        
        // A failed download reports error code 0 with the HTTP status, which is 0 when no response
        // code was received. An unparsable playlist reports -1 further down.
        if (data == null) {
        	Log.e(TAG, "Failed to load " + playlistURL);
        	mProcessor.setLastErrorCode(0, httpDownloader.getLastHttpResponseCode());
        	return null;
        }

        LogManager.log(TAG, "Main play list downloaded");
        
        mCookies = httpDownloader.getCookies();
        
        // getProcessedURL is the URL the connection ended on. If its scheme differs from the
        // requested one, the playlist is fetched again from that URL and the data already
        // downloaded is dropped. Otherwise the final URL replaces the requested one as the base
        // given to the parser.
        String newURL = httpDownloader.getProcessedURL();
        if (newURL != null) {
        	// If can switch http <-> https.
        	if ((Utils.isHTTPS(newURL) && !Utils.isHTTPS(playlistURL)) || (!Utils.isHTTPS(newURL) && Utils.isHTTPS(playlistURL))) {
        		return loadMainPlaylist(newURL);
        	}
        	playlistURL = newURL;
        }
        
        // The bytes are decoded with the platform default charset.
        String str = new String(data);
        mParser.load(playlistURL, str, mCookies);

        if (mParser.isValid()) {
        	// A media playlist has no variants, so the parser's items are replaced by a single
        	// entry for this URL with bandwidth argument 1. That one-entry list is what start
        	// searches afterwards.
        	if (!mParser.isMasterPlaylist()) {
        		// If this is a media playlist, add an artificial variant stream in the master playlist items
        		mParser.clearItems();
        		mParser.addVariant(playlistURL, 1);
        	}
        	
            ArrayList<MediaSegmentsInfo> array = mParser.items();
            if (array != null) {
            	// The array holds one VariantItem per parser item, in the same order, so an index
            	// into it also indexes mParser.items().
            	VariantItem[] items = new VariantItem[array.size()];
            	for (int i = 0; i < array.size(); i++) {
            		items[i] = new VariantItem(array.get(i).getBandwidth(), array.get(i).getVideoResolutionWidth(), array.get(i).getVideoResolutionHeight(),
            				array.get(i).getVideoCodec(), array.get(i).getVideoCodecProfile(), array.get(i).getAudioCodec());

            		array.get(i).printInfo();
            	}
                return items;
            }

        } else {
        	mProcessor.setLastErrorCode(-1, mParser.getLastHTTPErrorCode());
        }

        // Also reached when the parser is valid but has no item list; no error code is set in that
        // case.
        return null;
    }

    // start downloading the segments from playlist associated with the specified variant
    // return false in case not playlist found for the specified bandwidth
    public boolean start(int bandwidth, int seqNumber,  int positionInDVR, int startPosition, boolean primary) {
        // Picks the URLs from the items loaded by loadMainPlaylist. It returns false without
        // touching the running downloader when the parser is invalid, the item list is null or no
        // variant has this bandwidth.
        LogManager.log(TAG, "start. Bandwidth: " + bandwidth);

        String playlistURL = null;
        String altPlaylistURL = null;
        
        if (mParser.isValid()) {
        	ArrayList<MediaSegmentsInfo> array = mParser.items();
            if (array != null) {
            	// Find playlist for this bandwidth. If we have 2 with the same bandwidth, take the first for primary and the second for the alternative.
            	for (int i = 0; i < array.size(); i++) {
            		MediaSegmentsInfo mi = array.get(i);
            		
                	// Matching needs exact equality with the parsed value. A third or later entry
                	// with the same bandwidth is never used.
                	if (array.get(i).getBandwidth() == bandwidth) {
                		if (playlistURL != null) {
                			altPlaylistURL = mi.getUrl();
                			break;
                		} else
                			playlistURL = mi.getUrl();
                    }
                }
            } else {
            	return false;
            }
        } else {
        	return false;
        }

        if (playlistURL == null) {
			// Failed to found playlist for this bandwidth
			return false;
		}

        // The old downloader is stopped before its state is read, so its playlist and offsets no
        // longer change while they are copied.
        stopDownloader();

        int tempStartPositionOffset = 0;
        int startPositionOffset = 0;
        int seekingSegmentIndex = -1;
        
        // With no previous downloader, the new one starts from a null playlist, zero offsets and
        // seek index -1.
        PlayListParser listParser = null;
        if (mSegmentsDownloader != null) {
        	listParser = mSegmentsDownloader.getPlaylist();
        	tempStartPositionOffset = mSegmentsDownloader.getTempStartPositionOffset();
        	startPositionOffset = mSegmentsDownloader.getStartPositionOffset();
        	seekingSegmentIndex = mSegmentsDownloader.getSeekingSegmentIndex();
        }
        
        mSegmentsDownloader = new SegmentsDownloader(mProcessor, playlistURL, altPlaylistURL, mCookies, listParser, tempStartPositionOffset, startPositionOffset, seekingSegmentIndex);
        mSegmentsDownloader.start(seqNumber, positionInDVR,  startPosition, primary);

        return true;
    }

    /*
        stop segment downloader
     */
    public void stop(boolean destroyCache)
    {
        // With destroyCache false, the stopped downloader is kept. Its getters keep answering, and
        // the next start carries its playlist and offsets over.
        LogManager.log(TAG, "stop");
        stopDownloader();
        
        if (destroyCache) {
        	mSegmentsDownloader = null;
        	mCookies = null;
        }       
    }
    
    /**
     * Returns null when start has never succeeded or the cache was destroyed.
     */
    public SeekResult seekTo(int millisecond) {
    	SeekResult result = null;
    	if (mSegmentsDownloader != null) {
        	LogManager.log(TAG, "seekTo:" + millisecond);
        	
        	result = mSegmentsDownloader.seekTo(millisecond);
    	}
    	return result;
    }

    /*
        stop segment downloader
     */
    synchronized private void stopDownloader() {
        // Synchronized on this HlsClient, so stop calls from different threads do not overlap.
        // Assigning mSegmentsDownloader elsewhere is not synchronized.
        LogManager.log(TAG, "stopDownloaderThread");

        if(mSegmentsDownloader != null) {
        	mSegmentsDownloader.stop();
        }
    }
    
    /**
     * Each getter from here on returns a neutral value when there is no downloader: 0 for the
     * numbers, null for getPosition, -1 for getMediaSequenceForSegment.
     */
    public int getDuration() {
    	if (mSegmentsDownloader != null) {
    		return mSegmentsDownloader.getStreamDuration();
    	}
    	
    	return 0;
    }
    
    public int getDVRLength() {
    	if (mSegmentsDownloader != null) {
    		return mSegmentsDownloader.getSegmentsBeforeLiveDuration();
    	}
    	
    	return 0;
    }
    
    public int getNumberOfSegmentsInQueue() {
    	if (mSegmentsDownloader != null) {
    		return mSegmentsDownloader.getNumberOfSegmentsInQueue();
    	}
    	
    	return 0;    	
    }
    
    public long getNumberOfBytesDownloaded() {
    	if (mSegmentsDownloader != null) {
    		return mSegmentsDownloader.getNumberOfBytesDownloaded();
    	}
    	
    	return 0;    	
    }
    
    /**
     * With no downloader, the primary playlist counts as the one in use.
     */
    public boolean isPlayingPrimary() {
    	if (mSegmentsDownloader != null) {
    		return mSegmentsDownloader.isPlayingPrimary();
    	}
    	
    	return true;
    }
    
    public boolean isLive() {
    	if (mSegmentsDownloader != null) {
    		return mSegmentsDownloader.isLive();
    	}
    	
    	return false;
    }
    
    public int getClientBandwidth() {
    	if (mSegmentsDownloader != null) {
    		return mSegmentsDownloader.getClientBandwidth();
    	}
    	
    	return 0;
    }
    
	public PositionResult getPosition(String url, int offset) {
		if (mSegmentsDownloader != null) {
			return mSegmentsDownloader.getPosition(url, offset);
		}

		return null;
	}
	
	public int getMediaSequenceForSegment(String URL) {
		if (mSegmentsDownloader != null) {
			return mSegmentsDownloader.getMediaSequenceForSegment(URL);
		}
		
		return -1;
	}
	
	public int getTempStartPositionOffset() {
		if (mSegmentsDownloader != null) {
			return mSegmentsDownloader.getTempStartPositionOffset();
		}
		
		return 0;
	}
	
	public int getStartPositionOffset() {
		if (mSegmentsDownloader != null) {
			return mSegmentsDownloader.getStartPositionOffset();
		}
		
		return 0;
	}
}
