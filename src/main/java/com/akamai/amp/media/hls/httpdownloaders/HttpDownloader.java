/*
 * Downloads a URL over HttpURLConnection and turns the body into a T through the subclass's
 * readInputStream, also recording the response code, expiration, bandwidth, cookies and final URL
 * of each fetch. loadFile runs checkInputs to clean and parse the path, then read, which calls
 * preProcess to open and configure the connection, reads the stream, and finishes with postRead.
 * The fields hold one connection, stream and result state per instance, so calls on one instance
 * are meant to run one after another. The static latestException is shared by every instance and
 * every subclass, and fetchLatestExceptionAndNullify reads and clears it. resolveMimeType walks
 * redirects by hand to find a resource's content type.
 */
package com.akamai.amp.media.hls.httpdownloaders;

import android.os.Build;
import android.util.Log;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.akamai.exoplayer2.util.AMPPreSettings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/** Abstract class providing basic HTTP functionality.
 * The SDK should never use directly this class but it can do it by using its
 * extending classes.
 * 
 * HttpDownloader makes use of generics to be suitable for downloading data
 * from the server and deserialize directly to an object or any other data
 * structure, like a String, or any combination of both.
 */

public abstract class HttpDownloader<T>  {

    /**
     * Buffer size for the BufferedInputStream that wraps the connection's stream in read.
     */
    protected static final int READ_BUFFER_SIZE = 4096;
    protected static final int STORE_BUFFER_SIZE = 1024 * 1024 * 2;
    private static final String TAG = "HttpDownloader";

    /**
     * Set by preProcess or createConnection and read later by read, postRead, getProcessedUrl and
     * cancelDownload.
     */
    HttpURLConnection mConnection = null;
    BufferedInputStream mInputStream = null;
    /**
     * Taken from the connection's expiration header value, which is 0 when the response gives
     * none.
     */
    private long mExpiration = 0;
    /**
     * Result of calculateBandwidth for the last completed download, in bits per millisecond.
     */
    private int mBandwidth = 0;
    private int mLastHttpResponseCode = 0;
    /**
     * Volatile so that a cancelDownload call from another thread is seen by the reading loop and
     * by read's finally block.
     */
    protected volatile boolean mCancel = false;
    /**
     * Cookie name to value, filled by readCookies and sent by writeCookies on the next request.
     */
    private Hashtable<String,String> mCookies = null;
    private String mReferer = "";
    private String mProcessedURL=null;
    private boolean mOutOfMemoryRaised=false;
    // Exception during operations
    public static Exception latestException;
    
    /**
     * 
     * @param readCookies Whether to read the cookies sent in the response.
     */
    public T loadFile(String filePath, String range, boolean readCookies) {
        // Cleared first so that a value left by an earlier call is not reported for this one.
        latestException = null;
        final Inputs inputs = checkInputs(filePath);
        // A null or unparseable path gives null, and latestException is set only when parsing
        // failed.
        if (inputs==null) return null;

        final long startTime = System.currentTimeMillis();
        return read(inputs, range, readCookies, startTime);
    }

    /**
     * Path must be non-empty before cleanPath, which reads its first and last characters.
     */
    private Inputs checkInputs(String filePath) {
        latestException = null;
        if (filePath==null || filePath.length()==0) {
            Log.e(getTag(), "URL to download is null or empty");
            return null;
        }
        Log.d(getTag(), "Downloading file: " + filePath.substring(filePath.lastIndexOf('/') + 1));

        final String fileURL = cleanPath(filePath);
        URL url;
        String hostHeaderValue = null;
        try {
            url = new URL(fileURL);
            // For a host that Utils marks as non-standard, the original host is kept for the Host
            // header while the URL is rewritten by Utils.setIPasHost.
            if (Utils.isNonStandardHost(url.getHost())) {
                hostHeaderValue = url.getHost();
                url = Utils.setIPasHost(url);
            }
        } catch (Exception er) {
            Log.e(getTag(), fileURL + " " + er.getMessage());
            latestException = er;
            return null;
        }

        return new Inputs(fileURL, url, hostHeaderValue);
    }

    private T read(Inputs inputs, String range, boolean readCookies, long startTime) {
        T result = null;

        try {
            latestException = null;
            // preProcess returns false for a 4xx or 5xx response, so no body is read and null
            // comes back.
            if (!preProcess(inputs, range)) {
                return null;
            }
            mInputStream = new BufferedInputStream(mConnection.getInputStream(),READ_BUFFER_SIZE);
            result = readInputStream(mInputStream);
            mInputStream.close();
            // Subclasses return null when cancelled, and then bandwidth, cookies and processed URL
            // stay as they were.
            if (result == null) {
                return null;
            }
            final long elapsedTime = System.currentTimeMillis() - startTime;
            postRead(inputs.getPath(), readCookies, elapsedTime, result);
        }
        catch(UnknownHostException e) {
            latestException = e;
            // Retries through loadFile with the connection's URL when that host is a non-standard
            // one per Utils, and otherwise gives null.
            URL url = mConnection.getURL();
            if (Utils.isNonStandardHost(url.getHost()))
                return loadFile(url.toString(), range, readCookies);
            return null;
        }
        catch(IOException e) {
            latestException = e;
            try {
                // Records the status code, if one can be had, so getLastHttpResponseCode explains
                // the failure to the caller.
                mLastHttpResponseCode = mConnection.getResponseCode();
            } catch (Exception ex) {
                latestException = ex;
                reportException(ex, inputs.getPath());
            }
            reportException(e, inputs.getPath());
            return null;
        }
        catch(java.lang.OutOfMemoryError e) {
            latestException = new RuntimeException(e);
            // Caught apart from other errors so that callers can check isOutOfMemoryRaised after a
            // null result.
            mOutOfMemoryRaised = true;
            reportException(e, inputs.getPath());
            return null;
        }
        catch(Exception e) {
            latestException = e;
            reportException(e, inputs.getPath());
            return null;
        }
        finally {
            // After a cancel the connection is left to cancelDownload, which on older Android
            // versions disconnects it itself.
            if (mConnection != null && !mCancel) {
                mConnection.disconnect();
            }
        }
        return result;
    }

    private void reportException(Throwable e, String fileURL) {
        Log.e(getTag(), e.getClass().getCanonicalName() + ": " + e);
        Log.e(getTag(), "Url: " + fileURL);
        e.printStackTrace();
    }

    /**
     * Runs only after a non-null result, which is the only case in which bandwidth, cookies and
     * the processed URL are updated.
     */
    private void postRead(String filePath, boolean readCookies, final long elapsedTime, T result) {
        reportBandwidth(filePath, elapsedTime, result);
        if (readCookies) {
            // With reset set to true, the cookie table holds only the cookies of this response.
            readCookies(mConnection, false, true);
        }
        mProcessedURL = getProcessedUrl();
        Log.i(getTag(), "mProcessedURL: "+mProcessedURL);
    }

    /**
     * Gives the Location header when the last status was 3xx and that header is non-blank, and
     * otherwise the connection's URL.
     */
    private String getProcessedUrl() {
        String processedUrl = null;
        if (isRedirect(mLastHttpResponseCode)) {
            processedUrl =  mConnection.getHeaderField("Location");
            if (hasContent(processedUrl)) {
                return processedUrl;
            }
        }
        URL url = mConnection.getURL();
        return url.toString();
    }

    private boolean hasContent(String processedUrl) {
        return processedUrl != null && processedUrl.trim().length() > 0;
    }

    private boolean isRedirect(int lastHttpResponseCode) {
        return lastHttpResponseCode >= 300 && lastHttpResponseCode < 400;
    }

    private void reportBandwidth(String filePath, final long elapsedTime, T result) {
        if (result == null) {
            return;
        }
        final int byteCount = getLengthInBytes(result);
        // A zero length skips the update, so mBandwidth keeps its previous value.
        if (byteCount <= 0) {
            return;
        }
        mBandwidth = calculateBandwidth(byteCount, elapsedTime);

        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        String fileSize = prettyPrintFileSize(byteCount);

        Log.d(getTag(), "Downlad complete. File: " + fileName + ". Size: " + fileSize + ", Bandwidth: " + mBandwidth +"KB/s");
    }

    /**
     * Uses a strict greater-than, so 1024 bytes prints as "1024bytes" and 2048 prints as "2KB",
     * with integer division rounding down.
     */
    private String prettyPrintFileSize(final int byteCount) {
        if (byteCount > 1024) {
            final int size = byteCount / 1024;
            return size + "KB";
        } else {
            return byteCount + "bytes";
        }
    }

    private int calculateBandwidth(final int byteCount, final long elapsedTime) {
        // Example: 4096 bytes in 8 ms gives 32768 bits divided by 8, which is 4096.
        final int bits = byteCount * 8;
        // Downloads finishing within the same millisecond count as one millisecond
        final long bps = bits / Math.max(elapsedTime, 1L);
        return (int)bps;
    }

    /**
     * Opens the connection and sets every request header before getExpiration and getResponseCode
     * send the request, because properties cannot be changed once the connection is made.
     */
    private boolean preProcess(Inputs inputs, String range) throws IOException {
        mLastHttpResponseCode = 0;
        mConnection = (HttpURLConnection) inputs.getUrl().openConnection();
        Log.d(getTag(), Utils.getDefaultUserAgent());
        if (inputs.getHostHeader()!=null) {
            // Sends the original host name when the URL itself was rewritten to an IP address in
            // checkInputs.
            mConnection.setRequestProperty("Host", inputs.getHostHeader());
        }
        String userAgent = AMPPreSettings.getPreSettingsInstance().getUserAgent();
        if(userAgent == null){
            userAgent = Utils.getDefaultUserAgent();
        }
        mConnection.setRequestProperty("User-Agent", userAgent);
        // The request headers set on the player (VideoPlayerContainer.setRequestHeaders).
        HashMap<String, String> headers = AMPPreSettings.getPreSettingsInstance().getHttpHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Set after User-Agent, so an entry with the same name replaces it, and Host as
                // well.
                mConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if(mReferer.length()>0) {
            mConnection.setRequestProperty("Referer", mReferer);
        }
        if (range!=null) {
            // Uses add rather than set, so a Range already present in the header map is kept
            // alongside this one.
            mConnection.addRequestProperty("Range", range);
        }
        if (mCookies!=null) {
            writeCookies(mConnection, mCookies);
        }
        mExpiration =  mConnection.getExpiration();
        mLastHttpResponseCode = mConnection.getResponseCode();

        // Only 4xx and 5xx abort, so a 3xx code still goes on to read the body.
        if (isError(mLastHttpResponseCode)) {
            final int lastBar = inputs.getPath().lastIndexOf('/');
            String name = inputs.getPath().substring(lastBar + 1);
            Log.e(getTag(), "Aborting download [HTTP response code " + mLastHttpResponseCode + "] for " + name);
            return false;
        }
        return true;
    }

    private boolean isError(int lastHttpResponseCode) {
        return lastHttpResponseCode >= 400 && lastHttpResponseCode < 600;
    }

    private String cleanPath(String path) {
        StringBuilder string = new StringBuilder(path);
        if (string.charAt(0) == '"') {
            string.deleteCharAt(0);
        }
        if (string.charAt(string.length() - 1) == '"') {
            string.deleteCharAt(string.length() - 1);
        }
        return string.toString();
    }
    
    /**
     * Returns the stored table itself, or null when there is none or it is empty.
     */
    public Hashtable<String, String> getCookies() {
        Hashtable<String, String> cookies = null;
        if(mCookies!= null && !mCookies.isEmpty()) {
            cookies = mCookies;
        }
        return cookies;
    }

    public void setCookies(Hashtable<String, String> cookies) {
        mCookies = cookies;
    }

    // Use to write all cookies into String to send in HTTP request
    public void writeCookies(HttpURLConnection urlConn, Hashtable<String, String> cookies) {
        String cookieString = "";
        String name;
        String value;

        Enumeration<String> enumeration = cookies.keys();

        while (enumeration.hasMoreElements()) {
            name = enumeration.nextElement();
            value = cookies.get(name);
            cookieString += name + "=" + value;

            if (enumeration.hasMoreElements()) {
                cookieString += "; ";
            }
        }

        urlConn.setRequestProperty("Cookie", cookieString);
    }

    /**
     * Keeps only the name=value part before the first ';' of each Set-Cookie header, skips values
     * without '=', and keeps the first value seen for a repeated name.
     */
    public void readCookies(HttpURLConnection urlConn, boolean print, boolean reset) {
        String hdrKey, hdrString;
        int hdr, i, j;

        if (mCookies == null) {
            mCookies = new Hashtable<>();
        }

        if (reset) {
            mCookies.clear();
        }

        i = 1;
        // Header keys are scanned from index 1 until the first null key.
        while ((hdrKey = urlConn.getHeaderFieldKey(i)) != null) {
            if (hdrKey.equals("Set-Cookie")) {
                hdrString= urlConn.getHeaderField(i);

                // A cookie starting with ';' is skipped.
                if (hdrString != null && (hdr = hdrString.indexOf(";")) != 0) {
                    // Trim anything after ; including ;
                    if (hdr > 0)
                        hdrString = hdrString.substring(0, hdr);

                    j = hdrString.indexOf("=");
                    if (j != -1) { // Is a valid cookie with name and value
                        // Check if cookie already exists in hashtable, if so
                        // ignore it
                        if (!mCookies.containsKey(hdrString.substring(0, j))) {
                            mCookies.put(hdrString.substring(0, j), hdrString.substring(j + 1));
                            if (print) {
                                System.out.println("Reading Key: " + hdrString.substring(0, j));
                                System.out.println("        Val: " + hdrString.substring(j + 1));
                            }
                        }
                    }
                }
            }
            i++;
        }
    }

    public boolean getDownloadCanceled() {
        return mCancel;
    }

    /**
     * Sets the flag that readInputStream checks, and on API level 20 and below also closes the
     * stream and disconnects to stop a read in progress.
     */
    public void cancelDownload() {
        Log.d(getTag(), "Cancel download requested");
        mCancel = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) { // If android os version lower than 21
            if (mInputStream != null) {
                try {// close the input stream
                    latestException = null;
                    mInputStream.close();
                    mInputStream.notify();
                } catch (IOException e) {
                    latestException = e;
                } catch (Exception er) {
                    latestException = er;
                } finally {
                    try {
                        if (mConnection != null) {
                            mConnection.disconnect();
                            mConnection = null;
                        }
                    } catch (Exception e) {
                        latestException = e;
                    }
                }
            }
        }
    }
    /**
     * Must be called before reusing an instance after a cancel, because the flag is never cleared
     * anywhere else.
     */
    public void resetCancelDownload() { mCancel = false; }

    public int getLastHttpResponseCode() {
        return mLastHttpResponseCode;
    }

    public int getBandwidth() {
        return mBandwidth;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public void setReferer(String referer) {
        mReferer = referer;
    }

    public String getProcessedURL() {
        return mProcessedURL;
    }

    public boolean isOutOfMemoryRaised(){
        return mOutOfMemoryRaised;
    }
    /**
     * Names the Log tag of the subclass.
     */
    abstract String getTag();
    /**
     * Size used for the bandwidth figure and the logged file size.
     */
    abstract int getLengthInBytes(T result);

    private final static int REDIRECT_LIMIT = 5;
    /**
     * Makes up to REDIRECT_LIMIT requests with automatic redirects turned off, handing each
     * Location to resource.setRedirectedUrl and then reading resource.getResourceUrl again on the
     * next pass.
     */
    public boolean resolveMimeType(MediaResource resource) {
        boolean bRes = true;
        int tries = 0;
        latestException = null;

        while(tries < REDIRECT_LIMIT){ // Limit tries to avoid going in infinite loop
            try {
                String mediaResourceURL  = resource.getResourceUrl();
                final HttpURLConnection conn = createConnection(mediaResourceURL);
                if(conn == null){
                    bRes = false;
                    break;
                }
                conn.setInstanceFollowRedirects(false);
                int responseCode = conn.getResponseCode();
                LogManager.log("HttpDownloader", "resolveMimeType conn.getResponseCode() = "+responseCode);

                // Any 3xx counts as a redirect, and any other status gives its Content-Type to
                // setMimeType and ends the loop.
                if (responseCode / 100 == 3) {

                    String redirectLoc = conn.getHeaderField("Location");
                    conn.disconnect();
                    if(redirectLoc == null || redirectLoc.length()<=0){
                        // bRes turns false only here and when no connection can be created; an
                        // IOException or running out of tries leaves it true.
                        bRes = false;
                        break;
                    }
                    ++tries;
                    resource.setRedirectedUrl(redirectLoc);
                }
                else {
                    String contentType = conn.getContentType();
                    conn.disconnect();
                    resource.setMimeType(contentType);
                    LogManager.log("HttpDownloader", "resolveMimeType " +contentType);
                    break;
                }
            } catch (IOException io) {
                io.printStackTrace();
                latestException = io;
                break;
            }
        }
        return bRes;
    }
    private static final String HTTPR_TAG = "HttpDownloader";
    /**
     * Repeats the checks of checkInputs and cleanPath, but sets only Host, User-Agent and Referer,
     * and does not send the request.
     */
    private HttpURLConnection createConnection(String filePath) throws IOException {
        if (filePath==null || filePath.length()==0) {
            Log.e(HTTPR_TAG, "URL to download is null or empty");
            return null;
        }
        Log.d(HTTPR_TAG, "Downloading file: " + filePath.substring(filePath.lastIndexOf('/') + 1));
        String hostHeaderValue = null;
        StringBuilder string = new StringBuilder(filePath);
        if (string.charAt(0) == '"') {
            string.deleteCharAt(0);
        }
        if (string.charAt(string.length() - 1) == '"') {
            string.deleteCharAt(string.length() - 1);
        }
        final String fileURL = string.toString();
        URL url;
        try {
            url = new URL(fileURL);
            if (Utils.isNonStandardHost(url.getHost())) {
                hostHeaderValue = url.getHost();
                url = Utils.setIPasHost(url);
            }
        } catch (Exception er) {
            Log.e(HTTPR_TAG, fileURL + " " + er.getMessage());
            latestException = er;
            return null;
        }
        mLastHttpResponseCode = 0;
        mConnection = (HttpURLConnection) url.openConnection();

        if (hostHeaderValue!=null) {
            mConnection.setRequestProperty("Host", hostHeaderValue);
        }
        // Unlike preProcess, there is no fallback to the default user agent when the presettings
        // give none.
        mConnection.setRequestProperty("User-Agent", AMPPreSettings.getPreSettingsInstance().getUserAgent());
        if(mReferer.length()>0) {
            mConnection.setRequestProperty("Referer", mReferer);
        }
        return mConnection;
    }
    public abstract T readInputStream(BufferedInputStream inputStream) throws IOException;

    /**
     * Returns the exception shared across all downloaders and clears it, so a second call returns
     * null until a new error is stored.
     */
    public static Exception fetchLatestExceptionAndNullify(){

        Exception latestEx = null;

        if(latestException != null) {
            latestEx = latestException;
            latestException = null;
        }

        return latestEx;
    }
}
