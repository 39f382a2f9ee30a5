/*
 * Holds the app, content and ad metadata for Nielsen; each field starts as a new empty object, and
 * a setter replaces the whole object rather than merging values.
 */
package com.akamai.amp.config.data;

/**
 * Nielsen settings from the config: the app, content and ad metadata.
 */
public class NielsenData {
    private NielsenAppData appData = new NielsenAppData();
    private NielsenContentData contentData = new NielsenContentData();
    private NielsenAdData adData = new NielsenAdData();

    public void setAppData(NielsenAppData appData) {
        this.appData = appData;
    }

    /**
     * Returns the held object itself, so edits made through it change this config.
     */
    public NielsenContentData getContentData() {
        return contentData;
    }

    public void setContentData(NielsenContentData contentData) {
        this.contentData = contentData;
    }

    public void setAdData(NielsenAdData adData) {
        this.adData = adData;
    }
}
