package org.dalsaren.laboratoryfree.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** The server's ISO times: VIP times, server time and bulletin ages all go through these. */
public class DateUtilTest {

    @Test
    public void parsesServerIsoTimeAsUtcAndGivesMinusOneForWhatItCannotRead() {
        assertEquals(1614834367089L, DateUtil.parseIsoTime("2021-03-04T05:06:07.089Z"));
        assertEquals(0L, DateUtil.parseIsoTime(DateUtil.formatDateTime(0L)));
        assertEquals(-1L, DateUtil.parseIsoTime("2021-03-04 05:06:07"));
        assertEquals(-1L, DateUtil.parseIsoTime(""));
        assertEquals(-1L, DateUtil.parseIsoTime(null));
    }

    @Test
    public void formatsIsoTimeAsLocalDayAndBlankForBadInput() {
        String iso = "2021-03-04T12:00:00.000Z";
        assertEquals(DateUtil.DATE_FORMAT.format(new Date(1614859200000L)), DateUtil.formatDateString(iso));
        assertEquals("", DateUtil.formatDateString("not a time"));
        assertEquals("", DateUtil.formatDateString(null));
    }
}
