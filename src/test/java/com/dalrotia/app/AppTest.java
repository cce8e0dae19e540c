/*
 * Base for the Robolectric tests. Before each test it builds MainActivity and drives it through
 * setup to a resumed, visible state. Its helpers reach the Cordova web view and its PluginManager,
 * and call a plugin's execute directly with a JSON array of arguments. Answers replaces the
 * CallbackContext and records every PluginResult instead of sending it, so a test can read all
 * results, the last one, and whether execute returned true.
 */
package com.dalrotia.app;

import android.view.ViewGroup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as it starts, and calls a service as cordova.exec does, recording what it answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    /** Each test is a new process: drops what a static field kept from an earlier test's app. */
    protected static void newProcess(Class<?> type, String field, Object value) throws Exception {
        // The field is found by name on the class itself, so a renamed field fails here.
        Field kept = type.getDeclaredField(field);
        kept.setAccessible(true);
        // The target is null because the field is static.
        kept.set(null, value);
    }

    protected SystemWebView webView() {
        // This assumes the web view is the first child of the content view; any other child makes
        // the cast throw.
        return (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected PluginManager plugins() {
        return webView().getCordovaWebView().getPluginManager();
    }

    protected Answers call(String service, String action, Object... args) throws Exception {
        Answers answers = new Answers();
        // The varargs become one JSON array text, which is the raw argument string that execute
        // parses.
        answers.handled = plugins().getPlugin(service).execute(action, new JSONArray(args).toString(), answers);
        return answers;
    }

    public static class Answers extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        public Answers() {
            // The null web view is never used, because sendPluginResult is overridden below.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            // This throws when no result has been sent yet.
            return results.get(results.size() - 1);
        }
    }
}
