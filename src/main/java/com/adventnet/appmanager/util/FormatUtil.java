package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FormatUtil {
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.adventnet.appmanager.util.ApplicationResources");

	/** The message of key with args filled in, or the key itself where no message has it. */
	public static String getString(String key, String[] args) {
		try {
			return MessageFormat.format(MESSAGES.getString(key), (Object[]) args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
