/*
 * Checks and sanitizes each request before the next valve: it sets security and CORS headers and
 * looks up the URL rule and action rule for the path. It records the CSRF check outcome as a
 * request attribute and stops requests whose action rule denies the operation. Otherwise it wraps
 * the request and HTML-entity-encodes five characters in parameter names and values, unless the
 * URI, the parameter or the rule opts out. Any encoding failure ends the request with 400. The
 * wrapper is installed before the next valve runs, so downstream code reads the encoded
 * parameters.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import com.adventnet.appmanager.server.confmonitor.ConfMonitorUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.http.RequestUtil;

public class TaintFilterValve extends ValveBase {
	/**
	 * Each key is compiled as a regex pattern; none of these five characters is a regex
	 * metacharacter, so each matches literally. No replacement contains any key, so the order of
	 * the keys cannot cause double encoding.
	 */
	public static HashMap<String, String> checkMap = new HashMap<String, String>();

	/**
	 * Exact, case-sensitive parameter names whose names and values are never encoded on any URI.
	 */
	private static HashSet<String> excluded_params = new HashSet<String>();
	/**
	 * API v3 paths that are encoded even though API v3 paths are otherwise skipped.
	 */
	private static HashSet<String> included_v3_uri = new HashSet<String>();
	/**
	 * Matched by substring against the path; an entry with "?" also requires its text after "?" to
	 * appear as one exact query parameter.
	 */
	private static HashSet<String> excluded_uri = new HashSet<String>();
	/**
	 * Loaded lazily on the first request and then kept for the lifetime of this valve instance.
	 */
	private SecurityFilterProperties filterProps;

	static {
		checkMap.put("\"", "&quot;");
		checkMap.put("'", "&#39;");
		checkMap.put("`", "&#96;");
		checkMap.put("<", "&lt;");
		checkMap.put(">", "&gt;");

		excluded_params.addAll(Arrays.asList("wpwebscripttxt", "xml", "criticalthresholdvalue", "warningthresholdvalue",
				"infothresholdvalue", "criticalValue", "warningValue", "clearValue", "j_username", "j_password",
				"apmScreengrabberObjects", "bv_pdf_objects", "updateIPDetailsObj", "configurePDBs", "configuredEvents",
				"displayProps_JSONObject", "monitorIdsList", "viewProps_bvAddm", "bv_createGroupFormGraph_graphobj",
				"bv_createSubGroupTreeToBVAction_subgroupdataobj", "bv_nodesForSave", "nodeIdVsResourceId_bvAddm",
				"mv_saveMapView_data", "piiSearchStr", "jobsIBMi", "queuesIBMi", "subsIBMi", "selectedusers",
				"AlldcComponent", "BRMUrls", "apmSBVdata", "customfieldsdata","deleteData","filterBy","quickFix_userNames"));

		excluded_uri.addAll(Arrays.asList("/DBaction.do", "showReports.do",
				"createurlsequence.do","wsm.do","SyncEventServlet","Agent","MyPage.do",
				"showresource.do?method=deleteDependentMonitor", "DebugInfo.do",
				"AppManager/xml/generateAlert","AppManager/json/generateAlert","/FetchReportFiles/","/AppManager/xml/AddTrapListener","/AppManager/json/AddTrapListener"));

		included_v3_uri.addAll(Arrays.asList(
			"/api/v3/alarms/diagnostics/actions",
			"/client/api/v3/alarms/diagnostics/actions"
		));
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		if(filterProps == null) {
			// The first request's context root decides which properties are loaded for all later
			// requests.
			filterProps = SecurityFilterProperties.getInstance(request.getContext().getRealPath(""));
		}
		HttpServletRequest req = request;
		HttpServletResponse res = response;
		AMSecurityUtil.setResponseHeaders(req,res);
		AMSecurityUtil.setCorsPolicyHeaders(res, req);		
		String req_method = req.getMethod();
		String waf_url = AMSecurityUtil.getRequestURIForURLRuleLookup(req, filterProps);	
		URLRule urlRule = filterProps.getURLRule(waf_url);
		ActionRule actionRule = null;
		String operation_value = null;
		// Only records a status attribute; nothing is rejected here, so downstream code decides
		// what a failed check means.
		validateCSRFDetails(req, req_method);
		if(urlRule != null) {
			String operation_param = urlRule.getActionParamName();
			// The rule names which parameter selects the operation; its value and the HTTP method
			// pick the action rule.
			operation_value = operation_param != null ? req.getParameter(operation_param): null;  
			actionRule = urlRule.getActionRule(req_method, operation_value);
		}		
		// Denial comes from the rule's "deny-operation" custom attribute being "true"; anything
		// else lets the request continue.
		boolean isOperationDenied = actionRule != null && Boolean.parseBoolean(actionRule.getCustomAttribute("deny-operation"));
		if(isOperationDenied) {
			req.setAttribute("IAMSecurityException_api_i18nkey", FormatUtil.getString("am.api.security.HTTP_METHOD_NOT_ALLOWED", new String[] {req.getMethod()} ));
			AMSecurityUtil.redirectUnAuthorizedReq(req, res, actionRule);		
            return;
		}
		AMFilterableRequest hReq = new AMFilterableRequest(request.getRequest());
		try {
			// A rule can turn off encoding with the "skip-bad-input-encoding" attribute even when
			// the URI would otherwise be filtered.
			boolean canInputEncodingSkipped = actionRule != null && "true".equalsIgnoreCase(actionRule.getCustomAttribute("skip-bad-input-encoding"));
			if(checkURIStatus(hReq) && !canInputEncodingSkipped) {
				filterParameters(hReq);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any error while encoding ends the request with 400 before the wrapper is installed
			// or later valves run.
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Replaces the underlying request so the next valves see the wrapper and its modified
		// parameter map.
		request.setRequest(hReq);
		getNext().invoke(request, response);
	}
	private boolean checkURIStatus(HttpServletRequest request) {
        String requestURI = getNormalizedRequestPath(request);

		// V3 URIs in the include list are always filtered
		if (AMSecurityUtil.isAPIV3(requestURI) && (included_v3_uri.contains(requestURI) || included_v3_uri.contains("/client"+requestURI))) {
			return true;
		}
		
		// These path families are never encoded unless caught by the v3 include list above.
		if (requestURI.startsWith("/api/v2/apminsight/") || requestURI.startsWith("/Reports/") || AMSecurityUtil.isAPIV3(requestURI) || AMSecurityUtil.isEmberURL(requestURI)) {
			return false;
		}

        // method-specific excluded URIs are matched against the query string parameters
        String queryString = request.getQueryString();

		String mon_type = request.getParameter("type");

		boolean is_addmonitor_api = requestURI.startsWith("/AppManager/json/AddMonitor") || requestURI.startsWith("/AppManager/xml/AddMonitor");
		// AddMonitor calls for script monitors or any type known to ConfMonitorUtil are left
		// unencoded.
		if(is_addmonitor_api && ("Script Monitor".equals(mon_type) || ConfMonitorUtil.getConfMonitorTypeName(mon_type) != null)){
			return false;
		}

		Iterator<String> itr = excluded_uri.iterator();
		
		while (itr.hasNext()) {
			try {
				String uri = itr.next();
				// An exception on one entry is printed and the loop moves on to the next entry.
				if (uri != null && matchesExcludedUri(requestURI, queryString, uri)) {
					return false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return true;
	}
    private String getNormalizedRequestPath(HttpServletRequest request) {
        return RequestUtil.normalize(request.getRequestURI());
    }

    /**
     * E.g. entry "showresource.do?method=deleteDependentMonitor" matches path "/showresource.do"
     * only when the query splits on "&" into a part exactly equal to
     * "method=deleteDependentMonitor"; an entry without "?" such as "Agent" matches any path
     * containing it.
     */
    private static boolean matchesExcludedUri(String path, String queryString, String excludedUri) {
        int queryIndex = excludedUri.indexOf('?');
        if (queryIndex < 0) {
            return path.contains(excludedUri);
        }
        if (!path.contains(excludedUri.substring(0, queryIndex)) || queryString == null) {
            return false;
        }
        return Arrays.asList(queryString.split("&")).contains(excludedUri.substring(queryIndex + 1));
    }
	
	private void filterParameters(AMFilterableRequest request) {
		// Edits go straight into the wrapper's map, so renamed keys and rewritten values are what
		// later getParameter calls return.
		Map<String, String[]> paramMap = request.getModifiableParameterMap();

		Iterator<String> keyItr = checkMap.keySet().iterator();

        String requestURI = getNormalizedRequestPath(request);
        String requestMethod = request.getParameter("method");

		while (keyItr.hasNext()) {
			String checkMapKey = keyItr.next();

			Pattern pattern = Pattern.compile(checkMapKey);

			Iterator<String> paramItr = paramMap.keySet().iterator();

			while (paramItr.hasNext()) {
				String paramName = paramItr.next();

				// && binds tighter than ||: on adminAction.do with AddThresholdActionConfiguration
				// only "displayname" is encoded; on showresource.do's two select methods
				// "selectedMonitors" is skipped; excluded names are skipped on every URI.
				if ("/adminAction.do".equals(requestURI) && "AddThresholdActionConfiguration".equals(requestMethod) && !"displayname".equals(paramName) ||
					"/showresource.do".equals(requestURI) && ("selectDependentMonitor".equals(requestMethod) || "selectDependentMonitorFilter".equals(requestMethod))  && "selectedMonitors".equals(paramName) ||
					excluded_params.contains(paramName)) {
					continue;
				}

				String[] values = paramMap.get(paramName);

				String changedName = paramName;

				boolean nameMatch;
				
				synchronized (pattern)
				{
					nameMatch = pattern.matcher(paramName).find();
				}
				
				if (nameMatch) {
					synchronized(pattern) {
						// E.g. name "a<b" becomes "a&lt;b" for the "<" key.
						changedName = pattern.matcher(paramName).replaceAll(checkMap.get(checkMapKey));	// replace name
					}
					paramMap.remove(paramName);
					// The renamed key keeps the same values array, so the value rewrites below
					// land under the new name.
					paramMap.put(changedName,values);
				}

				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						String paramValue = values[i];

						String changedValue = paramValue;

						boolean valueMatch;
						
						synchronized(pattern)
						{
							valueMatch = pattern.matcher(paramValue).find();
						}
						
						if (valueMatch) {
							synchronized(pattern)
							{
								// E.g. value x"y becomes x&quot;y; the array slot is overwritten
								// in place, so the map sees it without a put.
								changedValue = pattern.matcher(paramValue).replaceAll(checkMap.get(checkMapKey)); // replace value
							}
							values[i] = changedValue;
						}
					}
				}
			}
		}
	}
	/**
	 * METHOD TO VALIDATE THE CSRF DETAILS
	 * @param request
	 * @param reqMethod
	 */
	private static void validateCSRFDetails(HttpServletRequest request,String reqMethod) {
		try {
			// Only POST requests get a status; other methods leave the attribute unset.
			if (SecurityUtil.isValid(reqMethod) && "post".equalsIgnoreCase(reqMethod)) {
				String csrfStatus = "CSRFCookieNotExists";
				String csrfValueFromCookie = null;
				String cookieName = "csrfToken";

				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					for (int i = 0; i < cookies.length; i++) {
						Cookie cookie = cookies[i];
						
						if (cookieName.equals(cookie.getName())) {
							// If several csrfToken cookies are sent, the last one's value is used,
							// while any invalid one marks the status as CSRFCookieInvalid.
							csrfValueFromCookie = cookie.getValue();
							
							if(!SecurityUtil.isValid(csrfValueFromCookie)) {
								csrfStatus = "CSRFCookieInvalid";
							}
						}
					}
				}
		
				// Without a valid cookie value the check stops early and reports the cookie
				// status.
				if(!SecurityUtil.isValid(csrfValueFromCookie)) {
					request.setAttribute("csrfStatus", csrfStatus);
					return;
				}
			
				String csrfValue = request.getParameter("csrfParam");
				// The header is used only when the parameter is absent and must look like
				// "csrfParam=<token>": "csrfParam=abc" gives "abc", while "csrfParam=" splits to
				// one element and is reported as empty.
				if (csrfValue == null && request.getHeader("x-zcsrf-token") != null) {
					csrfValue = request.getHeader("x-zcsrf-token");
					if(csrfValue != null && csrfValue.contains("csrfParam=")) {
						String[] csrfArr = csrfValue.split("=");
						if(csrfArr != null && csrfArr.length > 0 && "csrfParam".equals(csrfArr[0])) {
							if(csrfArr.length > 1) {
								csrfValue = csrfArr[1];
							} else {
								request.setAttribute("csrfStatus", "CSRFHeaderValueEmpty");
								return;
							}
						}
					} else {
						request.setAttribute("csrfStatus", "CSRFHeaderInvalid");
						return;
					}
				}
					
				csrfStatus = "CSRFParamOrHeaderNotExists";
				if (csrfValue != null) {
					// A token in the query string is flagged as CSRFInQuery even if it matches the
					// cookie.
					if (request.getQueryString() != null && request.getQueryString().contains("csrfParam")) {
						csrfStatus = "CSRFInQuery";
					} else if (!SecurityUtil.isValid(csrfValue)) {
						csrfStatus = "CSRFParamInvalid";
					} else if (csrfValue.equals(csrfValueFromCookie)) {
						csrfStatus = "CSRFvalid";
					} else {
						csrfStatus = "CSRFMismatch";
					}
				}

				request.setAttribute("csrfStatus", csrfStatus);
			}
		} catch (Exception ex) {
			// On an exception the status attribute may never be set, which downstream code sees
			// the same as no check.
			ex.printStackTrace();
		}
	}
}
