package com.ge.dspmicro.websocketriver.send.impl;

/**
 * A request as the manager queues it: the api request plus the river name and the deadline.
 */
public class WebSocketRiverRequest extends com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest {

	private String riverName;
	/** Deadline in epoch milliseconds. */
	private long timeout;

	public WebSocketRiverRequest() {
	}

	public WebSocketRiverRequest(WebSocketSendType type) {
		super(type);
	}

	public void setRiverName(String riverName) {
		this.riverName = riverName;
	}

	public long getTimeout() {
		return this.timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
