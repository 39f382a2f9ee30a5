package com.akamai.amp.media.hls;

import com.akamai.amp.media.hls.httpdownloaders.StringHttpDownloader;
import com.akamai.amp.utils.LogManager;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * HLS client: loads the master playlist, then plays one variant at a time through a
 * SegmentsDownloader, which hands the segments to the MemoryBufferProcessor.
 */
public class HlsClient
{
    private static final String TAG = "HlsClient";

    /** Segments the player may hold before the next one is downloaded. */
    public static final int MAX_MEDIABUFFERS_IN_QUEUE = 4;

    /** A variant url with its bitrate; a repeated bitrate gives the backup url. */
    private static class Stream
    {
        int bitrate;
        String primaryUrl;
        String backupUrl;
    }

    private final MemoryBufferProcessor mProcessor;
    private final ArrayList<Stream> mStreams = new ArrayList<Stream>();
    private ArrayList<AudioGroupInfo> mAudioTracks = null;
    private Hashtable<String, String> mCookies = null;
    private volatile SegmentsDownloader mDownloader = null;
    private int mLastHttpErrorCode = 0;

    public HlsClient(MemoryBufferProcessor processor)
    {
        mProcessor = processor;
    }

    /**
     * Downloads and parses the master playlist (a media playlist gives a single variant). Blocks:
     * call it off the main thread.
     *
     * @return the variants in playlist order, or null on failure (see getLastHttpErrorCode)
     */
    public VariantItem[] loadMainPlaylist(String url)
    {
        StringHttpDownloader loader = new StringHttpDownloader();
        String data = loader.loadFile(url, null, true);
        mLastHttpErrorCode = loader.getLastHttpResponseCode();
        if (data == null)
        {
            LogManager.error(TAG, "Failed to load the main playlist " + url + ". HTTP code: " + mLastHttpErrorCode);
            return null;
        }
        mCookies = loader.getCookies();
        String baseUrl = loader.getProcessedURL() != null ? loader.getProcessedURL() : url;

        PlayListParser parser = new PlayListParser();
        if (!parser.load(baseUrl, data, mCookies))
        {
            LogManager.error(TAG, "Invalid main playlist " + url);
            return null;
        }

        synchronized (mStreams)
        {
            mStreams.clear();
            ArrayList<VariantItem> variants = new ArrayList<VariantItem>();
            if (!parser.isMaster())
            {
                Stream stream = new Stream();
                stream.primaryUrl = baseUrl;
                mStreams.add(stream);
                variants.add(new VariantItem(0, 0, 0, "", "", ""));
            }
            else
            {
                for (PlayListParser.Variant variant : parser.getVariants())
                {
                    Stream existing = findStream(variant.bandwidth);
                    if (existing != null)
                    {
                        if (existing.backupUrl == null)
                            existing.backupUrl = variant.url;
                        continue;
                    }
                    Stream stream = new Stream();
                    stream.bitrate = variant.bandwidth;
                    stream.primaryUrl = variant.url;
                    mStreams.add(stream);
                    variants.add(toVariantItem(variant));
                }
            }
            mAudioTracks = parser.getAudioGroups();
            if (variants.size() == 0)
                return null;
            return variants.toArray(new VariantItem[variants.size()]);
        }
    }

    private static VariantItem toVariantItem(PlayListParser.Variant variant)
    {
        String videoCodec = "";
        String videoProfile = "";
        String audioCodec = "";
        for (String codec : variant.codecs.split(","))
        {
            codec = codec.trim();
            if (codec.startsWith("avc1") || codec.startsWith("avc3"))
            {
                videoCodec = codec;
                videoProfile = getAvcProfile(codec);
            }
            else if (codec.startsWith("hvc1") || codec.startsWith("hev1"))
                videoCodec = codec;
            else if (codec.startsWith("mp4a") || codec.startsWith("ac-3") || codec.startsWith("ec-3"))
                audioCodec = codec;
        }
        return new VariantItem(variant.bandwidth, variant.width, variant.height, videoCodec, videoProfile, audioCodec);
    }

    /**
     * "avc1.42e01e" gives "Baseline": the profile_idc is the first byte after the dot.
     */
    private static String getAvcProfile(String codec)
    {
        int dot = codec.indexOf('.');
        if (dot < 0 || codec.length() < dot + 3)
            return "";
        int profileIdc;
        try
        {
            profileIdc = Integer.parseInt(codec.substring(dot + 1, dot + 3), 16);
        }
        catch (NumberFormatException e)
        {
            return "";
        }
        switch (profileIdc)
        {
            case 66: return "Baseline";
            case 77: return "Main";
            case 88: return "Extended";
            case 100: return "High";
            default: return "";
        }
    }

    private Stream findStream(int bitrate)
    {
        for (Stream stream : mStreams)
        {
            if (stream.bitrate == bitrate)
                return stream;
        }
        return null;
    }

    /**
     * Starts downloading the variant of the given bitrate.
     *
     * @param lastPlayedMediaSequence media sequence to resume after, -1 for none
     * @param dvrPosition last DVR position returned, -1 for none
     * @param startPosition position to start at, in seconds, -1 for the beginning (live: live point)
     */
    public void start(int bitrate, int lastPlayedMediaSequence, int dvrPosition, int startPosition, boolean workingWithPrimary)
    {
        Stream stream;
        synchronized (mStreams)
        {
            stream = findStream(bitrate);
            if (stream == null && mStreams.size() > 0)
                stream = mStreams.get(0);
        }
        if (stream == null)
        {
            LogManager.error(TAG, "No variant to start");
            return;
        }
        SegmentsDownloader previous = mDownloader;
        LogManager.log(TAG, "Starting bitrate " + stream.bitrate + ": " + stream.primaryUrl);
        SegmentsDownloader downloader = new SegmentsDownloader(mProcessor, stream.primaryUrl, stream.backupUrl, mCookies,
                previous != null ? previous.getPlaylist() : null,
                previous != null ? previous.getTempStartPositionOffset() : 0,
                previous != null ? previous.getStartPositionOffset() : 0,
                mAudioTracks, -1);
        mDownloader = downloader;
        downloader.start(lastPlayedMediaSequence, dvrPosition, startPosition, workingWithPrimary || stream.backupUrl == null);
    }

    /**
     * Stops the downloads. freeResources false keeps the playlist for a start that follows (a
     * bitrate switch).
     */
    public void stop(boolean freeResources)
    {
        SegmentsDownloader downloader = mDownloader;
        if (downloader != null)
            downloader.stop();
        if (freeResources)
            mDownloader = null;
    }

    public SeekResult seekTo(int positionSec)
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null ? downloader.seekTo(positionSec) : null;
    }

    public PositionResult getPosition(String segmentPath, int offset)
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null ? downloader.getPosition(segmentPath, offset) : null;
    }

    /**
     * Looks the segment up in the current playlist, then in the previous ones (segments of the
     * variant played before a switch).
     */
    private MediaSegmentsInfo findSegment(String urlKey)
    {
        SegmentsDownloader downloader = mDownloader;
        PlayListParser playlist = downloader != null ? downloader.getPlaylist() : null;
        for (; playlist != null; playlist = playlist.getLastPlaylist())
        {
            MediaSegmentsInfo segment = playlist.getItemByUrl(urlKey);
            if (segment != null)
                return segment;
        }
        return null;
    }

    /**
     * @return true if thread is the segment processing thread of the variant being played (false
     * for the threads of a stopped or switched-away variant)
     */
    public boolean isCurrentProcessingThread(Thread thread)
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null && downloader.mSegmentProcessingThread == thread;
    }

    public boolean isLive()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null && downloader.isLive();
    }

    /**
     * @return true once the current variant's playlist has been loaded
     */
    public boolean isPlaylistLoaded()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null && downloader.getPlaylist().items() != null;
    }

    public int getDuration()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null ? downloader.getStreamDuration() : 0;
    }

    public int getDVRLength()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null ? downloader.getSegmentsBeforeLiveDuration() : 0;
    }

    public int getNumberOfSegmentsInQueue()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null ? downloader.getNumberOfSegmentsInQueue() : 0;
    }

    /**
     * @return the bandwidth of the last segment download, in bits per second
     */
    public int getClientBandwidth()
    {
        SegmentsDownloader downloader = mDownloader;
        // The downloader measures bits per millisecond.
        return downloader != null ? (int) Math.min(Integer.MAX_VALUE, downloader.getClientBandwidth() * 1000L) : 0;
    }

    public long getNumberOfBytesDownloaded()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null ? downloader.getNumberOfBytesDownloaded() : 0;
    }

    /**
     * @return the media sequence of the segment, also when it belongs to the variant played before
     * a switch, or -1 if unknown
     */
    public int getMediaSequenceForSegment(String urlKey)
    {
        MediaSegmentsInfo segment = findSegment(urlKey);
        return segment != null ? segment.getMediaSequence() : -1;
    }

    public boolean isPlayingPrimary()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader == null || downloader.isPlayingPrimary();
    }

    public int getTempStartPositionOffset()
    {
        SegmentsDownloader downloader = mDownloader;
        return downloader != null ? downloader.getTempStartPositionOffset() : 0;
    }

    /**
     * @return the HTTP status of the main playlist request, 0 when no response arrived
     */
    public int getLastHttpErrorCode()
    {
        return mLastHttpErrorCode;
    }
}
