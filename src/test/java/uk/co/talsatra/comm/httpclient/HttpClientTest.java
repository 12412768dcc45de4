/*
 * Checks against a RecordingServer how synchronous GET and POST carry their parameters, that
 * asynchronous sends are counted and reach per-call URLs, and how error status, an unknown method
 * and an empty URL are reported.
 */
package uk.co.talsatra.comm.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.talsatra.comm.httpclient.RecordingServer.ENCODED;
import static uk.co.talsatra.comm.httpclient.RecordingServer.PARAMETERS;
import static uk.co.talsatra.comm.httpclient.RecordingServer.pairs;
import static uk.co.talsatra.comm.httpclient.RecordingServer.waitFor;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

public class HttpClientTest {
	@Rule
	public final RecordingServer server = new RecordingServer(0);
	
	@Test
	public void synchronousGetAndPost() throws Exception {
		Response get = HttpClient.sendHttpRequest(server.url("/get"), PARAMETERS);
		assertEquals(200, get.getStatusCode());
		assertEquals("ok", get.getResponseBody());
		assertEquals(200, HttpClient.sendHttpRequest(server.url("/post"), PARAMETERS, HttpClient.REQUEST_METHOD_POST).getStatusCode());
		
		String[] received = server.requests.get(0);
		// Each record is {method, path, raw query, body, content type}; a GET carries the pairs in
		// the query with an empty body.
		assertEquals(Arrays.asList("GET", "/get", ""), Arrays.asList(received[0], received[1], received[3]));
		assertEquals(ENCODED, pairs(received[2]));
		received = server.requests.get(1);
		// A POST has no query; its pairs go in a form-encoded body.
		assertEquals(Arrays.asList("POST", "/post", null), Arrays.asList(received[0], received[1], received[2]));
		assertTrue(received[4], received[4].startsWith("application/x-www-form-urlencoded"));
		assertEquals(ENCODED, pairs(received[3]));
	}
	
	@Test
	public void asynchronousSendsAreCountedAndReceived() throws Exception {
		HttpClient client = new HttpClient(server.url("/async"), 2, HttpClient.REQUEST_METHOD_POST);
		client.sendRequest(PARAMETERS);
		// This URL replaces the client's for this send only.
		client.sendRequest(server.url("/other"), PARAMETERS);
		// Both sends end on other threads, so wait before reading the counts.
		waitFor(() -> client.getSentRequests() == 2);
		assertEquals(2, client.getTotalRquests());
		assertEquals(0, client.getFailedRequests());
		
		HashSet<String> paths = new HashSet<String>();
		for (String[] received : server.requests) {
			assertEquals("POST", received[0]);
			assertEquals(ENCODED, pairs(received[3]));
			paths.add(received[1]);
		}
		assertEquals(new HashSet<String>(Arrays.asList("/async", "/other")), paths);
	}
	
	@Test
	public void errorStatusBadMethodAndEmptyUrl() throws Exception {
		assertEquals(500, HttpClient.sendHttpRequest(server.url("/error"), PARAMETERS).getStatusCode());
		// Method 3 is not one the client sends, and gives null.
		assertNull(HttpClient.sendHttpRequest(server.url("/get"), PARAMETERS, 3));
		// An empty and a null URL both throw IllegalArgumentException instead of returning null.
		for (String url : new String[] {"", null}) {
			try {
				HttpClient.sendHttpRequest(url, PARAMETERS);
				fail("sent to " + url);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
