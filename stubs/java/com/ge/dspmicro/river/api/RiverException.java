// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.river.api;

/**
 * Unchecked error of a river.
 */
public class RiverException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RiverException(String message) {
		super(message);
	}

	public RiverException(String message, Throwable cause) {
		super(message, cause);
	}

	public RiverException(Throwable cause) {
		super(cause);
	}
}
