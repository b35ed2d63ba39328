package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.TransferStatus;

/**
 * Turns a text message received from the destination into the status of a transfer.
 */
public interface IWebSocketResponseHandler {

	/**
	 * @return the status the message reports, or null if it reports none
	 */
	TransferStatus handleResponse(String message, String riverName);
}
