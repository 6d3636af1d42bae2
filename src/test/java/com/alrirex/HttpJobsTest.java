/*
 * Runs HTTPLite and FileDownloader against a JDK HttpServer on a free loopback port with three
 * routes. /echo records the method, Content-Type, X-Player and body; /file serves a fixed
 * 3000-byte pattern; /missing answers 404 with no body. Both classes finish in the background, so
 * each test polls isDone through waitFor before asserting. A finished download must sit under its
 * target name, XORed with the key, with the _tmp file used while loading already removed. Errors
 * and aborts must leave no file.
 */
package com.alrirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** HTTPLite and FileDownloader against a local server, as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest
{
	private HttpServer server;
	private String base;
	private Activity activity;
	/**
	 * Handlers run on server threads while the tests read on the JUnit thread, so a copy-on-write
	 * list is used.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Filled in setUp with i*7 cut to a byte; for example, index 40 gives 280 & 0xFF = 24. The
	 * bytes therefore differ along the file, and a wrong key offset shows up.
	 */
	private final byte[] file = new byte[3000];

	@Before
	public void setUp() throws Exception
	{
		activity = Robolectric.setupActivity(BjjAndroidUnityPlayerActivity.class);
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 7);
		}
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + exchange.getRequestHeaders().getFirst("X-Player") + " " + body);
			respond(exchange, 200, "first\r\nsecond".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/file", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			respond(exchange, 200, file);
		});
		// An empty body is sent as no body at all, so the client sees only the 404 status.
		server.createContext("/missing", exchange -> respond(exchange, 404, new byte[0]));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws java.io.IOException
	{
		// The JDK takes -1 to mean no body and a positive value as the exact length; 0 would mean
		// chunked.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Up to 500 checks 10 ms apart, about five seconds, before the assertion reports a
		// timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue("not done in time", done.getAsBoolean());
	}

	@Test
	public void requestSendsMethodHeadersAndBody() throws Exception
	{
		HTTPLite http = new HTTPLite();
		// init takes method, URL, content type and body bytes; extra headers are added after it
		// and before sendRequest.
		http.init("PUT", base + "/echo", "text/plain", "score=7".getBytes(StandardCharsets.UTF_8));
		http.addHeader("X-Player", "p1");
		http.sendRequest();
		waitFor(http::isDone);

		assertFalse(http.getError(), http.hasError());
		assertEquals(List.of("PUT text/plain p1 score=7"), requests);
		// The CRLF in "first\r\nsecond" comes back as a LF, and a newline is added after the last
		// line too.
		assertEquals("first\nsecond\n", http.getMessage());
	}

	@Test
	public void requestErrorsEndDoneWithError() throws Exception
	{
		HTTPLite missing = new HTTPLite();
		missing.init("POST", base + "/missing", "text/plain", new byte[] {1});
		missing.sendRequest();
		waitFor(missing::isDone);
		// A 404 counts as an error with a non-empty message, and isDone still becomes true.
		assertTrue(missing.hasError());
		assertFalse(missing.getError().isEmpty());

		HTTPLite noUrl = new HTTPLite();
		// An unparseable URL fails inside init itself, so the request is done with an error
		// without sendRequest, and a null body is accepted.
		noUrl.init("POST", "not a url", "text/plain", null);
		assertTrue(noUrl.isDone());
		assertTrue(noUrl.hasError());
		assertFalse(noUrl.getError().isEmpty());
	}

	@Test
	public void downloadWritesBodyXoredWithKey() throws Exception
	{
		// The key repeats over the body: byte i is XORed with key[i % 3], so byte 4 uses key[1] =
		// 0x22.
		byte[] key = {0x11, 0x22, 0x33};
		FileDownloader download = new FileDownloader();
		download.init(base + "/file", "level.dat", key);
		download.startDownload();
		waitFor(download::isDone);

		assertFalse(download.getError(), download.hasError());
		byte[] expected = new byte[file.length];
		for (int i = 0; i < file.length; i++) {
			expected[i] = (byte) (file[i] ^ key[i % key.length]);
		}
		assertArrayEquals(expected, java.nio.file.Files.readAllBytes(activity.getFileStreamPath("level.dat").toPath()));
		// Once the download is done, the _tmp file no longer exists.
		assertFalse(activity.getFileStreamPath("level.dat_tmp").exists());
	}

	@Test
	public void downloadErrorsWriteNoFile() throws Exception
	{
		FileDownloader missing = new FileDownloader();
		missing.init(base + "/missing", "missing.dat", new byte[] {1});
		missing.startDownload();
		waitFor(missing::isDone);
		assertTrue(missing.hasError());
		assertFalse(activity.getFileStreamPath("missing.dat").exists());

		FileDownloader aborted = new FileDownloader();
		aborted.init(base + "/file", "aborted.dat", null);
		// Aborting before startDownload means no request reaches the server and no file is
		// written. The fixed 200 ms wait gives any stray request time to show up.
		aborted.abort();
		aborted.startDownload();
		Thread.sleep(200);
		assertTrue(aborted.hasError());
		assertTrue(requests.isEmpty());
		assertFalse(activity.getFileStreamPath("aborted.dat").exists());

		// Aborted while the body is still coming: the abort stands and the file is not written.
		CountDownLatch aborting = new CountDownLatch(1);
		// Sends the first 1000 bytes and flushes them to the client, then blocks until the latch
		// opens, holding the download mid-body.
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file, 0, 1000);
			exchange.getResponseBody().flush();
			try {
				aborting.await();
			} catch (InterruptedException e) {
				throw new java.io.IOException(e);
			}
			exchange.getResponseBody().write(file, 1000, file.length - 1000);
			exchange.close();
		});
		FileDownloader slow = new FileDownloader();
		slow.init(base + "/slow", "slow.dat", null);
		slow.startDownload();
		// The _tmp file appearing shows the download is under way before abort is called.
		waitFor(() -> activity.getFileStreamPath("slow.dat_tmp").exists());
		slow.abort();
		// The latch opens only after abort, so the rest of the body arrives after the abort was
		// requested.
		aborting.countDown();
		waitFor(() -> !activity.getFileStreamPath("slow.dat_tmp").exists());
		assertTrue(slow.hasError());
		// An abort's error text is exactly "aborted", and the _tmp file is deleted rather than
		// becoming slow.dat.
		assertEquals("aborted", slow.getError());
		assertFalse(activity.getFileStreamPath("slow.dat").exists());
	}
}
