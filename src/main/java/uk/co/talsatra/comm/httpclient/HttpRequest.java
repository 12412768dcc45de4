/*
 * Carries one request's target URL, parameters, method and optional own retry handler, and the
 * same object serves both for sending and, being Serializable, for storing a failed send.
 * getQueryString builds the form-encoded pairs, and getRawUrl puts them after a "?" for a
 * URL-style request.
 */
package uk.co.talsatra.comm.httpclient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * A request as it is sent and, when sending fails, as it is stored for retry.
 */
public class HttpRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The URL without a query; getRawUrl adds one.
	 */
	private final String url;
	/**
	 * Kept by reference as given; null gives an empty query string.
	 */
	private final HashMap<String, Parameter> parameters;
	/**
	 * GET until setRequestMethod changes it.
	 */
	private int requestMethod = HttpClient.REQUEST_METHOD_GET;
	/**
	 * Null means HttpRetryManager falls back to its default handler; when set, it is serialized
	 * with the request.
	 */
	private RetryHandlerInterface<HttpRequest> retryHandler;
	
	public HttpRequest(String url, HashMap<String, Parameter> parameters) {
		this.url = url;
		this.parameters = parameters;
	}
	
	/**
	 * The parameters as "name=value" pairs, URL-encoded in UTF-8 and joined with "&".
	 */
	public String getQueryString() throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		if (parameters != null) {
			// HashMap order, so the order of the pairs is not fixed.
			for (Map.Entry<String, Parameter> parameter : parameters.entrySet()) {
				if (query.length() > 0) query.append('&');
				// String.valueOf uses Parameter.toString, the raw value; for example "text" with
				// "a b&c=d" becomes text=a+b%26c%3Dd.
				query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
			}
		}
		return query.toString();
	}
	
	public String getRawUrl() throws UnsupportedEncodingException {
		String query = getQueryString();
		// With no parameters the URL is returned unchanged.
		return query.isEmpty() ? url : url + "?" + query;
	}
	
	public String getUrl() {
		return url;
	}
	
	public HashMap<String, Parameter> getParameters() {
		return parameters;
	}
	
	public int getRequestMethod() {
		return requestMethod;
	}
	
	public void setRequestMethod(int requestMethod) {
		this.requestMethod = requestMethod;
	}
	
	public RetryHandlerInterface<HttpRequest> getRetryHandler() {
		return retryHandler;
	}
	
	public void setRetryHandler(RetryHandlerInterface<HttpRequest> retryHandler) {
		this.retryHandler = retryHandler;
	}
}
