/*
 * Sends HTTP GET or POST requests in one of two ways: asynchronously, through a fixed thread pool
 * and connection pool owned by each instance, or synchronously, through static methods that share
 * one pooled client built at class load. Both paths end in the private sendHttpRequest, which
 * builds the request, executes it and reads the body into a Response. On any failure it aborts the
 * request and, when retry is on, hands an HttpRequest record to the static RetryManager shared by
 * every instance. Instance and static counters are exposed over JMX through HttpClientMBean.
 */
package uk.co.talsatra.comm.httpclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.pool.PoolStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.constants.HttpClientConstants;
import uk.co.talsatra.session.retry.RetryHandlerInterface;
import uk.co.talsatra.session.retry.RetryManager;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.ThroughputCalculator;
import uk.co.talsatra.util.TimeCalculator;
import uk.co.talsatra.util.queue.QueueWatcher;

/**
 * Each instance is registered with JMX under its own numbered name, while the "(Global)"
 * attributes report static values that read the same from every instance.
 */
public class HttpClient implements HttpClientMBean {
	private static Logger log = LoggerFactory.getLogger(HttpClient.class);
	
	public static final int REQUEST_METHOD_GET = 1;
	public static final int REQUEST_METHOD_POST = 2;
	
	private String url;
	private final int requestMethod;
	private ThreadPoolExecutor threadPoolExecuter;
	/**
	 * Static and shared by all instances: initRetryManager creates it once, and shutdown() on
	 * whichever instance is stopped shuts it down.
	 */
	public static RetryManager<HttpRequest> retryManager;
	/**
	 * Volatile so that sendRequest, running on caller threads, sees the flag set by shutdown()
	 * without taking its lock.
	 */
	private volatile boolean isShutdown = false;

	// Connection properties
	private final DefaultHttpClient client;
	
	private QueueWatcher queueWatcher;
	
	// Synchronous client
	private static DefaultHttpClient synchronousClient;
	
	private String objectName;
	
	private static AtomicLong totalRquestsSynchronous = new AtomicLong();
	private static AtomicLong sentRequestsSynchronous = new AtomicLong();
	private static AtomicLong failedRequestsSynchronous = new AtomicLong();
	private static TimeCalculator sentTimeSynchronous = new TimeCalculator();
	private static ThroughputCalculator sentThroughputSynchronous = new ThroughputCalculator();
	
	/**
	 * totalRquests counts started tasks, while sentRequests and failedRequests count non-null and
	 * null responses, so a task that throws adds only to the total.
	 */
	private AtomicLong totalRquests = new AtomicLong();
	private AtomicLong sentRequests = new AtomicLong();
	private AtomicLong failedRequests = new AtomicLong();
	private TimeCalculator sentTime = new TimeCalculator();
	private ThroughputCalculator sentThroughput = new ThroughputCalculator();
	
	// JMX
	private static AtomicInteger clientNumber = new AtomicInteger();
	
	/**
	 * Decides whether this instance's pooled requests are queued for retry; the static synchronous
	 * methods take their own flag instead.
	 */
	private final boolean retryFailedMessages;
	
	/**
	 * Task queued by sendRequest, carrying the URL, parameters and optional retry handler. When it
	 * runs it uses the enclosing instance's client, request method, retry flag and counters.
	 */
	private class AsynchronousHttpClient implements Runnable {
		private HashMap<String, Parameter> parameters;
		private String url;
		private RetryHandlerInterface<HttpRequest> retryHandler;
		
		public AsynchronousHttpClient(String url, HashMap<String, Parameter> parameters, RetryHandlerInterface<HttpRequest> retryHandler) {
			this.url = url;
			this.parameters = parameters;
			this.retryHandler = retryHandler;
		}
		
		@Override
		public void run() {
			totalRquests.incrementAndGet();
			sentTime.startCounter();
			try {
				// The queue size is checked only when isTimeToLog() returns true, not on every
				// request.
				if (queueWatcher.isTimeToLog()) {
					queueWatcher.check(threadPoolExecuter.getQueue().size());
				}
				
				Response response = sendHttpRequest(getClient(), url, parameters, requestMethod, retryFailedMessages, retryHandler);
				
				sentThroughput.incrementThroughputPerSec();
				
				if (response != null) {
					sentRequests.incrementAndGet();
				} else {
					failedRequests.incrementAndGet();
				}
			} catch (Exception e) {
				// Exceptions such as the IllegalArgumentException for an empty URL are logged and
				// swallowed here, so neither sentRequests nor failedRequests grows for them.
				log.error(e.toString(), e);
			} finally {
				// This sits in finally so the timer started above is stopped even when sending
				// threw.
				sentTime.stopCounter();
			}
		}
	}
	
	static {
		// Builds the shared synchronous client once at class load, with its own pool limits
		// (defaults of 2 per route and 75 in total) kept separate from each instance's pool.
		PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
		cm.setDefaultMaxPerRoute(HttpClientConstants.get().MAX_CONNECTIONS_PER_ROUTE_FOR_SYNCHRONOUS_CLIENT);
		cm.setMaxTotal(HttpClientConstants.get().MAX_TOTAL_CONNECTIONS_FOR_SYNCHRONOUS_CLIENT);
		cm.closeIdleConnections(HttpClientConstants.get().IDLE_CONNECTION_TIMEOUT_SECS_FOR_SYNCHRONOUS_CLIENT, TimeUnit.SECONDS);
		synchronousClient = new DefaultHttpClient(cm);
		// TIMEOUT is a String, so new Integer parses it. The same value sets both the read and the
		// connect timeout, and a non-numeric value throws NumberFormatException during class
		// initialisation.
		synchronousClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(HttpClientConstants.get().TIMEOUT));
		synchronousClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(HttpClientConstants.get().TIMEOUT));
	}
	
	/**
	 * <p>Instantiate a new HTTP Client with specified url, thread pool size and request method. This constructor also does basic
	 * initialisation of retry manager, and its timeout threshold with the server is set to be a certain amount specified in
	 * properties file. The retry mechanism is enabled.</p>
	 * 
	 * @param url URL for the HTTP server
	 * @param threadPoolSize The maximum number of HTTP requests asynchronously which can be sent concurrently
	 * @param requestMethod REQUEST_METHOD_GET or REQUEST_METHOD_POST
	 */
	public HttpClient(String url, int threadPoolSize, int requestMethod) {
		this(url, threadPoolSize, requestMethod, true);
	}
	
	/**
	 * The pool is fixed at threadPoolSize threads with an unbounded queue, so excess requests wait
	 * in the queue instead of being rejected for lack of capacity. A threadPoolSize below 1 makes
	 * ThreadPoolExecutor throw IllegalArgumentException.
	 */
	public HttpClient(String url, int threadPoolSize, int requestMethod, boolean retryFailedRequests) {
		// With retry off the shared manager is not created here, but a later synchronous call that
		// asks for retry can still create it.
		if (retryFailedRequests) {
			initRetryManager();
		}
		
		this.url = url;
		this.requestMethod = requestMethod;
		retryFailedMessages = retryFailedRequests;
		this.queueWatcher = new QueueWatcher(log, "Too many messages queued in HTTP client threadpool: {}", HttpClientConstants.get().QUEUE_WATCHER_WARN_LIMIT, HttpClientConstants.get().QUEUE_WATCHER_ERROR_LIMIT);
		
		// Create the HTTP client
		PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
		// Per-instance connection limits default to 2 per route and 10 in total, so pool threads
		// beyond that wait for a free connection.
		cm.setDefaultMaxPerRoute(HttpClientConstants.get().MAX_CONNECTIONS_PER_ROUTE);
		cm.setMaxTotal(HttpClientConstants.get().MAX_TOTAL_CONNECTIONS);
		cm.closeIdleConnections(HttpClientConstants.get().IDLE_CONNECTION_TIMEOUT_SECS, TimeUnit.SECONDS);
		client = new DefaultHttpClient(cm);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(HttpClientConstants.get().TIMEOUT));
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(HttpClientConstants.get().TIMEOUT));
		
		// Create threadpool
		this.threadPoolExecuter = new ThreadPoolExecutor(
									threadPoolSize,
									threadPoolSize,
									60,
									TimeUnit.SECONDS,
									new LinkedBlockingQueue<Runnable>(),
									new DefaultThreadFactory("HttpClientThreadPool"));
		
		// clientNumber is static, so names run HttpClient-1, HttpClient-2 and so on across all
		// instances; shutdown() unregisters this exact name.
		this.objectName = "uk.co.talsatra.comm:type=HttpClient-" + clientNumber.incrementAndGet();
		SystemUtil.registerJmxBean(objectName, this);
	}
	
	/**
	 * Synchronized and static, so concurrent constructors and failing requests create at most one
	 * RetryManager; later calls find it set and do nothing.
	 */
	private synchronized static void initRetryManager() {
		if (retryManager == null) {
			retryManager = new HttpRetryManager(
					HttpClientConstants.get().RETRY_BDB_PATH,
					HttpClientConstants.get().RETRY_BDB_NAME,
					HttpClientConstants.get().FAILED_MESSAGES_RETRY_INTERVAL,
					HttpClientConstants.get().MAX_RETRIES_FOR_FAILED_MESSAGES,
					HttpClientConstants.get().SYNC_TYPE,
					HttpClientConstants.get().RETRY_BDB_SYNC_INTERVAL,
					new HttpRetryHandler());
		}
	}
	
	public void sendRequest(HashMap<String, Parameter> parameters) throws Exception {
		sendRequest(url, parameters);
	}
	
	public void sendRequest(String url, HashMap<String, Parameter> parameters) throws Exception {
		sendRequest(url, parameters, null);
	}
	
	/**
	 * Returns as soon as the task is queued, without waiting for or reporting the outcome.
	 */
	public void sendRequest(String url, HashMap<String, Parameter> parameters, RetryHandlerInterface<HttpRequest> retryHandler) throws Exception {
		if (!isShutdown) {
			// Hand the request over to the thread pool
			AsynchronousHttpClient asyncSender = new AsynchronousHttpClient(url, parameters, retryHandler);
			threadPoolExecuter.execute(asyncSender);
		} else {
			throw new IllegalStateException("Shutdown process has been initiated");
		}
	}
	
	/**
	 * Returns status and body for any completed exchange, including error statuses such as 500.
	 * Returns null when the method code is unknown or the exchange throws.
	 */
	private static Response sendHttpRequest(DefaultHttpClient client, String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages, RetryHandlerInterface<HttpRequest> retryHandler) throws Exception {
		if (url != null && !url.equals("")) {
			HttpUriRequest req = null;
			String logStr = "";
			
			// The record holds the URL, parameters, handler and method, which the retry manager
			// needs to resend later.
			HttpRequest request = new HttpRequest(url, parameters);
			request.setRetryHandler(retryHandler);
			request.setRequestMethod(requestMethod);
			
			if (requestMethod == REQUEST_METHOD_GET) {
				// Create GET request
				logStr = "GET";
				// GET carries the parameters in the URL built by HttpRequest, while POST sends
				// them as a form-encoded body to the bare url.
				req = new HttpGet(request.getRawUrl());
				
			} else if (requestMethod == REQUEST_METHOD_POST) {
				// Create POST request
				logStr = "POST";
				HttpPost postRequest = new HttpPost(url);
				StringEntity params = new StringEntity(request.getQueryString(), ContentType.APPLICATION_FORM_URLENCODED);
				postRequest.setEntity(params);
				req = postRequest;
			} else {
				// Invalid request method. Request won't be sent.
				return null;
			}
			
			// Execute request
			try{
				// The body is read inside this try, so an IO error while reading it counts as a
				// failed request and is queued for retry just like a connect or timeout error.
				HttpResponse response = client.execute(req);
				
				// Log
				log.info("HTTP-SENT|{}|{}|{}",
							new Object[]{
									logStr,
									response.getStatusLine().getStatusCode(),
									parameters});
				
				log.trace("HTTP-SENT|{}|{}", logStr, request.getRawUrl());
				return new Response(response.getStatusLine().getStatusCode(), getResponseBody(response));
			} catch (Throwable e){
				log.warn("HTTP-FAILED|{}|{}|{}",
						new Object[]{
								e.toString(),
								url,
								parameters});
				
				// Frees the connection the failed request held. req is always set at this point
				// because every other branch returned above.
				req.abort();
				if (retryFailedMessages) {
					// Covers a synchronous call that asks for retry when no instance has created
					// the manager.
					if(retryManager == null) {
						initRetryManager();
					}
					
					retryManager.addRecord(request);
				}
				
				return null;
			}
		} else {
			throw new IllegalArgumentException("Value of URL cannot be NULL or empty: " + url);
		}
	}
	
	/**
	 * Blocks the caller and uses the static client and static counters. Unlike the pooled path,
	 * exceptions such as IllegalArgumentException for an empty URL reach the caller, while finally
	 * still stops the timer.
	 */
	public static Response sendHttpRequest(String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages, RetryHandlerInterface<HttpRequest> retryHandler) throws Exception {
		totalRquestsSynchronous.incrementAndGet();
		sentTimeSynchronous.startCounter();
		try {
			Response response = sendHttpRequest(synchronousClient, url, parameters, requestMethod, retryFailedMessages, retryHandler);
			
			sentThroughputSynchronous.incrementThroughputPerSec();
			
			if (response != null) {
				sentRequestsSynchronous.incrementAndGet();
			} else {
				failedRequestsSynchronous.incrementAndGet();
			}
			
			return response;
		} finally {
			sentTimeSynchronous.stopCounter();
		}
	}
	
	/**
	 * <p>Send a synchronous HTTP GET request with the specified URL and parameters</p>
	 */
	public static Response sendHttpRequest(String url, HashMap<String, Parameter> parameters) throws Exception {
		return sendHttpRequest(url, parameters, REQUEST_METHOD_GET, true, null);
	}
	
	/**
	 * <p>Send a synchronous HTTP GET request with the specified URL and parameters</p>
	 */
	public static Response sendHttpRequest(String url, HashMap<String, Parameter> parameters, boolean retryFailedRequests) throws Exception {
		return sendHttpRequest(url, parameters, REQUEST_METHOD_GET, retryFailedRequests, null);
	}
	
	public static Response sendHttpRequest(String url, HashMap<String, Parameter> parameters, int requestMethod) throws Exception  {
		return sendHttpRequest(url, parameters, requestMethod, true, null);
	}
	
	public static Response sendHttpRequest(String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages) throws Exception  {
		return sendHttpRequest(url, parameters, requestMethod, retryFailedMessages, null);
	}
	
	protected final DefaultHttpClient getClient() {
		return client;
	}
	
	/**
	 * Sets the flag first so no new tasks are accepted during teardown. Because retryManager and
	 * synchronousClient are static, stopping any one instance stops retries and closes the
	 * synchronous client for all instances.
	 */
	public synchronized void shutdown() {
		isShutdown = true;
		if (retryManager != null || threadPoolExecuter != null) {
			log.info("Shutting down HTTP client for: " + url);
		}
		if (retryManager != null) {
			retryManager.stopRetryThread();
		}
		
		if (threadPoolExecuter != null) {
			ThreadUtil.stopThreadPool(threadPoolExecuter);
		}
		
		if (retryManager != null) {
			retryManager.shutdown();
		}
		
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
		
		if (synchronousClient != null) {
			synchronousClient.getConnectionManager().shutdown();
			// Set to null so that a second shutdown() skips it.
			synchronousClient = null;
		}
		
		if (retryManager != null || threadPoolExecuter != null) {
			log.info("Shut down complete for HTTP client: " + url);
		}
		
		SystemUtil.unregisterJmxBean(objectName);
	}
	
	/**
	 * Joins the body's lines with \n, so line endings are normalised and a trailing newline is
	 * lost: the body a\r\nb\n becomes a\nb. Returns null when there is no entity or content, and
	 * an empty string for an empty body. Bytes are decoded with the platform default charset.
	 */
	private static String getResponseBody(HttpResponse response) throws IllegalStateException, IOException {
		// Get response text
		String appendLine, responseText = null;
		InputStream is = null;
		BufferedReader in = null;
		try {
			if (response != null && response.getEntity() != null) {
				is = response.getEntity().getContent();
				if (is != null) {
					in = new BufferedReader(new InputStreamReader(is));
					appendLine = null;
					responseText = "";
					boolean firstLine = true;
					do {
						appendLine = in.readLine();
						if (appendLine != null) {
							if (!firstLine) responseText += "\n";
							firstLine = false;
							
							responseText += appendLine;
						}
					} while (appendLine != null);
				}
			}
			return responseText;
		} finally {
			if (is != null) is.close();
			if (in != null) in.close();
		}
	}
	
	public static RetryManager<HttpRequest> getRetryManager() {
		return retryManager;
	}
	
	public String getUrl() {
		return url;
	}
	
	public int getRequestMethod() {
		return requestMethod;
	}
	
	public ThreadPoolExecutor getThreadPoolExecuter() {
		return threadPoolExecuter;
	}
	
	public boolean isShutdown() {
		return isShutdown;
	}
	
	public boolean isRetryFailedMessages() {
		return retryFailedMessages;
	}
	
	public DefaultHttpClient getSynchronousClient() {
		return synchronousClient;
	}
	
	@Override
	public String getTotalRquestsSynchronous() {
		// Static counters carry the (Global) suffix because every instance reports the same
		// number.
		return totalRquestsSynchronous.get() + " (Global)";
	}

	@Override
	public String getSentRequestsSynchronous() {
		return sentRequestsSynchronous.get() + " (Global)";
	}

	@Override
	public String getFailedRequestsSynchronous() {
		return failedRequestsSynchronous.get() + " (Global)";
	}

	@Override
	public String getSentTimeSynchronous() {
		return sentTimeSynchronous.getAverageTimeTaken() + " (Global)";
	}

	@Override
	public String getSentThroughputSynchronous() {
		return sentThroughputSynchronous.toString() + " (Global)";
	}

	@Override
	public long getTotalRquests() {
		return totalRquests.get();
	}

	@Override
	public long getSentRequests() {
		return sentRequests.get();
	}

	@Override
	public long getFailedRequests() {
		return failedRequests.get();
	}

	@Override
	public float getSentTime() {
		return sentTime.getAverageTimeTaken();
	}

	@Override
	public String getSentThroughput() {
		return sentThroughput.toString();
	}

	@Override
	public long getThreadPoolQueueSize() {
		// -1 signals that the pool is absent, as in the other pool and connection getters below.
		if (threadPoolExecuter != null) {
			return threadPoolExecuter.getQueue().size();
		} else {
			return -1;
		}
	}

	@Override
	public String getRetryQueueSize() {
		if (retryManager != null) {
			try {
				// Counts every stored record in the shared retry database. Any error is returned
				// as the attribute text instead of being thrown to the JMX client.
				return retryManager.getRetryDB().countAll() + " (Global)";
			} catch (Exception e) {
				return e.toString();
			}
		} else {
			return "N/A";
		}
	}

	@Override
	public int getMaxConnectionsPerRoute() {
		if (client == null) {
			return -1;
		} else {
			return ((PoolingClientConnectionManager) client.getConnectionManager()).getDefaultMaxPerRoute();
		}
	}

	@Override
	public void setMaxConnectionsPerRoute(int maxConnections) {
		if (client == null) {
			return;
		} else {
			((PoolingClientConnectionManager) client.getConnectionManager()).setDefaultMaxPerRoute(maxConnections);
		}
	}

	@Override
	public int getMaxTotalConnections() {
		if (client == null) {
			return -1;
		} else {
			return ((PoolingClientConnectionManager) client.getConnectionManager()).getMaxTotal();
		}
	}

	@Override
	public void setMaxTotalConnections(int maxConnections) {
		if (client == null) {
			return;
		} else {
			((PoolingClientConnectionManager) client.getConnectionManager()).setMaxTotal(maxConnections);
		}
	}

	@Override
	public int getAvailableConnections() {
		if (client == null) {
			return -1;
		} else {
			PoolStats poolStats = ((PoolingClientConnectionManager) client.getConnectionManager()).getTotalStats();
			
			return poolStats.getAvailable();
		}
	}
	
	@Override
	public int getLeasedConnections() {
		if (client == null) {
			return -1;
		} else {
			PoolStats poolStats = ((PoolingClientConnectionManager) client.getConnectionManager()).getTotalStats();
			
			return poolStats.getLeased();
		}
	}

	@Override
	public int getActiveThreadPoolSize() {
		if (threadPoolExecuter == null) {
			return -1;
		} else {
			return threadPoolExecuter.getActiveCount();
		}
	}

	@Override
	public int getMaxThreadPoolSize() {
		if (threadPoolExecuter == null) {
			return -1;
		} else {
			return threadPoolExecuter.getMaximumPoolSize();
		}
	}
}
