package com.akamai.amp.parser.feed;

import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.Media;
import com.akamai.amp.media.elements.Source;
import com.akamai.amp.media.exowrapper2.DrmScheme;
import com.akamai.amp.parser.utils.UtilsParser;
import com.akamai.amp.utils.LogManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Builds a Media from a "media" JSON object:
 * <pre>
 * {
 *   "title": "...", "poster": "http://.../poster.jpg", "duration": 120,
 *   "metadata": { ... },
 *   "source": [ { "src": "http://.../master.m3u8", "type": "application/x-mpegURL" },
 *               { "src": "http://.../video.mp4", "type": "video/mp4" } ],
 *   "drmKeys": [ { "scheme": "widevine", "licenseUrl": "http://.../license" } ]
 * }
 * </pre>
 * "source" and "drmKeys" may also be a single object.
 */
public class MediaParser {

    private static final String TAG = "MediaParser";

    /**
     * @return the Media, or null when mediaObj is null
     */
    public static Media buildMedia(JSONObject mediaObj) {
        if (mediaObj == null) return null;

        Media media = new Media();
        media.setTitle(UtilsParser.getString("title", mediaObj));
        media.setPoster(UtilsParser.getString("poster", mediaObj));
        media.setDuration(mediaObj.optInt("duration", -1));
        media.setMetadata(UtilsParser.getString("metadata", mediaObj));

        for (JSONObject source : UtilsParser.getObjList("source", mediaObj)) {
            media.addSource(new Source(UtilsParser.getString("src", source), source.optString("type")));
        }
        media.getDrmKeys().addAll(buildDrmKeys(mediaObj));
        return media;
    }

    /**
     * The keys under "drmKeys". A key whose scheme is unknown is left out.
     */
    public static ArrayList<DRMKey> buildDrmKeys(JSONObject parent) {
        ArrayList<DRMKey> keys = new ArrayList<DRMKey>();
        for (JSONObject key : UtilsParser.getObjList("drmKeys", parent)) {
            try {
                DrmScheme scheme = DrmScheme.valueOf(key.optString("scheme").toUpperCase(Locale.US));
                keys.add(new DRMKey(UtilsParser.getString("licenseUrl", key), scheme));
            } catch (IllegalArgumentException e) {
                LogManager.error(TAG, "Unknown DRM scheme: " + key.optString("scheme"));
            }
        }
        return keys;
    }
}
