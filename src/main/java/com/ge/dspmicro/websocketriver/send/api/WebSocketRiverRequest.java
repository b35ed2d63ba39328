package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;

/**
 * A request of the deprecated send: data to send, or a ping.
 */
public class WebSocketRiverRequest {

	public enum WebSocketSendType {
		DATA, PING
	}

	private final WebSocketSendType type;
	private InputStream data;

	public WebSocketRiverRequest() {
		this(WebSocketSendType.DATA);
	}

	public WebSocketRiverRequest(WebSocketSendType type) {
		this.type = type;
	}

	public WebSocketSendType getType() {
		return this.type;
	}

	public InputStream getData() {
		return this.data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}
}
