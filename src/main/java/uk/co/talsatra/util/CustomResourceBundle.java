package uk.co.talsatra.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Reads "<bundleName>.properties" from the class path. Subclasses read their values in field
 * initialisers, and build a new instance when reloadProperties() reports a change.
 */
public class CustomResourceBundle {
	private final Properties properties = new Properties();
	// Null when the bundle is not a plain file, for example inside a jar.
	private File file;
	private long lastModified;
	
	public CustomResourceBundle(String bundleName) {
		URL url = getClass().getClassLoader().getResource(bundleName + ".properties");
		try {
			if ("file".equals(url.getProtocol())) {
				file = new File(url.toURI());
				lastModified = file.lastModified();
			}
			try (InputStream in = url.openStream()) {
				properties.load(in);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load bundle " + bundleName + ": " + e, e);
		}
	}
	
	/**
	 * True when the loaded file has changed on disk since it was read.
	 */
	public boolean reloadProperties() {
		return file != null && file.lastModified() != lastModified;
	}
	
	/**
	 * Null for a missing key.
	 */
	public String getString(String key) {
		return properties.getProperty(key);
	}
	
	public String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
	
	public int getInteger(String key) {
		return Integer.parseInt(getString(key));
	}
	
	public int getInteger(String key, int defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}
}
