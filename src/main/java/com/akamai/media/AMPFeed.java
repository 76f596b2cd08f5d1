package com.akamai.media;

import com.akamai.utils.LogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON media feed: channel.item.media-group holds media-content entries ({"@attributes": {type,
 * url}}) and media-title. The stream is the first entry of type application/x-mpegURL or video/mp4.
 */
public class AMPFeed {
	private static final String TAG = "AMPFeed";
	private JSONObject mItem = null;
	private String mStreamUrl = null;
	private String mClipTitle = null;

	public void loadFeedFromString(String json) {
		try {
			mItem = new JSONObject(json).getJSONObject("channel").getJSONObject("item");
			JSONObject mediaGroup = mItem.getJSONObject("media-group");
			JSONArray contents = mediaGroup.getJSONArray("media-content");
			for (int i = 0; i < contents.length(); i++) {
				JSONObject attributes = contents.getJSONObject(i).getJSONObject("@attributes");
				String type = attributes.optString("type");
				if (type.equals("application/x-mpegURL") || type.equals("video/mp4")) {
					mStreamUrl = attributes.getString("url");
					break;
				}
			}
			mClipTitle = mediaGroup.optString("media-title", null);
		} catch (JSONException e) {
			LogManager.error(TAG, "Invalid feed: " + e.getMessage());
		}
	}

	public String getStreamUrl() {
		return mStreamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		mStreamUrl = streamUrl;
	}

	public String getClipTitle() {
		return mClipTitle;
	}

	/**
	 * "media.a.b" reads item.a.b of the feed as text; null when it is missing.
	 */
	public String getStringPropertyByPath(String path) {
		String[] names = path.split("\\.");
		Object node = mItem;
		for (int i = 1; i < names.length && node instanceof JSONObject; i++) {
			node = ((JSONObject) node).opt(names[i]);
		}
		return node == null || node instanceof JSONObject || names.length < 2 ? null : node.toString();
	}
}
