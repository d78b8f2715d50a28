/*
 * Tests that MiXmlDataDeserializer reads back what MiXmlDataSerializer writes, from both a byte
 * stream and a Reader. createData builds variables and a data set whose rows are normal, updated,
 * removed and inserted. assertRoundTrip compares what is read with the READ arrays, which hold the
 * values as the Mi type words return them. Other tests cover what empty elements mean, an encoding
 * declaration against the charset argument, a DataTypeChanger (type 13 puts cells into temporary
 * files), and refusing malformed XML and DOCTYPEs as PlatformException.
 */
package com.talrifen.xapi.tx.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.tx.DataTypeChanger;
import com.talrifen.xapi.tx.PlatformException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class MiXmlDataDeserializerTest {

	// "record" and "ns:param" check that cells are told apart by state and that names are not
	// read as namespace prefixes.
	private static final String[] NAMES = { "record", "ns:param", "flag", "lng", "flt", "dbl", "dec", "day", "stamp", "bin" };
	/**
	 * Matched by index with NAMES. In READ_TYPES, boolean 4 comes back as 3, long 5 as 8, float 6
	 * as 7, decimal 8 as 2, and day 9 as 11.
	 */
	private static final int[] TYPES = { 2, 3, 4, 5, 6, 7, 8, 9, 11, 12 };
	// What the Mi type words give back: INT 3, CURRENCY 8, DECIMAL 7, STRING 2, DATE 11, BLOB 12.
	private static final int[] READ_TYPES = { 2, 3, 3, 8, 7, 7, 2, 11, 11, 12 };

	/**
	 * Leading and trailing spaces, XML special characters, a tab and non-ASCII characters check
	 * that escaping and whitespace both survive.
	 */
	private static final String TEXT = " a <b> & \"c\" 'd'\tx\u00e9\ud55c ";
	/**
	 * GregorianCalendar months are zero-based, so 11 is the twelfth month, and month 1 with day 29
	 * is a leap day.
	 */
	private static final Date DAY1 = new GregorianCalendar(2023, 11, 31).getTime();
	private static final Date DAY2 = new GregorianCalendar(1999, 0, 1).getTime();
	/**
	 * The added 678 ms and 5 ms must survive, since READ0 and READ1 expect the exact same Date
	 * objects back.
	 */
	private static final Date STAMP1 = new Date(new GregorianCalendar(2024, 1, 29, 13, 14, 15).getTime().getTime() + 678);
	private static final Date STAMP2 = new Date(new GregorianCalendar(1970, 5, 1, 0, 0, 1).getTime().getTime() + 5);

	private static final Object[] ROW0 = { TEXT, 1, Boolean.TRUE, 10L, 1.5f, 2.25d, new BigDecimal("1.50"), DAY1, STAMP1, new byte[] { 1, 2, 3 } };
	private static final Object[] ROW1 = { "old", 2, Boolean.FALSE, -5L, -0.5f, 0.125d, new BigDecimal("-7"), DAY2, STAMP2, new byte[] { 9 } };
	private static final Object[] ROW2 = { "gone", 4, Boolean.TRUE, 0L, 0f, 0d, new BigDecimal("0"), DAY1, STAMP2, new byte[0] };

	/**
	 * READ0 is ROW0 as read: true becomes Integer 1, 10L becomes BigDecimal 10, 1.5f becomes
	 * Double 1.5, and BigDecimal 1.50 becomes the string "1.50" with its scale kept.
	 */
	private static final Object[] READ0 = { TEXT, 1, 1, new BigDecimal("10"), 1.5d, 2.25d, "1.50", DAY1, STAMP1, new byte[] { 1, 2, 3 } };
	private static final Object[] READ1_SAVED = { "old", 2, 0, new BigDecimal("-5"), -0.5d, 0.125d, "-7", DAY2, STAMP2, new byte[] { 9 } };
	/**
	 * READ1 is row 1 after createData sets "record" to "new" and "ns:param" to 3, while
	 * READ1_SAVED keeps ROW1's values as saved data.
	 */
	private static final Object[] READ1 = { "new", 3, 0, new BigDecimal("-5"), -0.5d, 0.125d, "-7", DAY2, STAMP2, new byte[] { 9 } };
	/**
	 * READ2 is ROW2 read back from the removed-row list.
	 */
	private static final Object[] READ2 = { "gone", 4, 1, new BigDecimal("0"), 0d, 0d, "0", DAY1, STAMP2, new byte[0] };
	// The writer puts a null boolean as "0" and a null blob as an empty one (getBlob is never null).
	private static final Object[] READ3 = { "ins", null, 0, null, null, null, null, null, null, new byte[0] };

	/**
	 * Rows: 0 normal, 1 updated (saved values kept), 2 removed, then an inserted row of nulls;
	 * save type 1 writes all of them.
	 */
	private static PlatformData createData() {
		PlatformData data = new PlatformData();
		data.addVariable(new Variable("s", 2, TEXT));
		data.addVariable(new Variable("i", 3, new Integer(42)));
		data.addVariable(new Variable("big", 8, new BigDecimal("123.45")));
		data.addVariable(new Variable("when", 11, STAMP1));
		data.addVariable(new Variable("raw", 12, new byte[] { 0, -1, 127 }));
		// A variable made without a value must read back as null.
		data.addVariable(new Variable("none", 2));

		DataSet ds = new DataSet("ds");
		ds.addConstantColumn("k", 2, "K & V");
		for (int i = 0; i < NAMES.length; i++) {
			ds.addColumn(NAMES[i], TYPES[i]);
		}
		// Rows added while tracking is off stay normal (row type 0); tracking resumes before the
		// changes that must be recorded.
		ds.stopStoreDataChanges();
		Object[][] rows = { ROW0, ROW1, ROW2 };
		for (int r = 0; r < rows.length; r++) {
			ds.newRow();
			for (int i = 0; i < NAMES.length; i++) {
				ds.set(r, NAMES[i], rows[r][i]);
			}
		}
		ds.startStoreDataChanges();
		// Changing row 1 with tracking on makes it updated (row type 2), with ROW1 kept as saved
		// values.
		ds.set(1, "record", "new");
		ds.set(1, "ns:param", 3);
		// removeRow(2) moves the row to the removed list, so the next newRow() takes index 2 as an
		// inserted row (type 1) with nulls except "record".
		ds.removeRow(2);
		ds.set(ds.newRow(), "record", "ins");
		// Save type 1 makes the writer include removed rows and saved values.
		ds.setSaveType(1);
		data.addDataSet(ds);
		return data;
	}

	private static MiXmlDataDeserializer reader(boolean emptyToNull) {
		MiXmlDataDeserializer reader = new MiXmlDataDeserializer();
		// The setting key has no "xapi." prefix; the system property read in
		// emptyToNullDecidesWhatEmptyElementsMean does.
		reader.setProperty("deserializer.data.emptytonull", String.valueOf(emptyToNull));
		return reader;
	}

	private static byte[] writeBytes(PlatformData data, String charset) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MiXmlDataSerializer().writeData(out, data, null, charset);
		return out.toByteArray();
	}

	/**
	 * Same writer output sent to a Writer; a null charset gives a declaration with no encoding.
	 */
	private static String writeText(PlatformData data, String charset) throws Exception {
		StringWriter out = new StringWriter();
		new MiXmlDataSerializer().writeData(out, data, null, charset);
		return out.toString();
	}

	private static void assertValue(String message, Object expected, Object actual) {
		if (expected instanceof byte[]) {
			assertArrayEquals(message, (byte[]) expected, (byte[]) actual);
		} else {
			assertEquals(message, expected, actual);
		}
	}

	/** kind: 0 live row, 1 saved values, 2 removed row. */
	private static void assertRow(Object[] expected, DataSet ds, int row, int kind) {
		for (int i = 0; i < NAMES.length; i++) {
			// kind chooses the accessor: 0 the live value, 1 getSavedData, 2 getRemovedData.
			Object actual = kind == 0 ? ds.getObject(row, NAMES[i]) : kind == 1 ? ds.getSavedData(row, NAMES[i]) : ds.getRemovedData(row, NAMES[i]);
			assertValue(kind + ":" + row + ":" + NAMES[i], expected[i], actual);
		}
	}

	private static void assertRoundTrip(PlatformData read) {
		assertEquals(6, read.getVariableCount());
		assertEquals(TEXT, read.getVariable("s").getObject());
		assertEquals(new Integer(42), read.getVariable("i").getObject());
		// The CURRENCY variable comes back as type 2, the string "123.45".
		assertEquals(2, read.getVariable("big").getType());
		assertEquals("123.45", read.getVariable("big").getObject());
		assertEquals(11, read.getVariable("when").getType());
		assertEquals(STAMP1, read.getVariable("when").getObject());
		assertArrayEquals(new byte[] { 0, -1, 127 }, read.getVariable("raw").getBlob());
		assertNull(read.getVariable("none").getObject());

		assertEquals(1, read.getDataSetCount());
		DataSet ds = read.getDataSet("ds");
		assertTrue(ds.getColumn("k").isConstant());
		assertEquals("K & V", ds.getObject(0, "k"));
		for (int i = 0; i < NAMES.length; i++) {
			assertEquals(NAMES[i], READ_TYPES[i], ds.getColumn(NAMES[i]).getDataType());
		}
		// Live rows are normal, updated and inserted (types 0, 2, 1); the removed row is counted
		// separately below.
		assertEquals(3, ds.getRowCount());
		assertEquals(0, ds.getRowType(0));
		assertEquals(2, ds.getRowType(1));
		assertEquals(1, ds.getRowType(2));
		assertRow(READ0, ds, 0, 0);
		assertRow(READ1, ds, 1, 0);
		assertRow(READ1_SAVED, ds, 1, 1);
		assertRow(READ3, ds, 2, 0);
		assertEquals(1, ds.getRemovedRowCount());
		assertRow(READ2, ds, 0, 2);
		// Change tracking is back on after loading.
		assertTrue(ds.isStoreDataChanges());
	}

	@Test
	public void readsWhatTheWriterWritesFromStreamAndReader() throws Exception {
		PlatformData data = createData();
		assertRoundTrip(reader(true).readData(new ByteArrayInputStream(writeBytes(data, "UTF-8")), null, "UTF-8"));
		assertRoundTrip(reader(true).readData(new StringReader(writeText(data, "UTF-8")), null, "UTF-8"));
		// One instance serves several reads.
		MiXmlDataDeserializer reader = reader(true);
		// The first read, with no charset anywhere, must leave the instance able to read UTF-16
		// bytes, decoded from their own declaration.
		reader.readData(new StringReader(writeText(data, null)), null, null);
		assertRoundTrip(reader.readData(new ByteArrayInputStream(writeBytes(data, "UTF-16")), null, null));
	}

	@Test
	public void emptyToNullDecidesWhatEmptyElementsMean() throws Exception {
		// Three null-or-empty shapes for variables, then row 0 all null and row 1 holding "" and
		// 0, so the effect of the setting can be seen per case.
		PlatformData data = new PlatformData();
		data.addVariable(new Variable("nothing", 2));
		data.addVariable(new Variable("blank", 2, ""));
		data.addVariable(new Variable("number", 3));
		DataSet ds = new DataSet("d");
		ds.addColumn("s", 2);
		ds.addColumn("i", 3);
		ds.newRow();
		ds.newRow();
		ds.set(1, "s", "");
		ds.set(1, "i", 0);
		data.addDataSet(ds);
		String xml = writeText(data, "UTF-8");

		// On: <x/> is null, and so is an empty string.
		PlatformData on = reader(true).readData(new StringReader(xml), null, null);
		assertNull(on.getVariable("nothing").getObject());
		assertNull(on.getVariable("blank").getObject());
		assertNull(on.getVariable("number").getObject());
		DataSet d = on.getDataSet("d");
		assertNull(d.getObject(0, "s"));
		assertNull(d.getObject(0, "i"));
		assertNull(d.getObject(1, "s"));
		// A real 0 is written as text and stays 0 even with the setting on.
		assertEquals(new Integer(0), d.getObject(1, "i"));

		// Off: <x/> is "", which the converters turn into the type's value for "".
		PlatformData off = reader(false).readData(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, null);
		assertEquals("", off.getVariable("nothing").getObject());
		assertEquals(new Integer(0), off.getVariable("number").getObject());
		d = off.getDataSet("d");
		assertEquals("", d.getObject(0, "s"));
		assertEquals(new Integer(0), d.getObject(0, "i"));
		assertEquals("", d.getObject(1, "s"));

		// Without a setting the system property decides.
		System.setProperty("xapi.deserializer.data.emptytonull", "true");
		try {
			PlatformData sys = new MiXmlDataDeserializer().readData(new StringReader(xml), null, null);
			assertNull(sys.getDataSet("d").getObject(0, "s"));
		} finally {
			System.clearProperty("xapi.deserializer.data.emptytonull");
		}
	}

	@Test
	public void encodingDeclarationWinsOverCharsetArgument() throws Exception {
		PlatformData data = new PlatformData();
		data.addVariable(new Variable("s", 2, "\u00e9t\u00e9"));

		// Declared ISO-8859-1 is used although the argument says UTF-8.
		byte[] declared = writeBytes(data, "ISO-8859-1");
		// The bytes follow the ISO-8859-1 declaration, and the UTF-8 argument is ignored.
		assertEquals("\u00e9t\u00e9", reader(false).readData(new ByteArrayInputStream(declared), null, "UTF-8").getVariable("s").getObject());

		// Without a declaration the argument is used, and without both UTF-8.
		String undeclared = writeText(data, null);
		assertTrue(undeclared.startsWith("<?xml version=\"1.0\"?>"));
		byte[] latin = undeclared.getBytes("ISO-8859-1");
		assertEquals("\u00e9t\u00e9", reader(false).readData(new ByteArrayInputStream(latin), null, "ISO-8859-1").getVariable("s").getObject());
		// With neither declaration nor argument the Latin-1 bytes are decoded as UTF-8, so é does
		// not come back.
		assertNotEquals("\u00e9t\u00e9", reader(false).readData(new ByteArrayInputStream(latin), null, null).getVariable("s").getObject());
		assertEquals("\u00e9t\u00e9", reader(false).readData(new ByteArrayInputStream(undeclared.getBytes("UTF-8")), null, null).getVariable("s").getObject());
	}

	@Test
	public void dataTypeChangerChangesColumnsAndFileTypeGoesToTempFiles() throws Exception {
		PlatformData data = new PlatformData();
		DataSet ds = new DataSet("d");
		ds.addConstantColumn("k", 2, "K");
		ds.addConstantColumn("n", 2, "7");
		ds.addColumn("b", 12);
		ds.addColumn("s", 2);
		ds.addColumn("i", 3);
		ds.newRow();
		ds.set(0, "b", new byte[] { 1, 2, 3 });
		ds.set(0, "s", "a<b");
		ds.set(0, "i", 5);
		ds.newRow();
		data.addDataSet(ds);
		final StringBuffer asked = new StringBuffer();
		// Types asked for: i to 2, n to 3, anything else in "d" to 13 (file), and the default type
		// elsewhere.
		DataTypeChanger changer = new DataTypeChanger() {
			public int getDataType(String dataSetName, String columnName, int defaultType) {
				asked.append(dataSetName).append('.').append(columnName).append(' ');
				if ("i".equals(columnName)) {
					return 2;
				}
				if ("n".equals(columnName)) {
					return 3;
				}
				return "d".equals(dataSetName) ? 13 : defaultType;
			}
		};
		DataSet read = reader(true).readData(new StringReader(writeText(data, "UTF-8")), changer, null).getDataSet("d");

		// The changer is asked once per column, in header order, constant columns first as they
		// were added.
		assertEquals("d.k d.n d.b d.s d.i ", asked.toString());
		// A constant keeps its header rather than become a file; other changes convert it.
		assertEquals(2, read.getColumn("k").getDataType());
		assertEquals(3, read.getColumn("n").getDataType());
		assertEquals(new Integer(7), read.getObject(0, "n"));
		assertEquals(2, read.getColumn("i").getDataType());
		assertEquals("5", read.getObject(0, "i"));
		assertEquals(13, read.getColumn("b").getDataType());
		assertEquals(13, read.getColumn("s").getDataType());
		// A type-13 cell holds the path of a temporary file containing the cell's bytes or text.
		File blob = new File(read.getString(0, "b"));
		File text = new File(read.getString(0, "s"));
		File nullBlob = new File(read.getString(1, "b"));
		try {
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(blob.toPath()));
			assertEquals("a<b", new String(Files.readAllBytes(text.toPath())));
			// A null cell still gets a file, an empty one.
			assertTrue(nullBlob.exists());
			assertEquals(0, nullBlob.length());
		} finally {
			blob.delete();
			text.delete();
			nullBlob.delete();
			// Row 1's null string cell also got a file, so it is deleted as well.
			new File(read.getString(1, "s")).delete();
		}
	}

	@Test
	public void refusesMalformedXmlAndDoctypes() throws Exception {
		// An unclosed params element, a record never closed before its dataset ends, a DOCTYPE
		// with an internal entity, and empty input are each refused through both a Reader and a
		// byte stream.
		String[] bad = {
			"<?xml version=\"1.0\"?>\n<root>\n<params>\n</root>",
			"<?xml version=\"1.0\"?>\n<root><dataset id=\"d\"><record></dataset></root>",
			"<?xml version=\"1.0\"?>\n<!DOCTYPE root [<!ENTITY x \"y\">]><root/>",
			"",
		};
		for (int i = 0; i < bad.length; i++) {
			try {
				reader(true).readData(new StringReader(bad[i]), null, null);
				fail("reader accepted: " + bad[i]);
			} catch (PlatformException expected) {
			}
			try {
				reader(false).readData(new ByteArrayInputStream(bad[i].getBytes("UTF-8")), null, "UTF-8");
				fail("stream accepted: " + bad[i]);
			} catch (PlatformException expected) {
			}
		}
	}
}
