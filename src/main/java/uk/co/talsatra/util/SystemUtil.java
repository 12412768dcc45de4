/*
 * Registers and unregisters beans on the platform MBean server, logging any failure instead of
 * throwing it.
 */
package uk.co.talsatra.util;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtil {
	private static Logger log = LoggerFactory.getLogger(SystemUtil.class);
	
	/**
	 * Registers the bean on the platform MBean server. A failure is logged, not thrown.
	 */
	public static void registerJmxBean(String objectName, Object bean) {
		try {
			// A malformed name, an already registered name or a bean the server rejects all end in
			// the catch.
			ManagementFactory.getPlatformMBeanServer().registerMBean(bean, new ObjectName(objectName));
		} catch (Exception e) {
			log.error("Cannot register JMX bean " + objectName, e);
		}
	}
	
	public static void unregisterJmxBean(String objectName) {
		try {
			// Unregistering a name that is not registered also ends in the catch and is only
			// logged.
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objectName));
		} catch (Exception e) {
			log.error("Cannot unregister JMX bean " + objectName, e);
		}
	}
}
