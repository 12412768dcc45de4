package uk.co.talsatra.util;

/**
 * Mean time between startCounter() and stopCounter(). One instance is shared by many threads, so
 * each thread keeps its own start.
 */
public class TimeCalculator {
	private final ThreadLocal<Long> start = new ThreadLocal<Long>();
	private long totalNanos;
	private long count;
	
	public void startCounter() {
		start.set(System.nanoTime());
	}
	
	public synchronized void stopCounter() {
		totalNanos += System.nanoTime() - start.get();
		count++;
	}
	
	/**
	 * In milliseconds; 0 before any count has completed.
	 */
	public synchronized float getAverageTimeTaken() {
		return count == 0 ? 0 : totalNanos / 1000000f / count;
	}
}
