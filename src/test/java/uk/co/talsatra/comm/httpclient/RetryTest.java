/*
 * Checks retry storage end to end: a failed POST stays stored until a server appears on its port,
 * retry can be switched off, a request's own handler is used, and a RetryManager keeps records
 * across reopening and drops one after maxRetries failures.
 */
package uk.co.talsatra.comm.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.talsatra.comm.httpclient.RecordingServer.ENCODED;
import static uk.co.talsatra.comm.httpclient.RecordingServer.PARAMETERS;
import static uk.co.talsatra.comm.httpclient.RecordingServer.pairs;
import static uk.co.talsatra.comm.httpclient.RecordingServer.waitFor;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talsatra.comm.constants.HttpClientConstants;
import uk.co.talsatra.session.retry.RetryManager;

public class RetryTest {
	private static final String REOPENED_STORE = "target/test_retry_reopen";
	/**
	 * Static, so the handler lambda can record what it was called with.
	 */
	private static final List<HttpRequest> handled = new CopyOnWriteArrayList<HttpRequest>();
	
	@BeforeClass
	public static void emptyStores() {
		// Deletes the files in both store folders so that counts start at zero.
		for (String path : new String[] {HttpClientConstants.get().RETRY_BDB_PATH, REOPENED_STORE}) {
			File[] files = new File(path).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
	}
	
	private static long stored() {
		// No retry manager yet counts as nothing stored.
		return HttpClient.getRetryManager() == null ? 0 : HttpClient.getRetryManager().getRetryDB().countAll();
	}
	
	private static int freePort() throws Exception {
		// The port is released on return, so sends to it fail until a server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	@Test
	public void failedPostIsDeliveredOnceTheServerIsUp() throws Exception {
		int port = freePort();
		// The three-argument constructor keeps failed sends, as the stored count of 1 shows.
		HttpClient client = new HttpClient("http://127.0.0.1:" + port + "/retry", 1, HttpClient.REQUEST_METHOD_POST);
		client.sendRequest(PARAMETERS);
		waitFor(() -> client.getFailedRequests() == 1);
		assertEquals(1, stored());
		
		// Binds the same port, so the next retry round delivers and deletes the record.
		RecordingServer server = new RecordingServer(port);
		try {
			waitFor(() -> stored() == 0);
			assertEquals(1, server.requests.size());
			String[] received = server.requests.get(0);
			assertEquals(Arrays.asList("POST", "/retry"), Arrays.asList(received[0], received[1]));
			assertEquals(ENCODED, pairs(received[3]));
		} finally {
			server.stop();
		}
	}
	
	@Test
	public void retryOffStoresNothingAndOwnHandlerIsCalled() throws Exception {
		String down = "http://127.0.0.1:" + freePort() + "/down";
		// Retry off: the failure is counted but nothing is stored.
		HttpClient client = new HttpClient(down, 1, HttpClient.REQUEST_METHOD_GET, false);
		client.sendRequest(PARAMETERS);
		waitFor(() -> client.getFailedRequests() == 1);
		assertEquals(0, stored());
		
		// A failed send returns null and is stored with this handler, which adds the request and
		// returns true, so the next round deletes it.
		assertNull(HttpClient.sendHttpRequest(down, PARAMETERS, HttpClient.REQUEST_METHOD_GET, true, request -> handled.add(request)));
		waitFor(() -> stored() == 0);
		assertEquals(1, handled.size());
		assertEquals(down, handled.get(0).getUrl());
	}
	
	@Test
	public void storeKeepsRecordsAcrossReopenAndDropsThemAfterMaxRetries() throws Exception {
		List<String> tried = new CopyOnWriteArrayList<String>();
		// An hour's interval means no round runs before the stop; syncType 2 is WRITE_NO_SYNC with
		// a flush every second.
		RetryManager<String> first = new RetryManager<String>(REOPENED_STORE, "test", 3600, 2, 2, 1, record -> tried.add(record));
		first.addRecord("kept");
		first.stopRetryThread();
		first.shutdown();
		
		// The handler returns false, so with maxRetries 2 the record fails twice and is then
		// dropped; syncType 1 is NO_SYNC.
		RetryManager<String> reopened = new RetryManager<String>(REOPENED_STORE, "test", 1, 2, 1, 1, record -> !tried.add(record));
		waitFor(() -> reopened.getRetryDB().countAll() == 0);
		// Two calls show that the reopened store kept the record.
		assertEquals(Arrays.asList("kept", "kept"), tried);
		reopened.stopRetryThread();
		reopened.shutdown();
	}
}
