/*
 * Checks that removing one request group from the cache service's waiting queue leaves the
 * requests of other groups in place. Three requests for the same local URL are queued, and the
 * server reads one request but holds its answer until group 5 has been removed. The test then
 * expects answers for "downloading" and "other group", but none for "same group".
 */
package com.fendelix.downloadlib;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import com.fendelix.wapedia.android.Host;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

	@Test
	public void removingAGroupFromTheWaitingQueueKeepsTheOtherGroups() throws Exception {
		// a server that answers only when told, so the later requests for its url wait
		ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/slow";

		CacheService service = Robolectric.setupService(CacheService.class);
		service.init(new CacheConfig());
		final List<String> answered = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				answered.add(((ResourceItem) msg.obj).getName());
			}
		};
		// Each entry is a name, a group and a priority. The first and third entries share group 5,
		// and the first is expected to be answered even though its group is removed.
		String[][] requests = {{"downloading", "5", "10"}, {"other group", "7", "1"}, {"same group", "5", "1"}};
		for (String[] r : requests) {
			DataRequest request = new DataRequest(url);
			request.setName(r[0]);
			request.setGroup(Integer.parseInt(r[1]));
			request.setPriority(Integer.parseInt(r[2]));
			request.setReturnMessage(handler.obtainMessage());
			service.requestData(request);
		}
		Socket client = server.accept();
		InputStream in = client.getInputStream();
		// Reading up to the first newline waits until one request line has arrived, so a download
		// is under way before the queue is changed.
		while (in.read() != '\n') {
			// the request line has come
		}
		// Gives the service's own thread time to act on the queued requests before the removal.
		Thread.sleep(200);

		service.delRequestClassFromWaitingQueue(5);

		OutputStream out = client.getOutputStream();
		out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes());
		out.flush();
		// Waits up to 5 seconds for at least two answers.
		assertTrue(Host.waitFor(() -> answered.size() >= 2, 5000));
		// The condition is never true, so this just waits half a second, giving a wrongly
		// delivered third answer time to arrive before the checks.
		Host.waitFor(() -> false, 500);
		client.close();
		server.close();
		service.quit();
		assertTrue(answered.contains("downloading"));
		assertTrue(answered.contains("other group"));
		assertFalse(answered.contains("same group"));
	}
}
