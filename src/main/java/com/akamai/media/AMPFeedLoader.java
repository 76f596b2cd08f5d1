package com.akamai.media;

import android.os.AsyncTask;

import com.akamai.media.hls.HttpDownloader;

/**
 * Downloads and parses a JSON media feed off the UI thread; the listener gets null when the download
 * fails or the feed names no stream.
 */
public class AMPFeedLoader extends AsyncTask<String, Void, AMPFeed> {
	private AMPFeedLoaderListener mListener;

	public interface AMPFeedLoaderListener {
		public void feedLoaded(AMPFeed feed);
	}

	public AMPFeedLoader(AMPFeedLoaderListener listener) {
		mListener = listener;
	}

	@Override
	protected AMPFeed doInBackground(String... params) {
		byte[] data = new HttpDownloader().loadFile(params[0], null, false);
		if (data == null) {
			return null;
		}
		AMPFeed feed = new AMPFeed();
		feed.loadFeedFromString(new String(data));
		return feed.getStreamUrl() != null ? feed : null;
	}

	@Override
	protected void onPostExecute(AMPFeed result) {
		if (mListener != null) {
			mListener.feedLoaded(result);
		}
	}
}
