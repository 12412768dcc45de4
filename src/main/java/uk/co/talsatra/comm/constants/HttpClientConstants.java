/*
 * Loads HTTP client settings from the "http_client" resource bundle into public fields, and hands
 * out one shared instance through get(). Each field is filled by its own initializer, and these
 * run after the superclass constructor returns, so every lookup reads the bundle named there.
 */
package uk.co.talsatra.comm.constants;

import uk.co.talsatra.util.CustomResourceBundle;

public class HttpClientConstants extends CustomResourceBundle {
	public HttpClientConstants() {
		super("http_client");
	}
	
	private static HttpClientConstants instance = null;
	
	public static synchronized HttpClientConstants get() {
		// A new instance is built on the first call and whenever reloadProperties() on the current
		// one returns true. Callers of get() then see fresh values, but values they read earlier
		// keep their old contents.
		if (instance == null || instance.reloadProperties()) {
			instance = new HttpClientConstants();
		}
		return instance;
	}
	
	public String RETRY_BDB_PATH = getString("RETRY_BDB_PATH");
	public String RETRY_BDB_NAME = getString("RETRY_BDB_NAME");
	public int RETRY_BDB_SYNC_INTERVAL = getInteger("RETRY_BDB_SYNC_INTERVAL");
	public int SYNC_TYPE = getInteger("SYNC_TYPE");
	public int FAILED_MESSAGES_RETRY_INTERVAL = getInteger("FAILED_MESSAGE_RETRY_INTERVAL");
	public int MAX_RETRIES_FOR_FAILED_MESSAGES = getInteger("MAX_RETRIES_FOR_FAILED_MESSAGES");
	
	// Timeouts in milliseconds
	public final String TIMEOUT = getString("TIMEOUT");
	
	/* Max number of messages allowed in the queue until warning and error messages are triggered */
	public int QUEUE_WATCHER_WARN_LIMIT = getInteger("QUEUE_WATCHER_WARN_LIMIT", 1000);
	public int QUEUE_WATCHER_ERROR_LIMIT = getInteger("QUEUE_WATCHER_ERROR_LIMIT", 20000);
	
	/* Max number of concurrent connection allowed to one endpoint */
	public int MAX_CONNECTIONS_PER_ROUTE = getInteger("MAX_CONNECTIONS_PER_ROUTE", 2);
	public int MAX_TOTAL_CONNECTIONS = getInteger("MAX_TOTAL_CONNECTIONS", 10);
	/**
	 * The int from getInteger widens to long here because closeIdleConnections takes a long.
	 */
	public long IDLE_CONNECTION_TIMEOUT_SECS = getInteger("IDLE_CONNECTION_TIMEOUT_SECS", 60);
	
	/* Max number of concurrent connection allowed to one endpoint */
	public int MAX_CONNECTIONS_PER_ROUTE_FOR_SYNCHRONOUS_CLIENT = getInteger("MAX_CONNECTIONS_PER_ROUTE_FOR_SYNCHRONOUS_CLIENT", 2);
	public int MAX_TOTAL_CONNECTIONS_FOR_SYNCHRONOUS_CLIENT = getInteger("MAX_TOTAL_CONNECTIONS_FOR_SYNCHRONOUS_CLIENT", 75);
	public long IDLE_CONNECTION_TIMEOUT_SECS_FOR_SYNCHRONOUS_CLIENT = getInteger("IDLE_CONNECTION_TIMEOUT_SECS_FOR_SYNCHRONOUS_CLIENT", 60);
}
