/*
 * Immutable result of one transfer: its id, the river name, a numeric code, an optional message
 * and the final state, all set once in the constructor and only read back through the
 * TransferStatus getters.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

/**
 * Status of one transfer of this river.
 */
public class WebSocketRiverTransferStatus implements TransferStatus {

	private final UUID transferUuid;
	private final String riverName;
	private final int statusCode;
	/**
	 * Null on success; the response handler fills it only for a rejected acknowledgement.
	 */
	private final String message;
	private final State state;

	public WebSocketRiverTransferStatus(UUID transferUuid, String riverName, int statusCode, String message, State state) {
		this.transferUuid = transferUuid;
		this.riverName = riverName;
		this.statusCode = statusCode;
		this.message = message;
		this.state = state;
	}

	@Override
	public UUID getTransferUuid() {
		return this.transferUuid;
	}

	@Override
	public String getRiverName() {
		return this.riverName;
	}

	@Override
	public int getStatusCode() {
		return this.statusCode;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public State getState() {
		return this.state;
	}
}
