package uk.co.talsatra.util.queue;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Logs a queue's size when it reaches the warning or error limit.
 */
public class QueueWatcher {
	private static final long LOG_INTERVAL_MILLIS = 5000;
	
	private final Logger log;
	private final String message;
	private final int warnLimit;
	private final int errorLimit;
	private final AtomicLong nextLogMillis = new AtomicLong();
	
	/**
	 * @param message an SLF4J pattern whose one "{}" takes the size
	 */
	public QueueWatcher(Logger log, String message, int warnLimit, int errorLimit) {
		this.log = log;
		this.message = message;
		this.warnLimit = warnLimit;
		this.errorLimit = errorLimit;
	}
	
	/**
	 * True on the first call, then at most once every five seconds.
	 */
	public boolean isTimeToLog() {
		long next = nextLogMillis.get();
		long now = System.currentTimeMillis();
		return now >= next && nextLogMillis.compareAndSet(next, now + LOG_INTERVAL_MILLIS);
	}
	
	public void check(int size) {
		if (size >= errorLimit) {
			log.error(message, size);
		} else if (size >= warnLimit) {
			log.warn(message, size);
		}
	}
}
