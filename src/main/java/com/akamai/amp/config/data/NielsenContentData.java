/*
 * Metadata bag for Nielsen content data, starting with nine mandatory and eight optional keys;
 * setLive swaps these for a two-key live schema.
 */
package com.akamai.amp.config.data;

import com.akamai.amp.utils.util.Helper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NielsenContentData extends GenericData {

    public NielsenContentData(){
        super();
    }

    public NielsenContentData(Map<String, String> param){
        super();
        this.addValues(param);
    }

    @Override
    public Map<String, Boolean> initMetadata() {
        Map<String, Boolean> METADATA = new LinkedHashMap<>();

        metadata("clientid", OPTIONAL, METADATA);
        metadata("subbrand", OPTIONAL, METADATA);
        metadata("type", MANDATORY, METADATA);
        metadata("assetid", MANDATORY, METADATA);
        metadata("section", OPTIONAL, METADATA);
        metadata("isfullepisode", MANDATORY, METADATA);
        metadata("program", MANDATORY, METADATA);
        metadata("title", MANDATORY, METADATA);
        metadata("length", MANDATORY, METADATA);
        metadata("segA", OPTIONAL, METADATA);
        metadata("segB", OPTIONAL, METADATA);
        metadata("segC", OPTIONAL, METADATA);
        metadata("crossId1", OPTIONAL, METADATA);
        metadata("crossId2", OPTIONAL, METADATA);
        metadata("airdate", MANDATORY, METADATA);
        metadata("hasAds", MANDATORY, METADATA);
        metadata("adloadtype", MANDATORY, METADATA);
        return Collections.unmodifiableMap(METADATA);
    }

    /**
     * Replaces the schema with type and adModel, both mandatory, and recomputes
     * MANDATORY_METADATA, which would otherwise still list the nine earlier mandatory keys. Values
     * already stored stay. Keys put afterwards that fall outside the live pair, such as assetid,
     * are logged.
     */
    public void setLive(){
        Map<String, Boolean> METADATA = new LinkedHashMap<>();
        metadata("type", MANDATORY, METADATA);
        metadata("adModel", MANDATORY, METADATA);
        this.METADATA = Collections.unmodifiableMap(METADATA);
        this.MANDATORY_METADATA = Helper.filter(getAllMetadata(), isMandatory());
    }

    private void metadata(String name, boolean mandatory, Map<String, Boolean> METADATA){
        METADATA.put(name, mandatory);
    }
}
