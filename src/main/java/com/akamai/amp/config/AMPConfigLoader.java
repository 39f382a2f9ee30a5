package com.akamai.amp.config;

import android.os.AsyncTask;

import com.akamai.amp.media.hls.httpdownloaders.StringHttpDownloader;

/**
 * Loads the player config once per instance. A remote load downloads and parses on a background
 * thread, then notifies the listener on the UI thread.
 */
public class AMPConfigLoader extends AsyncTask<String, Void, Boolean> {

    public interface ConfigLoaderListener{
        void configLoaded();
    }

    private ConfigLoaderListener mListener;

    public AMPConfigLoader(ConfigLoaderListener listener) {
        mListener = listener;
    }

    /**
     *  Loads a remote config (XML or JSON) in the background, or parses
     *  the given string directly as JSON config content when it is not remote.
     */
    public void loadConfig(String sConfigUrl, boolean isRemoteConfig){
        if (isRemoteConfig) {
            // An AsyncTask can be executed only once, so a second remote load needs a new loader.
            this.execute(sConfigUrl);
        }
        else {
            // The string here is the JSON content itself, not a URL. The listener is called
            // synchronously on the caller's thread.
            Config.getConfig().parseJsonConfig(sConfigUrl);
            Config.getConfig().configLoaded = true;
            if (mListener != null)
                mListener.configLoaded();
        }
    }

    @Override
    protected Boolean doInBackground(String... params){
        String url = params[0];

        StringHttpDownloader downloader = new StringHttpDownloader();
        String fileData = downloader.loadFile(url, null, false);
        if (fileData != null) {

            // init must run first, because it sets isJsonFormat and configURL from this URL.
            Config.getConfig().init(url);

            if(Config.getConfig().isJsonFormat){

                // After init, configURL equals url, so the JSON is fetched again and the first
                // download is replaced.
                fileData = downloader.loadFile(Config.getConfig().configURL , null, false);

                Config.getConfig().parseJsonConfig(fileData);
            }
            else {
                Config.getConfig().parseXMLConfig(url, fileData);
            }
            Config.getConfig().configLoaded = true;
        }
        // Always true, even when the download returned null. Callers learn the outcome from
        // Config.configLoaded.
        return true;
    }

    /**
     * Override this method to perform a computation on the UI thread after
     * the background computation is finished.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     */
    @Override
    protected void onPostExecute(Boolean result){
        if(mListener != null)
            mListener.configLoaded();
        super.onPostExecute(result);
    }
}
