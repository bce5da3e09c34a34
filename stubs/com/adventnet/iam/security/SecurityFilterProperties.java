/*
 * Stand-in for the outside security-filter library com.adventnet.iam.security, which no
 * registry serves: only the members that the valves call. The rules of a web application are
 * read once from its WEB-INF/security.xml, in this stand-in's own format:
 * <security><url path="/adminAction.do" operation-param="method">
 *   <action name="deleteUser" method="GET" deny-operation="true"/></url></security>
 */
package com.adventnet.iam.security;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {
	private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<String, SecurityFilterProperties>();

	private final Map<String, URLRule> urlRules = new HashMap<String, URLRule>();

	private SecurityFilterProperties(String contextRealPath) {
		File file = new File(contextRealPath, "WEB-INF/security.xml");
		if (!file.exists()) {
			return;
		}
		try {
			NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("url");
			for (int i = 0; i < urls.getLength(); i++) {
				Element url = (Element) urls.item(i);
				urlRules.put(url.getAttribute("path"), new URLRule(url));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	public static SecurityFilterProperties getInstance(String contextRealPath) {
		return INSTANCES.computeIfAbsent(contextRealPath, SecurityFilterProperties::new);
	}

	public URLRule getURLRule(String path) {
		return urlRules.get(path);
	}
}
