// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.river.api;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/**
 * A river that other parts of the gateway hand data to.
 */
public interface IRiverSend {
	/**
	 * @return the id of the transfer, whose outcome reaches the status callbacks later
	 */
	UUID transfer(InputStream data, Map<String, String> properties);

	String getRiverName();
}
