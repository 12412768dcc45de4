package uk.co.talsatra.session.retry;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sleepycat.je.Durability.SyncPolicy;

import uk.co.talsatra.session.retry.RetryDB.RetryRecord;
import uk.co.talsatra.util.ThreadUtil;

/**
 * Keeps failed records in a RetryDB and, every retryInterval seconds, hands each one to its
 * handler. A delivered record is deleted, and so is one that has failed maxRetries times.
 */
public class RetryManager<T> {
	private static Logger log = LoggerFactory.getLogger(RetryManager.class);
	
	private final RetryDB<T> retryDB;
	private final int maxRetries;
	private final RetryHandlerInterface<T> retryHandler;
	private final ScheduledThreadPoolExecutor retryThread;
	
	/**
	 * @param retryInterval seconds between retry rounds
	 * @param syncType JE's sync policy: 0 SYNC, 1 NO_SYNC, 2 WRITE_NO_SYNC
	 * @param syncInterval seconds between flushes to disk, unless syncType is SYNC
	 */
	public RetryManager(String dbPath, String dbName, int retryInterval, int maxRetries, int syncType, int syncInterval, RetryHandlerInterface<T> retryHandler) {
		SyncPolicy syncPolicy = SyncPolicy.values()[syncType];
		this.retryDB = new RetryDB<T>(dbPath, dbName, syncPolicy);
		this.maxRetries = maxRetries;
		this.retryHandler = retryHandler;
		
		// A daemon, so that it does not keep a program alive that never shuts the manager down.
		this.retryThread = new ScheduledThreadPoolExecutor(1, r -> {
			Thread thread = new Thread(r, "RetryThread-" + dbName);
			thread.setDaemon(true);
			return thread;
		});
		retryThread.scheduleWithFixedDelay(this::retryRecords, retryInterval, retryInterval, TimeUnit.SECONDS);
		if (syncPolicy != SyncPolicy.SYNC) {
			retryThread.scheduleWithFixedDelay(retryDB::flush, syncInterval, syncInterval, TimeUnit.SECONDS);
		}
	}
	
	public void addRecord(T record) throws Exception {
		retryDB.addRecord(record);
	}
	
	/**
	 * The handler for this record. Subclasses may choose one per record.
	 */
	protected RetryHandlerInterface<T> getRetryHandler(T record) {
		return retryHandler;
	}
	
	/**
	 * One round. Exceptions are logged, since one thrown here would end the scheduled rounds.
	 */
	private void retryRecords() {
		try {
			for (Map.Entry<Long, RetryRecord<T>> entry : retryDB.getAll().entrySet()) {
				RetryRecord<T> record = entry.getValue();
				boolean delivered = false;
				try {
					delivered = getRetryHandler(record.record).retry(record.record);
				} catch (Exception e) {
					log.warn("RETRY-FAILED|{}|{}", e.toString(), record.record);
				}
				
				if (delivered) {
					retryDB.delete(entry.getKey());
				} else if (++record.retries >= maxRetries) {
					log.error("RETRY-DROPPED|{}|{}", record.retries, record.record);
					retryDB.delete(entry.getKey());
				} else {
					retryDB.put(entry.getKey(), record);
				}
			}
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
	}
	
	/**
	 * Stops the retry thread and waits for a round in progress to finish.
	 */
	public void stopRetryThread() {
		ThreadUtil.stopThreadPool(retryThread);
	}
	
	/**
	 * Closes the database and the environment.
	 */
	public void shutdown() {
		retryDB.close();
	}
	
	public RetryDB<T> getRetryDB() {
		return retryDB;
	}
}
