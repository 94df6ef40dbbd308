/*
 * Checks that RMPCommonUtil.formatDateString parses a string with the pattern passed to it,
 * against the same instant built in the default time zone.
 */
package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class RMPCommonUtilTest {

    @Test
    void aDateIsParsedInTheFormatItIsGivenWith() throws Exception {
        // GregorianCalendar months count from zero, hence Calendar.MARCH rather than 3.
        assertEquals(new GregorianCalendar(2021, Calendar.MARCH, 5, 12, 30).getTime(), RMPCommonUtil.formatDateString("yyyy-MM-dd HH:mm", "2021-03-05 12:30"));
    }
}
