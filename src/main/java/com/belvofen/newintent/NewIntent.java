/*
 * Keeps one JavaScript callback open and forwards the data URI of every new intent the activity
 * receives to it. On Lollipop and later it also switches the web view to mixed-content
 * compatibility mode at startup.
 */
package com.belvofen.newintent;

import android.content.Intent;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;

public class NewIntent extends CordovaPlugin {
    /**
     * Set by execute; stays null until JavaScript first calls the plugin, so intents arriving
     * before that are dropped.
     */
    private CallbackContext onNewIntentCallbackContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cast assumes the system web view engine is in use.
            SystemWebView webview = (SystemWebView)  webView.getView();
            webview.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Any action is accepted, and each call replaces the previously stored callback.
        this.onNewIntentCallbackContext = callbackContext;

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeping the callback open lets onNewIntent send further results to it later.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (this.onNewIntentCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, intent.getDataString());
            result.setKeepCallback(true);
            this.onNewIntentCallbackContext.sendPluginResult(result);
        }
    }
}
