/*
 * Wraps a servlet request so that its parameters come from a private copy held in a concurrent
 * map. getModifiableParameterMap hands out that map for in-place changes, and every parameter
 * getter reads it, so the application sees what a caller left there.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose parameters are a copy that the valve may change, keys included, while it
 * iterates them; the application then reads the changed parameters.
 */
public class AMFilterableRequest extends HttpServletRequestWrapper {
	/**
	 * A ConcurrentHashMap lets a caller put or remove keys while iterating entrySet without a
	 * ConcurrentModificationException.
	 */
	private final Map<String, String[]> parameters = new ConcurrentHashMap<String, String[]>();

	public AMFilterableRequest(HttpServletRequest request) {
		super(request);
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			// Each value array is cloned, so setting its elements leaves the wrapped request's
			// arrays as they were.
			parameters.put(parameter.getKey(), parameter.getValue().clone());
		}
	}

	public Map<String, String[]> getModifiableParameterMap() {
		return parameters;
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// An empty value array answers null, the same as a missing name.
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A read-only view, yet live: changes made through getModifiableParameterMap still show
		// through it.
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
