package com.akamai.amp.parser.feed;

import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.parser.utils.UtilsParser;
import com.akamai.amp.utils.LogManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fills a MediaResource from a JSON feed whose keys are named after its fields:
 * <pre>
 * {
 *   "url": "http://.../master.m3u8", "mimeType": "application/x-mpegURL",
 *   "title": "...", "description": "...", "guid": "...", "poster": "http://.../poster.jpg",
 *   "duration": 120, "width": 1280, "height": 720,
 *   "videoContentType": "VOD", "temporalType": "...", "category": "...", "rating": "...",
 *   "genres": [ "..." ], "categories": [ "..." ],
 *   "metadata": { ... },
 *   "drmKeys": [ { "scheme": "widevine", "licenseUrl": "http://.../license" } ]
 * }
 * </pre>
 * Keys left out leave the resource's field as it was. Text that is not a JSON object leaves the
 * resource untouched, so its url stays null.
 */
public class FeedParser {

    private static final String TAG = "FeedParser";

    public void loadFeedFromString(String data, MediaResource target) {
        JSONObject feed = UtilsParser.getObjectFromString(data);
        if (feed == null) {
            LogManager.error(TAG, "The feed is not a JSON object");
            return;
        }

        if (feed.has("url")) target.setUrl(UtilsParser.getString("url", feed));
        if (feed.has("mimeType")) target.setMimeType(UtilsParser.getString("mimeType", feed));
        if (feed.has("title")) target.setTitle(UtilsParser.getString("title", feed));
        if (feed.has("description")) target.setDescription(UtilsParser.getString("description", feed));
        if (feed.has("guid")) target.setGuid(UtilsParser.getString("guid", feed));
        if (feed.has("poster")) target.setPoster(UtilsParser.getString("poster", feed));
        if (feed.has("duration")) target.setDuration(feed.optInt("duration", -1));
        if (feed.has("width")) target.setWidth(feed.optInt("width"));
        if (feed.has("height")) target.setHeight(feed.optInt("height"));
        if (feed.has("videoContentType")) target.setVideoContentType(UtilsParser.getString("videoContentType", feed));
        if (feed.has("temporalType")) target.setTemporalType(UtilsParser.getString("temporalType", feed));
        if (feed.has("category")) target.setCategory(UtilsParser.getString("category", feed));
        if (feed.has("rating")) target.setRating(UtilsParser.getString("rating", feed));
        if (feed.has("genres")) target.setGenres(UtilsParser.getStringList("genres", feed));
        if (feed.has("categories")) target.setCategories(UtilsParser.getStringList("categories", feed));
        if (feed.has("metadata")) target.setMetadata(feed.optJSONObject("metadata"));

        ArrayList<DRMKey> keys = MediaParser.buildDrmKeys(feed);
        for (DRMKey key : keys) {
            target.setDRMKey(key);
        }
        if (keys.size() != 0) target.setSelectedScheme(keys.get(0).getDRMScheme());
    }
}
