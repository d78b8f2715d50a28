/*
 * Pins down TypeConverter's conversions between the numbered data types. Each test feeds sample
 * values through convert or a typed toX method and compares the result with an expected value,
 * often a date built by the at helper in the default time zone. The tests share only the
 * TARGET_CLASSES table and the at helper, so they do not depend on one another's state.
 */
package com.talrifen.xapi.data.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrifen.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Job 6, TypeConverter: values converted between the data types.
 * Type codes: 2 string, 3 int, 4 boolean, 5 long, 6 float, 7 double, 8 BigDecimal, 9 date, 10 time,
 * 11 datetime, 12 blob, 13 file.
 */
public class TypeConverterTest {

    /**
     * Expected result class for each type code from 2 to 12, stored at index code minus 2; codes
     * 9, 10 and 11 all give Date. Example: type 5 reads index 3, Long.
     */
    private static final Class[] TARGET_CLASSES = { String.class, Integer.class, Boolean.class, Long.class,
            Float.class, Double.class, BigDecimal.class, Date.class, Date.class, Date.class, byte[].class };

    @Test
    public void conversionsJob() {
        assertEquals(new Integer(42), TypeConverter.convert("42", 3));
        assertEquals("42", TypeConverter.convert(new Long(42), 2));
        assertEquals(new BigDecimal("2.5"), TypeConverter.convert(new Double(2.5), 8));
        assertEquals(Boolean.TRUE, TypeConverter.convert("yes", 4));
        // The 17 digits are read as year, month, day, hour, minute, second and three digits of
        // milliseconds, so the trailing 007 becomes 7 ms.
        assertEquals(at(2024, 3, 5, 14, 30, 0, 7), TypeConverter.convert("20240305143000007", 11));
        assertEquals("20240305", TypeConverter.toString(at(2024, 3, 5, 14, 30, 0, 7), 9));
        // With a charset, the string becomes its bytes in that charset; U+00E9 in UTF-8 is the two
        // bytes 0xc3 0xa9.
        assertArrayEquals(new byte[] { (byte) 0xc3, (byte) 0xa9 }, (byte[]) TypeConverter.convert("\u00e9", 12, "UTF-8"));
    }

    @Test
    public void everySourceGivesTheTargetClass() {
        Object[] sources = { "12", new Integer(12), Boolean.TRUE, new Long(12), new Float(12.5f), new Double(12.5),
                new BigDecimal("12.5"), new Date(), new byte[] { 65 } };
        for (int i = 0; i < sources.length; i++) {
            // Crosses nine kinds of source with type codes 2 to 12; type 13 has no entry in
            // TARGET_CLASSES and is not tried.
            for (int type = 2; type <= 12; type++) {
                Object result = TypeConverter.convert(sources[i], type);
                // assertSame on Class objects demands the exact class, so a Date subclass such as
                // java.sql.Timestamp would fail.
                assertSame(sources[i].getClass().getName() + " to " + type, TARGET_CLASSES[type - 2], result.getClass());
            }
        }
    }

    @Test
    public void stringsAreParsedByTheseRules() {
        // Accepted forms are a 0x hex prefix, grouping commas, a fraction that is dropped toward
        // zero (-12.9 gives -12) and surrounding blanks; text that is not a number gives 0 rather
        // than an exception.
        assertEquals(31, TypeConverter.toInt("0x1F"));
        assertEquals(1234, TypeConverter.toInt("1,234"));
        assertEquals(-12, TypeConverter.toInt("-12.9"));
        assertEquals(7, TypeConverter.toInt(" 7 "));
        assertEquals(0, TypeConverter.toInt("seven"));
        assertEquals(5000000000L, TypeConverter.toLong("5,000,000,000"));
        assertEquals(1.5f, TypeConverter.toFloat(" 1.5 "), 0f);
        assertEquals(1000.25, TypeConverter.toDouble("1,000.25"), 0.0);
        assertEquals(new BigDecimal("1.10"), TypeConverter.toBigDecimal("1.10"));
        assertEquals(DataTypes.DEFAULT_VALUE_BIG_DECIMAL, TypeConverter.toBigDecimal("x"));

        // True spellings are accepted in lower, capitalised and upper case.
        String[] yes = { "true", "True", "TRUE", "yes", "Yes", "YES", "y", "Y", "on", "On", "ON", "1" };
        for (int i = 0; i < yes.length; i++) {
            assertTrue(yes[i], TypeConverter.toBoolean(yes[i]));
        }
        // Unlike the numeric parsers, booleans are not trimmed, and among digits only 1 counts as
        // true.
        assertFalse(TypeConverter.toBoolean("TRUE "));
        assertFalse(TypeConverter.toBoolean("2"));

        // the date format is chosen by the length
        assertEquals(at(2024, 3, 5, 0, 0, 0, 0), TypeConverter.toDateTime("20240305"));
        // Worked lengths: 8 digits give midnight of that day and 14 digits add seconds; for
        // toTime, 6 and 9 digits give a time of day on 1 January 1970; toDate keeps only the day
        // from a 17-digit string.
        assertEquals(at(2024, 3, 5, 14, 30, 1, 0), TypeConverter.toDateTime("20240305143001"));
        assertEquals(at(1970, 1, 1, 14, 30, 1, 0), TypeConverter.toTime("143001"));
        assertEquals(at(1970, 1, 1, 14, 30, 1, 250), TypeConverter.toTime("143001250"));
        assertEquals(at(2024, 3, 5, 0, 0, 0, 0), TypeConverter.toDate("20240305143001250"));
        // A string of none of these lengths returns the shared default object itself, which is why
        // assertSame is used.
        assertSame(DataTypes.DEFAULT_VALUE_DATE_TIME, TypeConverter.toDateTime("2024-03-05"));
    }

    @Test
    public void numbersFollowTheseRules() {
        // Any nonzero number is true, negatives included.
        assertTrue(TypeConverter.toBoolean(new Integer(-1)));
        assertTrue(TypeConverter.toBoolean(new Long(2)));
        assertFalse(TypeConverter.toBoolean(new Integer(0)));
        // Narrowing keeps the low 32 bits: 4294967297 is 2^32 + 1, so the int is 1. Fractions are
        // truncated toward zero.
        assertEquals(1, TypeConverter.toInt(new Long(4294967297L)));
        assertEquals(-3, TypeConverter.toInt(new Double(-3.9)));
        assertEquals(2L, TypeConverter.toLong(new BigDecimal("2.9")));
        // The result equals BigDecimal 0.1 with scale 1 rather than the float's long binary
        // expansion, and toString likewise gives "0.1".
        assertEquals(new BigDecimal("0.1"), TypeConverter.toBigDecimal(new Float(0.1f)));
        assertEquals("0.1", TypeConverter.toString(new Float(0.1f)));
        // A Long is taken as epoch milliseconds; 86400000 is exactly one day.
        assertEquals(new Date(86400000L), TypeConverter.toDateTime(new Long(86400000L)));
        // toDate drops the 14:00 time of day in the default time zone.
        assertEquals(at(2024, 3, 5, 0, 0, 0, 0), TypeConverter.toDate(new Long(at(2024, 3, 5, 14, 0, 0, 0).getTime())));
    }

    @Test
    public void datesFollowTheseRules() {
        // No field of this date is zero, so each padded slot can be checked: 9 hours prints as 09
        // and 45 ms as 045.
        Date date = at(2024, 3, 5, 9, 7, 3, 45);
        assertEquals("20240305090703045", TypeConverter.toString(date));
        assertEquals("090703045", TypeConverter.toString(date, 10));
        assertEquals(date.getTime(), TypeConverter.toLong(date));
        // Type 9 keeps the day at midnight, 10 moves the time of day onto 1 January 1970, and 11
        // returns an equal date.
        assertEquals(at(2024, 3, 5, 0, 0, 0, 0), TypeConverter.convert(date, 9));
        assertEquals(at(1970, 1, 1, 9, 7, 3, 45), TypeConverter.convert(date, 10));
        assertEquals(date, TypeConverter.convert(date, 11));
    }

    @Test
    public void bytesFollowTheseRules() {
        byte[] bytes = { (byte) 0xc3, (byte) 0xa9 };
        assertEquals("\u00e9", TypeConverter.toString(bytes, "UTF-8"));
        assertEquals("\u00e9", TypeConverter.convert(bytes, 2, "UTF-8"));
        // An unknown charset name does not throw; the result equals the string's bytes in the
        // platform default encoding.
        assertArrayEquals("ab".getBytes(), TypeConverter.toBlob("ab", "no-such-charset"));
        // Converting bytes to type 12 returns the same array, not a copy.
        assertSame(bytes, TypeConverter.convert(bytes, 12));
    }

    @Test
    public void nullsAndUnknownValues() {
        for (int type = 0; type <= 13; type++) {
            // Null converts to null for every code from 0 to 13, including codes outside 2 to 12.
            assertNull(TypeConverter.convert((Object) null, type));
        }
        assertNull(TypeConverter.toString((Object) null));
        assertNull(TypeConverter.toBigDecimal((Object) null));
        assertNull(TypeConverter.toDateTime((Object) null));
        // On null, toBlob gives an empty array and toInt gives 0, while the object-returning
        // getters give null.
        assertEquals(0, TypeConverter.toBlob((Object) null).length);
        assertEquals(0, TypeConverter.toInt((Object) null));

        // A StringBuffer is not a handled source: convert returns it unchanged, the numeric and
        // boolean getters fall back to defaults, and toString uses its text.
        Object unknown = new StringBuffer("9");
        assertSame(unknown, TypeConverter.convert(unknown, 3));
        assertEquals(0, TypeConverter.toInt(unknown));
        assertFalse(TypeConverter.toBoolean(unknown));
        assertEquals("9", TypeConverter.toString(unknown));
        assertEquals(DataTypes.DEFAULT_VALUE_BIG_DECIMAL, TypeConverter.toBigDecimal(unknown));
        // An unknown type code also returns the value unchanged.
        assertEquals("5", TypeConverter.convert("5", 99));
    }

    /**
     * Builds a Date in the default time zone with month counted from 1. clear() removes the
     * current time first, so fields not set are zero and equal arguments always give equal dates.
     */
    static Date at(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }
}
