package com.ge.dspmicro.security.rest.util;

import java.util.ResourceBundle;

/**
 * The bundle's messages, from messages.properties beside this class
 */
public final class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.ge.dspmicro.security.rest.util.messages");

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
