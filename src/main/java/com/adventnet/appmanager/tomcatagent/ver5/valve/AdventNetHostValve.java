/*
 * Pre-processes each request before the rest of the pipeline runs, and as a context listener seeds
 * the shared "userPrivileges" table that the login step later edits. On the server agent port, a
 * normalized path that starts with none of the allowed prefixes gets an HTML page built from a
 * template, and the request ends there. Other requests may have their session principal replaced
 * when pending role or username updates are stored in the session. Further steps gate one context
 * on the JRE and archive files, block marked paths, copy printer-friendly flags and clear a cached
 * privilege entry on login. After the next valve runs, uncommitted 403, 400 and 404 responses
 * become redirects.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.AppManagerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.http.RequestUtil;

/**
 * Host-level valve that serves the server agent index page on the server agent port,
 * refreshes updated session principals and redirects error responses to custom pages.
 */

public final class AdventNetHostValve extends ValveBase implements ServletContextListener{
	
	/**
	 * Plain string prefixes tested with startsWith on the normalized path, so "/heartbeat/ping"
	 * passes and so does any path such as "/applogs" that merely begins with one of them.
	 */
	private static final String[] ALLOWED_PREFIXES = {"/heartbeat","/plus","/resources/server_agent","/resources/applog","/applog","/upload/site24x7postservlet","/resources/FSO","/upload/loglicensecheck","/arh"};
	
	/**
	 * Reports the valve as async-capable so requests flowing through it can still be processed
	 * asynchronously by later pipeline stages.
	 */
	@Override
    public boolean isAsyncSupported(){
        return true;
    }
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        // Empty table keyed by "<user>_privilege" entries; the login branch of invoke removes
        // entries from it, so it must be in place before a login request arrives.
        servletContext.setAttribute("userPrivileges", new Hashtable<String,Boolean>());
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

	@SuppressWarnings("deprecation")
	@Override
    public final void invoke(Request request, Response response) throws IOException, ServletException {
		int   requestPort                    = request.getServerPort();
	    // The agent port is parsed from its string form on every request; a non-numeric value
	    // throws out of invoke before anything else happens.
	    if(requestPort == Integer.parseInt(AMAutomaticPortChanger.getServerAgentPort())) {
	    	// Normalizing first collapses "." and ".." segments, so "/heartbeat/../x" is checked
	    	// as "/x" and does not pass on the "/heartbeat" prefix.
	    	String requestURI = getNormalizedRequestPath(request);
			boolean isNotAllowed = Arrays.stream(ALLOWED_PREFIXES).noneMatch(requestURI::startsWith);
			if(isNotAllowed) {
				InputStream  inputStream             = null;
		        try {
		            // If the template resource is missing the stream is null, nothing is written,
		            // and the method still returns below, leaving an empty response.
		            inputStream = request.getServletContext().getResourceAsStream("/html/ServerAgentIndex.html"); 

		            if (inputStream != null) {
		                StringBuilder content = new StringBuilder();
		                try (BufferedReader reader = new BufferedReader(
		                	new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
		                    String line;
		                    while ((line = reader.readLine()) != null) {
		                        // readLine drops line terminators, so each line gets "\n" back;
		                        // CRLF input therefore comes out with LF endings.
		                        content.append(line).append("\n");
		                    }
		                }
		                String processedHtml = processHtmlTemplate(content.toString(), request);
		                response.setContentType("text/html;charset=UTF-8");
		                response.getWriter().write(processedHtml);
		                response.getWriter().flush();
		            }
		        } catch (Exception e) {
		            // A failure while reading or writing is only printed; the request still ends
		            // at the return below without reaching later valves.
		            e.printStackTrace();
		        } finally {
		            if (inputStream != null) {
		                try {
		                    inputStream.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
					}
		        }
		        return;
			}
			else {
				// Allowed agent-port requests continue down the pipeline and are attributed to a
				// fixed name in the access log.
				request.setAttribute("request.apm.usernameforaccesslogs", "SERVER_AGENT");
			}
	    }
	    // Set before any getParameter call below so that parameters are decoded as UTF-8.
	    request.setCharacterEncoding("UTF-8");
	
		try {
	    	// Passing false looks up an existing session without creating one.
	    	Session        sessionDetails        = request.getSessionInternal(false);
			if(sessionDetails != null && sessionDetails.getSession() != null) {
				HttpSession    currentSession        = sessionDetails.getSession();
				GenericPrincipal   oldPrincipal          =  (GenericPrincipal) sessionDetails.getPrincipal();
				try {
					// A swap happens only for an authenticated session that holds at least one
					// pending update attribute.
					if(oldPrincipal != null && (currentSession.getAttribute("roles_update")!= null || currentSession.getAttribute("username_update")!= null)) {
						Object updatedRoles = currentSession.getAttribute("roles_update"); 
						// String.valueOf turns a missing attribute into the text "null", which is
						// why the next check also compares against that literal.
						String updatedUsername = String.valueOf(currentSession.getAttribute("username_update")); 
						ArrayList<String>	rolesList = null;
						if(updatedUsername == null || "null".equals(updatedUsername)) {
							updatedUsername = oldPrincipal.getName();
						}
						if (updatedRoles != null) {
							// The stored roles must be an ArrayList of strings; any other type
							// throws, and the catch below clears both attributes so the update is
							// dropped rather than retried.
							rolesList = (ArrayList<String>)updatedRoles;
						}else {
							rolesList = new ArrayList<>(Arrays.asList(oldPrincipal.getRoles()));
						}
						// The old password is kept; e.g. with only username_update set to "bob",
						// the new principal is "bob" with the old roles copied.
						GenericPrincipal   newPrincipal          = new GenericPrincipal(updatedUsername,oldPrincipal.getPassword(),rolesList);
						sessionDetails.setPrincipal(newPrincipal);
						containerLog.debug("AdventNetHostValve.invoke:: Updated new Principal! for :"+oldPrincipal.getName()+","+newPrincipal.getName()+" from "+Arrays.toString(oldPrincipal.getRoles())+" to "+Arrays.toString(newPrincipal.getRoles()));
						// Removing both attributes makes each update one-shot, so later requests
						// keep the new principal without rebuilding it.
						currentSession.removeAttribute("roles_update");
						currentSession.removeAttribute("username_update");
					}
				}catch(Exception ex) {
					ex.printStackTrace();
					currentSession.removeAttribute("roles_update");
					currentSession.removeAttribute("username_update");
				}
			}
		} catch (Exception exe) {
			exe.printStackTrace();
		}
		
		String requri = request.getRequestURI();
		
		if(requri != null) {
			String context = getcontext(requri);	
			if("cas".equals(context)){
				  double jreVersion = Double.parseDouble(System.getProperty("java.specification.version"));
				  String cas8Path = System.getProperty("user.dir") + File.separator + "apache" + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "cas_8.war";
				  String casPath = System.getProperty("user.dir") + File.separator + "apache" + File.separator + "tomcat" + File.separator + "webapps" + File.separator + "cas.war";
    			  // Java 9 and later report versions like "11", which parse to 11.0 and pass the
    			  // 1.8 check; the redirect happens when cas_8.war is absent or cas.war exists,
    			  // otherwise the request skips every remaining step here.
    			  if ((Double.compare(jreVersion, 1.8) >= 0 && (!new File(cas8Path).exists() || new File(casPath).exists()))){
    				response.sendRedirect("/jsp/formpages/Error.jsp?cas=false");
    				return;
    			  } else {
    				    getNext().invoke(request, response);
    					return;
    			    }
		    } 
		}
		
		
		
		// Any path containing this marker anywhere is sent to the access-restricted page before
		// reaching later valves.
		if(requri != null && requri.contains("_privateKey_")){
			response.sendRedirect("/jsp/formpages/AccessRestricted.jsp");
			return;
		}
		
		if (requri.indexOf("/MyPage.do")!=-1){ 
			if("true".equalsIgnoreCase(request.getParameter("PRINTER_FRIENDLY"))){
				if("true".equalsIgnoreCase(request.getParameter("from_singlesignon"))){
					if(request.getSession()!=null){
						request.getSession().setAttribute("PRINTER_FRIENDLY", "true");
						// A negative interval means the session never times out, so single sign-on
						// printer views stay open indefinitely.
						request.getSession().setMaxInactiveInterval(-1);
					}
				}
			}
		}
		
		if(request.getSession()!= null && "true".equalsIgnoreCase(request.getParameter("plugin_view")) && request.getParameter("PRINTER_FRIENDLY")!= null){
			String printerFrindly = request.getParameter("PRINTER_FRIENDLY");
			HttpSession session = request.getSession();
			session.setAttribute("PRINTER_FRIENDLY", printerFrindly);
			session.setMaxInactiveInterval(-1);
			String skinColor = request.getParameter("theme");
			if(skinColor!= null){
				// Any theme containing "Green" (e.g. "DarkGreen") selects Green; every other value
				// selects Blue.
				session.setAttribute("selectedskin", (skinColor.contains("Green") ? "Green" : "Blue"));
				session.setAttribute("selectedscheme", "default");
				session.setAttribute("customreloadperiod", "5");
			}
		}
		if(request.getSession()!= null && "true".equalsIgnoreCase((String)request.getSession().getAttribute("PRINTER_FRIENDLY"))){
		    // Adding the parameter at the connector level makes every later getParameter call in
		    // this session's requests see PRINTER_FRIENDLY=true.
		    request.getCoyoteRequest().getParameters().addParameter("PRINTER_FRIENDLY", "true");
		}
		String loginUserName  = request.getParameter("j_username");
		if(loginUserName != null && !"".equals(loginUserName.trim()) && !"admin".equalsIgnoreCase(loginUserName.trim())) {
			Hashtable<String,Boolean> userDetails = (Hashtable)request.getSession().getServletContext().getAttribute("userPrivileges");
			// Splits on the first backslash only: "CORP\alice" gives "CORP" and "alice", removing
			// "alice_privilege"; names without a backslash leave the table untouched.
			String[] userNameArray = loginUserName.trim().split("\\\\",2);
			if(userNameArray.length > 1) {
				userDetails.remove(userNameArray[1]+"_privilege");
			}
		}
		
		getNext().invoke(request, response);
		// The status is read after the downstream valves have produced the response.
		int responseCode = response.getStatus();
		if (!response.isCommitted()) {
			// API v3 paths keep their original status codes instead of being redirected.
			if (requri.startsWith("/api/v3") || requri.startsWith("/client/api/v3/")) {
			} else {
				if (responseCode == HttpServletResponse.SC_FORBIDDEN) {
					response.sendRedirect("/jsp/formpages/AccessRestricted.jsp");
				}else if(responseCode == HttpServletResponse.SC_BAD_REQUEST) {
				        response.sendRedirect("/jsp/formpages/resolve400Error.jsp");
				}
				else if(responseCode == HttpServletResponse.SC_NOT_FOUND && !requri.contains("j_security_check")){
			
					response.sendRedirect("/jsp/formpages/Error404.jsp");
				}
			}
		}
		if(requri != null && requri.indexOf(".do") == -1){
		    return;
		}
	}
	
	
	
	/**
	 * Single segments mostly map to "/": "/cas/login" gives "cas", "/cas" gives "/" (no second
	 * slash, index -1), "/cas/" gives "cas" (slash at index 4), and "/" or "" gives "/".
	 */
	public static String getcontext(String uri) {
		StringTokenizer st = new StringTokenizer(uri,"/"); 
	    String context = "";
	    if (st.hasMoreTokens()) { 
	        context = st.nextToken();
	        if(st.hasMoreTokens()) { 
	        }
	        else {
	          if(uri.indexOf("/",1) <= 2){
	            context = "/";
	          }
	        }
	    }else{
	        context = "/";
	    }
	    return context;
	}
	
	private static String getNormalizedRequestPath(HttpServletRequest request) {
	    // Uses the same normalization as the prefix check so ".." segments cannot shift the path.
	    return RequestUtil.normalize(request.getRequestURI());
	} 
	
	/**
	 * Processes the HTML template by replacing placeholders with dynamic values.
	 */
	private String processHtmlTemplate(String htmlContent, Request request) {
	    // Both URLs are encoded for an HTML attribute, and a missing one becomes an empty string;
	    // a non-numeric build number throws, which invoke catches, so no page is written.
	    Map<String, String> urlMap = AMAutomaticPortChanger.getApmUrls();

	    String httpsUrl = AMSecurityUtil.encodeHTMLAttribute(urlMap.get("https"));
	    String httpUrl = AMSecurityUtil.encodeHTMLAttribute(urlMap.get("http"));

	    return htmlContent
	        .replace("${httplink}", (httpUrl != null ? httpUrl : ""))
	        .replace("${httpslink}", (httpsUrl != null ? httpsUrl : ""))
	        .replace("${version}", String.valueOf(Integer.parseInt(AppManagerUtil.getAPMBuildNumber())));
	}
}
