/*
 * Starts one embedded Tomcat shared by all valve tests. It copies the project's conf/ and webapps/
 * into a temporary directory, lays src/test/base over them, and appends free ports and the CORS
 * origin to catalina.properties. It then mounts TestPage at the root context. send, body and
 * sessionCookie are the HTTP helpers that the tests call against webPort and agentPort.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.CatalinaProperties;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts Tomcat once for all tests from the project's conf/ and webapps/, with the tests' own input
 * (src/test/base) laid over them, on free ports; TestPage stands for the application.
 */
final class TestServer {
	/**
	 * A non-zero webPort also marks the server as started.
	 */
	static int webPort;
	static int agentPort;

	static synchronized void start() throws Exception {
		// Synchronized with this early return, so the test classes share one server and only the
		// first call starts it.
		if (webPort != 0) {
			return;
		}
		Path base = Files.createTempDirectory("valves");
		copy(Paths.get("conf"), base.resolve("conf"));
		copy(Paths.get("webapps"), base.resolve("webapps"));
		// src/test/base is copied last, so its files replace the same-named files from conf/ and
		// webapps/.
		copy(Paths.get("src/test/base"), base);
		int web = freePort();
		agentPort = freePort();
		// The leading newline keeps the first appended key off the last existing line, even when
		// the file lacks a trailing newline.
		Files.write(base.resolve("conf/catalina.properties"), ("\nam.webserver.port=" + web + "\nam.serveragent.port=" + agentPort
				+ "\nam.cors.allowed.origins=http://trusted.test\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		System.setProperty("catalina.base", base.toString());
		System.setProperty("catalina.home", base.toString());
		// Lets HttpURLConnection send headers it would otherwise drop, such as Origin in the CORS
		// test.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		CatalinaProperties.getProperty("common.loader"); // loads conf/catalina.properties into the system properties, as Bootstrap does
		Catalina catalina = new Catalina();
		catalina.start();
		// Picks the root context (path "") of host localhost in the first service.
		Context root = (Context) catalina.getServer().findServices()[0].getContainer().findChild("localhost").findChild("");
		// The MemoryRealm backs request.login in TestPage.
		root.setRealm(new MemoryRealm());
		Tomcat.addServlet(root, "page", new TestPage());
		root.addServletMappingDecoded("/", "page");
		// Set only after the start succeeds, so a failed start leaves webPort 0 and a later call
		// tries again.
		webPort = web;
	}

	private static void copy(Path from, Path to) throws IOException {
		for (Path path : (Iterable<Path>) Files.walk(from)::iterator) {
			// Converting to a String lets a path from one directory tree resolve against the
			// other.
			Path target = to.resolve(from.relativize(path).toString());
			if (Files.isDirectory(path)) {
				Files.createDirectories(target);
			} else {
				Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A request to localhost; headers come in name, value pairs, a null value leaves its header out. */
	static HttpURLConnection send(int port, String method, String path, String body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Tests read the Location header of redirects themselves, so redirects are not followed.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		// Headers come in name, value pairs; an odd count would run past the end of the array.
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i + 1] != null) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	static String body(HttpURLConnection connection) throws IOException {
		// HttpURLConnection throws from getInputStream for codes of 400 and up, so those bodies
		// come from the error stream.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter makes the whole stream a single token; an empty body gives "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	static String sessionCookie(HttpURLConnection connection) {
		// Keeps only the first name=value pair of the first Set-Cookie header and drops its
		// attributes.
		return connection.getHeaderField("Set-Cookie").split(";")[0];
	}
}
