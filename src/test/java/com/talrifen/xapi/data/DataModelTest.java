/*
 * Unit tests for the data model. Each test builds PlatformData, Variable, DataSet or list objects
 * directly, drives them through public calls and asserts the results. Together they pin down row
 * types, saved and removed rows, constant columns, type conversion, cloning, hashing, events, name
 * checks and data type names. The Recorder listener turns each DataSet event into a short text
 * entry, so a whole event sequence can be compared as one string. Two tests set PlatformGlobals
 * properties and remove them in finally blocks, so later tests run with the default checks.
 */
package com.talrifen.xapi.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.data.datatype.DataTypeFactory;
import com.talrifen.xapi.data.datatype.PlatformDataType;
import com.talrifen.xapi.util.PlatformGlobals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Job 3: the data model (PlatformData, variables, data sets, columns, row types, clone, events).
 * Type codes: 2 string, 3 int, 4 boolean, 5 long, 6 float, 7 double, 8 BigDecimal, 9 date, 10 time,
 * 11 datetime, 12 blob, 13 file.
 */
public class DataModelTest {

    /**
     * Checks one row filled from strings: each value must come back converted to its column's
     * type, the row must be marked inserted, and the clone must equal the original.
     */
    @Test
    public void dataModelJob() {
        PlatformData data = new PlatformData();
        data.addVariable(Variable.createVariable("count", 3));
        DataSet ds = new DataSet("people");
        ds.addColumn("name", 2);
        ds.addColumn("age", 3);
        ds.addColumn("born", 11);
        ds.addConstantColumn("team", "blue");
        data.addDataSet(ds);
        // The listener is added after the columns exist, so the log holds no structure entries and
        // starts at the row insert.
        Recorder events = new Recorder();
        ds.addDataSetListener(events);

        int row = ds.newRow();
        ds.set(row, "name", "Ann");
        // The string "41" goes into an int column; the getters below expect it back as Integer 41,
        // long 41 and string "41".
        ds.set(row, "age", "41");
        // A year-month-day digit string in a datetime column is expected to read back equal to
        // day(1983, 1, 5), midnight in the default time zone.
        ds.set(row, "born", "19830105");

        assertEquals(3, data.getVariable("count").getInt());
        assertEquals("3", data.getVariableList().getString("count"));
        DataSet people = data.getDataSet("people");
        assertEquals(new Integer(41), people.getObject(0, "age"));
        assertEquals(41L, people.getLong(0, "age"));
        assertEquals("41", people.getString(0, "age"));
        assertEquals(day(1983, 1, 5), people.getDateTime(0, "born"));
        assertEquals("blue", people.getString(0, "team"));
        assertEquals(DataSet.ROW_TYPE_INSERTED, people.getRowType(0));
        // One insert entry for row 0, then one update per set call carrying the column index: name
        // 0, age 1, born 2.
        assertEquals("[I 0-0, U 0-0 c0, U 0-0 c1, U 0-0 c2]", events.log.toString());

        PlatformData copy = data.getClone();
        assertEquals(people, copy.getDataSet("people"));
        assertEquals(data.getVariable("count"), copy.getVariable("count"));
    }

    /**
     * Rows added before startStoreDataChanges are inserted; starting the store turns them normal,
     * and from then on the data set keeps saved originals and removed rows.
     */
    @Test
    public void rowTypesKeepSavedAndRemovedRows() {
        DataSet ds = new DataSet("t");
        ds.addColumn("k", 3);
        for (int i = 0; i < 4; i++) {
            ds.set(ds.newRow(), 0, i);
        }
        assertEquals(DataSet.ROW_TYPE_INSERTED, ds.getRowType(3));
        ds.startStoreDataChanges();
        assertEquals("normal", ds.getRowTypeName(3));

        // a change keeps the first original value only
        ds.set(1, "k", 10);
        ds.set(1, "k", 11);
        assertEquals("updated", ds.getRowTypeName(1));
        // The saved row keeps the value from before the first change, 1, not the intermediate 10.
        assertEquals(1, ds.getSavedIntData(1, "k"));
        assertEquals(1, ds.getSavedRowCount());

        // removing an updated row keeps its original values, not the changed ones
        ds.setRowTypeName(1, "deleted");
        // removing a normal row keeps it as it is
        ds.removeRow(2);
        // Marking row 1 deleted takes it out of the visible rows, leaving values 0, 2, 3, so
        // removeRow(2) removes the row holding 3; removed index 0 holds the saved original 1
        // rather than 11.
        assertEquals(2, ds.getRemovedRowCount());
        assertEquals(1, ds.getRemovedIntData(0, "k"));
        assertEquals(3, ds.getRemovedIntData(1, "k"));
        // The saved copy of row 1 goes with its removal, so no saved rows remain.
        assertEquals(0, ds.getSavedRowCount());

        // an inserted row leaves nothing behind when removed
        int inserted = ds.newRow(0);
        assertEquals(DataSet.ROW_TYPE_INSERTED, ds.getRowType(inserted));
        assertFalse(ds.hasSavedRow(1));
        ds.removeRow(inserted);
        assertEquals(2, ds.getRemovedRowCount());
        assertEquals(0, ds.getInt(0, "k"));

        // an update turned back to normal drops its saved row
        ds.set(0, "k", 5);
        // Turning the updated row back to normal drops its saved original but keeps the new value
        // 5.
        ds.setRowType(0, DataSet.ROW_TYPE_NORMAL);
        assertFalse(ds.hasSavedRow(0));
        assertEquals(5, ds.getInt(0, "k"));

        // without storing changes rows stay normal and removed rows are not kept
        ds.stopStoreDataChanges(false);
        // Stopping with false also clears the removed rows kept so far.
        assertEquals(0, ds.getRemovedRowCount());
        // With the store stopped, new rows start normal instead of inserted.
        assertEquals(DataSet.ROW_TYPE_NORMAL, ds.getRowType(ds.newRow()));
        ds.set(0, "k", 6);
        assertEquals(DataSet.ROW_TYPE_NORMAL, ds.getRowType(0));
        ds.removeRow(0);
        assertEquals(0, ds.getRemovedRowCount());
    }

    /**
     * A constant column keeps one value for the whole data set, so a set through any row changes
     * what every row reads.
     */
    @Test
    public void constantColumnHoldsOneValueForEveryRow() {
        DataSet ds = new DataSet("c");
        ds.addColumn("k", 3);
        // The value is given as the string "2.5" but the column type is 7, so reads return the
        // double 2.5.
        ds.addConstantColumn("rate", 7, "2.5");
        ds.newRow();
        ds.newRow();
        assertEquals(2.5, ds.getDouble(1, "rate"), 0.0);
        // An int set on row 1 is stored as the double 4.0 and read back the same way on row 0.
        ds.set(1, "rate", 4);
        assertEquals(4.0, ds.getDouble(0, "rate"), 0.0);
        assertEquals(new Double(4.0), ds.getObject(1, "rate"));
        ConstantColumnHeader rate = (ConstantColumnHeader) ds.getColumn("rate");
        assertTrue(rate.isConstant());
        // The header reads its value from the data set passed in, formatted as the double 4.0.
        assertEquals("4.0", rate.getStringValue(ds));
        assertEquals(4, rate.getIntValue(ds));
    }

    /**
     * A Variable's type is taken from its first value, so a Long gives 5; setType then converts
     * the stored value, and later ints are stored as strings.
     */
    @Test
    public void typeChangesConvertStoredValues() {
        Variable v = new Variable("v");
        v.set(new Long(7));
        assertEquals(5, v.getType());
        v.setType(2);
        assertEquals("7", v.getObject());
        v.set(12);
        assertEquals("12", v.getObject());

        Variable raw = new Variable("raw", 3);
        // With conversion off, a value that does not fit the int type is stored as given instead
        // of being refused or converted.
        raw.setConvertingToDataType(false);
        raw.set("x");
        assertEquals("x", raw.getObject());

        DataSet ds = new DataSet("d");
        ds.addColumn("n", 2);
        ds.set(ds.newRow(), "n", "0x1F");
        // Changing the column type to int converts the stored hex string "0x1F" to 31.
        ds.setColumnDataType("n", 3);
        assertEquals(new Integer(31), ds.getObject(0, "n"));
        ds.setConvertingToDataType(false);
        ds.set(0, "n", "text");
        assertEquals("text", ds.getObject(0, "n"));
    }

    /**
     * The clone must be independent: new list entries, a new column, a new row and a changed cell
     * in the copy must leave the original as it was.
     */
    @Test
    public void cloneIsIndependentOfTheOriginal() {
        PlatformData data = new PlatformData();
        data.addVariable(Variable.createVariable("v", 1));
        DataSet ds = new DataSet("d");
        ds.addColumn("a", 3);
        ds.set(ds.newRow(), "a", 1);
        data.addDataSet(ds);

        PlatformData copy = data.getClone();
        copy.addVariable(Variable.createVariable("w", 2));
        copy.addDataSet(new DataSet("e"));
        DataSet copied = copy.getDataSet("d");
        assertTrue(copied != ds);
        // This is needed before adding a column to a data set that already has rows;
        // badNamesAndTypesAreRefused shows the same call refused without it.
        copied.setChangeStructureWithData(true);
        copied.addColumn("b", 2);
        copied.newRow();

        assertEquals(1, data.getVariableCount());
        assertEquals(1, data.getDataSetCount());
        assertEquals(1, ds.getColumnCount());
        assertFalse(ds.containsColumn("b"));
        assertEquals(-1, ds.indexOfColumn("b"));
        assertEquals(1, ds.getRowCount());
        assertEquals(1, copied.indexOfColumn("b"));
        // The original row still has one cell, so rows are not shared with the clone.
        assertEquals(1, ds.getRow(0).size());

        // a cell changed in the clone stays in the clone
        copied.set(0, "a", 5);
        assertEquals(1, ds.getInt(0, "a"));
    }

    /**
     * Headers, variables and rows built separately but with equal contents must be found in a
     * HashSet, so equals and hashCode have to agree.
     */
    @Test
    public void equalHeadersRowsAndVariablesHashAlike() {
        HashSet set = new HashSet();
        set.add(new ColumnHeader("a", 3));
        assertTrue(set.contains(new ColumnHeader("a", 3)));
        set.add(Variable.createVariable("v", 1));
        assertTrue(set.contains(Variable.createVariable("v", 1)));

        DataSet ds = new DataSet("d");
        ds.addColumn("a", 3);
        ds.set(ds.newRow(), "a", 1);
        ds.set(ds.newRow(), "a", 1);
        // Rows 0 and 1 are different rows with equal values, and that is enough for them to match.
        set.add(ds.getRow(0));
        assertTrue(set.contains(ds.getRow(1)));
    }

    @Test
    public void copyDataCanKeepTheOldRowsAsRemoved() {
        DataSet source = new DataSet("s");
        source.addColumn("k", 3);
        source.set(source.newRow(), "k", 7);
        // Cloning and then clearing the data gives the same columns with no rows.
        DataSet target = source.getClone();
        target.clearData();
        target.startStoreDataChanges();
        target.set(target.newRow(), "k", 1);
        target.set(target.newRow(), "k", 2);

        // Both old rows were inserted after startStoreDataChanges, yet with true they are kept as
        // removed rows in their order, unlike removeRow on an inserted row.
        target.copyDataFrom(source, true);
        assertEquals(1, target.getRowCount());
        assertEquals(7, target.getInt(0, "k"));
        assertEquals(2, target.getRemovedRowCount());
        assertEquals(2, target.getRemovedIntData(1, "k"));
    }

    @Test
    public void setWithoutNameCheckReplacesTheGivenSlot() {
        PlatformGlobals.setProperty("platform.data.DataSet.duplicateddatasetnamecheck", false);
        try {
            DataSetList list = new DataSetList();
            list.add(new DataSet("a"));
            list.add(new DataSet("b"));
            list.add(new DataSet("c"));
            DataSet newA = new DataSet("a");
            // With the name check off, set(2, newA) replaces "c" and also drops the old "a", so
            // two entries remain and newA ends up at index 1.
            list.set(2, newA);
            assertEquals(2, list.size());
            assertEquals("b", list.get(0).getName());
            assertSame(newA, list.get(1));
        } finally {
            // Removed in finally so later tests run with the name check on even if an assertion
            // fails.
            PlatformGlobals.removeProperty("platform.data.DataSet.duplicateddatasetnamecheck");
        }
    }

    @Test
    public void listenersGetEachKindOfEvent() {
        DataSet ds = new DataSet("d");
        Recorder events = new Recorder();
        ds.addDataSetListener(events);
        ds.addColumn("a", 3);
        ds.addColumn("b", 2);
        ds.newRow();
        ds.newRow();
        ds.set(1, "b", "x");
        ds.removeRow(0);
        ds.clearData();
        assertEquals("[S, S, I 0-0, I 1-1, U 1-1 c1, R 0-0, R 0-0]", events.log.toString());
        assertSame(ds, events.source);

        // After removal, the listener gets nothing, so the log stays at seven entries.
        ds.removeDataSetListener(events);
        ds.newRow();
        assertEquals(7, events.log.size());
    }

    @Test
    public void badNamesAndTypesAreRefused() {
        assertRefused(new Runnable() { public void run() { new Variable(null); } });
        assertRefused(new Runnable() { public void run() { new Variable("  "); } });
        // Type 14 is refused; the valid codes run from 0 to 13, as dataTypeNamesAndDetection loops
        // over them.
        assertRefused(new Runnable() { public void run() { new Variable("v", 14); } });
        assertRefused(new Runnable() { public void run() { new Variable("v").setType(-1); } });
        assertRefused(new Runnable() { public void run() { new DataSet(""); } });
        assertRefused(new Runnable() { public void run() { new ColumnHeader("c", 14); } });
        assertRefused(new Runnable() { public void run() { new ColumnHeader("c", 3, -1); } });
        // A StringBuffer is not accepted as a constant column value.
        assertRefused(new Runnable() { public void run() { new ConstantColumnHeader("c", new StringBuffer()); } });
        assertRefused(new Runnable() { public void run() {
            DataSetList list = new DataSetList();
            list.add(new DataSet("same"));
            list.add(new DataSet("same"));
        } });
        assertRefused(new Runnable() { public void run() {
            VariableList list = new VariableList();
            list.add("same", 1);
            // Inserting an existing name is refused, while the add further down replaces it.
            list.insert(0, "same", 2);
        } });

        final DataSet ds = new DataSet("d");
        ds.addColumn("a", 3);
        ds.newRow();
        assertRefused(new Runnable() { public void run() { ds.addColumn("a", 2); } });
        // Adding a column is refused once the data set holds a row, unless
        // setChangeStructureWithData is turned on.
        assertRefused(new Runnable() { public void run() { ds.addColumn("b", 2); } });
        assertRefused(new Runnable() { public void run() { ds.set(0, "nope", 1); } });
        assertRefused(new Runnable() { public void run() { ds.set(1, 0, 1); } });
        // Reading an unknown column gives null instead of throwing, unlike set.
        assertNull(ds.getObject(0, "nope"));

        // a VariableList add replaces a variable of the same name
        VariableList list = new VariableList();
        list.add("same", 1);
        list.add("same", "one");
        assertEquals(1, list.size());
        assertEquals(2, list.get("same").getType());

        // With the name check on, a name starting with a digit is refused while a hyphen is
        // accepted; after removal the same digit-led name is allowed.
        PlatformGlobals.setProperty("platform.data.Variable.namecheck", true);
        try {
            assertRefused(new Runnable() { public void run() { new Variable("1st"); } });
            assertEquals("row-1", new Variable("row-1").getName());
        } finally {
            PlatformGlobals.removeProperty("platform.data.Variable.namecheck");
        }
        assertEquals("1st", new Variable("1st").getName());
    }

    @Test
    public void dataTypeNamesAndDetection() {
        // Type names are matched after trimming and without regard to case; unknown names and null
        // give 0.
        assertEquals(11, DataTypes.toIntType(" datetime "));
        assertEquals(8, DataTypes.toIntType("BIGDECIMAL"));
        assertEquals(0, DataTypes.toIntType("binary"));
        assertEquals(0, DataTypes.toIntType(null));
        // Every code from 0 to 13 must survive name and PlatformDataType round trips.
        for (int type = 0; type <= 13; type++) {
            assertEquals(type, DataTypes.toIntType(DataTypes.toStringType(type)));
            assertEquals(type, PlatformDataType.getType(DataTypeFactory.getPlatformDataType(type)));
        }
        assertEquals("UNDEFINED", DataTypes.toStringType(99));
        assertEquals(32, DataTypes.getDefaultSize(2));
        assertEquals(0, DataTypes.getDefaultSize(-5));
        assertTrue(DataTypes.isBinary(12));
        assertFalse(DataTypes.isBinary(13));

        Object[] values = { "s", new Integer(1), Boolean.TRUE, new Long(1), new Float(1), new Double(1),
                new BigDecimal("1"), new java.sql.Timestamp(0L), new byte[0] };
        // Parallel to values: a Timestamp is detected as 11 and a byte array as 12.
        int[] types = { 2, 3, 4, 5, 6, 7, 8, 11, 12 };
        for (int i = 0; i < values.length; i++) {
            assertEquals(types[i], DataTypes.findType(values[i]));
        }
        assertEquals(0, DataTypes.findType(null));
        // With false, an unknown class gives 0 instead of being refused.
        assertEquals(0, DataTypes.findType(new Object(), false));
        assertRefused(new Runnable() { public void run() { DataTypes.findType(new Object()); } });

        // Decoding must skip the trailing CR LF, and encoding the same bytes must give the text
        // back without it.
        assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, Base64.decode("AQL/\r\n"));
        assertEquals("AQL/", Base64.encodeBytes(new byte[] { 1, 2, (byte) 255 }, 8));
    }

    /**
     * Builds midnight of the given date in the default time zone; month is 1-based here and
     * shifted to Calendar's 0-based month, and clear() zeroes the time fields and milliseconds so
     * Date equality holds.
     */
    static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * Passes on IllegalArgumentException, IllegalStateException or IndexOutOfBoundsException; any
     * other exception propagates and fails the test, and a normal return fails with "accepted".
     */
    static void assertRefused(Runnable r) {
        try {
            r.run();
        } catch (IllegalArgumentException expected) {
            return;
        } catch (IllegalStateException expected) {
            return;
        } catch (IndexOutOfBoundsException expected) {
            return;
        }
        fail("accepted");
    }

    /**
     * Keeps one string per event in arrival order; only structureChanged stores the event source.
     */
    static class Recorder implements DataSetListener {
        final List log = new ArrayList();
        Object source;

        public void structureChanged(DataSetEvent e) {
            source = e.getSource();
            log.add("S");
        }

        public void dataUpdated(DataSetEvent e) {
            // Update entries also carry the column index from the event.
            log.add("U " + e.getFirstRow() + "-" + e.getLastRow() + " c" + e.getColumn());
        }

        public void rowInserted(DataSetEvent e) {
            log.add("I " + e.getFirstRow() + "-" + e.getLastRow());
        }

        public void rowRemoved(DataSetEvent e) {
            log.add("R " + e.getFirstRow() + "-" + e.getLastRow());
        }
    }
}
