/*
 * Acts as the application behind the valves: ?status= sends that error, ?login= and ?grant= do
 * what the login and user-admin screens would, and every other request gets a plain-text dump.
 * That dump lists the parameters, user and role, csrfStatus, the access-log tag, the session skin
 * and the shared privilege map.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The application behind the valves in the tests: it sends the error that ?status= names, does what
 * the login (?login=) and user-admin (?grant=) screens would, and answers with what the valves left it.
 */
public class TestPage extends HttpServlet {

	@Override
	@SuppressWarnings("unchecked")
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (request.getParameter("status") != null) {
			// parseInt throws NumberFormatException on a status that is not a number.
			response.sendError(Integer.parseInt(request.getParameter("status")));
			return;
		}
		// The session is created here, so the first response to any non-error request sets the
		// cookie that the tests pass on.
		HttpSession session = request.getSession();
		// The map is shared through the servlet context; TestPage only adds to it, and the
		// domain-login test expects something else to remove entries.
		Map<String, Boolean> privileges = (Map<String, Boolean>) getServletContext().getAttribute("userPrivileges");
		if (request.getParameter("login") != null) {
			// After login, the role and name updates are only left in the session, for the next
			// request to pick up.
			request.login(request.getParameter("login"), "secret");
			session.setAttribute("roles_update", new ArrayList<String>(Arrays.asList("admin")));
			session.setAttribute("username_update", "renamed");
		}
		if (request.getParameter("grant") != null) {
			privileges.put(request.getParameter("grant") + "_privilege", true);
		}
		PrintWriter out = response.getWriter();
		// One line per parameter in key=value form, with several values joined by commas; the
		// tests match these lines whole.
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			out.println(parameter.getKey() + "=" + String.join(",", parameter.getValue()));
		}
		// An attribute that was never set prints as null.
		out.println("user=" + request.getRemoteUser() + " admin=" + request.isUserInRole("admin"));
		out.println("csrfStatus=" + request.getAttribute("csrfStatus"));
		out.println("tag=" + request.getAttribute("request.apm.usernameforaccesslogs"));
		out.println("skin=" + session.getAttribute("selectedskin"));
		out.println("privileges=" + privileges);
	}
}
