package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;

import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the time series service's acknowledgement {"messageId": "&lt;transfer id&gt;", "statusCode": &lt;code&gt;}.
 */
public class PredixTimeSeriesServiceResponseHandler implements IWebSocketResponseHandler {

	private static final ObjectMapper _mapper = new ObjectMapper();
	private static Logger _logger = LoggerFactory.getLogger(PredixTimeSeriesServiceResponseHandler.class);
	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	/**
	 * A 2xx code gives SUCCESSFUL, any other FAILED. Anything that is not an acknowledgement is
	 * logged and gives null.
	 */
	@Override
	public TransferStatus handleResponse(String message, String riverName) {
		try {
			JsonNode ack = _mapper.readTree(message);
			JsonNode messageId = ack.get("messageId");
			JsonNode statusCode = ack.get("statusCode");
			if (messageId != null && statusCode != null && statusCode.isInt()) {
				UUID transferId = UUID.fromString(messageId.asText());
				int code = statusCode.getIntValue();
				if (code >= 200 && code < 300) {
					return new WebSocketRiverTransferStatus(transferId, riverName, code, null, TransferStatus.State.SUCCESSFUL);
				}
				return new WebSocketRiverTransferStatus(transferId, riverName, code,
						_resources.getString("PredixTimeSeriesServiceResponseHandler.rejected", transferId, code), TransferStatus.State.FAILED);
			}
		} catch (Exception e) {
			// not an acknowledgement, reported below
		}
		_logger.warn(_resources.getString("PredixTimeSeriesServiceResponseHandler.not_acknowledgement", message));
		return null;
	}
}
