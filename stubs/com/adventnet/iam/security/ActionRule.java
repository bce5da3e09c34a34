/*
 * Stand-in for the outside security-filter library com.adventnet.iam.security, which no
 * registry serves: only the members that the valves call. One action element of security.xml.
 */
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ActionRule {
	private final Map<String, String> attributes = new HashMap<String, String>();

	ActionRule(Element action) {
		NamedNodeMap nodes = action.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++) {
			attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
		}
	}

	public String getCustomAttribute(String name) {
		return attributes.get(name);
	}
}
