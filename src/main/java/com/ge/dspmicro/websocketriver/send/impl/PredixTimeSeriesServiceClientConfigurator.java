/*
 * Supplies the WebSocket handshake headers for the time series service: the configured zone
 * header, an Authorization header of "Bearer " plus the token, and an Origin set to the
 * destination URL's host. The WebSocket client calls beforeRequest with the mutable header map
 * before it sends the handshake, and each put replaces any value already under that name.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

/**
 * Puts the zone header, the bearer token and the origin into the handshake request to the time
 * series service.
 */
public class PredixTimeSeriesServiceClientConfigurator extends ClientEndpointConfig.Configurator {

	private final String destinationUrl;
	private final String zoneHeaderName;
	private final String zoneHeaderValue;
	private final String accessToken;

	public PredixTimeSeriesServiceClientConfigurator(String destinationUrl, String zoneHeaderName, String zoneHeaderValue, String accessToken) {
		this.destinationUrl = destinationUrl;
		this.zoneHeaderName = zoneHeaderName;
		this.zoneHeaderValue = zoneHeaderValue;
		this.accessToken = accessToken;
	}

	@Override
	public void beforeRequest(Map<String, List<String>> headers) {
		headers.put(this.zoneHeaderName, Collections.singletonList(this.zoneHeaderValue));
		headers.put("Authorization", Collections.singletonList("Bearer " + this.accessToken));
		headers.put("Origin", Collections.singletonList(URI.create(this.destinationUrl).getHost()));
	}
}
