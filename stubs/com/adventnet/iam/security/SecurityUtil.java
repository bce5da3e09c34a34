/*
 * Stand-in for the outside security-filter library com.adventnet.iam.security, which no
 * registry serves: only the members that the valves call.
 */
package com.adventnet.iam.security;

public class SecurityUtil {

	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
