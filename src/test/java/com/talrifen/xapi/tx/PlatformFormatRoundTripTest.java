/*
 * Runs each test once per format through JUnit's Parameterized runner, writing with
 * DataSerializerFactory's serializer and reading with its deserializer in memory. The shared
 * fixture puts one value of each type in VALUES into both a variable and a column. It adds nulls,
 * row types, saved and removed rows and constant columns. fixture and date are package-visible and
 * also feed PlatformHttpClientTest. Comparisons go through typed, so values stored under another
 * type still match by their getter, and tests that apply to one format use assumptions to skip the
 * others.
 */
package com.talrifen.xapi.tx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Jobs 8 to 10: PlatformXml, PlatformBinary and PlatformSsv written by DataSerializer.writeData
 * and read back by DataDeserializer.readData. Values are compared through the typed getters,
 * because each format writes some types under another one's name (boolean as int, long as
 * decimal, float as double; PlatformBinary keeps one timestamp type for dates and times).
 */
@RunWith(Parameterized.class)
public class PlatformFormatRoundTripTest {

	/** One name, type and value per data type; each is a variable and a column of "ds". */
	static final Object[][] VALUES = {
		{ "s", 2, "h\u00e9 <&> \"q\"" },
		{ "i", 3, 42 },
		{ "b", 4, Boolean.TRUE },
		{ "l", 5, 9000000000L },
		{ "f", 6, 1.5f },
		{ "d", 7, 2.25d },
		{ "dec", 8, new BigDecimal("12345.678") },
		{ "date", 9, date(2021, 2, 4, 0, 0, 0, 0) },
		{ "time", 10, date(1970, 0, 1, 13, 14, 15, 250) },
		{ "dt", 11, date(2021, 2, 4, 13, 14, 15, 678) },
		{ "blob", 12, new byte[] { 0, 1, 2, (byte) 0xFF } },
	};

	/**
	 * The {0} pattern puts the format name into each test's display name.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> types() {
		// Each inner array is one constructor argument list, giving three runs of every test.
		return Arrays.asList(new Object[][] { { "PlatformXml" }, { "PlatformBinary" }, { "PlatformSsv" } });
	}

	private final String type;

	public PlatformFormatRoundTripTest(String type) {
		this.type = type;
	}

	@Test
	public void writtenDataReadsBackWithNullsRowTypesAndConstants() throws Exception {
		// No changer on either side; the write and the read use UTF-8.
		PlatformData read = roundTrip(fixture(), null, null);

		for (Object[] v : VALUES) {
			// Both sides pass through the getter for the declared type, so a boolean written as
			// int or a float written as double still compares equal.
			assertEquals(type + " variable " + v[0], typed(v[2], (Integer) v[1]), typed(read.getVariable((String) v[0]), (Integer) v[1]));
		}
		// ns was added with no value and must come back null, not as an empty string.
		assertNull(read.getVariable("ns").getString());

		DataSet ds = read.getDataSet("ds");
		for (Object[] v : VALUES) {
			assertEquals(type + " cell " + v[0], typed(v[2], (Integer) v[1]), typed(ds, 0, (String) v[0], (Integer) v[1]));
		}
		assertEquals(3, ds.getRowCount());
		// Row 0 was changed after tracking began, so its saved values hold "old" and the 42 it had
		// before.
		assertEquals(DataSet.ROW_TYPE_UPDATED, ds.getRowType(0));
		assertEquals("old", ds.getSavedStringData(0, "s"));
		assertEquals(42, ds.getSavedIntData(0, "i"));
		assertEquals(DataSet.ROW_TYPE_NORMAL, ds.getRowType(1));
		// Row 1 was never set, so its cells read back null.
		assertNull(ds.getString(1, "s"));
		assertEquals(DataSet.ROW_TYPE_INSERTED, ds.getRowType(2));
		assertEquals("new", ds.getString(2, "s"));
		assertEquals(1, ds.getRemovedRowCount());
		assertEquals("gone", ds.getRemovedStringData(0, "s"));
		assertEquals(7, ds.getRemovedIntData(0, "i"));

		assertTrue(ds.getColumn("k").isConstant());
		// The constant value applies to every row, including the inserted one.
		assertEquals("const", ds.getString(2, "k"));
		assertArrayEquals(new byte[] { 5, 6 }, ds.getBlob(1, "kb"));
	}

	@Test
	public void changerOnWriteDeclaresTheTargetType() throws Exception {
		// Changes only column i of ds to STRING; every other column and every variable keeps its
		// type.
		DataTypeChanger intToString = new DataTypeChanger() {
			public int getDataType(String dataSet, String column, int type) {
				return "ds".equals(dataSet) && "i".equals(column) ? 2 : type;
			}
		};
		DataSet ds = roundTrip(fixture(), intToString, null).getDataSet("ds");

		assertEquals(2, ds.getColumnDataType("i"));
		// The INT 42 is written as the string "42" and read back as such.
		assertEquals("42", ds.getObject(0, "i"));
		// dec is untouched by the changer and keeps type 8.
		assertEquals(8, ds.getColumnDataType("dec"));
	}

	@Test
	public void changerOnReadStoresBlobCellsInFiles() throws Exception {
		assumeFalse("PlatformSsv reads without the changer", "PlatformSsv".equals(type));
		DataTypeChanger blobToFile = new DataTypeChanger() {
			public int getDataType(String dataSet, String column, int type) {
				// Type 13 for blob, i and s makes the reader write those cells to files and keep
				// each file's path as the cell's string.
				return "blob".equals(column) || "i".equals(column) || "s".equals(column) ? 13 : type;
			}
		};
		DataSet ds = roundTrip(fixture(), null, blobToFile).getDataSet("ds");

		// an int cell read as a file is passed over, and the cells after it read right
		assertEquals(9000000000L, ds.getLong(0, "l"));
		assertEquals(13, ds.getColumnDataType("blob"));
		File file = new File(ds.getString(0, "blob"));
		try {
			assertArrayEquals((byte[]) VALUES[10][2], Files.readAllBytes(file.toPath()));
			// a text cell's file holds the text
			assertArrayEquals(((String) VALUES[0][2]).getBytes("UTF-8"), Files.readAllBytes(new File(ds.getString(0, "s")).toPath()));
		} finally {
			// Deletes every file the read produced: the current s and blob cells, the blob of
			// saved rows and the blob of removed rows.
			for (int row = 0; row < ds.getRowCount(); row++) {
				if (ds.getString(row, "s") != null) {
					new File(ds.getString(row, "s")).delete();
				}
				new File(ds.getString(row, "blob")).delete();
				if (ds.hasSavedRow(row)) {
					new File(ds.getSavedStringData(row, "blob")).delete();
				}
			}
			for (int row = 0; row < ds.getRemovedRowCount(); row++) {
				new File(ds.getRemovedStringData(row, "blob")).delete();
			}
		}
	}

	@Test
	public void xmlWithoutEncodingReadsWithNullCharset() throws Exception {
		assumeTrue("PlatformXml".equals(type));
		// Writes to a Writer with a null charset, then reads the platform-default bytes with a
		// null charset as well.
		StringWriter writer = new StringWriter();
		DataSerializerFactory.getSerializer(type).writeData(writer, fixture(), null, null);
		PlatformData read = DataSerializerFactory.getDeserializer(type).readData(new ByteArrayInputStream(writer.toString().getBytes()), null, null);
		assertEquals(42, read.getVariable("i").getInt());
	}

	@Test
	public void binaryDatesKeepTheirWallClockInSummerAndWinter() throws Exception {
		assumeTrue("PlatformBinary".equals(type));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Months are zero-based, so these are July and December 2026 at noon, where Berlin's
			// offsets differ: 7,200,000 ms in summer and 3,600,000 ms in winter.
			Date[] dates = { date(2026, 6, 1, 12, 0, 0, 0), date(2026, 11, 1, 12, 0, 0, 0) };
			for (Date when : dates) {
				PlatformData data = new PlatformData();
				data.addVariable(new Variable("dt", 11, when));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataSerializerFactory.getSerializer(type).writeData(out, data, null, null);
				byte[] bytes = out.toByteArray();
				// the value is the last eight bytes: the wall clock as milliseconds
				double wallClock = new DataInputStream(new ByteArrayInputStream(bytes, bytes.length - 8, 8)).readDouble();
				// For the July date, 12:00 in Berlin is 10:00 UTC; adding 7,200,000 ms gives the
				// value for 12:00, which is what must be written.
				assertEquals(when.toString(), when.getTime() + TimeZone.getDefault().getOffset(when.getTime()), (long) wallClock);
				PlatformData read = DataSerializerFactory.getDeserializer(type).readData(new ByteArrayInputStream(bytes), null, null);
				assertEquals(when, read.getVariable("dt").getDateTime());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Writes the data in this run's format with UTF-8 and the write changer, then reads it back
	 * with the read changer.
	 */
	private PlatformData roundTrip(PlatformData data, DataTypeChanger onWrite, DataTypeChanger onRead) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataSerializerFactory.getSerializer(type).writeData(out, data, onWrite, "UTF-8");
		DataDeserializer deserializer = DataSerializerFactory.getDeserializer(type);
		// PlatformXml tells a null string from "" only with this property on.
		deserializer.setProperty("deserializer.data.emptytonull", "true");
		return deserializer.readData(new ByteArrayInputStream(out.toByteArray()), onRead, "UTF-8");
	}

	/**
	 * Every type as a variable and as a column; a null string variable; in "ds" an updated row
	 * (saved row "old"), a row of nulls, an inserted row, a removed row and two constant columns.
	 */
	static PlatformData fixture() {
		PlatformData data = new PlatformData();
		DataSet ds = new DataSet("ds");
		for (Object[] v : VALUES) {
			data.addVariable(new Variable((String) v[0], (Integer) v[1], v[2]));
			// Columns get the same name and type as the variables, so each VALUES entry is checked
			// in both places.
			ds.addColumn((String) v[0], (Integer) v[1]);
		}
		// A STRING variable with no value.
		data.addVariable(new Variable("ns", 2));
		ds.addConstantColumn("k", "const");
		// A BLOB constant column of size 0 holding two bytes.
		ds.addConstantColumn("kb", 12, 0, new byte[] { 5, 6 });

		// Rows built with tracking off count as unchanged: row 0 full with s set to "old", row 1
		// all null, and row 2 with s "gone" and i 7.
		ds.stopStoreDataChanges();
		ds.newRow();
		for (Object[] v : VALUES) {
			ds.set(0, (String) v[0], v[2]);
		}
		ds.set(0, "s", "old");
		ds.newRow();
		ds.newRow();
		ds.set(2, "s", "gone");
		ds.set(2, "i", 7);
		// Changes are now recorded: row 0's s takes the real text with "old" saved, a fourth row
		// is inserted with "new", and row 2 is removed, leaving three rows with the inserted one
		// at index 2.
		ds.startStoreDataChanges();
		ds.set(0, "s", VALUES[0][2]);
		ds.set(ds.newRow(), "s", "new");
		ds.removeRow(2);
		ds.setSaveType(DataSet.SAVE_TYPE_ALL);
		data.addDataSet(ds);
		return data;
	}

	/**
	 * Builds the date in the default time zone; clear zeroes every field first, and month is
	 * zero-based, so 2 means March.
	 */
	static Date date(int year, int month, int day, int hour, int minute, int second, int milli) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, milli);
		return calendar.getTime();
	}

	/** The value as the typed getter for the type gives it; arrays as lists. */
	static Object typed(Object value, int type) {
		// Wraps the expected raw value in a Variable so it goes through the same getter as the
		// value read back.
		return typed(new Variable("v", type, value), type);
	}

	static Object typed(Variable v, int type) {
		switch (type) {
		case 2: return v.getString();
		case 3: return v.getInt();
		case 4: return v.getBoolean();
		case 5: return v.getLong();
		case 6: return v.getFloat();
		case 7: return v.getDouble();
		case 8: return v.getBigDecimal();
		case 12: return toList(v.getBlob());
		// Types 9, 10 and 11 (date, time and datetime) all compare through getDateTime.
		default: return v.getDateTime();
		}
	}

	static Object typed(DataSet ds, int row, String column, int type) {
		switch (type) {
		case 2: return ds.getString(row, column);
		case 3: return ds.getInt(row, column);
		case 4: return ds.getBoolean(row, column);
		case 5: return ds.getLong(row, column);
		case 6: return ds.getFloat(row, column);
		case 7: return ds.getDouble(row, column);
		case 8: return ds.getBigDecimal(row, column);
		case 12: return toList(ds.getBlob(row, column));
		default: return ds.getDateTime(row, column);
		}
	}

	private static Object toList(byte[] bytes) {
		// Byte arrays are compared as their Arrays.toString text, since assertEquals on two arrays
		// would compare references; null stays null.
		return bytes == null ? null : Arrays.toString(bytes);
	}
}
