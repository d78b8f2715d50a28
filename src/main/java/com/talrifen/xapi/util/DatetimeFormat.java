/*
 * Converts between Date values and fixed-width digit strings in one of five layouts, chosen by an
 * int code stored per instance. format reads the date into a Calendar in the default time zone and
 * appends zero-padded fields through the append helpers, which build the longer layouts from the
 * shorter ones. parse checks the string's exact length against SIZES_FORMAT, slices digit fields
 * with toInt, and writes them into a fresh Calendar through applyDate and applyFullTime. The code
 * doubles as an index into SIZES_FORMAT, so both directions rely on it being 0 to 4.
 */
package com.talrifen.xapi.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 시간 정보를 포매팅하고 파싱하기 위한 기능을 제공한다.
 * <p/>
 * <ul>
 * <li>FORMAT_FULL_DATE_TIME("yyyyMMddHHmmssSSS")</li>
 * <li>FORMAT_DATE_TIME("yyyyMMddHHmmss")</li>
 * <li>FORMAT_DATE("yyyyMMdd")</li>
 * <li>FORMAT_FULL_TIME("HHmmssSSS")</li>
 * <li>FORMAT_TIME("HHmmss")</li>
 * </ul>
 */
public class DatetimeFormat {
	//---------------------------------------------------------------------------
	// static fields
	//---------------------------------------------------------------------------

	public static final int FORMAT_FULL_DATE_TIME = 0;
	public static final int FORMAT_DATE_TIME = 1;
	public static final int FORMAT_DATE = 2;
	public static final int FORMAT_FULL_TIME = 3;
	public static final int FORMAT_TIME = 4;

	/**
	 * Expected string lengths, indexed by the format codes above: 17, 14, 8, 9 and 6. The array
	 * order must match the constants, because createStringBuffer and isValidLength index it
	 * directly by code.
	 */
	private static final int[] SIZES_FORMAT = {
		"yyyyMMddHHmmssSSS".length(), 
		"yyyyMMddHHmmss".length(), 
		"yyyyMMdd".length(), 
		"HHmmssSSS".length(), 
		"HHmmss".length()
	};

	//---------------------------------------------------------------------------
	// fields
	//---------------------------------------------------------------------------

	private int format;

	//---------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------

	public DatetimeFormat() {
	}

	/**
	 * Stores the code as given, without the checkFormat call that setFormat makes. The no-argument
	 * constructor leaves the field at 0, which is FORMAT_FULL_DATE_TIME.
	 */
	public DatetimeFormat(int format) {
		this.format = format;
	}

	//---------------------------------------------------------------------------
	// property access methods
	//---------------------------------------------------------------------------

	public int getFormat() {
		return this.format;
	}
	public void setFormat(int format) {
		// Rejects codes outside 0 to 4 with IllegalArgumentException before the field changes, so
		// a failed call leaves the previous format in place.
		checkFormat(format);

		this.format = format;
	}

	//---------------------------------------------------------------------------
	// methods
	//---------------------------------------------------------------------------

	public String format(Date date) {
		// A null date yields null rather than an exception.
		if (date == null) {
			return null;
		}

		// Calendar.getInstance uses the default time zone, so the same Date can give different
		// strings on machines set to different zones.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Pre-sized to the layout's expected length; for example, FORMAT_DATE reserves 8 chars.
		StringBuffer sb = createStringBuffer(format);

		// Each layout is a concatenation of helpers. For a time of 9:07:03.045, FORMAT_TIME gives
		// 090703 and FORMAT_FULL_TIME gives 090703045.
		switch (format) {
			case FORMAT_FULL_DATE_TIME:
				appendFullDateTime(sb, calendar);
				break;
			case FORMAT_DATE_TIME:
				appendDateTime(sb, calendar);
				break;
			case FORMAT_DATE:
				appendDate(sb, calendar);
				break;
			case FORMAT_FULL_TIME:
				appendFullTime(sb, calendar);
				break;
			case FORMAT_TIME:
				appendTime(sb, calendar);
				break;
		}

		return sb.toString();
	}

	//---------------------------------------------------------------------------

	public Date parse(String string) {
		if (string == null) {
			return null;
		}
		// A string whose length differs from the layout returns null rather than throwing; for
		// example, 13 chars under FORMAT_DATE_TIME.
		if (!isValidLength(format, string)) {
			return null;
		}

		switch (format) {
			case FORMAT_FULL_DATE_TIME:
				return parseFullDateTime(string);

			case FORMAT_DATE_TIME:
				return parseDateTime(string);

			case FORMAT_DATE:
				return parseDate(string);

			case FORMAT_FULL_TIME:
				return parseFullTime(string);

			case FORMAT_TIME:
				return parseTime(string);
		}

		return parseFullDateTime(string);
	}

	//---------------------------------------------------------------------------

	private StringBuffer appendFullDateTime(StringBuffer sb, Calendar calendar) {
		// The full layout is the date part followed by the time part with milliseconds, matching
		// the offsets parseFullDateTime reads.
		appendDate(sb, calendar);
		appendFullTime(sb, calendar);

		return sb;
	}

	private StringBuffer appendDateTime(StringBuffer sb, Calendar calendar) {
		appendDate(sb, calendar);
		appendTime(sb, calendar);

		return sb;
	}

	private StringBuffer appendDate(StringBuffer sb, Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added here and applyDate subtracts it again when
		// parsing; an index of 2 is written as 03.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// The year is written with no padding, while month and day are padded to two digits.
		sb.append(year);
		if(month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if(day < 10) {
			sb.append('0');
		}
		sb.append(day);

		return sb;
	}

	private StringBuffer appendFullTime(StringBuffer sb, Calendar calendar) {
		appendTime(sb, calendar);

		int millisecond = calendar.get(Calendar.MILLISECOND);
		// Pads milliseconds to three digits: 7 becomes 007, 45 becomes 045, and 123 is left
		// unchanged.
		if(millisecond < 10) {
			sb.append("00");
		} else if (millisecond < 100) {
			sb.append('0');
		}
		sb.append(millisecond);

		return sb;
	}

	private StringBuffer appendTime(StringBuffer sb, Calendar calendar) {
		// HOUR_OF_DAY ranges from 0 to 23, so afternoon hours are written as 13 and up rather than
		// in 12-hour form.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		if(hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);

		return sb;
	}

	//---------------------------------------------------------------------------

	private Date parseFullDateTime(String string) {
		// Offsets follow yyyyMMddHHmmssSSS: year at 0 (4 chars), then month at 4, day at 6, hour
		// at 8, minute at 10 and second at 12 (2 chars each), and milliseconds at 14 (3 chars).
		char[] cs = string.toCharArray();

		int year = toInt(cs, 0, 4);
		int month = toInt(cs, 4, 2);
		int day = toInt(cs, 6, 2);
		int hour = toInt(cs, 8, 2);
		int minute = toInt(cs, 10, 2);
		int second = toInt(cs, 12, 2);
		int millisecond = toInt(cs, 14, 3);

		// Starts from the current time, but every date and time field below is overwritten, so
		// mainly the default time zone carries over.
		Calendar calendar = Calendar.getInstance();

		applyDate(calendar, year, month, day);
		applyFullTime(calendar, hour, minute, second, millisecond);

		return calendar.getTime();
	}

	private Date parseDateTime(String string) {
		char[] cs = string.toCharArray();

		int year = toInt(cs, 0, 4);
		int month = toInt(cs, 4, 2);
		int day = toInt(cs, 6, 2);
		int hour = toInt(cs, 8, 2);
		int minute = toInt(cs, 10, 2);
		int second = toInt(cs, 12, 2);
		// Milliseconds are zeroed explicitly; otherwise the current time's milliseconds from
		// Calendar.getInstance would remain in the result.
		int millisecond = 0;

		Calendar calendar = Calendar.getInstance();

		applyDate(calendar, year, month, day);
		applyFullTime(calendar, hour, minute, second, millisecond);

		return calendar.getTime();
	}

	private Date parseDate(String string) {
		char[] cs = string.toCharArray();

		int year = toInt(cs, 0, 4);
		int month = toInt(cs, 4, 2);
		int day = toInt(cs, 6, 2);
		// A date-only string resolves to midnight at the start of that day.
		int hour = 0;
		int minute = 0;
		int second = 0;
		int millisecond = 0;

		Calendar calendar = Calendar.getInstance();

		applyDate(calendar, year, month, day);
		applyFullTime(calendar, hour, minute, second, millisecond);

		return calendar.getTime();
	}

	private Date parseFullTime(String string) {
		char[] cs = string.toCharArray();

		// Only time fields are set, so the result keeps the date of the moment
		// Calendar.getInstance was called.
		int hour = toInt(cs, 0, 2);
		int minute = toInt(cs, 2, 2);
		int second = toInt(cs, 4, 2);
		int millisecond = toInt(cs, 6, 3);

		Calendar calendar = Calendar.getInstance();
		applyFullTime(calendar, hour, minute, second, millisecond);

		return calendar.getTime();
	}

	private Date parseTime(String string) {
		char[] cs = string.toCharArray();

		int hour = toInt(cs, 0, 2);
		int minute = toInt(cs, 2, 2);
		int second = toInt(cs, 4, 2);
		int millisecond = 0;

		Calendar calendar = Calendar.getInstance();
		applyFullTime(calendar, hour, minute, second, millisecond);

		return calendar.getTime();
	}

	//---------------------------------------------------------------------------

	private void applyDate(Calendar calendar, int year, int month, int day) {
		calendar.set(Calendar.YEAR, year);
		// Converts the one-based month from the string back to Calendar's zero-based index; for
		// example, 03 becomes 2.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
	}

	private void applyFullTime(Calendar calendar, int hour, int minute, int second, int millisecond) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
	}

	//---------------------------------------------------------------------------

	private int toInt(char[] chars, int start, int length) {
		// Subtracting '0' from each char gives its digit value, weighted by position. For length 3
		// on the chars 0, 4, 5 the result is 0*100 + 4*10 + 5 = 45. Lengths other than 1 to 4 fall
		// back to Integer.parseInt on the slice.
		if (length == 2) {
			return (chars[start++] - '0') * 10
				+ (chars[start++] - '0');
		} else if (length == 4) {
			return (chars[start++] - '0') * 1000
				+ (chars[start++] - '0') * 100
				+ (chars[start++] - '0') * 10
				+ (chars[start++] - '0');
		} else if (length == 3) {
			return (chars[start++] - '0') * 100
				+ (chars[start++] - '0') * 10
				+ (chars[start++] - '0');
		} else if (length == 1) {
			return chars[start++] - '0';
		} else {
			return Integer.parseInt(new String(chars, start, length));
		}
	}

	private StringBuffer createStringBuffer(int format) {
		// The size is only an initial capacity, and StringBuffer grows if the output runs longer.
		return new StringBuffer(SIZES_FORMAT[format]);
	}

	private boolean isValidLength(int format, String string) {
		return string.length() == SIZES_FORMAT[format];
	}

	private void checkFormat(int format) {
		// Accepts exactly the five codes, 0 through 4.
		if (format < FORMAT_FULL_DATE_TIME || format > FORMAT_TIME) {
			throw new IllegalArgumentException();
		}
	}

}
