/*
 * Round-trip tests for the XML and SSV text forms of PlatformData. sample builds data holding
 * every type as both variable and column, plus rows of each row type. The data is written to text,
 * loaded into a fresh PlatformData, and assertReadBack compares the two type by type. setUp writes
 * a small temporary file, whose path goes into the file column, and fixes a time with
 * milliseconds; tearDown deletes the file. Other tests cover which rows each save type writes,
 * refusal of broken input, reuse of one XML reader, and the XML escape codec.
 */
package com.talrifen.xapi.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 4 and 5: PlatformData.saveXml/loadXml and saveSsv/loadSsv read back what they wrote.
 * Type codes: 2 string, 3 int, 4 boolean, 5 long, 6 float, 7 double, 8 BigDecimal, 9 date, 10 time,
 * 11 datetime, 12 blob, 13 file.
 */
public class PlatformDataTextTest {

    /**
     * Holds a zero byte and the two highest byte values, which must survive the text encoding
     * unchanged.
     */
    private static final byte[] BLOB = { 0, 1, 2, (byte) 0xfe, (byte) 0xff };
    private static final byte[] CONST_BLOB = { 9, 8, 7 };
    /**
     * Written to the temporary file; a file column is expected to read back these bytes rather
     * than the path stored in it.
     */
    private static final byte[] FILE_CONTENT = { 'f', 'i', 'l', 'e', 0 };
    /**
     * Parallel to TYPES: column i is named NAMES[i] and has type TYPES[i].
     */
    private static final String[] NAMES = { "text", "int", "bool", "long", "float", "double", "decimal",
            "date", "time", "datetime", "blob", "file" };
    private static final int[] TYPES = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };

    private File file;
    private Date when;

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("xapi-text-test", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(FILE_CONTENT);
        out.close();
        Calendar c = Calendar.getInstance();
        c.clear();
        // Non-zero seconds and milliseconds, so any part of the time lost in writing shows up in
        // the comparisons.
        c.set(2023, Calendar.NOVEMBER, 14, 22, 13, 20);
        c.set(Calendar.MILLISECOND, 123);
        when = c.getTime();
    }

    @After
    public void tearDown() {
        file.delete();
    }

    @Test
    public void xmlReadsBackWhatItWrote() {
        PlatformData data = sample();
        PlatformData back = new PlatformData();
        assertTrue(back.loadXml(data.saveXml()));
        assertReadBack(data, back);
    }

    @Test
    public void ssvReadsBackWhatItWrote() {
        PlatformData data = sample();
        PlatformData back = new PlatformData();
        assertTrue(back.loadSsv(data.saveSsv()));
        assertReadBack(data, back);
    }

    @Test
    public void saveTypeChoosesTheRowsWritten() {
        // Format 0 runs the checks through XML and 1 through SSV, the same choice reload makes.
        for (int format = 0; format < 2; format++) {
            PlatformData data = sample();
            DataSet ds = data.getDataSet("table");

            data.setSaveType(DataSet.SAVE_TYPE_NONE);
            DataSet back = reload(data, format);
            // With no save type, all three visible rows are written as plain normal rows, with no
            // saved or removed rows.
            assertEquals("normal rows only", 3, back.getRowCount());
            assertEquals(DataSet.ROW_TYPE_NORMAL, back.getRowType(2));
            assertEquals(0, back.getRemovedRowCount());
            assertEquals(0, back.getSavedRowCount());

            // This later setting on the data set decides what is written: the updated row 0 with
            // its saved original, and the inserted row.
            ds.setSaveType(DataSet.SAVE_TYPE_UPDATED);
            back = reload(data, format);
            assertEquals(2, back.getRowCount());
            assertEquals(DataSet.ROW_TYPE_UPDATED, back.getRowType(0));
            assertEquals(DataSet.ROW_TYPE_INSERTED, back.getRowType(1));
            assertEquals(1, back.getSavedRowCount());
            assertEquals(0, back.getRemovedRowCount());

            ds.setSaveType(DataSet.SAVE_TYPE_DELETED);
            back = reload(data, format);
            // Only the removed row is written, and it reads back as a removed row.
            assertEquals(0, back.getRowCount());
            assertEquals(1, back.getRemovedRowCount());
            assertEquals("gone", back.getRemovedStringData(0, "text"));
        }
    }

    @Test
    public void badTextIsRefusedOrSkipped() {
        PlatformData data = new PlatformData();
        // Truncated XML and text that is not XML both make loadXml return false.
        assertFalse(data.loadXml("<Root><Parameters><Parameter id=\"a\" type=\"INT\">1</Parameter>"));
        assertFalse(data.loadXml("not xml"));

        // an SSV row whose row type is not one letter is skipped, the rest is read
        String ssv = "SSV\u001eDataset:d\u001e_RowType_\u001fa:INT(4)\u001eXY\u001f1\u001eN\u001f2\u001e";
        assertTrue(data.loadSsv(ssv));
        DataSet ds = data.getDataSet("d");
        assertEquals(1, ds.getRowCount());
        assertEquals(2, ds.getInt(0, "a"));
    }

    @Test
    public void oneXmlReaderFillsAPlatformDataThenADataSet() throws Exception {
        DataSet ds = new DataSet("d");
        ds.addColumn("a", 3);
        ds.set(ds.newRow(), "a", 4);
        PlatformXmlDataDeserializer reader = new PlatformXmlDataDeserializer();
        // The same reader fills a PlatformData first and then a single DataSet; the second read
        // must not be affected by the first.
        reader.readData(new StringReader(sample().saveXml()), new PlatformData());

        DataSet back = new DataSet("d");
        reader.readData(new StringReader(ds.saveXml()), back);
        assertEquals(4, back.getInt(0, "a"));
    }

    @Test
    public void xmlCodecDecodesWhatItEncodes() {
        XmlCodec codec = new XmlCodec();
        String text = "a\tb<c>&\"'\r\n";
        // Tab, markup characters, both quotes, CR and LF must all come back unchanged.
        assertEquals(text, codec.decode(codec.encode(text)));
        // a lone '&' stays, up to the end
        assertEquals("<& b", codec.decode("&lt;& b"));
        assertEquals("<&a", codec.decode("&lt;&a"));
    }

    /**
     * Every data type as variable and column, a null row, constant columns, and updated,
     * normal, inserted and removed rows, written with all row types.
     */
    private PlatformData sample() {
        PlatformData data = new PlatformData();
        // All row types are written, so normal, updated, inserted and removed rows all appear in
        // the text.
        data.setSaveType(DataSet.SAVE_TYPE_ALL);
        // Markup characters, quotes and a newline test the escaping of string values.
        data.addVariable(Variable.createVariable("text", "a<b & \"c\"\n'd'"));
        data.addVariable(Variable.createVariable("int", -42));
        data.addVariable(Variable.createVariable("bool", true));
        data.addVariable(Variable.createVariable("long", 1234567890123456789L));
        data.addVariable(Variable.createVariable("float", 1.25f));
        data.addVariable(Variable.createVariable("double", 0.1d));
        data.addVariable(Variable.createVariable("decimal", new BigDecimal("12345678901234567890.123")));
        data.addVariable(new Variable("date", 9, when));
        data.addVariable(new Variable("time", 10, when));
        data.addVariable(Variable.createVariable("datetime", when));
        data.addVariable(Variable.createVariable("blob", BLOB));

        DataSet ds = new DataSet("table");
        for (int i = 0; i < NAMES.length; i++) {
            ds.addColumn(NAMES[i], TYPES[i]);
        }
        ds.addConstantColumn("const", 3, new Integer(7));
        ds.addConstantColumn("constBlob", 12, CONST_BLOB);
        Object[] values = { "x<y", new Integer(5), Boolean.TRUE, new Long(-99L), new Float(2.5f), new Double(1e300),
                new BigDecimal("-1.50"), when, when, when, BLOB, file.getAbsolutePath() };
        // Row 0 and row 2 get the full values, and row 1 is left with no values set.
        fill(ds, ds.newRow(), values);
        ds.newRow();
        fill(ds, ds.newRow(), values);
        ds.set(2, "text", "gone");
        // The three rows become normal here; the changes below make row 0 updated with saved
        // original "x<y" and remove row 2 with text "gone".
        ds.startStoreDataChanges();
        ds.set(0, "text", "changed");
        // A second change to row 0; its saved row still holds 1e300.
        ds.set(0, "double", 0.1d);
        ds.removeRow(2);
        Object[] others = { "", new Integer(-6), Boolean.FALSE, new Long(Long.MIN_VALUE), new Float(-0.5f),
                new Double(-2.0), new BigDecimal("0.001"), new Date(0L), new Date(0L), new Date(0L), new byte[0],
                file.getAbsolutePath() };
        // After the removal this inserted row is index 2 among the visible rows.
        fill(ds, ds.newRow(), others);
        data.addDataSet(ds);
        return data;
    }

    private void assertReadBack(PlatformData data, PlatformData back) {
        for (int i = 0; i < data.getVariableCount(); i++) {
            Variable v = data.getVariable(i);
            // Variables are matched by name and compared through the getter for the original's
            // type.
            assertEquals(v.getName(), value(v, v.getType()), value(back.getVariable(v.getName()), v.getType()));
        }

        DataSet ds = data.getDataSet("table");
        DataSet read = back.getDataSet("table");
        assertEquals(3, read.getRowCount());
        assertEquals(DataSet.ROW_TYPE_UPDATED, read.getRowType(0));
        assertEquals(DataSet.ROW_TYPE_NORMAL, read.getRowType(1));
        assertEquals(DataSet.ROW_TYPE_INSERTED, read.getRowType(2));
        assertEquals(1, read.getRemovedRowCount());
        for (int i = 0; i < NAMES.length; i++) {
            String name = NAMES[i];
            // Only rows 0 and 2 are compared here; row 1 has no values set and is checked by the
            // null test below.
            for (int row = 0; row < 3; row += 2) {
                // A file column is expected to read back the file's bytes, not the path that was
                // set.
                Object expected = TYPES[i] == 13 ? hex(FILE_CONTENT) : value(ds, row, name, TYPES[i]);
                assertEquals(name + " row " + row, expected, value(read, row, name, TYPES[i]));
            }
            if (TYPES[i] == 4) {
                // Both the saved and the removed row were filled with Boolean.TRUE.
                assertTrue(read.getSavedBooleanData(0, name));
                assertTrue(read.getRemovedBooleanData(0, name));
            } else if (TYPES[i] == 12 || TYPES[i] == 13) {
                byte[] bytes = TYPES[i] == 12 ? BLOB : FILE_CONTENT;
                assertArrayEquals(name, bytes, read.getSavedBlobData(0, name));
                assertArrayEquals(name, bytes, read.getRemovedBlobData(0, name));
            } else {
                assertEquals(name, ds.getSavedStringData(0, name), read.getSavedStringData(0, name));
                assertEquals(name, ds.getRemovedStringData(0, name), read.getRemovedStringData(0, name));
            }
        }
        assertEquals("changed", read.getString(0, "text"));
        assertEquals("x<y", read.getSavedStringData(0, "text"));
        assertEquals("gone", read.getRemovedStringData(0, "text"));
        assertNull(read.getObject(1, "text"));
        // The empty string must read back as "" and not as null, unlike row 1.
        assertEquals("", read.getObject(2, "text"));
        assertEquals(7, read.getInt(1, "const"));
        assertTrue(read.getColumn("const").isConstant());
        assertArrayEquals(CONST_BLOB, read.getBlob(2, "constBlob"));
    }

    /**
     * Sets by column index, so values[i] goes into column i; the constant columns come after the
     * typed ones and are not touched.
     */
    private static void fill(DataSet ds, int row, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            ds.set(row, i, values[i]);
        }
    }

    private static DataSet reload(PlatformData data, int format) {
        PlatformData back = new PlatformData();
        assertTrue(format == 0 ? back.loadXml(data.saveXml()) : back.loadSsv(data.saveSsv()));
        return back.getDataSet("table");
    }

    /**
     * Boxes each getter result so assertEquals compares values; blobs become strings because
     * arrays compare by identity; the default covers the date, time and datetime codes.
     */
    private static Object value(Variable v, int type) {
        switch (type) {
        case 2: return v.getString();
        case 3: return new Integer(v.getInt());
        case 4: return Boolean.valueOf(v.getBoolean());
        case 5: return new Long(v.getLong());
        case 6: return new Float(v.getFloat());
        case 7: return new Double(v.getDouble());
        case 8: return v.getBigDecimal();
        case 12: return hex(v.getBlob());
        default: return v.getDateTime();
        }
    }

    private static Object value(DataSet ds, int row, String name, int type) {
        switch (type) {
        case 2: return ds.getString(row, name);
        case 3: return new Integer(ds.getInt(row, name));
        case 4: return Boolean.valueOf(ds.getBoolean(row, name));
        case 5: return new Long(ds.getLong(row, name));
        case 6: return new Float(ds.getFloat(row, name));
        case 7: return new Double(ds.getDouble(row, name));
        case 8: return ds.getBigDecimal(row, name);
        case 12: case 13: return hex(ds.getBlob(row, name));
        default: return ds.getDateTime(row, name);
        }
    }

    /**
     * Arrays.toString gives a value-based string, so byte arrays can be compared and shown in
     * failure messages.
     */
    private static String hex(byte[] bytes) {
        return Arrays.toString(bytes);
    }
}
