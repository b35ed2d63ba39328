package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;
import java.util.UUID;

/**
 * Turns the data of a transfer into the text of the request sent to the destination.
 */
public interface IRiverRequestFormatter {

	/**
	 * @param transferId id of the transfer, used as the message id
	 * @param data the transferred data
	 * @return the request text
	 */
	String generateRequest(UUID transferId, InputStream data);

	void setConfiguration(IWebSocketRiverConfig config);
}
