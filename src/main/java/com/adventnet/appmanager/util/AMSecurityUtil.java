package com.adventnet.appmanager.util;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * Request classification and response headers shared by the valves of the web front.
 */
public class AMSecurityUtil {

	public static String encodeHTMLAttribute(String value) {
		return value == null ? null : Encode.forHtmlAttribute(value);
	}

	public static boolean isAPIV3(String uri) {
		return uri.startsWith("/api/v3") || uri.startsWith("/client/api/v3");
	}

	public static boolean isEmberURL(String uri) {
		return uri.startsWith("/client/");
	}

	/** The decoded, normalized path within the context: the key of the rules in security.xml. */
	public static String getRequestURIForURLRuleLookup(HttpServletRequest request, SecurityFilterProperties filterProps) {
		String pathInfo = request.getPathInfo();
		return request.getServletPath() + (pathInfo != null ? pathInfo : "");
	}

	public static void setResponseHeaders(HttpServletRequest request, HttpServletResponse response) {
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.setHeader("X-Frame-Options", "SAMEORIGIN");
		if (request.isSecure()) {
			response.setHeader("Strict-Transport-Security", "max-age=31536000");
		}
	}

	/** Allows the origins listed (comma-separated) in the setting am.cors.allowed.origins. */
	public static void setCorsPolicyHeaders(HttpServletResponse response, HttpServletRequest request) {
		String origin = request.getHeader("Origin");
		if (SecurityUtil.isValid(origin) && Arrays.asList(System.getProperty("am.cors.allowed.origins", "").split(",")).contains(origin)) {
			response.setHeader("Access-Control-Allow-Origin", origin);
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.addHeader("Vary", "Origin");
		}
	}

	/** An API request gets 405 with the valve's message; a page request goes to the access restricted page. */
	public static void redirectUnAuthorizedReq(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule) throws IOException {
		String uri = request.getRequestURI();
		if (isAPIV3(uri) || uri.startsWith("/AppManager/json/") || uri.startsWith("/AppManager/xml/")) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, (String) request.getAttribute("IAMSecurityException_api_i18nkey"));
		} else {
			response.sendRedirect("/jsp/formpages/AccessRestricted.jsp");
		}
	}
}
