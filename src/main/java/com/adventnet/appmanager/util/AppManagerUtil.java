/*
 * Reads the build number from the build.properties resource in this class's package, loading it
 * again on each call.
 */
package com.adventnet.appmanager.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class AppManagerUtil {

	/** The build number, from build.properties beside this class. */
	public static String getAPMBuildNumber() {
		Properties build = new Properties();
		// The resource name resolves relative to this class's package, and a read failure is
		// rethrown unchecked.
		try (InputStream in = AppManagerUtil.class.getResourceAsStream("build.properties")) {
			build.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Gives null when the file has no build.number key.
		return build.getProperty("build.number");
	}
}
