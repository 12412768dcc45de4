/*
 * Checks that each constants class exposes its bundle's values, and that get keeps returning one
 * instance until the properties file changes on disk. It then edits the file in place, checks the
 * new value, and always restores the original bytes.
 */
package uk.co.talsatra.comm.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void getGivesBundleValuesAndANewInstanceAfterTheFileChanges() throws Exception {
		assertEquals("target/test_retry_db", HttpClientConstants.get().RETRY_BDB_PATH);
		assertEquals(1, HttpClientConstants.get().FAILED_MESSAGES_RETRY_INTERVAL);
		assertEquals("2000", HttpClientConstants.get().TIMEOUT);
		assertEquals(1000, HttpClientConstants.get().QUEUE_WATCHER_WARN_LIMIT);
		assertEquals("msisdn", HttpServerConstants.get().MSISDN_PARAMETER_NAME);
		assertEquals(10000, JsonClientConstants.get().SOCKET_CONNECTION_TIMEOUT);
		assertEquals("HH:mm:ss.S", JsonClientConstants.get().SUBMISSION_DATE_FORMATTER.toPattern());
		
		// Two calls with the file unchanged must give the same instance.
		HttpServerConstants before = HttpServerConstants.get();
		assertSame(before, HttpServerConstants.get());
		File file = new File(getClass().getClassLoader().getResource("http_server.properties").toURI());
		byte[] original = Files.readAllBytes(file.toPath());
		try {
			// Properties.load keeps the last value for a repeated key, so the appended line wins.
			Files.write(file.toPath(), "MSISDN_PARAMETER_NAME=to\n".getBytes(), StandardOpenOption.APPEND);
			// Moves the timestamp two seconds on, so that it differs from the one read even when
			// the write lands within the same timestamp tick.
			file.setLastModified(file.lastModified() + 2000);
			HttpServerConstants after = HttpServerConstants.get();
			assertNotSame(before, after);
			assertEquals("to", after.MSISDN_PARAMETER_NAME);
		} finally {
			// Restores the bytes so that later tests read the original values.
			Files.write(file.toPath(), original);
		}
	}
}
