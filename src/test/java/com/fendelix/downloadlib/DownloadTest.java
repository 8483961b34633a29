/*
 * Runs the cache service against a local server thread that answers each connection with a reply
 * chosen by request path, optionally split into two writes with a pause. Fetches go through
 * requestData and wait for the item returned on the main looper. Other tests drive NBConnection,
 * NBConnectionManager and CacheDatabase directly. Storage statistics are faked so the cache
 * database on external storage has room.
 */
package com.fendelix.downloadlib;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.fendelix.wapedia.android.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** How the cache service reads replies: chunked, gzipped, faked content types, redirects, failures. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	final Map<String, byte[]> replies = new HashMap<String, byte[]>();
	/** Where a reply is cut in two, sent with a pause between. */
	final Map<String, Integer> pauses = new HashMap<String, Integer>();
	ServerSocket server;
	CacheService service;

	@Before
	public void startResponder() throws Exception {
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time. It reads the request head byte by byte up to the blank
		// line, takes the path from the request line and writes the reply registered for it. Once
		// the server is closed, accept fails and the loop ends.
		Thread responder = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					InputStream in = client.getInputStream();
					StringBuilder head = new StringBuilder();
					while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
					String path = head.toString().split(" ")[1];
					byte[] reply = replies.get(path);
					// A path with no pause entry gets its whole reply in one write. A path with no
					// reply at all throws here, the exception is caught, and the client is closed
					// without an answer.
					int pause = pauses.getOrDefault(path, reply.length);
					client.getOutputStream().write(reply, 0, pause);
					if (pause < reply.length) {
						client.getOutputStream().flush();
						Thread.sleep(300);
						client.getOutputStream().write(reply, pause, reply.length - pause);
					}
				} catch (Exception e) {
					// closed
				}
			}
		});
		responder.setDaemon(true);
		responder.start();
		// 2^30 fits in an int, so external storage reports 2^30 blocks in total, free and
		// available.
		long blocks = 1L << 30;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks, (int) blocks, (int) blocks);
		CacheConfig config = new CacheConfig();
		config.setDatabaseDirectory(Environment.getExternalStorageDirectory().getPath() + "/cachetest/");
		service = Robolectric.setupService(CacheService.class);
		service.init(config);
	}

	@After
	public void stop() throws Exception {
		server.close();
		service.quit();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	/**
	 * Fails the test if no item comes back within 10 seconds.
	 */
	private ResourceItem fetch(DataRequest request) {
		final ResourceItem[] result = new ResourceItem[1];
		request.setReturnMessage(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				result[0] = (ResourceItem) msg.obj;
			}
		}.obtainMessage());
		service.requestData(request);
		assertTrue(Host.waitFor(() -> result[0] != null, 10000));
		return result[0];
	}

	/**
	 * Each header must end with CRLF. Connection: close is appended, so the end of the body is
	 * marked by the connection closing.
	 */
	private static byte[] reply(String headers, byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("HTTP/1.1 200 OK\r\n" + headers + "Connection: close\r\n\r\n").getBytes());
		out.write(body);
		return out.toByteArray();
	}

	@Test
	public void bodiesAreReadChunkedGzippedAndWithTheRealContentType() throws Exception {
		// The chunk sizes are hex: 7 bytes "Hello, " and 5 bytes "world", ended by the zero-size
		// chunk, which gives "Hello, world".
		replies.put("/chunked", reply("Content-Type: text/plain\r\nTransfer-Encoding: chunked\r\n", "7\r\nHello, \r\n5\r\nworld\r\n0\r\n\r\n".getBytes()));
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write("packed text".getBytes());
		gzip.close();
		replies.put("/gzip", reply("Content-Type: text/plain\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size() + "\r\n", zipped.toByteArray()));
		// The body starts with a content type and a NUL byte; the type before the NUL is expected
		// to replace the octet-stream header, with the rest taken as content.
		byte[] faked = "text/x-real\0the real content".getBytes();
		replies.put("/faked", reply("Content-Type: application/octet-stream\r\nContent-Length: " + faked.length + "\r\n", faked));

		assertEquals("Hello, world", fetch(new DataRequest(url("/chunked"))).getContentString());
		assertEquals("packed text", fetch(new DataRequest(url("/gzip"))).getContentString());
		ResourceItem real = fetch(new DataRequest(url("/faked")));
		assertEquals("text/x-real", real.getContentType());
		assertEquals("the real content", real.getContentString());

		// Header names in lower case must be recognised as well.
		replies.put("/lowercase", reply("content-type: text/plain\r\ntransfer-encoding: chunked\r\n", "5\r\nlower\r\n0\r\n\r\n".getBytes()));
		assertEquals("lower", fetch(new DataRequest(url("/lowercase"))).getContentString());
		byte[] split = reply("Content-Type: text/plain\r\nTransfer-Encoding: chunked\r\n", "4\r\nnext\r\n0\r\n\r\n".getBytes());
		replies.put("/split", split);
		// The cut falls right after the CR that ends the chunk size "4", so the first write ends
		// with "4\r" and the LF arrives 300 ms later.
		pauses.put("/split", split.length - "\nnext\r\n0\r\n\r\n".length());
		assertEquals("the LF after the CR comes with the next read", "next", fetch(new DataRequest(url("/split"))).getContentString());
	}

	/**
	 * Polls finishConnect for up to 5 seconds; an IOException counts as not connected yet.
	 */
	private static boolean finishesConnecting(NBConnection connection) {
		return Host.waitFor(() -> {
			try {
				return connection.getSocketChannel().finishConnect();
			} catch (java.io.IOException e) {
				return false;
			}
		}, 5000);
	}

	@Test
	public void aConnectedConnectionConnectsAgainToAnotherAddress() throws Exception {
		ServerSocket other = new ServerSocket(server.getLocalPort(), 10, InetAddress.getByName("127.0.0.2"));
		NBConnection connection = new NBConnection(Selector.open(), new CacheConfig());
		connection.init();
		connection.connect("127.0.0.1", "localhost", server.getLocalPort(), "/");
		assertTrue(finishesConnecting(connection));
		// as the pool hands the connection on: init, then a request to another address
		connection.init();
		connection.connect("127.0.0.2", "localhost", server.getLocalPort(), "/");
		// After re-init, connecting to a different address is expected to start connecting again
		// without an error.
		assertEquals(NBConnection.ERROR_NONE, connection.getError());
		assertEquals(NBConnection.STATE_CONNECTING, connection.getState());
		connection.closeConnection();
		other.close();
	}

	@Test
	public void anIdleConnectionIsDroppedWhenItsPeerClosesAfterSendingStrayBytes() throws Exception {
		ServerSocket peer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		NBConnectionManager manager = new NBConnectionManager(new CacheConfig());
		NBConnection connection = manager.borrowConnection("127.0.0.1", peer.getLocalPort());
		connection.connect("127.0.0.1", "localhost", peer.getLocalPort(), "/");
		Socket accepted = peer.accept();
		assertTrue(finishesConnecting(connection));
		// Marks the connection as a finished keep-alive connection before returning it, so it
		// stays in the manager as an idle connection.
		connection.setState(NBConnection.STATE_FINISHED_KEEPALIVE);
		manager.returnConnection(connection);

		// The peer first sends stray bytes and later closes; check runs after each step, and by
		// the end the connection must be closed.
		accepted.getOutputStream().write("\r\n\r\n".getBytes());
		Thread.sleep(200);
		manager.check();
		accepted.close();
		Thread.sleep(200);
		manager.check();
		assertFalse(connection.isConnected());
		peer.close();
	}

	@Test
	public void aFailedWriteReleasesTheCacheDatabaseAndRecreatingTheTablesEmptiesIt() throws Exception {
		String directory = Environment.getExternalStorageDirectory().getPath() + "/tablestest/";
		CacheDatabase db = new CacheDatabase(directory);
		db.open(false);
		// An item without a URL must be refused, and the refusal must not leave the database
		// locked.
		assertFalse("an item without a url", db.addBinaryItem(new ResourceItem()));
		assertFalse(db.isLocked());
		ResourceItem item = new ResourceItem();
		item.setUrl(new CacheURL(url("/kept")));
		item.setContent("kept");
		item.setContentType("text/plain");
		assertTrue(db.addBinaryItem(item));

		// Opens the same file through a separate connection and rebuilds its tables; afterwards
		// the item stored through db can no longer be found.
		SQLiteDatabase tables = SQLiteDatabase.openDatabase(directory + CacheDatabaseOpenHelper.DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		new CacheDatabaseOpenHelper().recreateTables(tables);
		tables.close();
		assertNull(db.getBinaryItemByUrl(new CacheURL(url("/kept"))));
		db.close();
	}

	@Test
	public void aRedirectIsHandedOnToTheCaller() throws Exception {
		replies.put("/moved", ("HTTP/1.1 301 Moved\r\nLocation: " + url("/target") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
		assertEquals(url("/target"), fetch(new DataRequest(url("/moved"))).getRedirect());
	}

	@Test
	public void aFailedDownloadGivesTheExpiredCachedCopyOrAnError() throws Exception {
		// With the server closed, every download fails.
		server.close();
		ResourceItem expired = new ResourceItem();
		expired.setUrl(new CacheURL(url("/gone")));
		expired.setContent("yesterday's copy");
		expired.setContentType("text/plain");
		// A lifetime of -60 stores the copy as already expired.
		expired.setCacheLifetime(-60);
		service.cacheResourceItem(expired);
		// read through a connection of its own, so the service's database is only used by its thread
		String file = Environment.getExternalStorageDirectory().getPath() + "/cachetest/" + CacheDatabaseOpenHelper.DATABASE_NAME;
		// Polls until the urlcache table has a row, so the copy is saved before the fetch. Opening
		// the file can fail while the service is writing, and that counts as not saved yet.
		assertTrue(Host.waitFor(() -> {
			try (SQLiteDatabase saved = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY)) {
				return DatabaseUtils.queryNumEntries(saved, "urlcache") > 0;
			} catch (RuntimeException e) {
				return false;
			}
		}, 10000));

		DataRequest again = new DataRequest(url("/gone"));
		// With no retries the failure shows at once. The expired copy is expected in place of an
		// error, while a URL that was never cached gives ERROR_CONNECTION.
		again.setMaxRetries(0);
		ResourceItem copy = fetch(again);
		assertFalse(copy.hasError());
		assertEquals("yesterday's copy", copy.getContentString());

		DataRequest never = new DataRequest(url("/never"));
		never.setMaxRetries(0);
		assertEquals(NBConnection.ERROR_CONNECTION, fetch(never).getErrorCode());
	}
}
