/*
 * Holds the player configuration as one shared, process-wide object, filled either from JSON
 * through a shared RootConfigParser or from XML by the pull-parser loop in parseXMLConfig. Callers
 * reach it through getConfig, which creates it on first use. init records the URL and picks the
 * format, and a parse method then fills the ad, analytics and view fields on that same object. The
 * set*Data methods build ad and analytics objects from the same parser, and adsInfo is created
 * lazily and shared by the IMA and FreeWheel paths. clearConfig drops the instance, so the next
 * getConfig starts fresh.
 */
package com.akamai.amp.config;

import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.config.data.GoogleAnalyticsData;
import com.akamai.amp.config.data.IMAData;
import com.akamai.amp.config.data.MediaAnalyticsData;
import com.akamai.amp.config.data.NielsenData;
import com.akamai.amp.config.data.heartbeat.HeartbeatConfigurationData;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.config.js.JsEvaluator;
import com.akamai.amp.media.elements.Media;
import com.akamai.amp.parser.config.RootConfigParser;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {
    /**
     * Null until getConfig, setConfig or setInstance fills it, and null again after clearConfig.
     */
    private static Config instance = null;

    /**
     * No parsing method here sets this; the loader sets it to true once parsing has run.
     */
    public boolean configLoaded = false;

    public String configJsonData;
    public NielsenData nielsenData;
    public HeartbeatConfigurationData heartbeatConfigurationData;
    public StreamsenseData streamsenseData;
    public GoogleAnalyticsData googleAnalyticsData;
    public AdsInfo adsInfo;
    public String configURL;
    /**
     * Set by init from the URL; when it is true, parseXMLConfig returns without doing anything.
     */
    public boolean isJsonFormat = false;
    public boolean isLocalJson = false;
    public boolean isRemoteConfig = true;

    public String controlsMode;
    public String controlsAdMode;
    public String feedData;
    public String feedURL;
    public boolean autoplay = true;
    public boolean fullScreen = true;
    public boolean captionsEnabled = true;
    /**
     * Created eagerly so parseXMLConfig can reach its dimensions; setMediaAnalyticsData replaces
     * it with the parser's result.
     */
    public MediaAnalyticsData mediaAnalyticsData = new MediaAnalyticsData();

    public Media media;

    /**
     * This field and the next are filled from the c2 and customersecret children of a comscore
     * element in an XML config.
     */
    @Deprecated
    private String _comscoreC2 = null;
    @Deprecated
    private String _comscorePublisherSecret = null;
    @Deprecated
    public Boolean _autoHideControlBar=false;
    /**
     * Taken from the autoHide attribute of the controls element; a positive value also turns on
     * _autoHideControlBar.
     */
    @Deprecated
    public int _controlBarShowTime=5000;

    /**
     * Shared state for the JSON path: parseJsonConfig feeds it, and each set*Data method builds
     * its object from it.
     */
    private RootConfigParser rootConfigParser = new RootConfigParser();
    public JsEvaluator jsEvaluator = new JsEvaluator();

    /**
     * Creates the instance on the first call, so every later caller sees the same object until
     * clearConfig or setInstance replaces it.
     */
    public static Config getConfig() {
        if (instance == null)
            instance = new Config();
        return instance;
    }

    /**
     * Installs the given config only when none exists yet; after getConfig has run this has no
     * effect, unlike setInstance, which always overwrites.
     */
    public static void setConfig(Config config) {
        if (instance == null)
            instance = config;
    }

    public void initAdsInfo() {
        if (adsInfo == null)
            adsInfo = new AdsInfo();
    }

    /**
     * Returns the current instance without creating one, so it can be null before the first
     * getConfig or after clearConfig.
     */
    public static Config getInstance() {
        return instance;
    }

    public static void setInstance(Config instance) {
        Config.instance = instance;
    }

    /**
     * The format test is a substring check: "player.json" and "player.json?v=2" give true, while
     * "player.xml" gives false.
     */
    public void init(String url){
        configURL = url;
        isJsonFormat = url.contains(".json");
    }

    /**
     * Reuses any existing adsInfo, so calling this after setFreeWheelData switches type to IMA but
     * leaves freewheelData in place.
     */
    public void setIMAData(){
        initAdsInfo();
        adsInfo.type = "IMA";
        adsInfo.imaData = rootConfigParser.buildIMAData();
        adsInfo.adId = rootConfigParser.getAdsId("IMA");
    }

    public void setNielsenData(){
        nielsenData = rootConfigParser.buildNielsenData();
    }

    public void setHeartbeatData(){
        heartbeatConfigurationData = rootConfigParser.buildHeartbeatData();
    }

    public void setStreamsenseData(){
        streamsenseData = rootConfigParser.buildStreamsenseData();
    }

    public void setMediaAnalyticsData(){
        mediaAnalyticsData = rootConfigParser.buildMediaAnalyticsData();
    }

    public void setGoogleAnalyticsData(){ googleAnalyticsData = rootConfigParser.buildGoogleAnalyticsData();}

    /**
     * Shares adsInfo with setIMAData, so whichever of the two runs last decides adsInfo.type.
     */
    public void setFreeWheelData(){
        initAdsInfo();
        adsInfo.type = "FREEWHEEL";
        adsInfo.freewheelData = rootConfigParser.buildFreeWheelData();
        adsInfo.adId = String.valueOf(adsInfo.freewheelData.getFwNetworkId());
        adsInfo.adId = rootConfigParser.getAdsId("FREEWHEEL");
    }

    public void parseJsonConfig(String jsonData){
        rootConfigParser.parseJson(jsonData);
    }

    /**
     * Each expression is evaluated between its own startEval and finishEval calls; input without a
     * JS expression, including null, comes back unchanged.
     */
    public String validateJSExpression(String exp){
        if (exp!= null && JsEvaluator.containsJSExpression(exp)) {
            //TODO: check the object returned from eval()
            jsEvaluator.startEval();
            String val = jsEvaluator.evaluate(exp);
            jsEvaluator.finishEval();
            return val;
        }else
            return exp;
    }

    public void parseXMLConfig(String url, String fileData) {

        // JSON configs go through parseJsonConfig, so the XML parse is skipped when init saw
        // ".json" in the URL.
        if(isJsonFormat){
            return;
        }

        initAdsInfo();
        // A fresh IMAData on every parse, so ad settings from an earlier XML load do not carry
        // over.
        adsInfo.imaData = new IMAData();

        try {
			/* initialize the parser */
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader(fileData));
            int eventType = xpp.getEventType();
            String currentTag = null;

            // These flags track which section the parser is inside. Each is set on its section's
            // start tag and cleared on its end tag, so child tags such as enabled or adTagUrl
            // count only inside their parent.
            boolean configuringView = false;
            boolean configuringIma = false;
            boolean configuringImaPreroll = false;
            boolean configuringMediaAnalytics = false;
            boolean configuringMediaAnalyticsDimensions = false;
            boolean configuringComscore = false;

            // Emptied first so dimensions from an earlier parse do not mix with this one.
            mediaAnalyticsData.getMediaAnalyticsDimensions().clear();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_DOCUMENT) {

                } else if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                    // Inside a dimensions block every child element becomes a name/value pair,
                    // e.g. <genre>news</genre> stores genre=news. nextText leaves the parser on
                    // that child's end tag, and the next() below moves past it, so the END_TAG
                    // branch never sees tags read this way.
                    if (configuringMediaAnalyticsDimensions) {
                        String value = xpp.nextText();
                        mediaAnalyticsData.getMediaAnalyticsDimensions().put(currentTag, value);
                    }
                    if(currentTag.equalsIgnoreCase("feed")){
                    }else if(currentTag.equalsIgnoreCase("core_ads_enabled")){
                        String core_ads_enabled = xpp.nextText();
                        // The test ignores case: "TRUE" enables ads, and anything else, including
                        // an empty value, disables them.
                        if(core_ads_enabled.equalsIgnoreCase("true"))
                            adsInfo.imaData.setAdsEnabled(true);
                        else
                            adsInfo.imaData.setAdsEnabled(false);
                    }else if(currentTag.equalsIgnoreCase("view")){
                        configuringView =true;
                    }else if(currentTag.equalsIgnoreCase("element")){
                        if (configuringView && "controls".equalsIgnoreCase(xpp.getAttributeValue(null, "id"))){
                            String autoHideStr = xpp.getAttributeValue(null, "autoHide");
                            try{
                                // autoHide="3000" gives a show time of 3000 with auto-hide on, and
                                // "0" turns auto-hide off. A missing or non-numeric attribute
                                // throws here, which turns auto-hide off while the show time keeps
                                // its old value (5000 by default).
                                _controlBarShowTime = Integer.parseInt(autoHideStr);
                                if (_controlBarShowTime > 0)
                                    _autoHideControlBar = true;
                                else
                                    _autoHideControlBar = false;
                            }catch (NumberFormatException e){
                                _autoHideControlBar = false;
                            }
                        }
                    }else if(currentTag.equalsIgnoreCase("branding")){
                    }else if(currentTag.equalsIgnoreCase("title")){
                    }else if(currentTag.equalsIgnoreCase("player")){
                        xpp.getAttributeValue(null, "show_feature_bar");
                    }else if(currentTag.equalsIgnoreCase("ima")){
                        configuringIma = true;
                    }else if(currentTag.equalsIgnoreCase("enabled")){
                        if (configuringIma) {
                            String enabled = xpp.nextText();
                            // Unlike core_ads_enabled, this test is exact and case-sensitive: only
                            // "false" disables ads, so "FALSE" leaves them enabled.
                            if(enabled.equals("false")){
                                adsInfo.imaData.setAdsEnabled(false);
                            }else{
                                adsInfo.imaData.setAdsEnabled(true);
                            }
                        }
                    }else if(currentTag.equalsIgnoreCase("preroll")){
                        if (configuringIma)
                            configuringImaPreroll = true;
                    }else if(currentTag.equalsIgnoreCase("adTagUrl")){
                        // An adTagUrl anywhere inside ima is taken, inside preroll or not; when
                        // several appear, the last one read wins.
                        if (configuringImaPreroll || configuringIma){
                            adsInfo.imaData.setAdTagUrl(xpp.nextText());
                        }
                    }else if(currentTag.equalsIgnoreCase("mediaanalytics")) {
                        configuringMediaAnalytics = true;
                    }else if(currentTag.equalsIgnoreCase("dimensions") && configuringMediaAnalytics) {
                        configuringMediaAnalyticsDimensions = true;
                    }else if(currentTag.equalsIgnoreCase("nielsen")) {
                    }else if(currentTag.equalsIgnoreCase("config")) {
                        // A config child of mediaanalytics holds the beacon; config tags anywhere
                        // else are ignored.
                        if (configuringMediaAnalytics)
                            mediaAnalyticsData.setMediaAnalyticsBeacon(xpp.nextText());
                    }else if(currentTag.equalsIgnoreCase("comscore")){
                        configuringComscore = true;
                    }else if(currentTag.equalsIgnoreCase("customersecret") && configuringComscore){
                        _comscorePublisherSecret = xpp.nextText();
                    }else if(currentTag.equalsIgnoreCase("c2") && configuringComscore){
                        _comscoreC2 = xpp.nextText();
                    }


                } else if(eventType == XmlPullParser.END_TAG) {
                    currentTag = xpp.getName();
                    // End tags clear the section flags set above; tags consumed by nextText never
                    // reach this branch.
                    if(currentTag.equalsIgnoreCase("feed")){
                    }else if(currentTag.equalsIgnoreCase("view")){
                        configuringView = false;
                    }else if(currentTag.equalsIgnoreCase("branding")){
                    }else if(currentTag.equalsIgnoreCase("ima")){
                        configuringIma = false;
                    }else if(currentTag.equalsIgnoreCase("preroll")){
                        if (configuringIma)
                            configuringImaPreroll = false;
                    }else if(currentTag.equalsIgnoreCase("mediaanalytics")) {
                        configuringMediaAnalytics = false;
                    }else if(currentTag.equalsIgnoreCase("dimensions") && configuringMediaAnalyticsDimensions) {
                        configuringMediaAnalyticsDimensions = false;
                    }else if(currentTag.equalsIgnoreCase("nielsen")) {
                    }else if(currentTag.equalsIgnoreCase("comscore")){
                        configuringComscore = false;
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the shared instance for every caller, not just this object; code already holding a
     * reference keeps the old config.
     */
    public void clearConfig() {
        instance = null;
    }
}
