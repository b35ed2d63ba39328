/*
 * Tests WebSocketRiverConfigImpl built from a Hashtable of the river's property keys, and provides
 * the config helper that the formatter and send tests reuse. It checks that values are read and
 * trimmed, that defaults apply when keys are absent, which inputs raise ConfigurationException,
 * and how the tag augmentation pattern is completed or refused.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.machinegateway.api.IDataFormat;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.osgi.service.cm.ConfigurationException;

class WebSocketRiverConfigImplTest {

	/** Builds a config from the river's property keys and values, given in pairs. */
	static WebSocketRiverConfigImpl config(String... keysAndValues) throws ConfigurationException {
		Hashtable<String, Object> props = new Hashtable<>();
		// Keys and values alternate, so an odd count makes the last key read past the array end
		// and throw.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new WebSocketRiverConfigImpl(props);
	}

	@Test
	void readsTheFactoryConfiguration() throws ConfigurationException {
		// The name has surrounding spaces, and getName returns it trimmed to "river".
		WebSocketRiverConfigImpl config = config(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, " river ",
				IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, "wss://ts.example/ingest",
				IWebSocketRiverConfig.PROPKEY_TIMEOUT, "500", IWebSocketRiverConfig.PROPKEY_USE_COMPRESSION, "true",
				IWebSocketRiverConfig.PROPKEY_MEMORY_LIMIT, "2048", IWebSocketRiverConfig.PROPKEY_DATA_FORMAT, "EDGEDATA");
		assertEquals("river", config.getName());
		assertEquals("wss://ts.example/ingest", config.getDestinationUrl());
		assertEquals(500, config.getTimeout());
		assertTrue(config.isSendCompressed());
		assertEquals(2048, config.getMemoryLimit());
		assertEquals(IDataFormat.Type.EDGEDATA, config.getDataFormat());
		// The zone header name was not given, so Predix-Zone-Id is its default.
		assertEquals("Predix-Zone-Id", config.getZoneHeaderName());

		// With only a name set, the URL stays null, the timeout is 10000 and the data format is
		// PDATAVALUE.
		WebSocketRiverConfigImpl defaults = config(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, "river");
		assertNull(defaults.getDestinationUrl());
		assertEquals(10000, defaults.getTimeout());
		assertEquals(IDataFormat.Type.PDATAVALUE, defaults.getDataFormat());
	}

	@Test
	void nameIsRequiredAndUrlMustBeWebSocket() {
		// An empty name is refused even with a valid ws URL, and an http URL is refused even with
		// a valid name.
		assertThrows(ConfigurationException.class, () -> config(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, "",
				IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, "ws://h/"));
		assertThrows(ConfigurationException.class, () -> config(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, "river",
				IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, "http://h/"));
	}

	@Test
	void augmentPatternRules() throws ConfigurationException {
		WebSocketRiverConfigImpl withoutTagName = config(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, "river",
				IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG, "true", IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG_PATTERN, "${deviceId}/line 1");
		assertTrue(withoutTagName.shouldAugmentTag());
		// A pattern lacking ${tagName} is kept and gets "-${tagName}" appended, so the tag name
		// always ends up in it.
		assertEquals("${deviceId}/line 1-${tagName}", withoutTagName.getAugmentTagPattern());

		WebSocketRiverConfigImpl invalid = config(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, "river",
				IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG, "true", IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG_PATTERN, "a#${tagName}");
		// A pattern containing '#' does not throw; it turns augmentation off.
		assertFalse(invalid.shouldAugmentTag());
	}
}
