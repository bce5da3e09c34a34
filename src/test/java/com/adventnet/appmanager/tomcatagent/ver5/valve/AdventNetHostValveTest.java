/*
 * Runs end-to-end checks against the one Tomcat that TestServer starts. Each test sends real HTTP
 * requests to the web or agent port and checks the status, the Location header or the lines that
 * TestPage prints. Some tests carry a session from one response to the next request through its
 * cookie.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import static com.adventnet.appmanager.tomcatagent.ver5.valve.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdventNetHostValveTest {

	@BeforeClass
	public static void startTomcat() throws Exception {
		TestServer.start();
	}

	/**
	 * A null cookie leaves the Cookie header out, because send skips pairs whose value is null.
	 */
	private static String get(String path, String cookie) throws IOException {
		return body(send(webPort, "GET", path, null, "Cookie", cookie));
	}

	@Test
	public void serverAgentPortServesItsPageButLetsAgentPathsOn() throws IOException {
		// On the agent port, the error page is expected to link to the web port and show build 1.
		// /heartbeat/check still reaches TestPage, whose tag line prints the
		// request.apm.usernameforaccesslogs attribute.
		String page = body(send(agentPort, "GET", "/jsp/formpages/Error.jsp", null));
		assertTrue(page, page.contains(":" + webPort + "\">") && page.contains("<a href=\"\"></a>") && page.contains("Build 1<"));
		assertTrue(body(send(agentPort, "GET", "/heartbeat/check", null)).contains("tag=SERVER_AGENT"));
	}

	@Test
	public void updatedRolesAndNameReplaceTheSessionPrincipal() throws IOException {
		// ?login=alice logs in and puts roles_update and username_update in the session. The first
		// response still shows alice without admin, and the next request on the same session must
		// show the renamed admin principal.
		HttpURLConnection login = send(webPort, "GET", "/page?login=alice", null);
		assertTrue(body(login).contains("user=alice admin=false"));
		assertTrue(get("/page", sessionCookie(login)).contains("user=renamed admin=true"));
	}

	@Test
	public void casIsSentToTheErrorPage() throws IOException {
		// Redirects are not followed by send, so the Location header can be read directly.
		assertEquals("/jsp/formpages/Error.jsp?cas=false", send(webPort, "GET", "/cas/login", null).getHeaderField("Location"));
	}

	@Test
	public void privateKeyPathsAreRestricted() throws IOException {
		HttpURLConnection response = send(webPort, "GET", "/page/_privateKey_", null);
		assertEquals(302, response.getResponseCode());
		assertEquals("/jsp/formpages/AccessRestricted.jsp", response.getHeaderField("Location"));
	}

	@Test
	public void printerFriendlyStaysWithTheSession() throws IOException {
		// PRINTER_FRIENDLY=true set with from_singlesignon is expected to stay in the session that
		// the cookie carries. The second request, with no cookie, expects theme DarkGreen to leave
		// skin Green in the session.
		String cookie = sessionCookie(send(webPort, "GET", "/MyPage.do?PRINTER_FRIENDLY=true&from_singlesignon=true", null));
		assertTrue(get("/page", cookie).contains("PRINTER_FRIENDLY=true"));
		assertTrue(get("/page?plugin_view=true&PRINTER_FRIENDLY=false&theme=DarkGreen", null).contains("skin=Green"));
	}

	@Test
	public void domainLoginDropsTheUserPrivilege() throws IOException {
		// The order matters: ?grant=alice first adds alice_privilege to the map shared through the
		// servlet context. A domain-style j_username, EXAMPLE\alice with %5C as the backslash,
		// must then remove it again, so the map prints as {}.
		assertTrue(get("/page?grant=alice", null).contains("privileges={alice_privilege=true}"));
		assertTrue(get("/page?j_username=EXAMPLE%5Calice", null).contains("privileges={}"));
	}

	@Test
	public void errorsGoToTheServerPagesButNotForTheV3ApiOrTheLoginCheck() throws IOException {
		// Each status that TestPage sends must become a redirect to its page, and that page must
		// itself answer 200.
		String[][] cases = {{"403", "/jsp/formpages/AccessRestricted.jsp"}, {"400", "/jsp/formpages/resolve400Error.jsp"}, {"404", "/jsp/formpages/Error404.jsp"}};
		for (String[] error : cases) {
			assertEquals(error[1], send(webPort, "GET", "/page?status=" + error[0], null).getHeaderField("Location"));
			assertEquals(200, send(webPort, "GET", error[1], null).getResponseCode());
		}
		// The v3 API and the login check keep the plain 404.
		assertEquals(404, send(webPort, "GET", "/api/v3/monitors?status=404", null).getResponseCode());
		assertEquals(404, send(webPort, "GET", "/j_security_check?status=404", null).getResponseCode());
	}
}
