/*
 * Exercises the shared DevLog singleton. Each test clears it first, because the instance keeps its
 * messages across tests.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevLogTest {
    @Test
    public void errorsStayUnreadUntilRead() {
        DevLog log = DevLog.getInstance();
        log.clear();
        // The text ends with the message, a newline and the exception's simple class name.
        DevLog.Message message = log.error("Failed", new IllegalStateException());
        assertTrue(log.hasUnreadErrors());
        assertTrue(message.toString().endsWith("Failed\nIllegalStateException"));
        message.read();
        assertFalse(log.hasUnreadErrors());
    }

    @Test
    public void keepsTheNewestSixtyPastAHundred() {
        DevLog log = DevLog.getInstance();
        log.clear();
        // After 101 errors only 60 remain. getMessages(1) returns the last one logged, so results
        // run newest first and are capped by the argument.
        for (int i = 0; i < 101; i++) {
            log.error("error " + i, null);
        }
        assertEquals(60, log.getMessages(1000).size());
        assertTrue(log.getMessages(1).get(0).toString().endsWith("error 100"));
    }
}
