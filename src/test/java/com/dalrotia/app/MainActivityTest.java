/*
 * Checks that after startup each of the four service names maps to its plugin class.
 */
package com.dalrotia.app;

import static org.junit.Assert.assertTrue;

import com.belvofen.newintent.NewIntent;
import com.dalrotia.cordova.DeviceLocale;
import com.dalrotia.plugin.PreferencesPlugin;

import org.junit.Test;

import cordova.plugins.fileopener.FileOpener;

public class MainActivityTest extends AppTest {
    @Test
    public void startLoadsTheFourServicesFromConfigXml() {
        // instanceof is false for null, so a service that is not loaded fails here.
        assertTrue(plugins().getPlugin("DeviceLocale") instanceof DeviceLocale);
        assertTrue(plugins().getPlugin("PreferencesPlugin") instanceof PreferencesPlugin);
        assertTrue(plugins().getPlugin("NewIntent") instanceof NewIntent);
        assertTrue(plugins().getPlugin("FileOpener") instanceof FileOpener);
    }
}
