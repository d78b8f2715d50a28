package com.talrifen.xapi.tx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.license.InvalidLicenseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Job 19: PlatformHttpClient against an HttpServer on 127.0.0.1. The server answers every
 * request with the round-trip fixture as PlatformBinary in PlatformZlib, or with status 500 on
 * the path "/fail", and records what it received.
 */
public class PlatformHttpClientTest {

	/**
	 * Keeps a hanging connection from blocking the run: each test gets 30 seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/**
	 * Holds the stream log directory and removes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	/**
	 * The fixture as PlatformBinary inside PlatformZlib, used as the body of every 200 reply.
	 */
	private byte[] reply;

	/** Method, Content-Type, X-test header and body length of each request received. */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlatformResponse response = new PlatformResponse(out);
		response.setCheckLicense(false);
		response.setContentType("PlatformBinary");
		response.addProtocolType("PlatformZlib");
		response.setData(PlatformFormatRoundTripTest.fixture());
		response.sendData();
		reply = out.toByteArray();

		// Port 0 lets the system pick a free port, which client reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// handler is set by a field initializer, so it already exists when this @Before method
		// runs.
		server.createContext("/", handler);
		server.start();
	}

	private final HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = PlatformZlibTransactionTest.readAll(exchange.getRequestBody());
				received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
						+ exchange.getRequestHeaders().getFirst("X-test") + " " + body.length);
				exchange.getResponseHeaders().add("X-reply", "yes");
				String path = exchange.getRequestURI().getPath();
				// /once fails only on the first request, since received already holds that request
				// at this point.
				boolean fail = path.equals("/fail") || (path.equals("/once") && received.size() == 1);
				// -1 tells HttpServer that no body follows; a 200 reply declares the exact reply
				// length.
				exchange.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : reply.length);
				if (!fail) {
					exchange.getResponseBody().write(reply);
				}
				exchange.close();
			}
		};

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Each client asks for the fixture in PlatformBinary and decodes PlatformZlib.
	 */
	private PlatformHttpClient client(String path) {
		PlatformHttpClient client = new PlatformHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + path, "PlatformBinary");
		client.addProtocolType("PlatformZlib");
		return client;
	}

	@Test
	public void receiveDataAloneGetsTheReplyAndKeepsHeaders() throws Exception {
		PlatformHttpClient client = client("/data");
		client.addRequestHeader("X-test", "hello");

		PlatformZlibTransactionTest.assertSameData(client.receiveData());

		// receiveData alone makes a GET with an empty body, and the added header reaches the
		// server.
		assertEquals(Arrays.asList("GET application/octet-stream hello 0"), received);
		assertEquals("yes", client.getResponseHeaderValue("X-reply"));
	}

	@Test
	public void streamLogKeepsTheReceivedBytes() throws Exception {
		File dir = new File(folder.getRoot(), "log");
		PlatformHttpClient client = client("/data");
		// The first receive logs with no size limit.
		client.setStreamLogEnabled(true);
		client.setStreamLogDir(dir.getPath());
		client.receiveData();

		// The second receive logs only the first 10 bytes of the reply.
		client.setStreamLogMaxSize(10);
		PlatformZlibTransactionTest.assertSameData(client.receiveData());

		File[] logs = dir.listFiles();
		assertEquals(2, logs.length);
		// Sorting by length puts the 10-byte log first and the full one second.
		Arrays.sort(logs, (a, b) -> Long.compare(a.length(), b.length()));
		assertTrue(logs[0].getName(), logs[0].getName().startsWith("xapi_http") && logs[0].getName().endsWith(".req"));
		assertArrayEquals(Arrays.copyOf(reply, 10), Files.readAllBytes(logs[0].toPath()));
		assertArrayEquals("the raw bytes, before zlib", reply, Files.readAllBytes(logs[1].toPath()));
	}

	@Test
	public void serverErrorIsReported() throws Exception {
		try {
			client("/fail").receiveData();
			fail("read a 500 reply");
		} catch (PlatformException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create InputStream"));
		}
		// Exactly one request was made; the 500 reply was not retried.
		assertEquals(1, received.size());
	}

	@Test
	public void failedConnectionsAreNotReused() throws Exception {
		// after a server error the next receive opens a new connection
		PlatformHttpClient client = client("/once");
		try {
			client.receiveData();
			fail("read a 500 reply");
		} catch (PlatformException expected) {
		}
		PlatformZlibTransactionTest.assertSameData(client.receiveData());

		// with nothing listening the send fails; the receive after it is a GET of its own
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		client = new PlatformHttpClient("http://127.0.0.1:" + port + "/data", "PlatformBinary");
		client.addProtocolType("PlatformZlib");
		try {
			client.sendData(PlatformFormatRoundTripTest.fixture());
			fail("sent to a closed port");
		} catch (PlatformException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create OutputStream"));
		}
		// A new server on that same port, with the same handler and received list.
		HttpServer second = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		second.createContext("/", handler);
		second.start();
		try {
			PlatformZlibTransactionTest.assertSameData(client.receiveData());
		} finally {
			second.stop(0);
		}
		// Third request overall: the failed /once, its successful retry, then this GET; the failed
		// send never reached a server, and this client set no X-test header.
		assertEquals("GET application/octet-stream null 0", received.get(2));
	}

	@Test
	public void sendDataIsRefusedByLicence() throws Exception {
		// client leaves the licence check on, so sendData must refuse.
		PlatformHttpClient client = client("/data");
		try {
			client.sendData(PlatformFormatRoundTripTest.fixture());
			fail("sent without a licence");
		} catch (PlatformException e) {
			assertTrue(PlatformZlibTransactionTest.hasCause(e, InvalidLicenseException.class));
		}
		// The refusal came before any request, so there are no response headers either.
		assertEquals(0, received.size());
		assertNull(client.getResponseHeaderValue("X-reply"));
	}
}
