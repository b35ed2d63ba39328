// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.machinegateway.types;

/**
 * Holds the Java value of a data value.
 */
public class PEnvelope {
	private Object value;

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.value);
	}
}
