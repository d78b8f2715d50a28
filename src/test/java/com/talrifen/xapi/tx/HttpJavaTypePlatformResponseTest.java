package com.talrifen.xapi.tx;

import static com.talrifen.xapi.tx.PartPlatformResponseTest.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.license.InvalidLicenseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpJavaTypePlatformResponse inside an embedded servlet container on 127.0.0.1.
 */
public class HttpJavaTypePlatformResponseTest {

	/**
	 * Mixes an accented Latin letter with a CJK character, so it comes through intact only if the
	 * declared charset is used end to end.
	 */
	private static final String TEXT = "h\u00e9llo\u4e2d";

	private static Server server;
	private static int port;
	/**
	 * Written on the server thread and read on the test thread, hence volatile.
	 */
	private static volatile PlatformException failure;

	/**
	 * Sends one variable and one row with the request's "type" as content type, adding PlatformZlib
	 * when "zlib" is given. A refused response answers 403.
	 */
	public static class DataServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			HttpJavaTypePlatformResponse response = new HttpJavaTypePlatformResponse(res, req);
			response.setContentType(req.getParameter("type"));
			if (req.getParameter("zlib") != null) {
				response.addProtocolType("PlatformZlib");
			}
			try {
				// The calls go in stream order: variable, dataset name, column header, one row,
				// then end. Column n has type 3 (int) and size 4.
				response.sendVariable("s", 2, TEXT);
				response.sendDataSet("ds");
				response.sendDataSetHeader("n", 3, 4);
				response.sendDataSetRow(new Integer(7));
				response.end();
			} catch (PlatformException e) {
				// On failure the status becomes 403; the licence test expects an empty body in
				// that case.
				failure = e;
				res.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back after start.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new DataServlet()), "/data");
		server.setHandler(context);
		// Limits shutdown to two seconds.
		server.setStopTimeout(2000);
		server.start();
		port = connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Before
	public void clearFailure() {
		failure = null;
	}

	/** The parts of one HTTP/1.0 exchange: status, Content-Type and body. */
	private static class Reply {
		int status;
		String contentType;
		byte[] body;
	}

	/** GETs the query from 127.0.0.1 with the given Host header; the server closes at the end. */
	private static Reply get(String host, String query) throws IOException {
		// HTTP/1.0 without keep-alive makes the server close the connection after replying, so
		// reading to end of stream collects the whole reply.
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(("GET /data?" + query + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				all.write(buffer, 0, n);
			}
			byte[] bytes = all.toByteArray();
			int end = 0;
			// Scans for the blank line that ends the headers; the body starts four bytes after
			// end. A reply without that blank line runs past the array and throws.
			while (!(bytes[end] == '\r' && bytes[end + 1] == '\n' && bytes[end + 2] == '\r' && bytes[end + 3] == '\n')) {
				end++;
			}
			String[] lines = new String(bytes, 0, end, "ISO-8859-1").split("\r\n");
			Reply reply = new Reply();
			// The status line is "HTTP/1.x code reason", so the second field is the code.
			reply.status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; i++) {
				// Header names are compared ignoring case, and a later Content-Type line overrides
				// an earlier one.
				if (lines[i].toLowerCase().startsWith("content-type:")) {
					reply.contentType = lines[i].substring("content-type:".length()).trim();
				}
			}
			reply.body = Arrays.copyOfRange(bytes, end + 4, bytes.length);
			return reply;
		} finally {
			socket.close();
		}
	}

	private static void assertData(PlatformData data) {
		assertEquals(TEXT, data.getVariable("s").getString());
		assertEquals(7, data.getDataSet("ds").getInt(0, "n"));
	}

	/**
	 * Removes spaces and lowercases, so "text/xml; charset=UTF-8" and "text/xml;charset=utf-8"
	 * compare equal.
	 */
	private static String normalize(String contentType) {
		return contentType.replaceAll(" ", "").toLowerCase();
	}

	@Test
	public void xmlGoesThroughTheWriterInTheDeclaredCharset() throws Exception {
		Reply reply = get("127.0.0.1:" + port, "type=PlatformXml");
		assertEquals(String.valueOf(failure), 200, reply.status);
		assertEquals("text/xml;charset=utf-8", normalize(reply.contentType));
		// The raw body must contain the text as UTF-8 bytes, which shows the writer used the
		// declared charset.
		assertTrue(new String(reply.body, "UTF-8").indexOf(TEXT) >= 0);
		// false means the body is read without zlib decompression.
		assertData(receive(reply.body, "PlatformXml", false));
	}

	@Test
	public void binaryGoesThroughTheOutputStream() throws Exception {
		Reply reply = get("localhost", "type=PlatformBinary");
		assertEquals(String.valueOf(failure), 200, reply.status);
		assertEquals("application/octet-stream", normalize(reply.contentType));
		assertData(receive(reply.body, "PlatformBinary", false));
	}

	@Test
	public void zlibTurnsXmlToTheOutputStream() throws Exception {
		// With PlatformZlib the body is compressed, yet the Content-Type stays the XML one.
		Reply reply = get("127.0.0.1", "type=PlatformXml&zlib=1");
		assertEquals(String.valueOf(failure), 200, reply.status);
		assertEquals("text/xml;charset=utf-8", normalize(reply.contentType));
		assertData(receive(reply.body, "PlatformXml", true));
	}

	@Test
	public void licenceCheckStaysOnForAnyOtherServerName() throws Exception {
		Reply reply = get("data.example.org", "type=PlatformXml");
		assertEquals(403, reply.status);
		assertEquals(0, reply.body.length);
		// The refusal reaches the servlet as a PlatformException whose cause is the licence
		// exception.
		assertTrue(String.valueOf(failure), failure.getCause() instanceof InvalidLicenseException);
	}
}
