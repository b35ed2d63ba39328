// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.device.api.clientidentity;

/**
 * Identity of this gateway.
 */
public interface IClientIdentity {
	String getDeviceId();
}
