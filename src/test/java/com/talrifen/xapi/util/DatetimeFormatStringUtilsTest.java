/*
 * Checks DatetimeFormat's five numbered layouts by formatting one fixed date under each and
 * parsing the texts back, then checks that bad input gives null or an exception rather than a
 * wrong date. It also checks StringUtils conversions. The helper at builds every expected Date
 * from a cleared Calendar, so each comparison is exact to the millisecond.
 */
package com.talrifen.xapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Job 6, DatetimeFormat and StringUtils: dates formatted and parsed, strings converted.
 */
public class DatetimeFormatStringUtilsTest {

    @Test
    public void datesAreFormattedAndParsed() {
        Date date = at(2024, 3, 5, 9, 7, 3, 45);
        // The array index is the format number set in the loop below, so texts[0] is
        // FORMAT_FULL_DATE_TIME output; the 45 milliseconds print as "045", padded to three
        // digits.
        String[] texts = { "20240305090703045", "20240305090703", "20240305", "090703045", "090703" };
        DatetimeFormat format = new DatetimeFormat();
        for (int i = 0; i < texts.length; i++) {
            // Formats are numbered 0 to 4, which lets the loop pass its index straight to
            // setFormat.
            format.setFormat(i);
            assertEquals(texts[i], format.format(date));
        }

        format.setFormat(DatetimeFormat.FORMAT_FULL_DATE_TIME);
        assertEquals(date, format.parse(texts[0]));
        format.setFormat(DatetimeFormat.FORMAT_DATE_TIME);
        // Text without milliseconds parses to zero milliseconds, so the expected value differs
        // from date.
        assertEquals(at(2024, 3, 5, 9, 7, 3, 0), format.parse(texts[1]));
        format.setFormat(DatetimeFormat.FORMAT_DATE);
        assertEquals(at(2024, 3, 5, 0, 0, 0, 0), format.parse(texts[2]));
        // a time alone is put on today's date
        Calendar today = Calendar.getInstance();
        format.setFormat(DatetimeFormat.FORMAT_FULL_TIME);
        Calendar parsed = Calendar.getInstance();
        // Comparing only day of year, hour and milliseconds checks both the date taken from today
        // and the parsed time.
        parsed.setTime(format.parse(texts[3]));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), parsed.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, parsed.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, parsed.get(Calendar.MILLISECOND));
        format.setFormat(DatetimeFormat.FORMAT_TIME);
        parsed.setTime(format.parse(texts[4]));
        assertEquals(3, parsed.get(Calendar.SECOND));
        assertEquals(0, parsed.get(Calendar.MILLISECOND));
    }

    @Test
    public void wrongInputIsRefused() {
        DatetimeFormat format = new DatetimeFormat(DatetimeFormat.FORMAT_DATE);
        // Seven digits is one short of the eight FORMAT_DATE needs, and parse returns null instead
        // of throwing.
        assertNull(format.parse("2024035"));
        assertNull(format.parse(null));
        assertNull(format.format(null));
        try {
            format.setFormat(5);
            fail("format 5 accepted");
        } catch (IllegalArgumentException expected) {
            // A refused format number leaves the earlier format in place.
            assertEquals(DatetimeFormat.FORMAT_DATE, format.getFormat());
        }
        // month and day roll over, as the calendar is lenient
        assertEquals(at(2025, 1, 1, 0, 0, 0, 0), format.parse("20241232"));
    }

    @Test
    public void stringUtilsRules() {
        assertEquals(12, StringUtils.toInt("12", -1));
        // toInt does not trim, so a leading space falls back to the default.
        assertEquals(-1, StringUtils.toInt(" 12", -1));
        assertEquals(-1, StringUtils.toInt("   ", -1));
        // The one-argument form uses 0 as its default.
        assertEquals(0, StringUtils.toInt("x"));
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(" \t"));
        // With false as the second argument, a single space no longer counts as empty.
        assertFalse(StringUtils.isEmpty(" ", false));
        // Empty fields are kept, including the one after a trailing comma, so "a,,b," gives four
        // items.
        assertEquals(Arrays.asList(new String[] { "a", "", "b", "" }), StringUtils.split("a,,b,", ','));
        assertEquals(Arrays.asList(new String[] { "abc" }), StringUtils.split("abc", ','));
        assertTrue(StringUtils.split("", ',').isEmpty());
        assertNull(StringUtils.split(null, ','));
        // leftPad pads up to the width and leaves a longer string as it is.
        assertEquals("007", StringUtils.leftPad("7", 3, '0'));
        assertEquals("1234", StringUtils.leftPad("1234", 3, '0'));
    }

    /**
     * Month is 1-based here and Calendar's is 0-based, hence month - 1; clear() zeroes every field
     * first, and milliseconds are set separately because that set call takes none.
     */
    static Date at(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }
}
