// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.security.admin.api;

/**
 * Security helpers of the gateway.
 */
public interface ISecurityUtils {
	void bindConfigurationToBundle(String pid, String location);
}
