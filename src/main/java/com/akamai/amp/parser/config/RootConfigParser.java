/*
 * Reads a JSON config text into the Config returned by Config.getConfig() and keeps the parsed
 * root for later use. parseJson overwrites Config fields only for keys and sections that appear,
 * and it calls a section's Config setter when that section's key is present. The build methods and
 * getAdsId read that same root, so they depend on parseJson having run and reflect the text it
 * parsed last. When the text is not a JSON object, Config stays untouched, root becomes null and
 * the build methods find no sections.
 */
package com.akamai.amp.parser.config;

import com.akamai.amp.config.Config;
import com.akamai.amp.config.data.FreewheelData;
import com.akamai.amp.config.data.GoogleAnalyticsData;
import com.akamai.amp.config.data.IMAData;
import com.akamai.amp.config.data.MediaAnalyticsData;
import com.akamai.amp.config.data.NielsenAdData;
import com.akamai.amp.config.data.NielsenAppData;
import com.akamai.amp.config.data.NielsenContentData;
import com.akamai.amp.config.data.NielsenData;
import com.akamai.amp.config.data.heartbeat.HeartbeatConfigurationData;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.parser.feed.MediaParser;
import com.akamai.amp.parser.utils.UtilsParser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parses a JSON config into Config:
 * <pre>
 * {
 *   "autoplay": true, "fullScreen": true, "captionsEnabled": true,
 *   "controls": { "mode": "auto", "adMode": "auto", "autoHide": 3000 },
 *   "media": { ...as read by MediaParser... },
 *   "feed": { "url": "http://.../feed.json", "data": { ...as read by FeedParser... } },
 *   "ima": { "enabled": true, "adTagUrl": "http://...", "adId": "..." },
 *   "freewheel": { "enabled": true, "networkId": 42, "adsURL": "http://...", "profile": "...",
 *                  "siteSectionId": "...", "videoAssetId": "...", "adId": "..." },
 *   "mediaanalytics": { "config": "http://.../beacon.xml", "dimensions": { "name": "value" } },
 *   "nielsen": { "app": { ... }, "content": { ... }, "ad": { ... } },
 *   "heartbeat": { "name": "value" },
 *   "streamsense": { "c2": "...", "publisherSecret": "..." },
 *   "googleanalytics": { "trackingId": "..." }
 * }
 * </pre>
 * Every key is optional; the build methods read the sections of the last parsed config.
 */
public class RootConfigParser {

    /**
     * This is the last text parsed, or null when that text was not a JSON object or parseJson
     * never ran.
     */
    private JSONObject root;

    public void parseJson(String json) {
        root = UtilsParser.getObjectFromString(json);
        // Invalid text leaves Config as it was, but root is already null, so later build calls see
        // no sections.
        if (root == null) return;

        Config config = Config.getConfig();
        // Checking has() and passing the current value as the fallback keeps the old value when
        // the key is absent or not a boolean; for example, "autoplay": "yes" leaves autoplay
        // unchanged.
        if (root.has("autoplay")) config.autoplay = root.optBoolean("autoplay", config.autoplay);
        if (root.has("fullScreen")) config.fullScreen = root.optBoolean("fullScreen", config.fullScreen);
        if (root.has("captionsEnabled")) config.captionsEnabled = root.optBoolean("captionsEnabled", config.captionsEnabled);

        JSONObject controls = UtilsParser.getObj("controls", root);
        if (controls != null) {
            // Once a controls object exists, mode and adMode are overwritten even when absent, and
            // then become null.
            config.controlsMode = UtilsParser.getString("mode", controls);
            config.controlsAdMode = UtilsParser.getString("adMode", controls);
            if (controls.has("autoHide")) {
                // Example: autoHide 3000 gives a 3000 show time with auto-hide on, while 0 or a
                // negative value turns auto-hide off. A non-numeric value keeps the old show time,
                // which then decides the flag.
                config._controlBarShowTime = controls.optInt("autoHide", config._controlBarShowTime);
                config._autoHideControlBar = config._controlBarShowTime > 0;
            }
        }

        // A media key holding something other than an object makes getObj return null, which sets
        // config.media to null.
        if (root.has("media")) config.media = MediaParser.buildMedia(UtilsParser.getObj("media", root));

        JSONObject feed = UtilsParser.getObj("feed", root);
        if (feed != null) {
            config.feedURL = UtilsParser.getString("url", feed);
            // For an object under data, getString yields its JSON text, so feedData holds text
            // rather than an object.
            config.feedData = UtilsParser.getString("data", feed);
        }

        // Each setter runs whenever its key exists, even if the value is not an object; the build
        // methods below read these sections from root.
        if (root.has("ima")) config.setIMAData();
        if (root.has("freewheel")) config.setFreeWheelData();
        if (root.has("mediaanalytics")) config.setMediaAnalyticsData();
        if (root.has("nielsen")) config.setNielsenData();
        if (root.has("heartbeat")) config.setHeartbeatData();
        if (root.has("streamsense")) config.setStreamsenseData();
        if (root.has("googleanalytics")) config.setGoogleAnalyticsData();
    }

    private JSONObject section(String name) {
        return UtilsParser.getObj(name, root);
    }

    /**
     * @param adType "IMA" or "FREEWHEEL"
     * @return the "adId" of that ads section, or null
     */
    public String getAdsId(String adType) {
        // Lower-casing maps "IMA" to the ima section and "FREEWHEEL" to the freewheel section; the
        // result is null when that section or its adId is absent.
        return UtilsParser.getString("adId", section(adType.toLowerCase()));
    }

    public IMAData buildIMAData() {
        IMAData data = new IMAData();
        JSONObject ima = section("ima");
        if (ima != null) {
            // In a present section, a missing enabled counts as true; with no section, the IMAData
            // keeps its own defaults.
            data.setAdsEnabled(ima.optBoolean("enabled", true));
            data.setAdTagUrl(UtilsParser.getString("adTagUrl", ima));
        }
        return data;
    }

    public FreewheelData buildFreeWheelData() {
        FreewheelData data = new FreewheelData();
        JSONObject fw = section("freewheel");
        if (fw != null) {
            data.setFreewheelEnabled(fw.optBoolean("enabled", true));
            // A missing or non-numeric networkId becomes 0.
            data.setFwNetworkId(fw.optInt("networkId"));
            data.setFwAdsURL(UtilsParser.getString("adsURL", fw));
            data.setFwProfile(UtilsParser.getString("profile", fw));
            data.setFwSiteSectionId(UtilsParser.getString("siteSectionId", fw));
            data.setFwVideoAssetId(UtilsParser.getString("videoAssetId", fw));
        }
        return data;
    }

    public MediaAnalyticsData buildMediaAnalyticsData() {
        MediaAnalyticsData data = new MediaAnalyticsData();
        JSONObject ma = section("mediaanalytics");
        if (ma != null) {
            data.setMediaAnalyticsBeacon(UtilsParser.getString("config", ma));
            // Dimension values are added as text; when there are no dimensions, nothing is added.
            data.getMediaAnalyticsDimensions().putAll(toMap(UtilsParser.getObj("dimensions", ma)));
        }
        return data;
    }

    public NielsenData buildNielsenData() {
        NielsenData data = new NielsenData();
        JSONObject nielsen = section("nielsen");
        if (nielsen != null) {
            // A missing subsection still yields its Nielsen object, built from an empty map rather
            // than null.
            data.setAppData(new NielsenAppData(toMap(UtilsParser.getObj("app", nielsen))));
            data.setContentData(new NielsenContentData(toMap(UtilsParser.getObj("content", nielsen))));
            data.setAdData(new NielsenAdData(toMap(UtilsParser.getObj("ad", nielsen))));
        }
        return data;
    }

    public HeartbeatConfigurationData buildHeartbeatData() {
        HeartbeatConfigurationData data = new HeartbeatConfigurationData();
        data.getValues().putAll(toMap(section("heartbeat")));
        return data;
    }

    public StreamsenseData buildStreamsenseData() {
        StreamsenseData data = new StreamsenseData();
        JSONObject ss = section("streamsense");
        if (ss != null) {
            data.setC2(UtilsParser.getString("c2", ss));
            data.setPublisherSecret(UtilsParser.getString("publisherSecret", ss));
        }
        return data;
    }

    public GoogleAnalyticsData buildGoogleAnalyticsData() {
        GoogleAnalyticsData data = new GoogleAnalyticsData();
        // With no googleanalytics section, the tracking id is set to null.
        data.setTrackingId(UtilsParser.getString("trackingId", section("googleanalytics")));
        return data;
    }

    /**
     * The object's keys and values as text, in order; empty for null.
     */
    private static Map<String, String> toMap(JSONObject obj) {
        // The LinkedHashMap keeps the order keys() returns. optString turns numbers and booleans
        // into text; for example, {"bitrate": 800, "live": true} gives bitrate="800" and
        // live="true".
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (obj == null) return map;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, obj.optString(key));
        }
        return map;
    }
}
