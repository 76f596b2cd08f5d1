/*
 * Reads player settings from an XML configuration string and exposes them through getters. The
 * constructor makes one pull-parser pass. It tracks the current section with boolean flags that
 * are set on a start tag and cleared on the matching end tag, and it copies selected child values
 * into fields. When the resolved feed URL points at a JSON path, the stream URL is left unset; a
 * caller must fetch that feed and pass its text to parseJson, which fills the stream URL, stream
 * type and clip title. Fields that neither parse touches keep their declared defaults.
 */
package com.akamai.utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AMPConfig {
	private String _feedUrl = null, _streamUrl = null, _streamType = null, _clipTitle = null, _adsUrl = null;
	/**
	 * No parse step assigns the _addThis values, so their getters return the strings set here.
	 */
	private String _comscoreC2 = null, _comscorePublisherSecret = null, _addThisPubId = "YOUR_ADDTHIS_PUB_ID", _googleAnalyticsTrackingId = null;
	private String _addThisFacebookAppId = "YOUR_FACEBOOK_APP_ID", _addThisTwitterConsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String _addThisTwitterConsumerSecret = "YOUR_TWITTER_CONSUMER_SECRET", _addThisTwitpicApiKey = "YOUR_TWITPIC_API_KEY";
	private String _mediaAnalyticsBeacon = null;
	private String _nielsenClientId = null, _nielsenCategory = null, _nielsenStreamType = null, _nielsenVCId = null, _nielsenTL = null;
	/**
	 * Both core_ads_enabled and an enabled element inside ima write this flag, so whichever
	 * appears later in the document wins.
	 */
	private Boolean _adsEnablePreroll = true;
	/**
	 * The true defaults for the sharing and settings buttons only survive when config is null.
	 * parseConfig resets both to false and turns each on only when a matching element id is found.
	 */
	private Boolean _showControlBarSharingButton = true, _showControlBarSettingsButton = true, _showEditSettingsButton = false;
	private Boolean _showReplayButton = false, _showClipTitle = false, _autoHideControlBar = false;
	/**
	 * Milliseconds. It stays at 5000 unless a controls element carries a numeric autoHide.
	 */
	private int _controlBarShowTime = 5000;
	/**
	 * Maps tag names to their text for the children of dimensions inside mediaanalytics. It is
	 * cleared at the start of each parse, and its getter returns this same table.
	 */
	private Hashtable<String, String> _mediaAnalyticsDimensions = new Hashtable<String, String>();
	/**
	 * Set when the resolved feed URL's file part contains .json; the loader uses it to decide
	 * whether to make a second download.
	 */
	private boolean _isJsonUrl = false;
	
	/**
	 * A null config leaves every field at its declared default. configUrl is used only as the base
	 * for resolving a relative feed URL.
	 */
	public AMPConfig(String configUrl, String config) {
		if(config != null) {
			// parse xml for interesting bits
			parseConfig(configUrl, config);
		}
	}

	private void parseConfig(String configUrl, String config) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput(new StringReader(config));
			
			int eventType = xpp.getEventType();
			
			// Leaf tags such as url, title or c2 are honoured only while their section flag is
			// set, so the same names elsewhere in the document are ignored.
			boolean inMediaAnalytics = false, inDimensions = false, inFeed = false, inBranding = false, inIma = false, inPreroll = false, inComscore = false, inNielsen = false, inView = false;
			_mediaAnalyticsDimensions.clear();
			_showControlBarSharingButton = false;
			_showControlBarSettingsButton = false;
			
			while (eventType != XmlPullParser.END_DOCUMENT){
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					
					// Inside dimensions, every start tag becomes a key and its text the value.
					// nextText leaves the parser on that element's end tag, and the next() at the
					// bottom moves past it, so the END_TAG branch never sees it.
					if(inDimensions == true) {
						// get the value
						String val = xpp.nextText();
						_mediaAnalyticsDimensions.put(tagName, val);
					}
					
					if(tagName.equalsIgnoreCase("feed")) {
						inFeed = true;
					} else if (tagName.equalsIgnoreCase("url")) {
						if(inFeed == true) {
							String feedUrl = xpp.nextText();
							
							// Any value beginning with http, including https, is taken as is.
							// Anything else is resolved against configUrl: for example, a config
							// at .../player/config.xml with a feed of media/feed.json gives
							// .../player/media/feed.json.
							if(feedUrl.startsWith("http")) {
								_feedUrl = feedUrl;
							} else {
								// the feed url is a relative url; get the base url and combine it
								URL baseUrl;
								try {
									baseUrl = new URL(configUrl);
									_feedUrl = new URL(baseUrl, feedUrl).toString();
								} catch (MalformedURLException e) {
									// With a relative feed text kept as is, the new URL built
									// below throws MalformedURLException. That exception is an
									// IOException, so the outer catch ends the whole parse.
									_feedUrl = feedUrl;
									e.printStackTrace();
								}
							}
							
							URL streamURL = new URL(_feedUrl);
							// getFile returns the path plus any query string, so .json in either
							// part marks a JSON feed.
							String path = streamURL.getFile();
						
							if(path.contains(".json")) {
								_isJsonUrl = true;
							} else {
								// Only a non-JSON feed is used directly as the stream. For a JSON
								// feed, _streamUrl stays unset until parseJson runs.
								_streamUrl = _feedUrl;
							}
						}
					} else if (tagName.equalsIgnoreCase("core_ads_enabled")) {
						String adEnabled = xpp.nextText();
						if(adEnabled.equalsIgnoreCase("true")){
							_adsEnablePreroll = true;
						} else{
							_adsEnablePreroll = false;
						}
					} else if (tagName.equalsIgnoreCase("view")) {
						inView = true;
					} else if (tagName.equalsIgnoreCase("element")) {
						if(inView == true) {
							// An element inside view without an id attribute gives null here and
							// matches none of the ids below.
							String id = xpp.getAttributeValue(null, "id");
							if("controls".equalsIgnoreCase(id)) {
								String autoHide = xpp.getAttributeValue(null, "autoHide");
								
								// A missing autoHide gives null, and parseInt(null) throws
								// NumberFormatException just as non-numeric text does; auto-hide
								// is then off and _controlBarShowTime keeps its previous value.
								// For example, autoHide="3000" gives 3000 ms with auto-hide on,
								// while "0" or a negative number turns it off.
								try {
									_controlBarShowTime = Integer.parseInt(autoHide);
									if(_controlBarShowTime > 0) {
										_autoHideControlBar = true;
									} else {
										_autoHideControlBar = false;
									}
								} catch (NumberFormatException e) {
									_autoHideControlBar = false;
								}
							} else if ("replayBtn".equalsIgnoreCase(id)) {
								_showReplayButton = true;
							} else if ("shareBtn".equalsIgnoreCase(id)) {
								_showControlBarSharingButton = true;
							} else if("captionBtn".equalsIgnoreCase(id)) {
								_showControlBarSettingsButton = true;
							}
						}
					} else if (tagName.equalsIgnoreCase("branding")) { 
						inBranding = true;
					} else if (tagName.equalsIgnoreCase("title")) { 
						if(inBranding == true) {
							_clipTitle = xpp.nextText();
						}
					} else if (tagName.equalsIgnoreCase("player")) {
						// Any value other than "false", or none, shows the title.
						String showFeatureBar = xpp.getAttributeValue(null, "show_feature_bar");
						if("false".equalsIgnoreCase(showFeatureBar)) {
							_showClipTitle = false;
						} else {
							_showClipTitle = true;
						}
					} else if (tagName.equalsIgnoreCase("ima")) {
						inIma = true;
					} else if(tagName.equalsIgnoreCase("enabled")) {
						if(inIma == true) {
							String isEnabled = xpp.nextText();
							
							// Unlike core_ads_enabled, this check is case-sensitive, so any text
							// other than exactly false enables preroll.
							if(isEnabled.equals("false")) {
								_adsEnablePreroll = false;
							} else {
								_adsEnablePreroll = true;
							}
						}
					} else if(tagName.equalsIgnoreCase("preroll")) {
						if(inIma == true) {
							inPreroll = true;
						}
					} else if (tagName.equalsIgnoreCase("adTagUrl")) {
					   // The ad tag text is taken anywhere inside ima, whether or not a preroll
					   // element wraps it.
					   if(inPreroll==true || inIma==true) {
						   String adUrl = xpp.nextText();
						   _adsUrl = adUrl; 
					   }
					} else if (tagName.equalsIgnoreCase("mediaanalytics")) { 
					    inMediaAnalytics = true;
					} else if ((tagName.equalsIgnoreCase("dimensions") && (inMediaAnalytics == true))) { 
						inDimensions = true;
					} else if ((tagName.equalsIgnoreCase("nielsen"))) {
						inNielsen = true;
					} else if (tagName.equalsIgnoreCase("config")) {
						// A config element's text is read as the beacon URL only inside
						// mediaanalytics.
						if(inMediaAnalytics == true) { 
							String beacon = xpp.nextText();
							_mediaAnalyticsBeacon = beacon;
						}
					} else if (tagName.equalsIgnoreCase("comscore")) {
						inComscore = true;
					} else if (tagName.equalsIgnoreCase("customersecret")) {
						if(inComscore == true) {
							String secret = xpp.nextText();
							_comscorePublisherSecret = secret;
						}
					} else if (tagName.equalsIgnoreCase("c2")) {
						if(inComscore == true) {
							String c2 = xpp.nextText();
							_comscoreC2 = c2;
						}
					} else if (tagName.equalsIgnoreCase("NIELSEN_CI")) {
						if(inNielsen == true) {
							String clientId = xpp.nextText();
							_nielsenClientId = clientId;
						}
					} else if (tagName.equalsIgnoreCase("NIELSEN_CG")) {
						if(inNielsen == true) {
							String category = xpp.nextText();
							_nielsenCategory = category;
						}
					} else if (tagName.equalsIgnoreCase("NIELSEN_C3")) {
						if(inNielsen == true) {
							String streamType = xpp.nextText();
							_nielsenStreamType = streamType;
						}
					}  else if (tagName.equalsIgnoreCase("NIELSEN_C6")) {
						if(inNielsen == true) {
							String vcId = xpp.nextText();
							_nielsenVCId = vcId;
						}
					}  else if (tagName.equalsIgnoreCase("NIELSEN_TL")) {
						if(inNielsen == true) {
							String tl = xpp.nextText();
							_nielsenTL = tl;
						}
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					// Closing a section clears its flag, so leaf tags with the same names after
					// that point are ignored.
					String tagName = xpp.getName();
					
					if(tagName.equalsIgnoreCase("feed")) {
						inFeed = false;
					} else if(tagName.equalsIgnoreCase("view")) {
						inView = false;
					} else if (tagName.equalsIgnoreCase("branding")) { 
						inBranding = false;
					}  else if(tagName.equalsIgnoreCase("ima")) {
						inIma = false;
					} else if(tagName.equalsIgnoreCase("preroll")) {
						if(inIma == true) {
							inPreroll = false;
						}
					} else if (tagName.equalsIgnoreCase("mediaanalytics")) { 
					    inMediaAnalytics = false;
					} else if (tagName.equalsIgnoreCase("dimensions") && (inDimensions == true)) { 
						inDimensions = false;
					} else if ((tagName.equalsIgnoreCase("nielsen"))) {
						inNielsen = false;
					} else if (tagName.equalsIgnoreCase("comscore")) {
						inComscore = false;
					}
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getFeedUrl() {
		return _feedUrl;
	}
	
	public String getAdsUrl() {
		return _adsUrl;
	}

	public String getGoogleAnalyticsTrackingId() {
		return _googleAnalyticsTrackingId;
	}
	
	public String getComscoreC2() {
		return _comscoreC2;
	}
	
	public String getComscorePublisherSecret() {
		return _comscorePublisherSecret;
	}
	
	public String getAddThisPubId() {
		return _addThisPubId;
	}
	
	public String getAddThisFacebookAppId() {
		return _addThisFacebookAppId;
	}
	
    public String getAddThisTwitterConsumerKey() {
		return _addThisTwitterConsumerKey;
	}

	public String getAddThisTwitterConsumerSecret() {
		return _addThisTwitterConsumerSecret;
	}

	public String getAddThisTwitpicApiKey() {
		return _addThisTwitpicApiKey;
	}

	public Boolean isAdsUrlDefined() {
		String adsUrl = getAdsUrl();
		// Null and the empty string both count as undefined; any other text counts as defined.
		if(adsUrl == null || adsUrl.length() == 0) {
			return false;
		}
		
		return true;
	}
	
	public Boolean getAdsEnablePreroll() {
		return _adsEnablePreroll;
	}
	
	public Boolean getShowControlBarSharingButton() {
		return _showControlBarSharingButton;
	}

	public Boolean getShowControlBarSettingsButton() {
		return _showControlBarSettingsButton;
	}

	public Boolean getShowEditSettingsButton() {
		return _showEditSettingsButton;
	}
	
	public Boolean getShowReplayButton() {
		return _showReplayButton;
	}

	public Boolean getShowClipTitle() {
		return _showClipTitle;
	}
	
	public String getClipTitle() {
		return _clipTitle;
	}
	
	public Boolean getAutoHideControlBar() {
		return _autoHideControlBar;
	}
	
	public int getControlBarShowTime() {
		return _controlBarShowTime;
	}
	
	public String getMediaAnalyticsBeaconUrl() {
		return _mediaAnalyticsBeacon;
	}
	
	public Hashtable<String,String> getMediaAnalyticsDimensions() {
		return _mediaAnalyticsDimensions;
	}
	
	public boolean getIsJsonFeedUrl() {
		return _isJsonUrl;
	}
	
	public String getStreamUrl() {
		return _streamUrl;
	}
	
	public String getStreamType() {
		return _streamType;
	}
	
	public void parseJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			JSONObject channel = root.getJSONObject("channel");
			JSONObject item = channel.getJSONObject("item");
			JSONObject mediaGroup = item.getJSONObject("media-group");
			JSONArray mediaContentArray = mediaGroup.getJSONArray("media-content");
			JSONObject attributes;
			String type, url;
			
			for (int i = 0; i < mediaContentArray.length(); i++) {
				attributes = mediaContentArray.getJSONObject(i).getJSONObject("@attributes");
				type = attributes.getString("type");
				// The comparison is exact and case-sensitive. break keeps the first match, so list
				// order decides between an HLS entry and an MP4 entry.
				if (type.equals("application/x-mpegURL") || type.equals("video/mp4")) {
					url = attributes.getString("url");
					_streamUrl = url;
					_streamType = type;
					break;
				}
			}
			_clipTitle = mediaGroup.getString("media-title");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getNielsenClientId() {
		return _nielsenClientId;
	}

	public String getNielsenCategory() {
		return _nielsenCategory;
	}

	public String getNielsenStreamType() {
		return _nielsenStreamType;
	}

	public String getNielsenVCId() {
		return _nielsenVCId;
	}

	public String getNielsenTL() {
		return _nielsenTL;
	}
}
