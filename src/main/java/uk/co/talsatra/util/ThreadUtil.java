package uk.co.talsatra.util;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
	/**
	 * Shuts the pool down and waits until its queued and running tasks have finished.
	 */
	public static void stopThreadPool(ThreadPoolExecutor pool) {
		pool.shutdown();
		try {
			while (!pool.awaitTermination(1, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
