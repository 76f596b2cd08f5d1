/*
 * Holds one entry of a parsed playlist, built from the attribute map the parser fills. The map's
 * keys decide what gets set. A variant entry takes resolution, codecs and bandwidth from it; a
 * media segment takes only its duration. Byte-range keys give each segment its own cache key and
 * Range header. Offset, forced discontinuity and the after-seek flag are mutable state that other
 * classes set and read later.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.Map;

public class MediaSegmentsInfo {
    private Map<String, Object> mMeta = null;
    private KeyInfo mKeyInfo = null;
    
    private float mDuration = 0;
    private int mMediaSequence = 0;
    private int mPosition = 0;
    private int mBandwidth = 0;
    private String mUrl = null;
    private int mOffset = 0;
    private boolean mForceDiscontinuity = false;
    private boolean mSegmentAfterSeek = false;
    
    private int mResolutionWidth = 0;
    private int mResolutionHeight = 0;
    private String mProfile = "";
    private String mLevel = "";
    private String mVideoCodec = "";
    private String mAudioCodec = "";

    private static final String TAG = "MediaSegmentsInfo";
    
    MediaSegmentsInfo(Map<String, Object> meta, String url, int mediaSequence, int position, KeyInfo ki, boolean isVariant) {
        super ();

        mMeta = meta;
        mUrl = url;

        mMediaSequence = mediaSequence;
        mPosition = position;
        // Sentinels: a variant keeps duration -1 and a segment keeps bandwidth -1, because only
        // one of the two parsers runs.
        mDuration = -1;
        mBandwidth = -1;
        mOffset = 0;
        
        mKeyInfo = ki;
        
        mSegmentAfterSeek = false;
        // True only when the map holds Boolean.TRUE under "discontinuity"; a missing key or any
        // other value gives false.
        mForceDiscontinuity = Boolean.TRUE.equals(meta.get("discontinuity"));
        
        mResolutionWidth = 0;
        mResolutionHeight = 0;
        
        mProfile = "";
        mLevel = "";
        
        mVideoCodec = "";
        mAudioCodec = "";
        
        if (isVariant) {
        	parseResolutionTag();
        	parseCodecTag();
        	parseBandwidth();
        	
        } else {
        	parseDuration();
        }
    }
    
    public void printInfo () {
    	
    	LogManager.log(TAG, "Video Codec: " + mVideoCodec);
    	LogManager.log(TAG, "Video Profile: " + mProfile + ". Level: " + mLevel);
    	LogManager.log(TAG, "Resolution: " + mResolutionWidth + "x" + mResolutionHeight);
    	LogManager.log(TAG, "Audio Codec: " + mAudioCodec);
    }
    
    private void parseResolutionTag() {
    	try {
			// "1280x720" gives 1280 and 720. With "1280xabc", the width is set before the parse
			// error is caught, so the result is 1280 by 0.
			String resolution = (String)mMeta.get("resolution");
			if (resolution != null) {
				String [] values = resolution.split("x");
				if (values != null && values.length >= 2) {
					mResolutionWidth = Integer.parseInt(values[0]);
					mResolutionHeight = Integer.parseInt(values[1]);
				}
			}
		} catch (Exception e) {
			LogManager.error(TAG, "Resolution value in m3u8 is invalid");
		}
	}
    
    private void parseCodecTag() {
    	
    	try {
    		String codec = (String)mMeta.get("codecs");
        	if (codec != null) {
				
        		// Each comma-separated entry is trimmed and parsed in turn, so "avc1.4d001f,
        		// mp4a.40.2" gives Main 3.1 video and AAC-LC audio. A later entry of the same kind
        		// overwrites an earlier one.
        		String [] codecs = codec.split(",");
        		
    			if (codecs != null) {
    				int length = codecs.length;
					for (int i = 0; i < length ; i++) {

						// Parsing codec
						parseCodecInformation(codecs[i].trim());
					}
				}
			}
		} catch (Exception e) {
			LogManager.error(TAG, "codec value in m3u8 is invalid");			
		}    	
	}
    
    private void parseCodecInformation(String codec) {
    	// Any avc1 entry sets the video codec. Profile and level stay empty unless the string is
    	// one of the exact values listed.
    	if (codec.startsWith("avc1.")) {
    		mVideoCodec = "AVC-H.264";
    		
    		if (codec.equals("avc1.42001e") || (codec.equals("avc1.66.30"))) {
    			mProfile = "Baseline";
    			mLevel = "3.0";
    			
    		} else if (codec.equals("avc1.42001f")) {
    			mProfile = "Baseline";
    			mLevel = "3.1";
    			
    		} else if (codec.equals("avc1.4d001e") || (codec.equals("avc1.77.30"))) {
    			mProfile = "Main";
    			mLevel = "3.0";

    		} else if (codec.equals("avc1.4d001f")) {
    			mProfile = "Main";
    			mLevel = "3.1";    			
    		}
    	
    	} else if (codec.startsWith("mp4a.")) {
    		// The substring checks run in this order and the first match wins; an mp4a entry
    		// matching none leaves the audio codec empty.
    		if (codec.contains("40.2")) {
    			mAudioCodec = "AAC-LC";
    			
    		} else if (codec.contains("40.5")) {
    			mAudioCodec = "HE-AAC";
    			
    		} else if (codec.contains("40.34")) {
    			mAudioCodec = "MP3";
    		}
    	}
    }
    
	private void parseBandwidth() {
		
		String bandwidthValue;
		// A missing attribute counts as bandwidth 1, while a non-numeric one counts as 0.
		if (mMeta.get("bandwidth") != null) {
			bandwidthValue = (String)mMeta.get("bandwidth");
		} else {
			bandwidthValue = "1";
		}
		
		if (bandwidthValue != null) {
			Integer bandwidth;
			try {
				bandwidth = Integer.valueOf (bandwidthValue);
			} catch (Exception E)	{
				Log.e(TAG, "Bandwidth value is invalid: " + bandwidthValue);
				mBandwidth = 0;
				return;
			}

			mBandwidth = bandwidth;
			
		} else {
			Log.e(TAG, "Bandwidth value is missing");
			mBandwidth = 0;
		}
	}
	
	private void parseDuration() {
		// The parser must store the duration as a Float; when it is absent, the duration is 0
		// rather than the -1 sentinel.
		Float duration = (Float) mMeta.get("duration");
		
		if (duration != null) {
			mDuration = duration;
			
		} else {
			Log.e(TAG, "Duration value is missing");
			mDuration = 0;
		}
	}

    public KeyInfo getKeyInfo () {
        return mKeyInfo;
    }

    public int getMediaSequence () {
        return mMediaSequence;
    }

    public int getPosition () {
        return mPosition;
    }

    public String getUrl () {
        return mUrl;
    }

    public String getUrlKey () {
        // Both range keys must be present (Long values). Otherwise the plain URL is the key and no
        // Range header is sent.
        Long range = (Long)mMeta.get("rangeSize");
        Long offset = (Long)mMeta.get("rangeStart");
        String key = mUrl;

        if (range != null && offset != null) {
            // The range is appended as an extra query parameter. A URL that already has a query
            // past its first character gets '&'; any other gets '?'.
            if (key.indexOf("?") > 0) {
                key += "&";
            }
            else {
                key += "?";
            }

            // The size comes before the start. Size 500 at start 1000 on seg.ts gives
            // "seg.ts?akSDKRange=500-1000", so different byte ranges of one file get different
            // keys.
            key += "akSDKRange=" + range + "-" + offset;
        }

        return key;
    }

    public String getRangeHeader () {
        Long range = (Long)mMeta.get("rangeSize");
        Long offset = (Long)mMeta.get("rangeStart");
        String header = null;

        if (range != null && offset != null) {
            // The end is inclusive: start 1000 and size 500 give "bytes=1000-1499".
            header = String.format ("bytes=%d-%d", offset, offset + range - 1);
        }

        return header;
    }

    public int getBandwidth () {
        return mBandwidth;
    }

    public float getDuration () {
        return mDuration;
    }
    
    public int getOffset() {
    	return mOffset;
    }
    
    /**
     * Stored only; the class never sets it itself after construction, where it starts at 0.
     */
    public void setOffset (int offset) {
    	mOffset = offset;
    }
    
    public String getVideoCodec() {
		return mVideoCodec;
	}

	public String getAudioCodec() {
		return mAudioCodec;
	}

	public String getVideoCodecProfile() {
		return mProfile;
	}
	
	public String getVideoCodecLevel() {
		return mLevel;
	}

	public int getVideoResolutionWidth() {
		return mResolutionWidth;
	}
	
	public int getVideoResolutionHeight() {
		return mResolutionHeight;
	}
	
	public boolean forceDiscontinuity() {
		return mForceDiscontinuity;
	}
	
	public void setForceDiscontinuity(boolean bForceDiscontinuity) {
		mForceDiscontinuity = bForceDiscontinuity;
	}
	
	public boolean isSegmentAfterSeek() {
		return mSegmentAfterSeek;
	}
	
	/**
	 * Starts false for every entry and changes only through this setter.
	 */
	public void setSegmentAfterSeek(boolean bIsSegmentAfterSeek) {
		mSegmentAfterSeek = bIsSegmentAfterSeek;
	}
}
