package com.ge.dspmicro.security.admin.api;

/**
 * Security settings shared by the REST security handlers
 */
public interface ISecurityUtils {

	/** Returns true if requests must carry a valid token */
	boolean isTokenAuthFilterEnabled();
}
