/*
 * Tests that PlatformResponse writes PlatformData through a content type, a charset and protocol
 * filters taken from ProtocolFilterFactory, and that PlatformRequest and PlatformFileClient read
 * it back with matching settings. A PlatformZlib body is checked by hand as two signature bytes,
 * 0xFF 0xAD, followed by a zlib stream that java.util.zip inflates. Writers here switch the
 * licence check off with setCheckLicense(false); two tests leave it on and expect a
 * PlatformException caused by InvalidLicenseException with nothing written. Every round trip is
 * checked through assertSameData against PlatformFormatRoundTripTest's fixture.
 */
package com.talrifen.xapi.tx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.license.InvalidLicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 14 (PlatformZlib through ProtocolFilterFactory), job 15 (PlatformResponse and
 * PlatformRequest with content type, charset and protocol types) and job 20 (PlatformFileClient),
 * with the refusals they rest on: unknown types, a corrupt zlib stream, the licence check.
 */
public class PlatformZlibTransactionTest {

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so the files of one test
	 * cannot be seen by another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zlibEncoderOutputDecodesBack() throws Exception {
		// 4000 bytes repeating one 13-character phrase compress very well, which the size check
		// below relies on: the packed form must be under 4000 / 10 = 400 bytes.
		byte[] plain = new byte[4000];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) "PlatformZlib ".charAt(i % 13);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is cast to ProtocolEncoder to call end(), and the bytes are taken out only
		// after that.
		OutputStream encoder = ProtocolFilterFactory.getEncoder("PlatformZlib", out);
		encoder.write(plain);
		((ProtocolEncoder) encoder).end();
		byte[] packed = out.toByteArray();

		// A two-byte signature, then a zlib stream.
		assertEquals(0xFF, packed[0] & 0xFF);
		assertEquals(0xAD, packed[1] & 0xFF);
		assertTrue(packed.length < plain.length / 10);
		// Offset 2 skips the signature, so what remains must be a plain zlib stream that the JDK
		// inflater reads to the same 4000 bytes.
		assertArrayEquals(plain, readAll(new InflaterInputStream(new ByteArrayInputStream(packed, 2, packed.length - 2))));

		// The decoder is given the whole array, signature included, so it has to consume the two
		// signature bytes itself.
		InputStream decoder = ProtocolFilterFactory.getDecoder("PlatformZlib", new ByteArrayInputStream(packed));
		assertArrayEquals(plain, readAll(decoder));
		((ProtocolDecoder) decoder).end();
	}

	@Test
	public void responseAndRequestCarryContentTypeCharsetAndZlib() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlatformResponse response = new PlatformResponse(out);
		// Without this line sendData would run the licence check, as in
		// responseIsRefusedWithoutLicence.
		response.setCheckLicense(false);
		response.setContentType("PlatformSsv");
		response.setCharset("ISO-8859-1");
		response.addProtocolType("PlatformZlib");
		response.setData(PlatformFormatRoundTripTest.fixture());
		response.sendData();

		byte[] body = out.toByteArray();
		String text = new String(readAll(new InflaterInputStream(new ByteArrayInputStream(body, 2, body.length - 2))), "ISO-8859-1");
		assertTrue(text, text.startsWith("SSV:ISO-8859-1\u001es:STRING=h\u00e9 <&>"));

		// A one-element array lets the anonymous subclass record whether close() was called.
		final boolean[] closed = { false };
		InputStream in = new ByteArrayInputStream(body) {
			public void close() {
				closed[0] = true;
			}
		};
		// The request repeats the response's content type, charset and protocol type; each one has
		// to match for the data to come back.
		PlatformRequest request = new PlatformRequest(in);
		request.setContentType("PlatformSsv");
		request.setCharset("ISO-8859-1");
		request.addProtocolType("PlatformZlib");
		request.receiveData();

		assertSameData(request.getData());
		// receiveData reads the caller's stream but must leave it open.
		assertFalse("the caller's stream is closed", closed[0]);
	}

	@Test
	public void withoutSettingsPlatformXmlInUtf8IsUsed() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlatformResponse response = new PlatformResponse(out);
		response.setCheckLicense(false);
		response.setData(PlatformFormatRoundTripTest.fixture());
		response.sendData();

		// With no content type or charset set, the body is XML with a UTF-8 declaration, and a
		// request with no settings reads it.
		assertTrue(out.toString("UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		PlatformRequest request = new PlatformRequest(new ByteArrayInputStream(out.toByteArray()));
		request.receiveData();
		assertSameData(request.getData());
	}

	@Test
	public void unknownContentTypeOrProtocolTypeIsRefused() throws Exception {
		// For an unknown name the factory returns null rather than throwing.
		assertNull(ProtocolFilterFactory.getEncoder("TestNone", new ByteArrayOutputStream()));
		assertNull(ProtocolFilterFactory.getDecoder("TestNone", new ByteArrayInputStream(new byte[0])));

		// First pair: unknown content type with no protocol. Second: known PlatformXml with an
		// unknown protocol. Both must fail with a message ending in ": TestNone".
		String[][] cases = { { "TestNone", null }, { "PlatformXml", "TestNone" } };
		for (int i = 0; i < cases.length; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PlatformResponse response = new PlatformResponse(out);
			response.setCheckLicense(false);
			response.setContentType(cases[i][0]);
			// The request stream holds well-formed "<Root/>", so its failure comes from the
			// unknown type and not from the input.
			PlatformRequest request = new PlatformRequest(new ByteArrayInputStream("<Root/>".getBytes("UTF-8")));
			request.setContentType(cases[i][0]);
			if (cases[i][1] != null) {
				response.addProtocolType(cases[i][1]);
				request.addProtocolType(cases[i][1]);
			}
			response.setData(PlatformFormatRoundTripTest.fixture());
			try {
				response.sendData();
				fail("sent with " + Arrays.asList(cases[i]));
			} catch (PlatformException e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith(": TestNone"));
			}
			// A refused send writes nothing to the stream.
			assertEquals(0, out.size());
			try {
				request.receiveData();
				fail("received with " + Arrays.asList(cases[i]));
			} catch (PlatformException e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith(": TestNone"));
			}
		}
	}

	@Test
	public void corruptZlibStreamIsRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlatformResponse response = new PlatformResponse(out);
		response.setCheckLicense(false);
		response.addProtocolType("PlatformZlib");
		response.setData(PlatformFormatRoundTripTest.fixture());
		response.sendData();
		byte[] body = out.toByteArray();

		// Two corruptions: the second signature byte is zeroed, and the body is cut in half; each
		// must be refused.
		byte[] unsigned = body.clone();
		unsigned[1] = 0;
		byte[][] corrupt = { unsigned, Arrays.copyOf(body, body.length / 2) };
		for (int i = 0; i < corrupt.length; i++) {
			PlatformRequest request = new PlatformRequest(new ByteArrayInputStream(corrupt[i]));
			request.addProtocolType("PlatformZlib");
			try {
				request.receiveData();
				fail("read corrupt stream " + i);
			} catch (PlatformException expected) {
			}
			// A failed receive leaves no data behind.
			assertNull(request.getData());
		}
	}

	@Test
	public void responseIsRefusedWithoutLicence() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlatformResponse response = new PlatformResponse(out);
		// No setCheckLicense(false) here, so the licence check runs.
		response.addProtocolType("PlatformZlib");
		response.setData(PlatformFormatRoundTripTest.fixture());
		try {
			response.sendData();
			fail("sent without a licence");
		} catch (PlatformException e) {
			assertTrue(hasCause(e, InvalidLicenseException.class));
		}
		// An empty stream shows the licence is checked before the zlib encoder writes its
		// signature.
		assertEquals("not even the zlib signature is written", 0, out.size());
	}

	@Test
	public void fileClientReceivesFilesWithAndWithoutZlib() throws Exception {
		File plain = folder.newFile("plain.xml");
		writeFile(plain, "PlatformXml", null);
		// Written as PlatformXml, the file is read by a client given no content type.
		assertSameData(new PlatformFileClient(plain).receiveData());

		File packed = folder.newFile("packed.bin");
		writeFile(packed, "PlatformBinary", "PlatformZlib");
		// Content type and protocol type must match what writeFile used for this file.
		PlatformFileClient client = new PlatformFileClient(packed, "PlatformBinary");
		client.addProtocolType("PlatformZlib");
		assertSameData(client.receiveData());
		// Read as a plain binary file, the zlib body is refused.
		try {
			// Same file without the PlatformZlib protocol: the zlib bytes reach the binary reader
			// and are refused.
			new PlatformFileClient(packed, "PlatformBinary").receiveData();
			fail("read zlib data as plain PlatformBinary");
		} catch (PlatformException expected) {
		}
	}

	@Test
	public void fileClientSendIsRefusedByLicence() throws Exception {
		// The "dir" subdirectory does not exist; File.length() is 0 whether the file was never
		// created or created empty.
		File target = new File(folder.getRoot(), "dir/out.xml");
		PlatformFileClient client = new PlatformFileClient(target);
		try {
			client.sendData(PlatformFormatRoundTripTest.fixture());
			fail("saved without a licence");
		} catch (PlatformException e) {
			assertTrue(hasCause(e, InvalidLicenseException.class));
		}
		assertEquals(0, target.length());
	}

	/**
	 * Writes the fixture with the licence check off; the FileOutputStream is closed in finally
	 * even when sendData throws.
	 */
	private static void writeFile(File file, String contentType, String protocolType) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			PlatformResponse response = new PlatformResponse(out);
			response.setCheckLicense(false);
			response.setContentType(contentType);
			if (protocolType != null) {
				response.addProtocolType(protocolType);
			}
			response.setData(PlatformFormatRoundTripTest.fixture());
			response.sendData();
		} finally {
			out.close();
		}
	}

	/** The parts of the round-trip fixture that every format carries. */
	static void assertSameData(PlatformData data) {
		// Row 0 of "ds" must keep its saved value "old", the removed row must keep "gone", and the
		// constant column k must read "const" on row 1 as well.
		assertEquals(PlatformFormatRoundTripTest.VALUES[0][2], data.getVariable("s").getString());
		assertEquals(42, data.getVariable("i").getInt());
		assertArrayEquals((byte[]) PlatformFormatRoundTripTest.VALUES[10][2], data.getVariable("blob").getBlob());
		DataSet ds = data.getDataSet("ds");
		assertEquals(3, ds.getRowCount());
		assertEquals("old", ds.getSavedStringData(0, "s"));
		assertEquals("gone", ds.getRemovedStringData(0, "s"));
		assertEquals("const", ds.getString(1, "k"));
	}

	/**
	 * Walks the cause chain from e itself until getCause() returns null, and is true as soon as
	 * any link is an instance of type.
	 */
	static boolean hasCause(Throwable e, Class type) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; the stream is not closed here.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
