/*
 * Management interface through which JMX exposes HttpClient's request counters, timings, queue
 * sizes and connection-pool limits; the two setters let an operator resize an instance's pool at
 * runtime.
 */
package uk.co.talsatra.comm.httpclient;

public interface HttpClientMBean {
	public String getTotalRquestsSynchronous();
	public String getSentRequestsSynchronous();
	public String getFailedRequestsSynchronous();
	public String getSentTimeSynchronous();
	public String getSentThroughputSynchronous();
	
	/**
	 * Per-instance values, unlike the String getters above, which carry the shared synchronous
	 * totals.
	 */
	public long getTotalRquests();
	public long getSentRequests();
	public long getFailedRequests();
	public float getSentTime();
	public String getSentThroughput();
	public long getThreadPoolQueueSize();
	public String getRetryQueueSize();
	
	public int getMaxConnectionsPerRoute();
	public void setMaxConnectionsPerRoute(int maxConnections);
	public int getMaxTotalConnections();
	public void setMaxTotalConnections(int maxConnections);
	public int getAvailableConnections();
	public int getLeasedConnections();
	public int getActiveThreadPoolSize();
	public int getMaxThreadPoolSize();
}
