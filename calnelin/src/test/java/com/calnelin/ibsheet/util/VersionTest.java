/*
 * Checks the version report text: each expected jar must appear with its path and a trailing
 * newline. The report must also carry the POI version line, the probed OOXML class, the sheet
 * version string and the numeric POI version.
 */
package com.calnelin.ibsheet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void reportsLibraryVersions() throws Exception {
        String v = Version.getVersion();
        for (String jar : new String[] {"poi-4.1.2.jar", "poi-ooxml-4.1.2.jar", "poi-ooxml-schemas-4.1.2.jar", "xmlbeans-3.1.0.jar"}) {
            assertTrue(jar, v.contains("jar path    : ") && v.contains("/" + jar + "\n"));
        }
        assertTrue(v, v.contains("jar Version : Apache POI 4.1.2\n"));
        assertTrue(v, v.contains("Class Info  : org.apache.poi.ooxml.POIXMLDocument\n"));
        assertTrue(v, v.contains("POI OOXML Library ") && v.contains("poi-ooxml-4.1.2.jar"));
        assertEquals("ibsheet7-2.1.0", Version.getSheetVersion());
        // Zero tolerance, so the numeric form of POI 4.1.2 must be exactly 4.01.
        assertEquals(4.01, Version.getPOIVersionD(), 0);
    }
}
