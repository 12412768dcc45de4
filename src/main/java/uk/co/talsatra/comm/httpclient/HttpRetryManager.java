package uk.co.talsatra.comm.httpclient;

import uk.co.talsatra.session.retry.RetryHandlerInterface;
import uk.co.talsatra.session.retry.RetryManager;

/**
 * Retries each request with its own handler where it has one, else with the default handler.
 */
public class HttpRetryManager extends RetryManager<HttpRequest> {
	public HttpRetryManager(String dbPath, String dbName, int retryInterval, int maxRetries, int syncType, int syncInterval, HttpRetryHandler defaultHandler) {
		super(dbPath, dbName, retryInterval, maxRetries, syncType, syncInterval, defaultHandler);
	}
	
	@Override
	protected RetryHandlerInterface<HttpRequest> getRetryHandler(HttpRequest request) {
		return request.getRetryHandler() != null ? request.getRetryHandler() : super.getRetryHandler(request);
	}
}
