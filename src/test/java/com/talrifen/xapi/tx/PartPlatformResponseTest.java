/*
 * Tests PartPlatformResponse, which sends variables and datasets one part at a time, by writing
 * into memory and reading the bytes back whole with PlatformRequest. The static receive,
 * assertRefused and Refusable members are package-visible and are also used by
 * JavaTypePlatformResponseTest. Tests cover every format with and without PlatformZlib, a
 * DataTypeChanger applied on write, and wall-clock date encoding in PlatformBinary for both part
 * writers. They also cover row types with saved and removed values, call order, the licence check
 * and error paths. Responses are built with the licence check off everywhere except in the licence
 * test.
 */
package com.talrifen.xapi.tx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.license.InvalidLicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * PartPlatformResponse writes data part by part; what it writes reads back whole through
 * PlatformRequest.
 */
public class PartPlatformResponseTest {

	// data type codes
	private static final int STRING = 2, INT = 3, DOUBLE = 7, BIG_DECIMAL = 8, DATE_TIME = 11, BLOB = 12;
	/**
	 * Every format the part writer is tested with; PlatformSsv is included here although the
	 * Java-type writer is refused for it.
	 */
	private static final String[] FORMATS = { "PlatformXml", "PlatformBinary", "PlatformSsv" };
	private static final String TEXT = "h\u00e9llo <&> \u4e2d";
	private static final Date WHEN = new Date(1700000000123L);
	private static final byte[] BYTES = { 1, 0, -1, 7 };

	/**
	 * Reads the bytes as one whole request in the given format and UTF-8, adding PlatformZlib when
	 * the writer used it, so the reader undoes the same layers the writer applied.
	 */
	static PlatformData receive(byte[] bytes, String contentType, boolean zlib) throws PlatformException {
		PlatformRequest request = new PlatformRequest(new ByteArrayInputStream(bytes));
		request.setContentType(contentType);
		request.setCharset("UTF-8");
		if (zlib) {
			request.addProtocolType("PlatformZlib");
		}
		request.receiveData();
		return request.getData();
	}

	/**
	 * Passes only if the call throws PlatformException; a normal return fails the test, and any
	 * other exception propagates and fails it too.
	 */
	static void assertRefused(Refusable call) throws Exception {
		try {
			call.run();
			fail("refused call went through");
		} catch (PlatformException expected) {
		}
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so the anonymous wrappers can call
	 * methods that declare them.
	 */
	interface Refusable {
		void run() throws Exception;
	}

	/**
	 * Builds a stream-backed response in UTF-8 with the licence check off.
	 */
	private static PartPlatformResponse open(ByteArrayOutputStream out, String contentType) {
		PartPlatformResponse response = new PartPlatformResponse(out, contentType, "UTF-8");
		response.setCheckLicense(false);
		return response;
	}

	@Test
	public void partsReadBackWholeInEachFormatWithAndWithoutZlib() throws Exception {
		// Three formats times two zlib settings give six runs, each labelled like
		// "PlatformXml+zlib".
		for (int f = 0; f < FORMATS.length; f++) {
			for (int z = 0; z < 2; z++) {
				boolean zlib = z == 1;
				String label = FORMATS[f] + (zlib ? "+zlib" : "");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// text formats without zlib go through the Writer; all others through the stream
				StringWriter writer = new StringWriter();
				// True only for PlatformXml and PlatformSsv without zlib, so two of the six runs.
				boolean useWriter = !zlib && !"PlatformBinary".equals(FORMATS[f]);
				PartPlatformResponse response = useWriter ? new PartPlatformResponse(writer, FORMATS[f], "UTF-8") : new PartPlatformResponse(out, FORMATS[f], "UTF-8");
				response.setCheckLicense(false);
				if (zlib) {
					response.addProtocolType("PlatformZlib");
				}
				// the changer reaches the serializer: column "n" goes out as STRING
				response.setDataTypeChanger(new DataTypeChanger() {
					public int getDataType(String dataSetName, String columnName, int defaultType) {
						return "n".equals(columnName) ? STRING : defaultType;
					}
				});

				// An explicit start before the first send is allowed, unlike a start after a send
				// in the order test.
				response.start();
				response.sendVariable(new Variable("s", STRING, TEXT));
				response.sendVariable(new Variable("i", INT, new Integer(-42)));
				response.sendVariable(new Variable("d", BIG_DECIMAL, new BigDecimal("12.345")));
				response.sendVariable(new Variable("t", DATE_TIME, WHEN));

				DataSet ds = new DataSet("ds");
				ds.addColumn("a", STRING, 10);
				ds.addColumn("n", INT, 4);
				ds.addColumn("b", BLOB, 0);
				ds.addConstantColumn("k", INT, 4, new Integer(5));
				int row = ds.newRow();
				ds.set(row, "a", TEXT);
				ds.set(row, "n", 1);
				ds.set(row, "b", BYTES);
				// Sends the single row so far, and, as the next assertion expects, leaves ds empty
				// for reuse.
				response.sendDataSet(ds);
				assertEquals(label + ": sent rows are cleared", 0, ds.getRowCount());
				row = ds.newRow();
				ds.set(row, "a", "second");
				ds.set(row, "n", 2);
				// Sending the same dataset again adds its row to ds in the output: two rows and
				// two datasets read back.
				response.sendDataSet(ds);

				DataSet other = new DataSet("other");
				other.addColumn("x", DOUBLE, 8);
				other.set(other.newRow(), "x", 0.5d);
				response.sendDataSet(other);
				response.end();

				// Writer output is turned back into UTF-8 bytes, the charset the response was
				// given, before reading.
				byte[] bytes = useWriter ? writer.toString().getBytes("UTF-8") : out.toByteArray();
				PlatformData data = receive(bytes, FORMATS[f], zlib);
				assertEquals(label, 4, data.getVariableCount());
				assertEquals(label, TEXT, data.getVariable("s").getString());
				assertEquals(label, -42, data.getVariable("i").getInt());
				assertEquals(label, new BigDecimal("12.345"), data.getVariable("d").getBigDecimal());
				assertEquals(label, WHEN, data.getVariable("t").getDateTime());

				assertEquals(label, 2, data.getDataSetCount());
				DataSet read = data.getDataSet("ds");
				assertEquals(label + ": the second send appends", 2, read.getRowCount());
				assertEquals(label, TEXT, read.getString(0, "a"));
				// The changer turned n into STRING on write, so the INT values 1 and 2 read back
				// as "1" and "2".
				assertEquals(label, STRING, read.getColumn("n").getDataType());
				assertEquals(label, "1", read.getString(0, "n"));
				assertArrayEquals(label, BYTES, read.getBlob(0, "b"));
				assertEquals(label, "second", read.getString(1, "a"));
				assertEquals(label, "2", read.getString(1, "n"));
				assertTrue(label, read.getColumn("k").isConstant());
				// The constant column, never set per row, still gives 5 in the row from the second
				// send.
				assertEquals(label, 5, read.getInt(1, "k"));
				assertEquals(label, 0.5d, data.getDataSet("other").getDouble(0, "x"), 0d);
			}
		}
	}

	@Test
	public void binaryDatesOfBothPartWritersAreWallClockTimes() throws Exception {
		// The default zone is saved and restored in finally, because the Europe/Berlin setting
		// would otherwise leak into later tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PartPlatformResponse response = open(out, "PlatformBinary");
			response.sendVariable(new Variable("t", DATE_TIME, WHEN));
			response.end();
			assertWallClock(out.toByteArray());

			out = new ByteArrayOutputStream();
			// The same check for JavaTypePlatformResponse, which takes the date as a plain
			// java.util.Date.
			JavaTypePlatformResponse javaResponse = new JavaTypePlatformResponse(out, "PlatformBinary", "UTF-8");
			javaResponse.setCheckLicense(false);
			javaResponse.sendVariable("t", DATE_TIME, WHEN);
			javaResponse.end();
			assertWallClock(out.toByteArray());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The only variable's value is the last eight bytes, and reads back as WHEN. */
	private static void assertWallClock(byte[] bytes) throws Exception {
		// DataInputStream decodes the eight bytes as a big-endian double; its value is in
		// milliseconds.
		double wallClock = new DataInputStream(new ByteArrayInputStream(bytes, bytes.length - 8, 8)).readDouble();
		// Expected is UTC milliseconds plus the zone offset at that instant, i.e. local wall-clock
		// time written as if it were UTC; in Europe/Berlin that adds 3,600,000 ms in winter and
		// 7,200,000 ms in summer.
		assertEquals(WHEN.getTime() + TimeZone.getDefault().getOffset(WHEN.getTime()), (long) wallClock);
		// The reader must remove the offset again and give back the original instant.
		assertEquals(WHEN, receive(bytes, "PlatformBinary", false).getVariable("t").getDateTime());
	}

	@Test
	public void rowTypesAndSavedValuesReadBackInEachFormat() throws Exception {
		for (int f = 0; f < FORMATS.length; f++) {
			// Each format gets a freshly built dataset, so every run starts from the same rows and
			// changes.
			DataSet ds = new DataSet("ds");
			ds.addColumn("a", STRING, 10);
			ds.addColumn("n", INT, 4);
			// With change tracking off, the three rows r0, r1 and r2 count as plain rows with no
			// saved values.
			ds.stopStoreDataChanges();
			for (int i = 0; i < 3; i++) {
				int row = ds.newRow();
				ds.set(row, "a", "r" + i);
				ds.set(row, "n", i);
			}
			// From here on changes are recorded: row 1 becomes updated with saved value r1, row 2
			// moves to the removed list, and the new row is inserted at index 2.
			ds.startStoreDataChanges();
			ds.set(1, "a", "changed");
			ds.removeRow(2);
			int row = ds.newRow();
			ds.set(row, "a", "new");
			// The checks below expect saved and removed values in the output under SAVE_TYPE_ALL.
			ds.setSaveType(DataSet.SAVE_TYPE_ALL);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PartPlatformResponse response = open(out, FORMATS[f]);
			response.sendDataSet(ds);
			response.end();

			DataSet read = receive(out.toByteArray(), FORMATS[f], false).getDataSet("ds");
			// Three rows: r0 normal, "changed" updated and "new" inserted; r2 appears only as a
			// removed row.
			assertEquals(FORMATS[f], 3, read.getRowCount());
			assertEquals(FORMATS[f], DataSet.ROW_TYPE_NORMAL, read.getRowType(0));
			assertEquals(FORMATS[f], DataSet.ROW_TYPE_UPDATED, read.getRowType(1));
			assertEquals(FORMATS[f], "changed", read.getString(1, "a"));
			assertEquals(FORMATS[f], "r1", read.getSavedData(1, "a"));
			assertEquals(FORMATS[f], DataSet.ROW_TYPE_INSERTED, read.getRowType(2));
			assertEquals(FORMATS[f], "new", read.getString(2, "a"));
			assertEquals(FORMATS[f], 1, read.getRemovedRowCount());
			assertEquals(FORMATS[f], "r2", read.getRemovedData(0, "a"));
		}
	}

	@Test
	public void orderRulesRefuseOutOfOrderCalls() throws Exception {
		// ds has a column and no rows; the dataset count below still includes it.
		final DataSet ds = new DataSet("ds");
		ds.addColumn("a", STRING, 10);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PartPlatformResponse response = open(out, "PlatformXml");
		response.sendVariable(new Variable("v", INT, new Integer(1)));
		// the first send started the transfer: an explicit start now would write a second head
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.start();
			}
		});
		response.sendDataSet(ds);
		// After a dataset, variables are refused, as in the Java-type writer.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendVariable(new Variable("late", INT, new Integer(2)));
			}
		});
		response.end();
		int ended = out.size();
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.end();
			}
		});
		// Sending after end is refused, even for a dataset already accepted once.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendDataSet(ds);
			}
		});
		assertEquals("nothing written after the end", ended, out.size());

		PlatformData data = receive(out.toByteArray(), "PlatformXml", false);
		assertEquals(1, data.getVariableCount());
		assertEquals(1, data.getDataSetCount());
	}

	@Test
	public void licenceCheckOnRefusesBeforeAnyOutput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Uses the two-argument constructor and leaves the licence check as built, so the first
		// send must fail before writing.
		PartPlatformResponse response = new PartPlatformResponse(out, "PlatformXml");
		try {
			response.sendVariable(new Variable("v", INT, new Integer(1)));
			fail("no licence ships, yet the response was sent");
		} catch (PlatformException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidLicenseException);
		}
		assertEquals(0, out.size());
	}

	@Test
	public void errorPathsRefuseWithPlatformException() throws Exception {
		// No stream or writer was given, so end cannot write.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				PartPlatformResponse response = new PartPlatformResponse("PlatformXml");
				response.setCheckLicense(false);
				response.end();
			}
		});
		// An unknown content type is refused.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				open(new ByteArrayOutputStream(), "NoSuchFormat").end();
			}
		});
		// The stream is kept outside the wrapper so its size can be checked after the refusal.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertRefused(new Refusable() {
			public void run() throws Exception {
				PartPlatformResponse response = open(out, "PlatformXml");
				response.addProtocolType("NoSuchProtocol");
				response.end();
			}
		});
		assertEquals("an unknown protocol type writes nothing", 0, out.size());
		// PlatformZlib has no Writer encoder
		assertRefused(new Refusable() {
			public void run() throws Exception {
				PartPlatformResponse response = new PartPlatformResponse(new StringWriter(), "PlatformXml");
				response.setCheckLicense(false);
				response.addProtocolType("PlatformZlib");
				response.end();
			}
		});
		// A null variable or dataset is refused with PlatformException, not with the
		// IllegalArgumentException of the Java-type writer's argument checks.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				open(new ByteArrayOutputStream(), "PlatformXml").sendVariable(null);
			}
		});
		assertRefused(new Refusable() {
			public void run() throws Exception {
				open(new ByteArrayOutputStream(), "PlatformXml").sendDataSet(null);
			}
		});
	}
}
