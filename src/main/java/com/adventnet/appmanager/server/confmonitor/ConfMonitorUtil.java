/*
 * Looks up the display name of a monitor type in conf/conf-monitor-types.properties under the
 * catalina.base directory, reading the file again on every call.
 */
package com.adventnet.appmanager.server.confmonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Monitor types defined by configuration, in conf/conf-monitor-types.properties (type=name lines).
 */
public class ConfMonitorUtil {

	public static String getConfMonitorTypeName(String type) {
		if (type == null) {
			return null;
		}
		Properties types = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("catalina.base"), "conf/conf-monitor-types.properties"))) {
			types.load(in);
		} catch (IOException e) {
			// A missing or unreadable file only prints its stack trace, so the lookup below runs
			// on the empty Properties and returns null.
			e.printStackTrace();
		}
		return types.getProperty(type);
	}
}
