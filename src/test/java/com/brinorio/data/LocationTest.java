/*
 * Checks Location's accuracy rules and its read-only access from scripts. getAdjustedAccuracy and
 * isBetterThan are run with known and unknown (NaN) accuracies. evaluate, get, isWritable and set
 * are run with the names scripts use.
 */
package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.ScriptError;

import org.junit.Test;

public class LocationTest {
    @Test
    public void adjustedAccuracyDoublesNonGpsAndAddsAge() {
        // By the rule in the test name, the accuracy of 10 doubles to 20 and the 5 seconds of age
        // add 5, giving 25. The 0.5 tolerance covers time passing before the call.
        Location location = new Location(1, 2, Float.NaN, 10f, Float.NaN, System.currentTimeMillis() - 5000);
        assertEquals(25f, location.getAdjustedAccuracy(), 0.5f);
        // Without an accuracy, the adjusted value stays NaN.
        assertTrue(Float.isNaN(new Location(1, 2).getAdjustedAccuracy()));
    }

    @Test
    public void isBetterThanWithUnknownAccuracy() {
        Location known = new Location(1, 2, 10f);
        Location worse = new Location(1, 2, 20f);
        Location unknown = new Location(1, 2);
        // Any location beats null, and a known accuracy beats an unknown one. Two unknowns count
        // as better, while unknown does not beat known.
        assertTrue(known.isBetterThan(null));
        assertTrue(known.isBetterThan(worse));
        assertFalse(worse.isBetterThan(known));
        assertTrue(known.isBetterThan(unknown));
        assertTrue(unknown.isBetterThan(unknown));
        assertFalse(unknown.isBetterThan(known));
    }

    @Test
    public void scriptsReadButCannotWrite() {
        Location location = new Location(1.5, 2.5, 7f);
        // Latitude comes back as a Float equal to 1.5f, so a Double 1.5 would fail this equality
        // check.
        assertEquals(1.5f, location.evaluate("latitude"));
        assertEquals(7f, location.get("horizontal_accuracy"));
        assertFalse(location.isWritable("latitude"));
        try {
            // Both the script write and set on a read-only attribute throw ScriptError.
            location.evaluate("latitude", 3.0);
            fail();
        } catch (ScriptError expected) {
        }
        try {
            location.set("longitude", 3.0);
            fail();
        } catch (ScriptError expected) {
        }
    }
}
