/*
 * Runs an in-process HTTP server for the tests, keeping every request so that a test can check its
 * method, path, query, body and content type. It also holds the shared test parameters with their
 * expected encoding, and helpers to compare queries as sets and to poll for a condition.
 */
package uk.co.talsatra.comm.httpclient;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

/**
 * A server on 127.0.0.1 that records each request as {method, path, raw query, body, content
 * type} and answers "ok", with status 500 under /error. As a @Rule it is stopped after each test.
 */
public class RecordingServer extends ExternalResource {
	/** Two parameters, one of which needs URL-encoding, and the pairs they are sent as. */
	public static final HashMap<String, Parameter> PARAMETERS = new HashMap<String, Parameter>();
	/**
	 * A set, since HashMap order makes the pair order vary; spaces become "+", and "&" and "=" are
	 * percent-encoded.
	 */
	public static final Set<String> ENCODED = pairs("to=123&text=a+b%26c%3Dd");
	static {
		PARAMETERS.put("to", new Parameter("123"));
		PARAMETERS.put("text", new Parameter("a b&c=d"));
	}
	
	/**
	 * The server thread adds while the test thread reads, hence a copy-on-write list.
	 */
	public final List<String[]> requests = new CopyOnWriteArrayList<String[]>();
	private final HttpServer server;
	
	public RecordingServer(int port) {
		try {
			// Port 0 binds any free port; backlog 0 takes the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// One context on "/" receives every path.
		server.createContext("/", exchange -> {
			// Lines are joined with "\n", so a final line break is dropped.
			String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).lines().collect(Collectors.joining("\n"));
			String path = exchange.getRequestURI().getPath();
			requests.add(new String[] {exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders().getFirst("Content-Type")});
			// Length 2 matches the two bytes of "ok".
			exchange.sendResponseHeaders(path.startsWith("/error") ? 500 : 200, 2);
			exchange.getResponseBody().write("ok".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
	}
	
	public String url(String path) {
		// Uses the port actually bound, which matters when 0 was asked for.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	public void stop() {
		server.stop(0);
	}
	
	@Override
	protected void after() {
		stop();
	}
	
	/**
	 * Splitting an empty query gives a set holding one empty string.
	 */
	public static Set<String> pairs(String query) {
		return new HashSet<String>(Arrays.asList(query.split("&")));
	}
	
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails with "timed out" after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
