package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

/**
 * The WebSocket send river.
 */
public interface IWebsocketSend extends IRiverSend {

	/**
	 * @deprecated use {@link #transfer(java.io.InputStream, java.util.Map)}, with the property
	 *             sendType=PING for a ping
	 * @return the transfer id
	 */
	@Deprecated
	UUID send(WebSocketRiverRequest request);
}
