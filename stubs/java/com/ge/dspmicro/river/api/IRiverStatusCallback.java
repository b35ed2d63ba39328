// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.river.api;

/**
 * Told the outcome of each transfer.
 */
public interface IRiverStatusCallback {
	void transferStatusChange(TransferStatus status);
}
