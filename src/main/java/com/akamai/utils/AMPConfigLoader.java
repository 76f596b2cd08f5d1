/*
 * Downloads a configuration on a background thread and builds an AMPConfig from it. When that
 * config points at a JSON feed, it also downloads the feed and passes it to parseJson. The result
 * is then handed to the listener on the main thread.
 */
package com.akamai.utils;

import android.os.AsyncTask;

import com.akamai.media.hls.HttpDownloader;

public class AMPConfigLoader extends AsyncTask<String, Void, AMPConfig>{
    private ConfigLoaderListener mListener;
    
    public interface ConfigLoaderListener {
        public void configLoaded(AMPConfig ampConfig);
    }
    
    public AMPConfigLoader(ConfigLoaderListener listener) {
        mListener = listener;
    }
    
    /**
     * AsyncTask allows execute only once per instance, so each load needs a new loader.
     */
    public void loadConfig(String configUrl) {
    	execute(new String[] {configUrl});
    }
    
	@Override
    protected AMPConfig doInBackground(String... params) {
        String configUrl = params[0];
        HttpDownloader downloader = new HttpDownloader();
        byte[] b = downloader.loadFile(configUrl, null, false);
        // Stays null when the config download returns null, and the listener then receives null.
        AMPConfig ampConfig = null;
        if(b != null) {
			ampConfig = new AMPConfig(configUrl, new String(b));
			
			if(ampConfig.getIsJsonFeedUrl()) {
				// the feed url is a json feed url
				b = downloader.loadFile(ampConfig.getFeedUrl(), null, false);
				if(b != null) {
					String json = new String(b);
					ampConfig.parseJson(json);
				}
			}
        }
        
    	return ampConfig;
    }
    
	@Override
    protected void onPostExecute(AMPConfig result) {
        if(mListener != null) {
            mListener.configLoaded(result);
        }
        
        super.onPostExecute(result);
    }
}
