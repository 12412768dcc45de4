package uk.co.talsatra.comm.constants;

import uk.co.talsatra.util.CustomResourceBundle;

/**
 * Values for the HTTP server, read from the "http_server" bundle. The constructor is private, so
 * only get() creates instances.
 */
public class HttpServerConstants extends CustomResourceBundle {
	private HttpServerConstants() {
		super("http_server");
	}
	
	private static HttpServerConstants instance = null;
	
	/**
	 * A fresh instance replaces the cached one when reloadProperties() reports true, so callers
	 * should call get() again rather than keep the result.
	 */
	public static synchronized HttpServerConstants get() {
		if (instance == null || instance.reloadProperties()) {
			instance = new HttpServerConstants();
		}
		return instance;
	}
	
	public String MSISDN_PARAMETER_NAME = getString("MSISDN_PARAMETER_NAME");
	public String SHORTCODE_PARAMETER_NAME = getString("SHORTCODE_PARAMETER_NAME");
	public String TEXT_PARAMETER_NAME = getString("TEXT_PARAMETER_NAME");
	
	public String CODING_FOR_URDU = getString("CODING_FOR_URDU");
	public String CHARSET_FOR_URDU = getString("CHARSET_FOR_URDU");
	
	/* Number of requests that won't be processed and will remain in the TCP/IP stack queue */
	public int HTTP_SERVER_BACKLOG = getInteger("HTTP_SERVER_BACKLOG", 10000);
	
	/* Max number of messages allowed in the queue until warning and error messages are triggered */
	public int QUEUE_WATCHER_WARN_LIMIT = getInteger("QUEUE_WATCHER_WARN_LIMIT", 1000);
	public int QUEUE_WATCHER_ERROR_LIMIT = getInteger("QUEUE_WATCHER_ERROR_LIMIT", 20000);
}
