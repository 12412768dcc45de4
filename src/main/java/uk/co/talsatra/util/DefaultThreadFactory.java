/*
 * Gives each thread from a pool a numbered name.
 */
package uk.co.talsatra.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "<name>-1", "<name>-2", ...
 */
public class DefaultThreadFactory implements ThreadFactory {
	private final String name;
	/**
	 * Incremented before use, so the first thread ends in "-1"; atomic so that concurrent calls
	 * never share a number.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger();
	
	public DefaultThreadFactory(String name) {
		this.name = name;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, name + "-" + threadNumber.incrementAndGet());
	}
}
