/*
 * Checks PredixTimeSeriesServiceResponseHandler: an acknowledgement with a transfer id and an
 * integer code becomes a status for that id and river, where 202 succeeds and 400 fails and each
 * keeps its code. Messages that cannot be read as acknowledgements yield null.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PredixTimeSeriesServiceResponseHandlerTest {

	private final PredixTimeSeriesServiceResponseHandler handler = new PredixTimeSeriesServiceResponseHandler();

	@Test
	void acknowledgementsBecomeStatuses() {
		UUID id = UUID.randomUUID();
		TransferStatus accepted = this.handler.handleResponse("{\"messageId\": \"" + id + "\", \"statusCode\": 202}", "r");
		assertEquals(id, accepted.getTransferUuid());
		assertEquals(TransferStatus.State.SUCCESSFUL, accepted.getState());
		assertEquals(202, accepted.getStatusCode());
		assertEquals("r", accepted.getRiverName());

		TransferStatus refused = this.handler.handleResponse("{\"messageId\": \"" + id + "\", \"statusCode\": 400}", "r");
		assertEquals(TransferStatus.State.FAILED, refused.getState());
		assertEquals(400, refused.getStatusCode());
	}

	@Test
	void otherMessagesGiveNoStatus() {
		// A missing messageId, an id that UUID.fromString rejects, and text that is not JSON each
		// return null instead of throwing.
		assertNull(this.handler.handleResponse("{\"statusCode\": 202}", "r"));
		assertNull(this.handler.handleResponse("{\"messageId\": \"not an id\", \"statusCode\": 202}", "r"));
		assertNull(this.handler.handleResponse("not json", "r"));
	}
}
