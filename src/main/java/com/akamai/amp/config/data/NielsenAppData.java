/*
 * Metadata bag for Nielsen app settings: four mandatory keys (appid, appversion, appname, sfcode)
 * and fourteen optional ones, kept in insertion order in a read-only map.
 */
package com.akamai.amp.config.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NielsenAppData extends GenericData {
    /**
     * Values are added after GenericData has built the metadata, so keys outside the eighteen
     * listed are logged but still kept.
     */
    public NielsenAppData(Map<String, String> param) {
        super();
        this.addValues(param);
    }

    public NielsenAppData() {
        super();
    }

    @Override
    public Map<String, Boolean> initMetadata() {
        Map<String, Boolean> METADATA = new LinkedHashMap<>();
        metadata("appid", MANDATORY, METADATA);
        metadata("appversion", MANDATORY, METADATA);
        metadata("appname", MANDATORY, METADATA);
        metadata("sfcode", MANDATORY, METADATA);
        metadata("longitude", OPTIONAL, METADATA);
        metadata("latitude", OPTIONAL, METADATA);
        metadata("dma", OPTIONAL, METADATA);
        metadata("ccode", OPTIONAL, METADATA);
        metadata("nol_devDebug", OPTIONAL, METADATA);
        metadata("channelName", OPTIONAL, METADATA);
        metadata("clientid", OPTIONAL, METADATA);
        metadata("prod", OPTIONAL, METADATA);
        metadata("category", OPTIONAL, METADATA);
        metadata("tfid", OPTIONAL, METADATA);
        metadata("vcid", OPTIONAL, METADATA);
        metadata("sid", OPTIONAL, METADATA);
        metadata("pd", OPTIONAL, METADATA);
        metadata("nol_url_override", OPTIONAL, METADATA);
        return Collections.unmodifiableMap(METADATA);
    }

    /**
     * Only records the flag in the map being built; it runs during GenericData construction and
     * touches no instance field.
     */
    private void metadata(String name, boolean mandatory, Map<String, Boolean> METADATA) {
        METADATA.put(name, mandatory);
    }
}
