// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.validateroute.api;

/**
 * A route whose reachability can be checked.
 */
public interface IValidateRoute {
	String getRouteName();

	/**
	 * @return true when the route answered
	 */
	boolean validateRoute();
}
