/*
 * Checks how server ISO times are parsed and formatted: a UTC "Z" time parses to epoch
 * milliseconds, while text without that form, blank text or null gives -1, and formatDateString
 * gives "".
 */
package org.dalsaren.laboratoryfree.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The server's ISO times: VIP times, server time and bulletin ages all go through these. */
public class DateUtilTest {

    @Test
    public void serverIsoTimeIsReadAsUtcAndWhatCannotBeReadGivesMinusOneOrBlank() {
        // With the Z suffix the time is UTC, so the result does not depend on the JVM's time zone,
        // and the .089 milliseconds are kept.
        assertEquals(1614834367089L, DateUtil.parseIsoTime("2021-03-04T05:06:07.089Z"));
        assertEquals(-1L, DateUtil.parseIsoTime("2021-03-04 05:06:07"));
        assertEquals(-1L, DateUtil.parseIsoTime(""));
        assertEquals(-1L, DateUtil.parseIsoTime(null));
        assertEquals("", DateUtil.formatDateString("not a time"));
        assertEquals("", DateUtil.formatDateString(null));
    }
}
