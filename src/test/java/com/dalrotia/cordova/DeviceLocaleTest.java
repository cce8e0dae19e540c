/*
 * Runs the DeviceLocale service under Robolectric locale qualifiers. The locale, country and
 * currency actions answer plain strings, and getDeviceLocaleDetails answers a JSON object. The
 * German, US and French cases cover metric versus U.S. measures, currency lookup, and a locale
 * with no country. With no country, the single-value actions answer errors, but the details still
 * answer, with an empty currency code. An unknown action makes execute return false.
 */
package com.dalrotia.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalrotia.app.AppTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class DeviceLocaleTest extends AppTest {
    private String answer(String action) throws Exception {
        // getStrMessage gives the bare string of a string result.
        return call("DeviceLocale", action).last().getStrMessage();
    }

    private JSONObject details() throws Exception {
        // getMessage gives the object result as JSON text, which is parsed back here.
        return new JSONObject(call("DeviceLocale", "getDeviceLocaleDetails").last().getMessage());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void eachActionAnswersFromTheDeviceLocale() throws Exception {
        assertEquals("de_DE", answer("getDeviceLocale"));
        assertEquals("DE", answer("getDeviceCountryCode"));
        assertEquals("EUR", answer("getDeviceCurrencyCode"));
        JSONObject details = details();
        assertEquals("de", details.getString("languageCode"));
        assertEquals("DE", details.getString("countryCode"));
        assertEquals("EUR", details.getString("currencyCode"));
        assertEquals("€", details.getString("currencySymbol"));
        assertEquals(true, details.getBoolean("usesMetricSystem"));
        assertEquals("Metric", details.getString("measurementSystem"));
        assertEquals(",", details.getString("decimalSeparator"));
        assertEquals(".", details.getString("groupingSeparator"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void theUnitedStatesUseUsMeasures() throws Exception {
        JSONObject details = details();
        assertEquals(false, details.getBoolean("usesMetricSystem"));
        assertEquals("U.S.", details.getString("measurementSystem"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aLocaleWithNoCountryHasNoCountryOrCurrency() throws Exception {
        Answers answers = call("DeviceLocale", "getDeviceCountryCode");
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
        assertEquals("Country code not found", answers.last().getStrMessage());
        answers = call("DeviceLocale", "getDeviceCurrencyCode");
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
        assertEquals("Currency code not found", answers.last().getStrMessage());
        JSONObject details = details();
        assertEquals("fr", details.getString("languageCode"));
        // The details hold an empty currency string where the single action answered an error.
        assertEquals("", details.getString("currencyCode"));
        assertEquals(",", details.getString("decimalSeparator"));
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        // handled is what execute returned.
        assertFalse(call("DeviceLocale", "getDeviceTimeZone").handled);
    }
}
