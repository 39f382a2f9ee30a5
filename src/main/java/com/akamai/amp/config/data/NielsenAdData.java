/*
 * Metadata bag for Nielsen ad data that requires only type and assetid; the map constructor stores
 * the given pairs once this metadata exists, logging any other key.
 */
package com.akamai.amp.config.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NielsenAdData extends GenericData {

    public NielsenAdData(Map<String, String> param){
        super();
        this.addValues(param);
    }

    public NielsenAdData(){
        super();
    }

    @Override
    public Map<String, Boolean> initMetadata() {
        Map<String, Boolean> METADATA = new LinkedHashMap<>();
        METADATA.put("type", MANDATORY);
        METADATA.put("assetid", MANDATORY);
        return Collections.unmodifiableMap(METADATA);
    }
}
