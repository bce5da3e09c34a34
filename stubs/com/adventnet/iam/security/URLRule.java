/*
 * Stand-in for the outside security-filter library com.adventnet.iam.security, which no
 * registry serves: only the members that the valves call. One url element of security.xml.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class URLRule {
	private final String actionParamName;
	private final List<ActionRule> actionRules = new ArrayList<ActionRule>();

	URLRule(Element url) {
		actionParamName = url.hasAttribute("operation-param") ? url.getAttribute("operation-param") : null;
		NodeList actions = url.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			actionRules.add(new ActionRule((Element) actions.item(i)));
		}
	}

	public String getActionParamName() {
		return actionParamName;
	}

	/** The action whose method is httpMethod and whose name is operation (no name: no operation). */
	public ActionRule getActionRule(String httpMethod, String operation) {
		for (ActionRule actionRule : actionRules) {
			if (httpMethod.equals(actionRule.getCustomAttribute("method")) && Objects.equals(operation, actionRule.getCustomAttribute("name"))) {
				return actionRule;
			}
		}
		return null;
	}
}
