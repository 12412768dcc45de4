package uk.co.talsatra.comm.constants;

import java.text.SimpleDateFormat;

import uk.co.talsatra.util.CustomResourceBundle;

public class JsonClientConstants extends CustomResourceBundle {
	public JsonClientConstants() {
		super("json_client");
	}
	
	private static JsonClientConstants instance = null;
	
	public static synchronized JsonClientConstants get() {
		if (instance == null || instance.reloadProperties()) {
			instance = new JsonClientConstants();
		}
		return instance;
	}
	
	public String RETRY_BDB_PATH = getString("RETRY_BDB_PATH");
	public String RETRY_BDB_NAME = getString("RETRY_BDB_NAME");
	/**
	 * Integer.parseInt throws NumberFormatException for a missing or non-numeric value, so
	 * construction fails unless these keys are set.
	 */
	public int RETRY_BDB_SYNC_INTERVAL = Integer.parseInt(getString("RETRY_BDB_SYNC_INTERVAL"));
	public int FAILED_MESSAGES_RETRY_INTERVAL = Integer.parseInt(getString("FAILED_MESSAGE_RETRY_INTERVAL"));
	public int MAX_RETRIES_FOR_FAILED_MESSAGES = Integer.parseInt(getString("MAX_RETRIES_FOR_FAILED_MESSAGES"));
	
	/* Max number of messages allowed in the queue until warning and error messages are triggered */
	public int QUEUE_WATCHER_WARN_LIMIT = getInteger("QUEUE_WATCHER_WARN_LIMIT", 1000);
	public int QUEUE_WATCHER_ERROR_LIMIT = getInteger("QUEUE_WATCHER_ERROR_LIMIT", 20000);
	
	/* Date format used for submissions */
	public String SUBMISSION_DATE_FORMAT = getString("SUBMISSION_DATE_FORMAT", "HH:mm:ss.S");
	/* Timeout to use when attempting to create a socket */
	public int SOCKET_CONNECTION_TIMEOUT = Integer.parseInt(getString("SOCKET_CONNECTION_TIMEOUT"));
	/* Timeout to use when reading from a socket */
	public int SOCKET_READ_TIMEOUT = Integer.parseInt(getString("SOCKET_READ_TIMEOUT"));
	
	/**
	 * Built from SUBMISSION_DATE_FORMAT, so it must stay declared after it. With the default
	 * pattern, 14:05:09 and 7 ms format as "14:05:09.7". All callers share this one instance, and
	 * SimpleDateFormat is not thread-safe.
	 */
	public SimpleDateFormat SUBMISSION_DATE_FORMATTER = new SimpleDateFormat(SUBMISSION_DATE_FORMAT);
	
	/**
	 * CRLF line terminator.
	 */
	public final String SOCKET_DELIMETER = "\r\n";
}
