package com.adventnet.appmanager.server.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Ports and addresses of this server's connectors, from the system properties that Tomcat loads
 * from conf/catalina.properties at start.
 */
public class AMAutomaticPortChanger {

	public static String getServerAgentPort() {
		return System.getProperty("am.serveragent.port");
	}

	/** "http" and, where an SSL port is set, "https": this server's web addresses. */
	public static Map<String, String> getApmUrls() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}
		Map<String, String> urls = new HashMap<String, String>();
		urls.put("http", "http://" + host + ":" + System.getProperty("am.webserver.port"));
		String sslPort = System.getProperty("am.ssl.port");
		if (sslPort != null) {
			urls.put("https", "https://" + host + ":" + sslPort);
		}
		return urls;
	}
}
