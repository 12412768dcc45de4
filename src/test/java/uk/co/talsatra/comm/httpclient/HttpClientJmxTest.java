/*
 * Checks the JMX bean each HttpClient registers: its counters follow real sends, a limit set
 * through JMX reaches the client, and shutdown unregisters the bean, closes the retry store and
 * refuses new sends. Methods run in name order, so the test named "jmx..." runs before the one
 * named "shutdown...".
 */
package uk.co.talsatra.comm.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.talsatra.comm.httpclient.RecordingServer.PARAMETERS;
import static uk.co.talsatra.comm.httpclient.RecordingServer.waitFor;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shutdown closes the shared synchronous client, so the shutdown test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpClientJmxTest {
	private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	/**
	 * A rule, so each test gets its own server on a free port.
	 */
	@Rule
	public final RecordingServer server = new RecordingServer(0);
	private HttpClient client;
	
	/**
	 * Creates a client and finds the name its bean was registered under.
	 */
	private ObjectName newClientBean(boolean retry) throws Exception {
		// Bean names end in a varying suffix, so the new one is found as the difference between
		// the names before and after construction.
		ObjectName pattern = new ObjectName("uk.co.talsatra.comm:type=HttpClient-*");
		Set<ObjectName> before = mbeanServer.queryNames(pattern, null);
		// The fourth argument switches retry storage on or off.
		client = new HttpClient(server.url("/jmx"), 2, HttpClient.REQUEST_METHOD_GET, retry);
		Set<ObjectName> names = mbeanServer.queryNames(pattern, null);
		names.removeAll(before);
		return names.iterator().next();
	}
	
	@Test
	public void jmxAttributesAreLiveAndLimitsCanBeSet() throws Exception {
		ObjectName name = newClientBean(false);
		for (int i = 0; i < 3; i++) {
			client.sendRequest(PARAMETERS);
		}
		// A static send, which the bean reports under "SentRequestsSynchronous" with a "(Global)"
		// mark instead of in this client's counts.
		HttpClient.sendHttpRequest(server.url("/sync"), PARAMETERS);
		// Asynchronous sends finish on other threads, so wait for the count.
		waitFor(() -> client.getSentRequests() == 3);
		
		assertEquals(3L, mbeanServer.getAttribute(name, "TotalRquests"));
		assertEquals(3L, mbeanServer.getAttribute(name, "SentRequests"));
		assertEquals(0L, mbeanServer.getAttribute(name, "FailedRequests"));
		assertTrue((Float) mbeanServer.getAttribute(name, "SentTime") > 0);
		// Expects all three sends to fall within one second.
		assertEquals("3/sec", mbeanServer.getAttribute(name, "SentThroughput"));
		assertEquals("1 (Global)", mbeanServer.getAttribute(name, "SentRequestsSynchronous"));
		// Reported as "N/A" for a client without retry.
		assertEquals("N/A", mbeanServer.getAttribute(name, "RetryQueueSize"));
		
		mbeanServer.setAttribute(name, new Attribute("MaxConnectionsPerRoute", 7));
		assertEquals(7, client.getMaxConnectionsPerRoute());
	}
	
	@Test
	public void shutdownDrainsClosesAndRefuses() throws Exception {
		// With retry on, so that shutdown has a retry store to close.
		ObjectName name = newClientBean(true);
		client.sendRequest(PARAMETERS);
		client.shutdown();
		
		// Shutdown waited for the queued send before returning.
		assertEquals(1, client.getSentRequests());
		assertFalse(mbeanServer.isRegistered(name));
		try {
			// Counting on a closed database throws IllegalStateException, which proves it was
			// closed.
			HttpClient.getRetryManager().getRetryDB().countAll();
			fail("retry store still open");
		} catch (IllegalStateException expected) {
		}
		try {
			client.sendRequest(PARAMETERS);
			fail("sent after shutdown");
		} catch (IllegalStateException expected) {
		}
	}
}
