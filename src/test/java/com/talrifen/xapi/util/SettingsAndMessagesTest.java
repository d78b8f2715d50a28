/*
 * Checks PlatformGlobals' typed getters against the test x-api.properties, including defaults for
 * missing or unparsable values and a set-then-remove round trip. It also checks StringResource and
 * LogResource lookups with arguments, null arguments, a pattern MessageFormat refuses, absent keys
 * and a package without a bundle.
 */
package com.talrifen.xapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Job 22: PlatformGlobals reads x-api.properties from the class path; StringResource and
 * LogResource read the caller's own local-strings and log-strings bundles (test resources).
 */
public class SettingsAndMessagesTest {

    @Test
    public void settingsAndMessagesComeFromTheCallersFiles() throws Exception {
        assertEquals("x-api test", PlatformGlobals.getStringProperty("test.xapi.name"));
        assertEquals(12, PlatformGlobals.getIntProperty("test.xapi.count"));
        assertEquals("Hello, World!", StringResource.getResource(getClass()).getString("greeting", "World"));
        // LogResource finds the bundle from an object here, and from a class further down.
        assertEquals("Started job in 5 ms", LogResource.getString(this, "log.start", "job", new Integer(5)));
    }

    @Test
    public void typedSettingsFollowTheseRules() {
        // An unparsable value falls back to the default, just as a missing key does.
        assertEquals(-1, PlatformGlobals.getIntProperty("test.xapi.badcount", -1));
        assertEquals(-1, PlatformGlobals.getIntProperty("test.xapi.missing", -1));
        assertTrue(PlatformGlobals.getBooleanProperty("test.xapi.flag"));
        // A present value that is not true gives false even when the default is true.
        assertFalse(PlatformGlobals.getBooleanProperty("test.xapi.other", true));
        assertTrue(PlatformGlobals.getBooleanProperty("test.xapi.missing", true));
        assertEquals('x', PlatformGlobals.getCharProperty("test.xapi.char"));
        // test.xapi.name holds a longer text, not a single character, so the default '?' comes
        // back.
        assertEquals('?', PlatformGlobals.getCharProperty("test.xapi.name", '?'));
        // The one-argument form returns a space for a missing key.
        assertEquals(' ', PlatformGlobals.getCharProperty("test.xapi.missing"));
        assertNull(PlatformGlobals.getStringProperty("test.xapi.missing"));

        PlatformGlobals.setProperty("test.xapi.set", 7);
        try {
            assertEquals(7, PlatformGlobals.getIntProperty("test.xapi.set"));
            // An int stored with setProperty reads back as both the number and its text "7".
            assertEquals("7", PlatformGlobals.getStringProperty("test.xapi.set"));
        } finally {
            // Removing in finally keeps the set value from leaking into other tests, and the next
            // line shows the default returning once it is gone.
            PlatformGlobals.removeProperty("test.xapi.set");
        }
        assertEquals(3, PlatformGlobals.getIntProperty("test.xapi.set", 3));
    }

    @Test
    public void messagesFollowTheseRules() throws Exception {
        StringResource messages = StringResource.getResource("com.talrifen.xapi.util");
        assertEquals("It's 5", messages.getString("quoted", new Integer(5)));
        // A null argument is formatted as the word null.
        assertEquals("Hello, null!", messages.getString("greeting", (Object) null));
        // a pattern MessageFormat refuses is returned raw with the arguments appended
        assertEquals("Total {x} arg[0]=1", messages.getString("broken", "1"));
        // An absent key yields a message that contains the key.
        assertTrue(messages.getString("absent").indexOf("absent") != -1);
        // log messages come from log-strings, not from local-strings
        assertTrue(LogResource.getString(getClass(), "greeting").indexOf("Cannot find") != -1);
        // a package without a bundle gives the key back
        assertEquals("greeting", StringResource.getResource("com.talrifen.xapi.nobundle").getString("greeting"));
        try {
            // A null key is refused with NullPointerException instead of a fallback message.
            messages.getString(null);
            fail("null key accepted");
        } catch (NullPointerException expected) {
        }
    }
}
