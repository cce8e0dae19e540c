/*
 * Checks that the NewIntent service, once its listen action has run, keeps its callback and sends
 * each later VIEW intent's data URL through it. Also checks that startup sets the web view's mixed
 * content mode.
 */
package com.belvofen.newintent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;

import com.dalrotia.app.AppTest;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class NewIntentTest extends AppTest {
    private void newIntent(String url) {
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Test
    public void eachNewIntentAfterExecuteSendsItsDataUrlToTheKeptCallback() throws Exception {
        newIntent("myapp://before");
        Answers answers = call("NewIntent", "listen");
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), answers.last().getStatus());
        newIntent("myapp://first");
        newIntent("myapp://second");
        // There are three results: the NO_RESULT that listen answers, plus one for each later
        // intent. The intent sent before listen adds none.
        assertEquals(3, answers.results.size());
        for (PluginResult result : answers.results) {
            assertTrue(result.getKeepCallback());
        }
        assertEquals("myapp://first", answers.results.get(1).getStrMessage());
        assertEquals("myapp://second", answers.results.get(2).getStrMessage());
    }

    @Test
    public void startSetsMixedContentCompatibilityMode() {
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView().getSettings().getMixedContentMode());
    }
}
