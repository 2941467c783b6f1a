/*
 * Loads an Application whose openFile returns one fixed XML for any filename. It checks how name,
 * label and api version are read, and which versions count as supported or V3.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ApplicationTest {

    /**
     * Every requested file gets this same XML.
     */
    private static Application load(final String xml) throws IOException {
        Application app = new Application() {
            @Override
            public InputStream openFile(String filename) throws IOException {
                return new ByteArrayInputStream(xml.getBytes("UTF-8"));
            }
        };
        app.loadApplication();
        return app;
    }

    @Test
    public void loadApplicationReadsNameLabelAndApiVersion() throws Exception {
        Application app = load("<application><name>n</name><label>L</label><api>3.0</api></application>");
        assertEquals("n", app.getName());
        assertEquals("L", app.getLabel());
        assertEquals("3.0", app.getApiVersion());
        assertTrue(app.isSupportedApiVersion());
        assertTrue(app.isV3());

        // 3.1 counts as V3 but is not supported, and an absent name reads as null.
        app = load("<application><api>3.1</api></application>");
        assertNull(app.getName());
        assertFalse(app.isSupportedApiVersion());
        assertTrue(app.isV3());

        // A non-numeric api is reported as 2.1, which is supported and not V3.
        app = load("<application><api>three</api></application>");
        assertEquals("2.1", app.getApiVersion());
        assertTrue(app.isSupportedApiVersion());
        assertFalse(app.isV3());

        // Without an api element the version is null, yet it is still treated as supported.
        app = load("<application/>");
        assertNull(app.getApiVersion());
        assertTrue(app.isSupportedApiVersion());
        assertFalse(app.isV3());
    }
}
