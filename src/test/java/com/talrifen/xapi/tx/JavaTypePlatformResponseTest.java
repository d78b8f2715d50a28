/*
 * Tests JavaTypePlatformResponse, which streams variables and datasets as plain Java values, by
 * reading its output back through the receive helper of PartPlatformResponseTest and checking each
 * value. Responses are built through open, which turns the licence check off; only the licence
 * test leaves the check on. The tests cover a full round trip in PlatformXml and PlatformBinary
 * and the required call order: variables, then each dataset's name, headers and rows, then end.
 * They also cover the licence refusal and argument and target checks. Refused calls are wrapped in
 * Refusable and must throw PlatformException, while bad arguments must throw
 * IllegalArgumentException.
 */
package com.talrifen.xapi.tx;

import static com.talrifen.xapi.tx.PartPlatformResponseTest.assertRefused;
import static com.talrifen.xapi.tx.PartPlatformResponseTest.receive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.license.InvalidLicenseException;
import com.talrifen.xapi.tx.PartPlatformResponseTest.Refusable;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

/**
 * JavaTypePlatformResponse writes plain Java values that read back whole through PlatformRequest.
 */
public class JavaTypePlatformResponseTest {

	// data type codes
	private static final int STRING = 2, INT = 3, BOOLEAN = 4, LONG = 5, DOUBLE = 7, BIG_DECIMAL = 8, DATE_TIME = 11, BLOB = 12;
	/**
	 * Mixes non-ASCII characters with the XML markup characters <, & and >, so each format's
	 * escaping and its UTF-8 encoding are exercised.
	 */
	private static final String TEXT = "h\u00e9llo <&> \u4e2d";
	/**
	 * Carries a millisecond part of 123, so a format that dropped milliseconds would fail the
	 * equality check.
	 */
	private static final Date WHEN = new Date(1700000000123L);
	/**
	 * Includes a zero byte and a negative byte, which a text format must encode without loss.
	 */
	private static final byte[] BYTES = { 1, 0, -1, 7 };

	/**
	 * Builds a stream-backed response in UTF-8 with the licence check off, so the tests can write
	 * without a licence.
	 */
	private static JavaTypePlatformResponse open(ByteArrayOutputStream out, String contentType) {
		JavaTypePlatformResponse response = new JavaTypePlatformResponse(out, contentType, "UTF-8");
		response.setCheckLicense(false);
		return response;
	}

	@Test
	public void javaValuesReadBackWholeInXmlAndBinary() throws Exception {
		// Both formats run the same sends and checks, and the format name labels each assertion so
		// a failure shows which one broke.
		String[] formats = { "PlatformXml", "PlatformBinary" };
		for (int f = 0; f < formats.length; f++) {
			String label = formats[f];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JavaTypePlatformResponse response = open(out, formats[f]);
			response.sendVariable("s", STRING, TEXT);
			// The INT variable is given as the text "17" and reads back as 17, so values are
			// converted to the declared type rather than written as given.
			response.sendVariable("i", INT, "17");
			response.sendVariable("flag", BOOLEAN, Boolean.TRUE);
			response.sendVariable("l", LONG, new Long(1234567890123L));
			response.sendVariable("t", DATE_TIME, WHEN);
			response.sendVariable("b", BLOB, BYTES);

			response.sendDataSet("ds");
			response.sendDataSetHeader("a", STRING, 10);
			// The constant column takes its value once here; the rows below give only the three
			// non-constant columns a, d and x, in header order.
			response.sendDataSetConstantHeader("k", INT, 4, new Integer(5));
			response.sendDataSetHeader("d", BIG_DECIMAL, 16);
			response.sendDataSetHeader("x", DOUBLE, 8);
			// Varargs form: TEXT goes to a, 12.345 to d and 0.5 to x.
			response.sendDataSetRow(TEXT, new BigDecimal("12.345"), new Double(0.5d));
			// The array form converts too: "7" reads back as BigDecimal 7 in d, and Integer 2
			// reads back as the double 2.0 in x.
			response.sendDataSetRow(new Object[] { "second", "7", new Integer(2) });
			// A dataset with no headers and no rows still counts: three datasets read back, and
			// "none" has zero columns.
			response.sendDataSet("none");
			response.sendDataSet("one");
			// A BLOB header with size 0 is accepted; the one-value row below carries BYTES.
			response.sendDataSetHeader("c", BLOB, 0);
			response.sendDataSetRow(BYTES);
			response.end();

			// The last argument keeps zlib off, matching a response that added no protocol type.
			PlatformData data = receive(out.toByteArray(), formats[f], false);
			// Six variables were sent: s, i, flag, l, t and b.
			assertEquals(label, 6, data.getVariableCount());
			assertEquals(label, TEXT, data.getVariable("s").getString());
			assertEquals(label, 17, data.getVariable("i").getInt());
			assertTrue(label, data.getVariable("flag").getBoolean());
			assertEquals(label, 1234567890123L, data.getVariable("l").getLong());
			assertEquals(label, WHEN, data.getVariable("t").getDateTime());
			assertArrayEquals(label, BYTES, data.getVariable("b").getBlob());

			assertEquals(label, 3, data.getDataSetCount());
			DataSet ds = data.getDataSet("ds");
			assertEquals(label, 2, ds.getRowCount());
			assertEquals(label, TEXT, ds.getString(0, "a"));
			assertEquals(label, new BigDecimal("12.345"), ds.getBigDecimal(0, "d"));
			assertEquals(label, 0.5d, ds.getDouble(0, "x"), 0d);
			assertEquals(label, "second", ds.getString(1, "a"));
			assertEquals(label, new BigDecimal("7"), ds.getBigDecimal(1, "d"));
			assertEquals(label, 2d, ds.getDouble(1, "x"), 0d);
			// k keeps its constant flag and gives 5 in every row, here the second one.
			assertTrue(label, ds.getColumn("k").isConstant());
			assertEquals(label, 5, ds.getInt(1, "k"));
			assertEquals(label, 0, data.getDataSet("none").getColumnCount());
			assertArrayEquals(label, BYTES, data.getDataSet("one").getBlob(0, "c"));
		}
	}

	@Test
	public void orderRulesRefuseOutOfOrderCalls() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One response goes through the allowed sequence, and each refused call is tried where it
		// is out of order; the refusals must leave the output readable.
		final JavaTypePlatformResponse response = open(out, "PlatformXml");
		response.sendVariable("v", INT, new Integer(1));
		// The first sendVariable already started the transfer, so an explicit start is refused.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.start();
			}
		});
		// Headers belong to a dataset, and none has been opened yet.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendDataSetHeader("a", STRING, 10);
			}
		});
		response.sendDataSet("ds");
		// A row needs at least one header first.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendDataSetRow("before any header");
			}
		});
		// Once a dataset is open, variables can no longer be sent.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendVariable("late", INT, new Integer(2));
			}
		});
		response.sendDataSetHeader("a", STRING, 10);
		response.sendDataSetRow("r");
		// After the first row the column list is fixed, for plain and constant headers alike.
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendDataSetHeader("b", STRING, 10);
			}
		});
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendDataSetConstantHeader("k", INT, 4, new Integer(1));
			}
		});
		response.end();
		// The size after end is kept to show that the refused calls below add no bytes.
		int ended = out.size();
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.end();
			}
		});
		assertRefused(new Refusable() {
			public void run() throws Exception {
				response.sendDataSet("after");
			}
		});
		assertEquals("nothing written after the end", ended, out.size());

		// What went through reads back: one variable, and ds with its single column and row.
		PlatformData data = receive(out.toByteArray(), "PlatformXml", false);
		assertEquals(1, data.getVariableCount());
		DataSet ds = data.getDataSet("ds");
		assertEquals(1, ds.getColumnCount());
		assertEquals("r", ds.getString(0, "a"));
	}

	/**
	 * Built without setCheckLicense(false) and without a charset, so the first send must fail with
	 * the licence error as its cause and write no byte.
	 */
	@Test
	public void licenceCheckOnRefusesBeforeAnyOutput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JavaTypePlatformResponse response = new JavaTypePlatformResponse(out, "PlatformBinary");
		try {
			response.sendDataSet("ds");
			fail("no licence ships, yet the response was sent");
		} catch (PlatformException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidLicenseException);
		}
		assertEquals(0, out.size());
	}

	@Test
	public void badArgumentsAndTargetsAreRefused() throws Exception {
		// Argument checks throw IllegalArgumentException, unlike the order and target errors,
		// which throw PlatformException.
		final JavaTypePlatformResponse response = open(new ByteArrayOutputStream(), "PlatformXml");
		// Null, empty and blank names are all refused.
		String[] names = { null, "", "  " };
		for (int i = 0; i < names.length; i++) {
			try {
				response.sendVariable(names[i], INT, null);
				fail("name accepted: \"" + names[i] + "\"");
			} catch (IllegalArgumentException expected) {
			}
		}
		// Codes just outside the range used here: one below STRING and one above BLOB.
		int[] types = { 1, 13 };
		for (int i = 0; i < types.length; i++) {
			try {
				response.sendVariable("v", types[i], null);
				fail("data type accepted: " + types[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
		response.sendDataSet("ds");
		try {
			// A negative column size is refused, while 0 below is accepted.
			response.sendDataSetHeader("a", STRING, -1);
			fail("negative size accepted");
		} catch (IllegalArgumentException expected) {
		}
		response.sendDataSetHeader("a", STRING, 0);
		try {
			// The cast passes a null array through the varargs rather than an array holding one
			// null value.
			response.sendDataSetRow((Object[]) null);
			fail("null row accepted");
		} catch (IllegalArgumentException expected) {
		}

		assertRefused(new Refusable() {
			public void run() throws Exception {
				// Built with a format but no stream or writer, so end has nowhere to write.
				JavaTypePlatformResponse noTarget = new JavaTypePlatformResponse("PlatformXml");
				noTarget.setCheckLicense(false);
				noTarget.end();
			}
		});
		// JavaType serializers exist for PlatformXml and PlatformBinary only
		assertRefused(new Refusable() {
			public void run() throws Exception {
				open(new ByteArrayOutputStream(), "PlatformSsv").end();
			}
		});
	}
}
