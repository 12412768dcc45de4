package uk.co.talsatra.util;

/**
 * Sends per second, averaged since the first send.
 */
public class ThroughputCalculator {
	private long firstMillis;
	private long count;
	
	public synchronized void incrementThroughputPerSec() {
		if (count++ == 0) {
			firstMillis = System.currentTimeMillis();
		}
	}
	
	/**
	 * Within the first second this is the number of sends so far.
	 */
	@Override
	public synchronized String toString() {
		long seconds = Math.max(1, (System.currentTimeMillis() - firstMillis) / 1000);
		return count / seconds + "/sec";
	}
}
