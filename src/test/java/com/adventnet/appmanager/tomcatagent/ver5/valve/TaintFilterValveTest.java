/*
 * Exercises the request checks in front of TestPage: security and CORS headers, operations denied
 * by rule, the csrfStatus attribute set on POSTs, and HTML encoding of parameter names and values.
 * Most cases are tables of request and expected output, checked in a loop.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import static com.adventnet.appmanager.tomcatagent.ver5.valve.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TaintFilterValveTest {

	@BeforeClass
	public static void startTomcat() throws Exception {
		TestServer.start();
	}

	@Test
	public void responsesCarryTheSecurityHeadersAndCorsForAllowedOriginsOnly() throws IOException {
		HttpURLConnection allowed = send(webPort, "GET", "/page", null, "Origin", "http://trusted.test");
		assertEquals("nosniff", allowed.getHeaderField("X-Content-Type-Options"));
		assertEquals("SAMEORIGIN", allowed.getHeaderField("X-Frame-Options"));
		assertEquals("http://trusted.test", allowed.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals("true", allowed.getHeaderField("Access-Control-Allow-Credentials"));
		assertNull(send(webPort, "GET", "/page", null, "Origin", "http://other.test").getHeaderField("Access-Control-Allow-Origin"));
	}

	@Test
	public void deniedOperationsAreStopped() throws IOException {
		// deleteUser is expected to be stopped only for GET, with the POST of the same operation
		// reaching the page. A GET to the json DeleteMonitor API instead expects 405 with the
		// message in the error body.
		assertEquals("/jsp/formpages/AccessRestricted.jsp", send(webPort, "GET", "/adminAction.do?method=deleteUser", null).getHeaderField("Location"));
		assertEquals(200, send(webPort, "POST", "/adminAction.do?method=deleteUser", "").getResponseCode());
		HttpURLConnection api = send(webPort, "GET", "/AppManager/json/DeleteMonitor", null);
		assertEquals(405, api.getResponseCode());
		assertTrue(body(api).contains("The HTTP method GET is not allowed for this operation."));
	}

	@Test
	public void postsAreGivenTheirCsrfStatus() throws IOException {
		// A null cookie or header leaves that header out. A non-null body makes the request a POST
		// with a form body. The query column is appended to /page.
		String[][] cases = {
			// cookie, query, body, x-zcsrf-token header, status
			{null, "", "csrfParam=t1", null, "CSRFCookieNotExists"},
			{"csrfToken=", "", "csrfParam=t1", null, "CSRFCookieInvalid"},
			{"csrfToken=t1", "", "csrfParam=t1", null, "CSRFvalid"},
			{"csrfToken=t1", "", "csrfParam=t2", null, "CSRFMismatch"},
			{"csrfToken=t1", "", "csrfParam=+", null, "CSRFParamInvalid"},
			{"csrfToken=t1", "?csrfParam=t1", "", null, "CSRFInQuery"},
			{"csrfToken=t1", "", "", "csrfParam=t1", "CSRFvalid"},
			{"csrfToken=t1", "", "", "csrfParam=", "CSRFHeaderValueEmpty"},
			{"csrfToken=t1", "", "", "t1", "CSRFHeaderInvalid"},
			{"csrfToken=t1", "", "", null, "CSRFParamOrHeaderNotExists"}};
		for (String[] csrf : cases) {
			// The expected line ends with a newline, so one status can't match as a prefix of a
			// longer status.
			String page = body(send(webPort, "POST", "/page" + csrf[1], csrf[2], "Cookie", csrf[0], "x-zcsrf-token", csrf[3]));
			assertTrue(Arrays.toString(csrf) + page, page.contains("csrfStatus=" + csrf[4] + "\n"));
		}
		// A GET is expected to get no CSRF check at all, so the attribute prints as null even with
		// a matching token.
		assertTrue(body(send(webPort, "GET", "/page?csrfParam=t1", null, "Cookie", "csrfToken=t1")).contains("csrfStatus=null"));
	}

	@Test
	public void parametersAreHtmlEncodedButForTheExclusions() throws IOException {
		// Names are encoded as well as values: a"b=<c> must arrive as a&quot;b=&lt;c&gt;. Each
		// other row pairs an excluded path, parameter or monitor type with a < that must arrive
		// unencoded. Rows such as method=other and /client/api/v3/alarms/diagnostics/actions check
		// that a near miss is still encoded.
		String[][] cases = {
			// path, then the parameter lines that the application gets
			{"/page?a%22b=%3Cc%3E&d=%27%60&e=1", "a&quot;b=&lt;c&gt;", "d=&#39;&#96;", "e=1"},
			{"/page?xml=%3C", "xml=<"},
			{"/DBaction.do?v=%3C", "v=<"},
			{"/showresource.do?method=deleteDependentMonitor&v=%3C", "v=<"},
			{"/showresource.do?method=other&v=%3C", "v=&lt;"},
			{"/api/v3/monitors?v=%3C", "v=<"},
			{"/client/api/v3/alarms/diagnostics/actions?v=%3C", "v=&lt;"},
			{"/client/home?v=%3C", "v=<"},
			{"/Reports/daily?v=%3C", "v=<"},
			{"/AppManager/json/AddMonitor?type=Script+Monitor&v=%3C", "v=<"},
			{"/AppManager/json/AddMonitor?type=nginx&v=%3C", "v=<"},
			{"/AppManager/json/AddMonitor?type=other&v=%3C", "v=&lt;"},
			{"/raw.do?v=%3C", "v=<"},
			{"/adminAction.do?method=AddThresholdActionConfiguration&v=%3C&displayname=%3C", "v=<", "displayname=&lt;"}};
		for (String[] encoding : cases) {
			// TestPage prints each parameter on its own line as name=comma-joined values.
			List<String> lines = Arrays.asList(body(send(webPort, "GET", encoding[0], null)).split("\n"));
			for (int i = 1; i < encoding.length; i++) {
				// List.contains needs a whole line to match, so a partly encoded value fails.
				assertTrue(encoding[0] + " " + lines, lines.contains(encoding[i]));
			}
		}
	}
}
