/*
 * Runs a worker thread that takes HLS media segments from a SegmentsDownloader, fetches each over
 * HTTP with retries, decrypts AES-encrypted segments and passes the bytes to the downloader's
 * MemoryBufferProcessor. The loop takes a segment only when one is available and the processor's
 * queue has room or forced processing is on; otherwise it polls every 200 ms. Failures lead down
 * three paths: the local netsession URL falls back to the direct URL, repeated 404 or empty
 * responses request a primary/backup failover, and spent retries with an empty queue end the
 * thread with an error code. stopThread sets a volatile flag that the waits and download steps
 * check, then cancels the download in flight.
 */
package com.akamai.amp.media.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.hls.httpdownloaders.ByteArrayHttpDownloader;
import com.akamai.amp.utils.LogManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SegmentProcessingThread extends Thread{

    private final static String TAG = "Android SDK HW - SegmentProcessingThread";
    /**
     * Source of segments, cookies, failover state and the buffer processor; this thread only reads
     * from it and reports issues back.
     */
    private SegmentsDownloader mSegmentsDownloader;
    private ByteArrayHttpDownloader mHttpLoader;
    /**
     * Volatile because stopThread writes it from another thread while run reads it between every
     * step.
     */
    private volatile boolean mStop;
    private final int MAX_DOWNLOAD_RETRIES = 40;
    private long mNumberOfBytesDownloaded;
    /**
     * Routes a segment through a service on the local device; the segment URL is put in as is,
     * with no encoding.
     */
    private String NETSESSION_URL_FORMAT = "http://127.0.0.1:9421/api?function=serveFile&url=%s";
    /**
     * Set back to true at the start of each run; the first failed download in allowed mode clears
     * it, so later segments in that run go straight to the origin.
     */
    private boolean mNetsessionInterfaceWorking = true;

    static {
        // Puts the SpongyCastle provider first on x86 devices from API 14 to 20, so the Cipher
        // lookup in decryptSegment picks it before the platform providers.
        if (Build.CPU_ABI.startsWith("x86")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                Log.d(TAG, "Enabling Spongycastle libs");
                Security.insertProviderAt(new BouncyCastleProvider(), 1);
            }
        }
    }
    public SegmentProcessingThread(SegmentsDownloader segmentsDownloader) {
        mSegmentsDownloader = segmentsDownloader;
        mHttpLoader = new ByteArrayHttpDownloader();
    }

    public void stopThread() {
        // The flag is set before cancelling, so a loadFile that returns early because of the
        // cancel hits the mStop check in run and exits instead of counting a retry.
        mStop = true;
        // cancelDownload runs on a new thread, so the caller returns without running it itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHttpLoader.cancelDownload();
            }
        }).start();
    }

    public long getNumberOfBytesDownloaded() {
        return mNumberOfBytesDownloaded;
    }

    public void resetCancelDownload() {
        mHttpLoader.resetCancelDownload();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        super.run();
        MediaSegmentsInfo segment;
        LogManager.log(TAG, "Running Segment Processing Thread: " + mStop);
        // Counts raw downloaded bytes, taken before decryption, across one run.
        mNumberOfBytesDownloaded = 0;
        byte[] buffer;
        boolean switchRequestedByThreadProcessingSegments = false;
        mNetsessionInterfaceWorking = true;

        MemoryBufferProcessor bufferProcessor = mSegmentsDownloader.getBufferProcessor();
        while (!mStop) {
            try {
                // A segment is taken only if there is one and either the queue is below its limit
                // or the processor forces processing. Once the loader has reported running out of
                // memory, the limit is half of MAX_MEDIABUFFERS_IN_QUEUE, rounded down by integer
                // division.
                if (mSegmentsDownloader.hasNextMediaSegment() && (bufferProcessor.getBuffersInQueue() < (mHttpLoader.isOutOfMemoryRaised() ? HlsClient.MAX_MEDIABUFFERS_IN_QUEUE/2 : HlsClient.MAX_MEDIABUFFERS_IN_QUEUE) ||
                        bufferProcessor.forceBufferProcessing())) {
                    segment = mSegmentsDownloader.getNextMediaSegment();

                    if (segment == null) {
                        // A null segment just waits; the null check below then skips the download
                        // and the loop polls again.
                        Thread.sleep(200);
                    }

                    if (segment != null) {
                        buffer = null;
                        boolean emptySegmentData = false;
                        int retries = 0;
                        int netsessionMode = mSegmentsDownloader.getBufferProcessor().getNetsessionMode();

                        String sSegmentUrl;
                        mHttpLoader.setCookies(mSegmentsDownloader.getCookies());
                        // Required mode always uses the local URL; allowed mode uses it only until
                        // one download through it fails.
                        if ((netsessionMode == VideoPlayerView.NETSESSION_MODE_REQUIRED) || (netsessionMode == VideoPlayerView.NETSESSION_MODE_ALLOWED && mNetsessionInterfaceWorking)) {
                            sSegmentUrl = String.format(NETSESSION_URL_FORMAT, segment.getUrl());
                        } else {
                            sSegmentUrl = segment.getUrl();
                        }
                        while (retries < MAX_DOWNLOAD_RETRIES && !mStop) {
                            LogManager.log(TAG, "Downloading: " + sSegmentUrl);
                            LogManager.log(TAG, "Retries: " + retries);
                            buffer = mHttpLoader.loadFile(sSegmentUrl, segment.getRangeHeader(), false);

                            // Returns straight out of run, so the final "Returning" log line is
                            // skipped on this path.
                            if (mStop) return;

                            if (buffer != null) {
                                if (buffer.length == 0) {
                                    emptySegmentData = true;
                                    LogManager.error(TAG, "Segment data size is 0");
                                    buffer = null;
                                } else {
                                    emptySegmentData = false;
                                }
                            }

                            // A cancelled download leaves the retry loop at once with no retry
                            // counted; the code after the loop then resets the cancel flag and
                            // moves on to the next segment.
                            if (mHttpLoader.getDownloadCanceled()) {
                                LogManager.log(TAG, "Download canceled (" + sSegmentUrl + "). Going to next segment");
                                break;
                            } else if (buffer != null) {
                                break;
                            } else {
                                retries++;
                                LogManager.error(TAG, "Failed to load media segment: " + segment.getUrlKey() + " (" + sSegmentUrl + "). Number of retries: " + retries + ". Last HTTP code: " + mHttpLoader.getLastHttpResponseCode());
                                // Only the first failure in allowed mode switches the URL; the
                                // retry that follows goes to the direct URL.
                                if ((netsessionMode == VideoPlayerView.NETSESSION_MODE_ALLOWED && mNetsessionInterfaceWorking)) {
                                    LogManager.log(TAG, "There was an error while using the netsession interface");
                                    mNetsessionInterfaceWorking = false;
                                    sSegmentUrl = segment.getUrl();
                                }
                            }

                            // A response code of 0 means no HTTP response was seen. When retries
                            // hit 40 here they go back to 0, so this kind of failure keeps
                            // retrying until it succeeds or is stopped.
                            if (mHttpLoader.getLastHttpResponseCode() == 0) {
                                if (retries == MAX_DOWNLOAD_RETRIES) {
                                    retries = 0;
                                }
                            } else if (mHttpLoader.getLastHttpResponseCode() == 404 || emptySegmentData) {
                                // With a 404 or empty body and a failover available, the switch is
                                // asked for when retries reach exactly 20. If the retry that hit
                                // 20 gave a different response code, this point is passed and the
                                // loop goes on to 40.
                                if (mSegmentsDownloader.isFailoverAvailable() && retries == (MAX_DOWNLOAD_RETRIES /2) ) {
                                    switchRequestedByThreadProcessingSegments = true;
                                    break;
                                }

                            }

                            sleep(200);
                        }

                        if (mStop)
                            return;

                        // Check if the HttpDownloader canceled the download
                        if (mHttpLoader.getDownloadCanceled()) {
                            mHttpLoader.resetCancelDownload();
                        } else if (switchRequestedByThreadProcessingSegments) {
                            LogManager.log(TAG, "Primary/backup switch requested by thread processing segments");
                            mSegmentsDownloader.reportSegmentDownloadIssues();
                            switchRequestedByThreadProcessingSegments = false;
                            // After reporting, waits up to 20 × 250 ms = 5 seconds, checking mStop
                            // every 250 ms, so the failover can take effect before the next
                            // segment is fetched.
                            for (int i = 0; i < 20 ; i++) {
                                if (mStop)
                                    break;

                                sleep(250);
                            }
                        } else {
                            // The segment could not be downloaded
                            if (buffer == null) {
                                LogManager.error(TAG, "Failed to load media segment: " + segment.getUrlKey());
                                int bufferQueueSize = bufferProcessor.getBuffersInQueue();
                                // Playback can only go on while queued buffers remain; with none
                                // left, the thread records error code 0 with the last HTTP code
                                // and ends.
                                if (bufferQueueSize == 0) {
                                    LogManager.error(TAG, "No buffers in queue. Stopping...");
                                    bufferProcessor.setLastErrorCode(0, mHttpLoader.getLastHttpResponseCode());
                                    return;
                                } else {
                                    LogManager.error(TAG, "There are " + bufferQueueSize + " buffers in queue. Retrying...");
                                }
                            } else {
                                mNumberOfBytesDownloaded += buffer.length;
                                // Check if segment data is encrypted to decrypt it
                                if (segment.getKeyInfo() != null) {
                                    buffer = decryptSegment(segment, buffer);
                                    // A segment that cannot be decrypted ends the thread, reported as an
                                    // invalid segment (6).
                                    if (buffer == null) {
                                        LogManager.error(TAG, "Failed to decrypt media segment: " + segment.getUrlKey());
                                        bufferProcessor.setLastErrorCode(VideoPlayerView.ERROR_TS_SEGMENT_INVALID, mHttpLoader.getLastHttpResponseCode());
                                        return;
                                    }

                                }

                                // Skip processing if the download was canceled in the meantime
                                if (!mHttpLoader.getDownloadCanceled()) {
                                    LogManager.log(TAG, "Processing... " + segment.getUrl());
                                    // Marks the last segment only when the playlist is complete
                                    // (VOD) and nothing follows it, so the processor can finish
                                    // the stream.
                                    boolean isVODLastSegment = mSegmentsDownloader.isPlaylistComplete() && !mSegmentsDownloader.hasNextMediaSegment();
                                    if (isVODLastSegment) {
                                        LogManager.log(TAG, "Last segment of the stream");
                                    }
                                    // A false return from processBuffer ends the thread without
                                    // setting an error code here.
                                    if (!bufferProcessor.processBuffer(segment.getUrlKey(), buffer, bufferProcessor.getBandwidth(), isVODLastSegment, segment.forceDiscontinuity(), segment.getPosition(), segment.getOffset(),segment.isSegmentAfterSeek())) {
                                        LogManager.log(TAG, "Returning...");
                                        return;
                                    }
                                    // Clears the after-seek flag once the segment has been
                                    // processed, so the flag reaches the processor only once.
                                    segment.setSegmentAfterSeek(false);

                                } else {
                                    mHttpLoader.resetCancelDownload();
                                }
                            }
                        }
                    }
                }
                else {
                    sleep(200);    // Wait for a next segment or for space in the media queue
                }
            }
            catch (InterruptedException e) {
                // An interrupt is only logged; the loop goes on and exits only when mStop is set.
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
                if (!mStop) {
                    LogManager.error(TAG, "Unexpected exception");
                    // Other exceptions record error code 0 but keep the loop running, so later
                    // segments are still tried.
                    bufferProcessor.setLastErrorCode(0, mHttpLoader.getLastHttpResponseCode());
                }
            }
        }

        LogManager.log(TAG, "Segment Processing Returning");

    }

    private byte[] decryptSegment(MediaSegmentsInfo segment, byte[] inputBuffer) {
        byte[] iv = null;
        KeyInfo keyInfo = segment.getKeyInfo();

        iv = keyInfo.getIV();
        // When the key has no IV, HLS takes it from the media sequence number as big-endian in the
        // last four bytes, with the rest zero. For example, sequence 258 (0x102) gives iv[14]=1
        // and iv[15]=2.
        if (iv == null) {
            iv = new byte[16];
            final int mediaSequence = segment.getMediaSequence();
            iv[12] = (byte) (mediaSequence >>> 24);
            iv[13] = (byte) (mediaSequence >>> 16);
            iv[14] = (byte) (mediaSequence >>> 8);
            iv[15] = (byte) mediaSequence;
        }

        try {
            // PKCS7 padding is removed by doFinal; a wrong key or corrupt data usually shows up as
            // BadPaddingException.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            SecretKey secretKey = new SecretKeySpec(keyInfo.getKeyData(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // Decrypts the whole segment in one call, so the output is a second full-size array;
            // an OutOfMemoryError is caught below like the other failures.
            return cipher.doFinal(inputBuffer);

        } catch (NoSuchPaddingException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            LogManager.error(TAG, e.getLocalizedMessage());
        }

        // Each caught failure is logged and ends here, and the caller treats null as an invalid
        // segment.
        return null;
    }

    public int getClientBandwidth() {
        // Passes on the loader's bandwidth figure; this class keeps no bandwidth state of its own.
        return mHttpLoader.getBandwidth();
    }

    public void cancelCurrentDownload() {
        // Unlike stopThread, only the current download is cancelled, on the calling thread. The
        // run loop sees the cancel flag, resets it and moves on to the next segment.
        mHttpLoader.cancelDownload();
    }
};
