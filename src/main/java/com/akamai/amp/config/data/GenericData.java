/*
 * Base class for key/value metadata bags whose allowed keys and mandatory flags come from each
 * subclass's initMetadata. Field initializers build METADATA and then MANDATORY_METADATA during
 * GenericData construction, before the subclass's own fields are set up, so initMetadata must not
 * rely on subclass fields. Values live in an insertion-ordered map; putValue accepts any key but
 * logs the ones missing from METADATA.
 */
package com.akamai.amp.config.data;

import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.util.Helper;
import com.akamai.amp.utils.util.Predicate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class GenericData {
    protected static final boolean MANDATORY = true;
    protected static final boolean OPTIONAL = false;

    private static final String LOG_TAG = GenericData.class.getSimpleName();

    protected Map<String, Boolean> METADATA = initMetadata();
    /**
     * Must follow METADATA. It is computed at construction, so a subclass that replaces METADATA
     * computes it again.
     */
    protected Set<String> MANDATORY_METADATA = Helper.filter(getAllMetadata(), isMandatory());
    protected Map<String, String> values;

    public GenericData(){
        values = new LinkedHashMap<>();
    }

    public abstract Map<String, Boolean> initMetadata();

    /**
     * The predicate reads METADATA each time it is applied, and it treats a key absent from
     * METADATA as optional.
     */
    public Predicate<String> isMandatory(){
        return new Predicate<String>() {
            @Override
            public boolean apply(String key) {
                if( METADATA.containsKey(key))
                    return METADATA.get(key);
                return false;
            }
        };
    }
    public Set<String> getAllMetadata(){
        return METADATA.keySet();
    }
    public Set<String> getMandatoryMetadata(){
        return MANDATORY_METADATA;
    }

    public void put(String property, String value){
        this.putValue(property, value);
    }

    public void addValue(String property, String value) {
        this.put(property, value);
    }

    /**
     * Stores the value, logging an error when the key is not part of the metadata.
     */
    public void putValue(String property, String value){
        // Unknown keys are still stored. A repeated key overwrites its earlier value but keeps its
        // first position in the map.
        final boolean isOfficialProperty = getAllMetadata().contains(property);
        if( !isOfficialProperty )
            LogManager.error(LOG_TAG, "Non-official key used for Analytics Metadata: " + property + ", with value: " + value);
        this.values.put(property, value);
    }

    public void addValues(Map<String, String> param){
        for( String s : param.keySet() ){
            this.putValue(s, param.get(s));
        }
    }

    public String getValue(String property){
        return this.values.get(property);
    }

    /**
     * Returns the live map, so any change the caller makes goes straight into this object.
     */
    public Map<String, String> getValues(){
        return this.values;
    }

    @Override
    public String toString(){
        // LOG_TAG is fixed to GenericData, so every subclass prints under that name.
        return LOG_TAG + " " + values;
    }

}
