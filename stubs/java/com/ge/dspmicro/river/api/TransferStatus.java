// Stand-in for the gateway platform's API: only the members this river and the host call.
package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * Outcome of one transfer.
 */
public interface TransferStatus {
	enum State {
		SUCCESSFUL, FAILED
	}

	UUID getTransferUuid();

	String getRiverName();

	int getStatusCode();

	String getMessage();

	State getState();
}
