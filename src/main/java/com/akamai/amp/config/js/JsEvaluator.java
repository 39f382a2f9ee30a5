package com.akamai.amp.config.js;

import android.content.Context;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates the JavaScript expressions a config value may hold, written as ${expression}, for
 * example "http://ads.example/tag?title=${media.title}&app=${app.name}". The expressions see two
 * objects: media (the resource being prepared) and app (the application), set by createMediaJS()
 * and createAppJS(). Runs on Rhino in interpreted mode, as Android needs.
 */
public class JsEvaluator {

    private static final String TAG = "JsEvaluator";
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(.+?)\\}");

    private JSONObject media = new JSONObject();
    private JSONObject app = new JSONObject();
    private org.mozilla.javascript.Context rhino;
    private Scriptable scope;

    public static boolean containsJSExpression(String text) {
        return EXPRESSION.matcher(text).find();
    }

    public void createMediaJS(MediaResource mediaResource) {
        media = new JSONObject();
        if (mediaResource == null) return;
        try {
            media.put("url", mediaResource.getUrl());
            media.put("title", mediaResource.getTitle());
            media.put("description", mediaResource.getDescription());
            media.put("guid", mediaResource.getGuid());
            media.put("poster", mediaResource.getPoster());
            media.put("duration", mediaResource.getDuration());
            media.put("category", mediaResource.getCategory());
            media.put("videoContentType", mediaResource.getVideoContentType());
            media.put("mimeType", mediaResource.getMimeType());
            media.put("metadata", mediaResource.getMetadata());
        } catch (JSONException e) {
            LogManager.error(TAG, e);
        }
    }

    public void createAppJS(Context context) {
        app = new JSONObject();
        try {
            app.put("name", Utils.getApplicationName(context));
            app.put("version", Utils.getApplicationVersion(context));
            app.put("package", context.getPackageName());
        } catch (JSONException e) {
            LogManager.error(TAG, e);
        }
    }

    /**
     * Enters Rhino on the calling thread and defines media and app for evaluate().
     */
    public void startEval() {
        rhino = org.mozilla.javascript.Context.enter();
        rhino.setOptimizationLevel(-1);
        scope = rhino.initStandardObjects();
        rhino.evaluateString(scope, "var media = " + media + "; var app = " + app + ";", TAG, 1, null);
    }

    /**
     * Replaces each ${expression} with its value. An expression that fails is logged and left
     * as written.
     */
    public String evaluate(String expression) {
        Matcher matcher = EXPRESSION.matcher(expression);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group();
            try {
                Object evaluated = rhino.evaluateString(scope, matcher.group(1), TAG, 1, null);
                value = org.mozilla.javascript.Context.toString(evaluated);
            } catch (RhinoException e) {
                LogManager.error(TAG, "Cannot evaluate " + value + ": " + e.getMessage());
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public void finishEval() {
        org.mozilla.javascript.Context.exit();
        rhino = null;
        scope = null;
    }
}
