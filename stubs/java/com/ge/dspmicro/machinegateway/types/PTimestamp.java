// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.machinegateway.types;

/**
 * Time of a data value.
 */
public class PTimestamp {
	private long timeMilliseconds;

	public long getTimeMilliseconds() {
		return this.timeMilliseconds;
	}

	public void setTimeMilliseconds(long timeMilliseconds) {
		this.timeMilliseconds = timeMilliseconds;
	}
}
