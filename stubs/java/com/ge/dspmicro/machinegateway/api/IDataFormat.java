// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.machinegateway.api;

/**
 * Formats of the data handed to a river.
 */
public interface IDataFormat {
	enum Type {
		PDATAVALUE, EDGEDATA
	}
}
