/*
 * Tests two utility classes: that TimeCalculator times each thread's start and stop as its own
 * pair, and that QueueWatcher chooses its log level from two size limits and limits how often
 * logging is allowed.
 */
package uk.co.talsatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.slf4j.Logger;

import uk.co.talsatra.util.queue.QueueWatcher;

public class UtilRulesTest {
	@Test
	public void timeCalculatorKeepsEachThreadsStart() throws Exception {
		TimeCalculator calculator = new TimeCalculator();
		calculator.startCounter();
		Thread.sleep(100);
		Thread other = new Thread(() -> {
			calculator.startCounter();
			calculator.stopCounter();
		});
		other.start();
		other.join();
		calculator.stopCounter();
		
		// About 100 ms and 0 ms
		float average = calculator.getAverageTimeTaken();
		// A 100 ms run and a near-zero run should average about 50 ms; a result near zero would
		// mean the other thread's start replaced this thread's.
		assertTrue("average " + average, average >= 45 && average < 95);
	}
	
	@Test
	public void queueWatcherLogsFromItsLimitsAndNotTooOften() {
		List<String> logged = new CopyOnWriteArrayList<String>();
		// Records each Logger call as its method name plus its second argument, the logged queue
		// size.
		Logger log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
			logged.add(method.getName() + " " + args[1]);
			return null;
		});
		QueueWatcher watcher = new QueueWatcher(log, "queued: {}", 10, 20);
		for (int size : new int[] {9, 10, 19, 20}) {
			watcher.check(size);
		}
		// Size 9 is below the first limit and logs nothing, 10 and 19 warn, and 20 reaches the
		// second limit and logs an error.
		assertEquals(Arrays.asList("warn 10", "warn 19", "error 20"), logged);
		assertTrue(watcher.isTimeToLog());
		// An immediate second check must be refused.
		assertFalse(watcher.isTimeToLog());
	}
}
