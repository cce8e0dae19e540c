/*
 * Exercises the PreferencesPlugin set, get and reset actions. Each option is a JSON string that
 * names a preference and its type. set stores five typed values. get with the six ALL options
 * answers a JSON array of five entries, because the nameless option adds none; before any set,
 * every entry is an empty string. The tests also check that the stored text is not kept as plain
 * text, and that after reset a new set and get round-trip again.
 */
package com.dalrotia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.preference.PreferenceManager;

import com.dalrotia.app.AppTest;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;

public class PreferencesPluginTest extends AppTest {
    private static final Object[] ALL = {
            "{\"name\":\"flag\",\"type\":\"boolean\"}", "{\"name\":\"count\",\"type\":\"int\"}",
            "{\"name\":\"ratio\",\"type\":\"float\"}", "{\"name\":\"stamp\",\"type\":\"long\"}",
            "{\"name\":\"text\",\"type\":\"string\"}", "{\"name\":\"\",\"type\":\"string\"}"};
    /**
     * The expected answer keeps the order of ALL. 1.5 comes back as a float, and 1234567890123 is
     * above the int range, so it needs the long type.
     */
    private static final String AS_SET = "[true,42,1.5,1234567890123,\"secret\"]";
    /**
     * There are five empty strings for six options: the nameless sixth is skipped.
     */
    private static final String EMPTY = "[\"\",\"\",\"\",\"\",\"\"]";

    @Before
    public void forgetTheDatabaseHandler() throws Exception {
        // Clears DatabaseHandler's static instance, so this test does not reuse one made by an
        // earlier test's app.
        newProcess(DatabaseHandler.class, "instance", null);
    }

    private void set() throws Exception {
        Answers set = call("PreferencesPlugin", "set",
                "{\"name\":\"flag\",\"type\":\"boolean\",\"value\":true}", "{\"name\":\"count\",\"type\":\"int\",\"value\":42}",
                "{\"name\":\"ratio\",\"type\":\"float\",\"value\":1.5}", "{\"name\":\"stamp\",\"type\":\"long\",\"value\":1234567890123}",
                "{\"name\":\"text\",\"type\":\"string\",\"value\":\"secret\"}");
        assertEquals(PluginResult.Status.OK.ordinal(), set.last().getStatus());
    }

    private String get() throws Exception {
        return call("PreferencesPlugin", "get", ALL).last().getMessage();
    }

    @Test
    public void setThenGetAnswersEachTypeAndStoresItEncrypted() throws Exception {
        set();
        assertEquals(AS_SET, get());
        // Reads the raw value stored under key text in the default shared preferences.
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("text", null);
        assertNotEquals("secret", stored);
        assertFalse(stored.contains("secret"));
    }

    @Test
    public void getBeforeAnySetAnswersEmptyStringsAndSkipsNamelessOptions() throws Exception {
        assertEquals(EMPTY, get());
    }

    @Test
    public void resetForgetsTheSaltAndANewSetWorks() throws Exception {
        set();
        assertEquals(PluginResult.Status.OK.ordinal(), call("PreferencesPlugin", "reset").last().getStatus());
        assertEquals(EMPTY, get());
        set();
        assertEquals(AS_SET, get());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        Answers answers = call("PreferencesPlugin", "drop");
        assertFalse(answers.handled);
        // Even when execute returns false, an error result is sent; getMessage gives its string
        // JSON-quoted.
        assertEquals("\"Invalid action\"", answers.last().getMessage());
    }
}
