/*
 * Keeps one shared set of player settings copied from an AMPConfig. It also expands #{...}
 * placeholders in strings using the media feed, fixed player strings and the application name.
 * getInstance creates the shared object on first call, and loadConfig fills it and marks it
 * loaded. After that, the getters return the copied values and three setters can override the
 * analytics IDs. Until loadConfig runs, each field keeps the default set at its declaration.
 */
package com.akamai.model;

import android.content.Context;

import com.akamai.media.AMPFeed;
import com.akamai.utils.AMPConfig;
import com.akamai.utils.Utils;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigModel {
	
	private static final String HLS_MIME_TYPE = "application/x-mpegURL";
	private static ConfigModel mConfig;
	
	/**
	 * Created on first call; the public constructor still lets callers build separate instances
	 * that do not share this one's settings.
	 */
	public static ConfigModel getInstance() {
		if (mConfig == null) {
			mConfig = new ConfigModel();
		}
		
		return mConfig;
	}
	
	private boolean _configLoaded = false;
		
	private String _feedUrl = null;
	private boolean _isJsonUrl = false;
	private String _streamUrl = null;
	private String _streamType = null;
	private String _clipTitle = null;
	private String _adsUrl = null;
	private boolean _adsEnablePreroll = true;
	private String _comscoreC2 = null;
	private String _comscorePublisherSecret = null;
	private String _googleAnalyticsTrackingId = null;
	private boolean _showControlBarSettingsButton = true;
	private boolean _autoHideControlBar = false;
	private int _controlBarShowTime = 5000;
	private String _mediaAnalyticsBeacon = null;
	private Hashtable<String, String> _mediaAnalyticsDimensions = new Hashtable<String, String>();

	
	public ConfigModel () {
	}
	
	public void loadConfig(AMPConfig config) {
		// A null config leaves every field, including the loaded flag, as it was.
		if (config == null) {
			return;
		}
		
		_feedUrl = config.getFeedUrl();
		_isJsonUrl = config.getIsJsonFeedUrl();
		_streamUrl = config.getStreamUrl();
		_streamType = config.getStreamType();
		_clipTitle = config.getClipTitle();
		_adsUrl = config.getAdsUrl();
		_adsEnablePreroll = config.getAdsEnablePreroll();
		_comscoreC2 = config.getComscoreC2();
		_comscorePublisherSecret = config.getComscorePublisherSecret();
		_googleAnalyticsTrackingId = config.getGoogleAnalyticsTrackingId();
		_showControlBarSettingsButton = config.getShowControlBarSettingsButton();
		_autoHideControlBar = config.getAutoHideControlBar();
		_controlBarShowTime = config.getControlBarShowTime();
		_mediaAnalyticsBeacon = config.getMediaAnalyticsBeaconUrl();
		// The table from the config replaces the default empty one; if it is null,
		// getMediaAnalyticsDimensions returns null.
		_mediaAnalyticsDimensions = config.getMediaAnalyticsDimensions();

		
		_configLoaded = true;
	}
	
	public String evaluateVariable(Context context, AMPFeed feed, String value) {
		try {
			// For example, "Now playing #{media.title}" with a feed titled News becomes "Now
			// playing News"; a null value throws inside the try and yields an empty string.
			if (value.indexOf("#{") >= 0) {
				// Group 2 is the name between #{ and the first }, and it must be one or more
				// non-digit characters, so a placeholder whose name holds a digit is left as
				// typed.
				Pattern variablePattern = Pattern.compile("(\\#\\{)(\\D+?)(\\})");
				Matcher match = variablePattern.matcher(value);
	
				StringBuffer evalText = new StringBuffer();
				while (match.find()) {
					String matchText = match.group(2);
					String matchValue = evaluateExpression(context, feed, matchText);
					// The value is quoted, so a dollar sign or backslash in it stays as written.
					match.appendReplacement(evalText, Matcher.quoteReplacement(matchValue));
				}
				match.appendTail(evalText);
	
				value = evalText.toString();
			}
		} catch (Exception ex) {
			// Any exception discards the whole string, not just the failing placeholder.
			value = "";
		}		
		
		return value;
	}
		
	private String evaluateExpression(Context context, AMPFeed feed, String expression) {
		String result = null;
		
		// Matching is by prefix, so media.titleX also returns the clip title; media names with no
		// feed match none of the checks and come back unchanged.
		if (expression.startsWith("media.") && feed != null) {
			if (expression.startsWith("media.title")) {
				result = feed.getClipTitle();
			} else {
				result = feed.getStringPropertyByPath(expression);
			}
		} else if (expression.startsWith("player.mode")) {
			result = "Android SDK";
		} else if (expression.startsWith("player.version")) {
			result = "Akamai Android SDK 5.1.4 player";
		} else if (expression.startsWith("app.name")) {
			result = Utils.getApplicationName(context);
		}

		// Unknown names and lookups that give null render as the bare name, so #{foo} becomes foo.
		if (result == null) {
			result = expression;
		}
		
		return result;
	}
	
	public boolean isHLSStream() {
		// Either a JSON feed whose type is exactly the HLS MIME type, or a stream URL containing
		// .m3u8 after its first character; a URL starting with .m3u8 gives index 0 and does not
		// count.
		return (_isJsonUrl && _streamType != null && _streamType.equals(HLS_MIME_TYPE))
				|| (_streamUrl != null && _streamUrl.indexOf(".m3u8") > 0);
	}

	public String getFeedUrl() {
		return _feedUrl;
	}

	public boolean getIsJsonUrl() {
		return _isJsonUrl;
	}

	public String getStreamUrl() {
		return _streamUrl;
	}

	public String getStreamType() {
		return _streamType;
	}

	public String getClipTitle() {
		return _clipTitle;
	}

	public String getAdsUrl() {
		return _adsUrl;
	}

	public boolean getEnablePreroll() {
		return _adsEnablePreroll;
	}

	public String getComscoreC2() {
		return _comscoreC2;
	}
	
	public String getComscorePublisherSecret() {
		return _comscorePublisherSecret;
	}
	
	public String getGoogleAnalyticsTrackingId() {
		return _googleAnalyticsTrackingId;
	}
	
	public boolean getShowControlBarSettingsButton() {
		return _showControlBarSettingsButton;
	}
	
	public boolean getAutoHideControlBar() {
		return _autoHideControlBar;
	}

	public int getControlBarShowtime() {
		return _controlBarShowTime;
	}

	public String getMediaAnalyticsBeacon() {		
		return _mediaAnalyticsBeacon;
	}
	
	public Hashtable<String, String> getMediaAnalyticsDimensions() {		
		return _mediaAnalyticsDimensions;
	}
	
	public boolean isConfigLoaded() {
		return _configLoaded;
	}
	
	public void setGoogleAnalyticsTrackingId(String trackingId) {
		_googleAnalyticsTrackingId = trackingId;
	}
	
	public void setComscoreC2(String comscoreC2) {
		_comscoreC2 = comscoreC2;
	}

	public void setComscorePublisherSecret(String comscorePublisherSecret) {
		_comscorePublisherSecret = comscorePublisherSecret;
	}
}
