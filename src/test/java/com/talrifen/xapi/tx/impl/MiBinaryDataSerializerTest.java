package com.talrifen.xapi.tx.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.DataTypes;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

/**
 * MiBinaryDataSerializer writes what MiBinaryDataDeserializer reads.
 */
public class MiBinaryDataSerializerTest {

	private static final String[] COLUMNS = { "str", "Int", "bool", "lng", "flt", "dbl", "dec", "day", "tm", "dt", "blb", "fil" };
	private static final int[] TYPES = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
	// what the reader makes of each column type: bool->int, long->currency(8), float->double, decimal->string,
	// dates->datetime, file->blob
	private static final int[] READ_TYPES = { 2, 3, 3, 8, 7, 7, 2, 11, 11, 11, 12, 12 };

	@Test
	public void roundTripCarriesValuesTypesNullsAndRowStates() throws Exception {
		File file = File.createTempFile("mibin", ".tmp");
		file.deleteOnExit();
		FileOutputStream fileOut = new FileOutputStream(file);
		fileOut.write(new byte[] { 9, 8, 7 });
		fileOut.close();

		PlatformData data = new PlatformData();
		Object[] vars = { " h\u00e9llo \u4e2d ", 42, true, 1234567890123L, 0.1f, 2.5d, new BigDecimal("12.3456789"), date(2000, 2, 29, 0, 0, 0),
				date(1970, 1, 1, 13, 14, 15), date(2024, 12, 31, 23, 59, 59), new byte[] { 1, 0, -1 } };
		for (int i = 0; i < vars.length; i++) {
			data.addVariable(new Variable("v" + COLUMNS[i], TYPES[i], vars[i]));
		}
		data.addVariable(new Variable("vnull", 2, null));

		DataSet ds = new DataSet("ds");
		ds.stopStoreDataChanges();
		for (int i = 0; i < COLUMNS.length; i++) {
			ds.addColumn(COLUMNS[i], TYPES[i], 100 + i);
			if (i == 5) ds.addConstantColumn("konst", 2, "K");
		}
		Object[] row0 = new Object[vars.length + 1];
		System.arraycopy(vars, 0, row0, 0, vars.length);
		row0[vars.length] = file.getAbsolutePath();
		Object[] row2 = { "old", -7, false, -3L, -1.5f, -0.25d, new BigDecimal("-1"), date(1600, 2, 29, 0, 0, 0),
				date(1970, 1, 1, 0, 0, 1), date(9999, 12, 31, 0, 0, 0), new byte[0], null };
		fill(ds, ds.newRow(), row0);
		fill(ds, ds.newRow(), new Object[COLUMNS.length]);   // all null, inserted
		ds.setRowType(1, 1);
		fill(ds, ds.newRow(), row0);                          // updated, saved values = row2
		ds.setRowType(2, 2);
		for (int c = 0; c < COLUMNS.length; c++) ds.setSavedData(2, ds.indexOfColumn(COLUMNS[c]), row2[c]);
		fill(ds, ds.newRow(), row2);                          // deleted -> removed row
		ds.setRowType(3, 3);
		ds.startStoreDataChanges(true);
		ds.setSaveType(1);
		data.addDataSet(ds);

		PlatformData read = roundTrip(data, null);

		assertEquals(vars.length + 1, read.getVariableCount());
		for (int i = 0; i < vars.length; i++) {
			Variable v = read.getVariable("v" + COLUMNS[i]);
			assertEquals(COLUMNS[i], READ_TYPES[i], v.getType());
			assertCarried(i, data.getVariable(i).getObject(), v.getObject());
		}
		assertNull(read.getVariable("vnull").getObject());

		DataSet out = read.getDataSet("ds");
		assertEquals("K", out.getColumn("konst").isConstant() ? out.getObject(0, "konst") : null);
		assertEquals(COLUMNS.length + 1, out.getColumnCount());
		for (int c = 0; c < COLUMNS.length; c++) {
			assertEquals(COLUMNS[c], READ_TYPES[c], out.getColumn(COLUMNS[c]).getDataType());
			assertEquals(COLUMNS[c], 100 + c, out.getColumn(COLUMNS[c]).getDataSize());
		}
		assertEquals(3, out.getRowCount());
		assertEquals(Arrays.asList(new Integer[] { 0, 1, 2 }), Arrays.asList(new Integer[] { out.getRowType(0), out.getRowType(1), out.getRowType(2) }));
		assertEquals(1, out.getRemovedRowCount());
		// expected: what the source DataSet holds; a file cell arrives as the file's bytes
		for (int c = 0; c < COLUMNS.length; c++) {
			int in = ds.indexOfColumn(COLUMNS[c]);
			int col = out.indexOfColumn(COLUMNS[c]);
			Object current = c == 11 ? new byte[] { 9, 8, 7 } : ds.getObject(0, in);
			assertCarried(c, current, out.getObject(0, col));
			assertNull(COLUMNS[c], out.getObject(1, col));
			assertCarried(c, current, out.getObject(2, col));
			assertCarried(c, ds.getSavedData(2, in), out.getSavedData(2, col));
			assertCarried(c, ds.getRemovedData(0, in), out.getRemovedData(0, col));
		}

		// default save type 2: no deleted rows, every row normal, no saved values
		ds.setSaveType(0);
		out = roundTrip(data, null).getDataSet("ds");
		assertEquals(3, out.getRowCount());
		assertEquals(0, out.getRemovedRowCount());
		assertEquals(0, out.getRowType(1) + out.getRowType(2));
		assertNull(out.getSavedData(2, out.indexOfColumn("str")));
	}

	@Test
	public void datesAreDayNumbersAndLongsAreScaledCurrency() throws Exception {
		// day numbers: 0001-01-01 is 366, 1899-12-30 is 693959, 2000-01-01 is 730485; ms dropped
		assertEquals(0x07, code(date(2000, 1, 1, 0, 0, 0)));
		assertEquals(730485.0, variantPayload(date(2000, 1, 1, 0, 0, 0)).readDouble(), 0);
		assertEquals(693959.5, variantPayload(new Date(date(1899, 12, 30, 12, 0, 0).getTime() + 999)).readDouble(), 1e-9);
		assertEquals(366.0, variantPayload(date(1, 1, 1, 0, 0, 0)).readDouble(), 0);
		assertEquals(3652424.0, variantPayload(date(9999, 12, 31, 0, 0, 0)).readDouble(), 0);
		// Gregorian fields even where the default calendar is another (Buddhist here)
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("th", "TH"));
		try {
			assertEquals(730485.0, variantPayload(date(2000, 1, 1, 0, 0, 0)).readDouble(), 0);
		} finally {
			Locale.setDefault(locale);
		}
		// beyond what the reader holds: null
		Calendar bc = new GregorianCalendar();
		bc.setTime(date(5, 6, 7, 0, 0, 0));
		bc.set(Calendar.ERA, 0);
		assertEquals(0x00, code(bc.getTime()));
		assertEquals(0x00, code(date(10000, 1, 1, 0, 0, 0)));
		// every day of four centuries (leap rules of 1600, 1700, 1900, 2000), each with a time of day
		DataSet ds = new DataSet("days");
		ds.addColumn("t", 11);
		Calendar cal = new GregorianCalendar();
		cal.setTime(date(1600, 1, 1, 0, 0, 0));
		for (int i = 0; cal.get(Calendar.YEAR) < 2001; i++, cal.add(Calendar.DAY_OF_MONTH, 1)) {
			Calendar day = (Calendar) cal.clone();
			day.add(Calendar.SECOND, i * 7919 % 86400);
			ds.set(ds.newRow(), 0, day.getTime());
		}
		PlatformData data = new PlatformData();
		data.addDataSet(ds);
		DataSet out = roundTrip(data, null).getDataSet("days");
		assertEquals(ds.getRowCount(), out.getRowCount());
		for (int i = 0; i < ds.getRowCount(); i++) {
			assertEquals(wallClock(ds.getDateTime(i, 0)), wallClock(out.getDateTime(i, 0)));
		}

		// long -> 0x0006 with value x 10000; too large for that -> text
		DataInputStream payload = variantPayload(Long.valueOf(-5));
		assertEquals(-50000L, payload.readLong());
		assertEquals(0x06, code(Long.valueOf(922337203685477L)));
		assertEquals(0x08, code(Long.valueOf(922337203685478L)));
		assertEquals(0x08, code(Long.valueOf(Long.MIN_VALUE)));
		data = new PlatformData();
		long[] longs = { 0, 1, -1, 922337203685477L, -922337203685477L, Long.MAX_VALUE, Long.MIN_VALUE };
		for (int i = 0; i < longs.length; i++) data.addVariable(new Variable("l" + i, 5, Long.valueOf(longs[i])));
		PlatformData read = roundTrip(data, null);
		for (int i = 0; i < longs.length; i++) {
			assertEquals(BigDecimal.valueOf(longs[i]).compareTo(new BigDecimal(read.getVariable(i).getString())), 0);
		}
		// the reader keeps four decimals of a currency it did not get from this writer, small or negative
		byte[] bytes = variable(Long.valueOf(0));
		for (long scaled : new long[] { 500, -500, -9999, 1 }) {
			ByteBuffer.wrap(bytes, 15, 8).putLong(scaled);
			PlatformData one = new MiBinaryDataDeserializer().readData(new ByteArrayInputStream(bytes), null, null);
			assertEquals(BigDecimal.valueOf(scaled, 4), one.getVariable("v").getBigDecimal());
		}
		// true -> 1 (a Boolean's toInt would be 0)
		assertEquals(1, variantPayload(Boolean.TRUE).readInt());
	}

	@Test
	public void valuesFollowCaseInsensitiveNameOrderAndChangerTypes() throws Exception {
		DataSet ds = new DataSet("x", "alias");
		String[] names = { "b", "a", "C", "A", "_z", "num", "txt" };
		for (int i = 0; i < names.length; i++) ds.addColumn(names[i], i < 5 ? 2 : i == 5 ? 3 : 2, 8);
		int row = ds.newRow();
		for (int i = 0; i < 5; i++) ds.set(row, names[i], names[i]);
		ds.set(row, "num", 7);
		ds.set(row, "txt", "42");
		PlatformData data = new PlatformData();
		data.addDataSet(ds);

		final StringBuffer asked = new StringBuffer();
		DataTypeChanger changer = new DataTypeChanger() {
			public int getDataType(String dataSet, String column, int type) {
				asked.append(dataSet).append('.').append(column).append(' ');
				return "num".equals(column) ? 2 : "txt".equals(column) ? 3 : type;
			}
		};
		byte[] bytes = write(data, changer);
		assertTrue(asked.toString(), asked.toString().startsWith("alias.b alias.a "));
		// header order is the DataSet's, the cells are sorted: _z, a, A, b, C, num, txt ("a" before "A": header order)
		String text = new String(bytes, "ISO-8859-1");
		assertTrue(text.indexOf("\u0001b\u0000\u0001") < text.indexOf("\u0001a\u0000\u0001"));
		int cells = text.indexOf("\u0000\u0008\u0000\u0002_z");
		assertTrue(cells > 0);
		for (String s : new String[] { "_z", "a", "A", "b", "C", "7" }) {
			int at = text.indexOf("\u0000\u0008\u0000" + (char) s.length() + s, cells);
			assertEquals(s, cells, at);
			cells += 4 + s.length();
		}
		assertEquals("int 42 follows", 0x03, bytes[cells + 1]);

		DataSet out = new MiBinaryDataDeserializer().readData(new ByteArrayInputStream(bytes), null, null).getDataSet("alias");
		for (int i = 0; i < 5; i++) assertEquals(names[i], out.getString(0, names[i]));
		assertEquals(2, out.getColumn("num").getDataType());
		assertEquals("7", out.getString(0, "num"));
		assertEquals(3, out.getColumn("txt").getDataType());
		assertEquals(42, out.getInt(0, "txt"));
	}

	@Test
	public void failuresBecomePlatformExceptions() throws Exception {
		PlatformData data = sample();
		byte[] bytes = write(data, null);
		// cut inside the variable list, the data set header, a cell, and before the row terminator
		int[] cuts = { 5, 12, 30, bytes.length - 6, bytes.length - 2 };
		for (int i = 0; i < cuts.length; i++) {
			try {
				new MiBinaryDataDeserializer().readData(new ByteArrayInputStream(bytes, 0, cuts[i]), null, null);
				fail("truncated at " + cuts[i]);
			} catch (PlatformException expected) {
			}
		}
		// an IOException of the stream comes back as the cause
		try {
			new MiBinaryDataSerializer().writeData(new OutputStream() {
				public void write(int b) throws IOException {
					throw new IOException("disk full");
				}
			}, data, null, "UTF-8");
			fail();
		} catch (PlatformException expected) {
			assertEquals("disk full", expected.getCause().getMessage());
		}
	}

	@Test
	public void writesTheDocumentedBytes() throws Exception {
		assertEquals("00 01 FE 10 0F A0 00 02 00 00", hex(write(new PlatformData(), null)));
		assertEquals("00 02 FE 10 0F A0 00 0A 00 01 00 01 61 00 08 00 01 62 FE 01 0F A0 00 16 00 01 64 FE 10 0F A0 00 02 00 00 "
				+ "00 01 00 01 63 00 01 00 20 00 01 00 09 00 01 00 01 00 08 00 01 78 00 00 00 00", hex(write(sample(), null)));
	}

	// ---------------------------------------------------------------------

	/** Variable a="b" plus data set "d" with string column c(32) holding one row "x". */
	private static PlatformData sample() {
		PlatformData data = new PlatformData();
		data.addVariable(new Variable("a", 2, "b"));
		DataSet ds = new DataSet("d");
		ds.addColumn("c", 2, 32);
		ds.set(ds.newRow(), "c", "x");
		data.addDataSet(ds);
		return data;
	}

	private static void fill(DataSet ds, int row, Object[] values) {
		for (int c = 0; c < values.length; c++) ds.set(row, COLUMNS[c], values[c]);
	}

	/** Compares a written value with what came back, as far as the format carries it. */
	private static void assertCarried(int column, Object expected, Object actual) {
		String what = COLUMNS[column] + ": " + expected + " / " + actual;
		if (expected == null) {
			assertNull(what, actual);
		} else if (expected instanceof byte[]) {
			assertArrayEquals(what, (byte[]) expected, (byte[]) actual);
		} else if (expected instanceof Boolean) {
			assertEquals(what, ((Boolean) expected).booleanValue() ? 1 : 0, ((Integer) actual).intValue());
		} else if (expected instanceof Long) {
			assertEquals(what, 0, BigDecimal.valueOf(((Long) expected).longValue()).compareTo((BigDecimal) actual));
		} else if (expected instanceof Float) {
			assertEquals(what, Double.valueOf(expected.toString()), actual);
		} else if (expected instanceof Date) {
			assertEquals(what, wallClock((Date) expected), wallClock((Date) actual));
		} else {
			assertEquals(what, expected.toString(), actual.toString());
		}
	}

	/** What the format carries of a date: its local fields, milliseconds included (always 0 on the way back). */
	private static String wallClock(Date date) {
		return new SimpleDateFormat("GGGG yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
	}

	private static Date date(int y, int m, int d, int h, int mi, int s) {
		Calendar calendar = new GregorianCalendar();
		calendar.clear();
		calendar.set(y, m - 1, d, h, mi, s);
		return calendar.getTime();
	}

	/** The bytes of a PlatformData holding only the variable "v"; its variant code is at 13, the payload at 15. */
	private static byte[] variable(Object value) throws Exception {
		PlatformData data = new PlatformData();
		data.addVariable(new Variable("v", DataTypes.findType(value), value));
		return write(data, null);
	}

	private static DataInputStream variantPayload(Object value) throws Exception {
		byte[] bytes = variable(value);
		return new DataInputStream(new ByteArrayInputStream(bytes, 15, bytes.length - 15));
	}

	private static int code(Object value) throws Exception {
		byte[] bytes = variable(value);
		return (bytes[13] & 0xff) << 8 | bytes[14] & 0xff;
	}

	private static PlatformData roundTrip(PlatformData data, DataTypeChanger changer) throws Exception {
		return new MiBinaryDataDeserializer().readData(new ByteArrayInputStream(write(data, changer)), null, "UTF-8");
	}

	private static byte[] write(PlatformData data, DataTypeChanger changer) throws PlatformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MiBinaryDataSerializer().writeData(out, data, changer, "EUC-KR");
		return out.toByteArray();
	}

	private static String hex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			buffer.append(i == 0 ? "" : " ").append(Integer.toHexString(0x100 | bytes[i] & 0xff).substring(1).toUpperCase());
		}
		return buffer.toString();
	}
}
