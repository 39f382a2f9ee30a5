/*
 * Parses one HLS playlist text per load, walking its lines once. Tag state (duration, key, byte
 * range, discontinuity) is carried forward until a URI line uses it, either as a variant url or as
 * a segment. Before each reload the current result is copied into a shallow chain of last
 * playlists, at most two levels deep. The copies share the item lists and the map of downloaded
 * keys. load is synchronized, while the getters read the fields without locking.
 */
package com.akamai.amp.media.hls;

import com.akamai.amp.media.hls.httpdownloaders.ByteArrayHttpDownloader;
import com.akamai.amp.utils.LogManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Parses HLS playlists. A master playlist gives its variants (EXT-X-STREAM-INF) and alternative
 * audio groups (EXT-X-MEDIA); a media playlist gives its segments with their durations, media
 * sequence, discontinuities, AES-128 keys and byte ranges. Relative URIs are resolved against the
 * playlist url. Each load keeps the previous segments as the last playlist, so segments that are
 * still playing can be found after a reload or a bitrate switch.
 */
public class PlayListParser
{
    private static final String TAG = "PlayListParser";
    /** The chain of last playlists is cut after this many levels. */
    private static final int MAX_LAST_PLAYLISTS = 2;

    /** A variant of a master playlist. */
    public static class Variant
    {
        /**
         * Taken from BANDWIDTH; it is 0 when the attribute is missing or not an int.
         */
        public int bandwidth;
        public int width;
        public int height;
        /**
         * Stays empty when the variant has no CODECS attribute.
         */
        public String codecs = "";
        /**
         * Null when the variant names no AUDIO group.
         */
        public String audioGroup;
        public String url;
    }

    /**
     * Becomes true once the #EXTM3U header line is seen, and false again on any parse error.
     */
    private boolean mValid = false;
    private boolean mComplete = false;
    private boolean mEvent = false;
    private boolean mMaster = false;
    private int mMediaSequence = 0;
    /**
     * Sum of the segment durations, each rounded to whole seconds, so it can differ from the exact
     * total.
     */
    private int mDuration = 0;
    private String mContentData = null;
    /**
     * Replaced only by a load that parses to the end; a null or failing load keeps the previous
     * list.
     */
    private ArrayList<MediaSegmentsInfo> mItems = null;
    private ArrayList<Variant> mVariants = new ArrayList<Variant>();
    private ArrayList<AudioGroupInfo> mAudioGroups = new ArrayList<AudioGroupInfo>();
    /**
     * Never cleared by load, so each key url is downloaded once; copies share this same map.
     */
    private HashMap<String, byte[]> mKeys = new HashMap<String, byte[]>();
    private PlayListParser mLastPlaylist = null;

    public PlayListParser()
    {
    }

    /**
     * A parser that remembers the playlist of the previous bitrate as its last playlist.
     */
    public PlayListParser(PlayListParser last)
    {
        // A level count of one copies only last itself, not the playlists behind it.
        mLastPlaylist = copyOf(last, MAX_LAST_PLAYLISTS - 1);
    }

    /**
     * Makes a shallow copy: the items and keys are shared, while variants, audio groups and
     * mMaster are not copied. Unloaded parsers are skipped without using up a level. With levels 2
     * and a chain A→B→C, the result is copy(A)→copy(B) and C is dropped.
     */
    private static PlayListParser copyOf(PlayListParser source, int levels)
    {
        // A parser that was never loaded (a switch that came before its first load) is skipped.
        if (source != null && source.mItems == null)
            return copyOf(source.mLastPlaylist, levels);
        if (source == null || levels <= 0)
            return null;
        PlayListParser copy = new PlayListParser();
        copy.mValid = source.mValid;
        copy.mComplete = source.mComplete;
        copy.mEvent = source.mEvent;
        copy.mMediaSequence = source.mMediaSequence;
        copy.mDuration = source.mDuration;
        copy.mContentData = source.mContentData;
        // load always builds a fresh list instead of changing this one, so the copy keeps the old
        // segments. Keys added to the shared map later show up in every copy.
        copy.mItems = source.mItems;
        copy.mKeys = source.mKeys;
        copy.mLastPlaylist = copyOf(source.mLastPlaylist, levels - 1);
        return copy;
    }

    /**
     * Parses data, the playlist downloaded from url. AES-128 keys are downloaded with cookies.
     *
     * @return true if the playlist is valid
     */
    public synchronized boolean load(String url, String data, Hashtable<String, String> cookies)
    {
        // The snapshot is taken before the reset, so it is made even when this load then fails.
        if (mItems != null)
            mLastPlaylist = copyOf(this, MAX_LAST_PLAYLISTS);

        // mKeys is not reset here, which keeps downloaded keys across reloads.
        mValid = false;
        mComplete = false;
        mEvent = false;
        mMaster = false;
        mMediaSequence = 0;
        mDuration = 0;
        mContentData = data;
        mVariants = new ArrayList<Variant>();
        mAudioGroups = new ArrayList<AudioGroupInfo>();
        ArrayList<MediaSegmentsInfo> items = new ArrayList<MediaSegmentsInfo>();

        // A null load leaves mItems as it was, while mContentData is now null.
        if (data == null)
            return false;

        // Accepts both LF and CRLF line endings.
        String[] lines = data.split("\r?\n");
        // -1 means no EXTINF is pending, so a URI line without one adds no segment.
        float segmentDuration = -1;
        boolean discontinuity = false;
        KeyInfo keyInfo = null;
        // -1 means no pending byte range. A rangeOffset of -1 means the range had no explicit
        // offset.
        long rangeLength = -1;
        long rangeOffset = 0;
        // The end of the previous range and its resource, used to place a range that has no
        // offset.
        long nextRangeOffset = 0;
        String lastRangeUrl = null;
        Variant pendingVariant = null;
        // Running start time of the next segment, in whole seconds.
        int position = 0;

        try
        {
            for (String rawLine : lines)
            {
                String line = rawLine.trim();
                if (line.length() == 0)
                    continue;

                // The first non-empty line must be the header; otherwise the whole load fails.
                if (!mValid)
                {
                    if (!line.startsWith("#EXTM3U"))
                    {
                        LogManager.error(TAG, "Not a playlist: " + url);
                        return false;
                    }
                    mValid = true;
                    continue;
                }

                if (line.startsWith("#EXT-X-STREAM-INF:"))
                {
                    // 18 is the length of "#EXT-X-STREAM-INF:". The variant waits for the next URI
                    // line to get its url.
                    HashMap<String, String> attributes = parseAttributes(line.substring(18));
                    pendingVariant = new Variant();
                    pendingVariant.bandwidth = parseInt(attributes.get("BANDWIDTH"), 0);
                    String resolution = attributes.get("RESOLUTION");
                    // "1280x720" gives width 1280 and height 720. "x720" is skipped, because an
                    // 'x' at index 0 fails the test.
                    if (resolution != null && resolution.indexOf('x') > 0)
                    {
                        pendingVariant.width = parseInt(resolution.substring(0, resolution.indexOf('x')), 0);
                        pendingVariant.height = parseInt(resolution.substring(resolution.indexOf('x') + 1), 0);
                    }
                    if (attributes.get("CODECS") != null)
                        pendingVariant.codecs = attributes.get("CODECS");
                    pendingVariant.audioGroup = attributes.get("AUDIO");
                    mMaster = true;
                }
                else if (line.startsWith("#EXT-X-MEDIA:"))
                {
                    HashMap<String, String> attributes = parseAttributes(line.substring(13));
                    // Only audio renditions are kept. A rendition without URI gets a null url.
                    if ("AUDIO".equals(attributes.get("TYPE")))
                    {
                        String uri = attributes.get("URI");
                        mAudioGroups.add(new AudioGroupInfo(attributes.get("NAME"), uri != null ? resolve(url, uri) : null,
                                "YES".equals(attributes.get("DEFAULT"))));
                    }
                    mMaster = true;
                }
                else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
                {
                    // Segments take mMediaSequence plus their index, so this only affects segments
                    // listed after the tag. A non-numeric value gives 0.
                    mMediaSequence = parseInt(line.substring(22), 0);
                }
                else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:"))
                {
                    String type = line.substring(21).trim();
                    mEvent = type.equals("EVENT");
                    // Stays set once true: EXT-X-ENDLIST or VOD marks the playlist complete, and a
                    // later EVENT type does not clear it.
                    mComplete = mComplete || type.equals("VOD");
                }
                else if (line.startsWith("#EXT-X-ENDLIST"))
                {
                    mComplete = true;
                }
                else if (line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE"))
                {
                    // The prefix test above excludes DISCONTINUITY-SEQUENCE, which starts with the
                    // same text.
                    discontinuity = true;
                }
                else if (line.startsWith("#EXT-X-KEY:"))
                {
                    // The key applies to every following segment until the next EXT-X-KEY.
                    // Download failures or unsupported methods throw, and the catch below then
                    // fails the whole load.
                    keyInfo = parseKey(url, parseAttributes(line.substring(11)), cookies);
                }
                else if (line.startsWith("#EXT-X-BYTERANGE:"))
                {
                    // "1000@500" gives length 1000 at offset 500. "1000" gives offset -1, which is
                    // resolved at the URI line.
                    String range = line.substring(17).trim();
                    int at = range.indexOf('@');
                    rangeLength = Long.parseLong(at >= 0 ? range.substring(0, at) : range);
                    // Without an offset the range follows the previous one of the same resource.
                    rangeOffset = at >= 0 ? Long.parseLong(range.substring(at + 1)) : -1;
                }
                else if (line.startsWith("#EXTINF:"))
                {
                    // "#EXTINF:9.97,title" gives 9.97; the title is ignored.
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    segmentDuration = Float.parseFloat((comma >= 0 ? value.substring(0, comma) : value).trim());
                }
                else if (!line.startsWith("#"))
                {
                    String uri = resolve(url, line);
                    // A URI after STREAM-INF becomes that variant's url. A URI with no pending
                    // EXTINF adds nothing.
                    if (pendingVariant != null)
                    {
                        pendingVariant.url = uri;
                        mVariants.add(pendingVariant);
                        pendingVariant = null;
                    }
                    else if (segmentDuration >= 0)
                    {
                        if (rangeLength >= 0)
                        {
                            // Given "1000@0" and then "500" on the same url, the second segment
                            // starts at 1000 and the next offset becomes 1500. A different url
                            // starts at 0.
                            if (rangeOffset < 0)
                                rangeOffset = uri.equals(lastRangeUrl) ? nextRangeOffset : 0;
                            nextRangeOffset = rangeOffset + rangeLength;
                            lastRangeUrl = uri;
                        }
                        MediaSegmentsInfo segment = new MediaSegmentsInfo(uri, rangeLength, rangeOffset, keyInfo,
                                mMediaSequence + items.size(), segmentDuration, position, discontinuity);
                        items.add(segment);
                        // Rounding is done per segment: three 9.6 s segments start at 0, 10 and
                        // 20, and the total is 30.
                        position += Math.round(segmentDuration);
                        // The per-segment state is reset, but keyInfo is kept so that later
                        // segments stay encrypted with it.
                        segmentDuration = -1;
                        discontinuity = false;
                        rangeLength = -1;
                        rangeOffset = 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any parse error lands here, including a bad number or a key failure. mItems keeps
            // the previous list, while the sequence and duration stay 0.
            LogManager.error(TAG, "Failed to parse playlist " + url + ": " + e.getMessage());
            mValid = false;
            return false;
        }

        // An empty text never sets mValid, so it stores an empty list and returns false.
        mDuration = position;
        mItems = items;
        return mValid;
    }

    /**
     * Reads an EXT-X-KEY tag. METHOD=NONE ends encryption; METHOD=AES-128 downloads the key (once
     * per url).
     */
    private KeyInfo parseKey(String playlistUrl, HashMap<String, String> attributes, Hashtable<String, String> cookies) throws Exception
    {
        String method = attributes.get("METHOD");
        // A missing METHOD or NONE turns encryption off for the following segments.
        if (method == null || method.equals("NONE"))
            return null;
        if (!method.equals("AES-128"))
            throw new Exception("Unsupported encryption method " + method);

        String keyUrl = resolve(playlistUrl, attributes.get("URI"));
        // The cache lookup means a reload or a shared copy downloads each key url only once.
        byte[] keyData = mKeys.get(keyUrl);
        if (keyData == null)
        {
            ByteArrayHttpDownloader downloader = new ByteArrayHttpDownloader();
            downloader.setCookies(cookies);
            keyData = downloader.loadFile(keyUrl, null, false);
            // An AES-128 key must be exactly 16 bytes.
            if (keyData == null || keyData.length != 16)
                throw new Exception("Failed to load key " + keyUrl + ". Last HTTP code: " + downloader.getLastHttpResponseCode());
            mKeys.put(keyUrl, keyData);
        }

        byte[] iv = null;
        String ivText = attributes.get("IV");
        if (ivText != null)
        {
            // "0x0102" fills iv[14]=0x01 and iv[15]=0x02, with zeros before. An odd leading digit
            // and digits beyond 32 are dropped. A non-hex digit throws and fails the load.
            if (ivText.startsWith("0x") || ivText.startsWith("0X"))
                ivText = ivText.substring(2);
            // A shorter value is a right-aligned 128-bit number.
            iv = new byte[16];
            for (int i = 0; i < ivText.length() / 2 && i < 16; i++)
            {
                int pos = ivText.length() - 2 * (i + 1);
                iv[15 - i] = (byte) Integer.parseInt(ivText.substring(pos, pos + 2), 16);
            }
        }
        return new KeyInfo(keyUrl, keyData, iv);
    }

    /**
     * Splits an attribute list (NAME=VALUE,NAME="QUOTED,VALUE") into a map without the quotes.
     */
    private static HashMap<String, String> parseAttributes(String text)
    {
        // `BANDWIDTH=8,CODECS="a,b"` gives two entries, keeping the comma inside the quotes. A
        // later duplicate name replaces the earlier one, and text after the last '=' with no value
        // still gives an entry.
        HashMap<String, String> attributes = new HashMap<String, String>();
        int i = 0;
        int length = text.length();
        while (i < length)
        {
            int equals = text.indexOf('=', i);
            if (equals < 0)
                break;
            String name = text.substring(i, equals).trim();
            String value;
            i = equals + 1;
            if (i < length && text.charAt(i) == '"')
            {
                int close = text.indexOf('"', i + 1);
                // An unclosed quote takes the rest of the text as the value.
                if (close < 0)
                    close = length;
                value = text.substring(i + 1, close);
                i = close + 1;
                // Anything between the closing quote and the next comma is dropped.
                int comma = text.indexOf(',', i);
                i = comma < 0 ? length : comma + 1;
            }
            else
            {
                int comma = text.indexOf(',', i);
                if (comma < 0)
                    comma = length;
                value = text.substring(i, comma).trim();
                i = comma + 1;
            }
            attributes.put(name, value);
        }
        return attributes;
    }

    private static int parseInt(String value, int defaultValue)
    {
        if (value == null)
            return defaultValue;
        try
        {
            // A value that is not an int, including one too large such as "3000000000", gives
            // defaultValue.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    static String resolve(String base, String uri)
    {
        try
        {
            return new URL(new URL(base), uri).toString();
        }
        catch (Exception e)
        {
            // A malformed base or uri gives back uri unchanged.
            return uri;
        }
    }

    public boolean isValid()
    {
        return mValid;
    }

    /**
     * @return true when the playlist ends (EXT-X-ENDLIST or a VOD playlist type)
     */
    public boolean isComplete()
    {
        return mComplete;
    }

    public boolean isEvent()
    {
        return mEvent;
    }

    /**
     * @return true for a master playlist (variants and renditions, no segments)
     */
    public boolean isMaster()
    {
        return mMaster;
    }

    /**
     * @return the segments of the last load, null before the first one
     */
    public List<MediaSegmentsInfo> items()
    {
        // After a failed load this is still the list of the last successful one.
        return mItems;
    }

    public List<Variant> getVariants()
    {
        // Returns the internal list itself, which the next load replaces.
        return mVariants;
    }

    public ArrayList<AudioGroupInfo> getAudioGroups()
    {
        return mAudioGroups;
    }

    /**
     * @return the sum of the segment durations, in seconds
     */
    public int getDuration()
    {
        return mDuration;
    }

    public int getMediaSequence()
    {
        return mMediaSequence;
    }

    public String getContentData()
    {
        // The raw text of the latest load, even when that load failed.
        return mContentData;
    }

    public MediaSegmentsInfo getItemByUrl(String urlKey)
    {
        // Read once, because this method is not synchronized and a concurrent load may replace
        // mItems.
        List<MediaSegmentsInfo> items = mItems;
        if (items == null || urlKey == null)
            return null;
        // A linear search returning the first match; byte-range segments of one resource have
        // distinct keys.
        for (int i = 0; i < items.size(); i++)
        {
            if (urlKey.equals(items.get(i).getUrlKey()))
                return items.get(i);
        }
        return null;
    }

    public PlayListParser getLastPlaylist()
    {
        // Follow getLastPlaylist again for older levels; it is null at the end of the chain or
        // before any reload.
        return mLastPlaylist;
    }
}
