/*
 * Holds the one security switch the REST handlers read: activate takes it from the configuration
 * properties, and isTokenAuthFilterEnabled returns the stored value.
 */
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.*;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.util.Map;

/**
 * Security settings from the configuration: tokenAuthFilterEnabled, true unless false
 */
@Component(
		name=SecurityUtils.SERVICE_PID,
		configurationPolicy=ConfigurationPolicy.optional)
public class SecurityUtils implements ISecurityUtils {

	/** The service PID for the security utils */
	public static final String SERVICE_PID = "com.ge.dspmicro.security.admin.securityutils";

	private boolean tokenAuthFilterEnabled;

	@Activate
	public void activate(Map<String, ?> properties) {
		Object enabled = properties.get("tokenAuthFilterEnabled");
		// A missing value means enabled; any other value enables only if its text is "true" in any
		// case, so "yes" or "1" turn the filter off.
		tokenAuthFilterEnabled = enabled == null || Boolean.parseBoolean(enabled.toString());
	}

	@Override
	public boolean isTokenAuthFilterEnabled() {
		return tokenAuthFilterEnabled;
	}
}
