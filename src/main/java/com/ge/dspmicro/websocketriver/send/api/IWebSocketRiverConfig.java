package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.machinegateway.api.IDataFormat;

/**
 * Configuration properties for this river, including things like the name of the river, the destination URL,
 * internal memory limits, etc.
 *
 */
public interface IWebSocketRiverConfig {

	String PROPKEY_RIVER_NAME = "com.ge.dspmicro.websocketriver.send.river.name";

	String PROPKEY_DESTINATION_URL = "com.ge.dspmicro.websocketriver.send.destination.url";

	String PROPKEY_ZONE_HEADER_NAME = "com.ge.dspmicro.websocketriver.send.header.zone.name";

	String PROPKEY_ZONE_HEADER_VALUE = "com.ge.dspmicro.websocketriver.send.header.zone.value";

	String PROPKEY_USE_COMPRESSION = "com.ge.dspmicro.websocketriver.send.compressed";

	String PROPKEY_MEMORY_LIMIT = "com.ge.dspmicro.websocketriver.send.memory.limit";

	String PROPKEY_AUGMENT_TAG = "com.ge.dspmicro.websocketriver.send.tag.augment";

	String PROPKEY_AUGMENT_TAG_PATTERN = "com.ge.dspmicro.websocketriver.send.tag.pattern";

	String PROPKEY_TIMEOUT = "com.ge.dspmicro.websocketriver.send.timeout";

	String PROPKEY_DATA_FORMAT = "com.ge.dspmicro.websocketriver.send.data.format";

	/**
	 * Name of the river.
	 *
	 * @return String name
	 */
	String getName();

	String getDestinationUrl();
	
	int getTimeout();

	String getZoneHeaderName();
	
	String getZoneHeaderValue();

	/**
	 * When true, entry names come from the augment tag pattern rather than the raw node name.
	 */
	boolean shouldAugmentTag();

	/**
	 * Template for augmented names. The device id pattern and then the tag name pattern inside it
	 * are replaced as regular expressions.
	 */
	String getAugmentTagPattern();

	boolean isSendCompressed();

	long getMemoryLimit();

	
	
	/**
	 * Returns the id of this device in the gateway space.
	 * 
	 * @return String device id
	 */
	String getDeviceId();
	/** 
	 * Sets the device Id
	 */
	void setDeviceId(String deviceId);
	
	
	/**
	 * Returns the tag name pattern to be used. This is matched against
	 * the augment tag pattern if augment tag is given. This selects the part
	 * that is to be replaced with the tag name.
	 * @return a String of tag name pattern
	 */
	String getTagNamePattern();

	/**
	 * Regular expression within the augment tag pattern that is replaced by the device id.
	 */
	String getDeviceIdPattern();
	
	/**
	 * EDGEDATA makes the formatter try protobuf EdgeDataList parsing before any JSON format.
	 */
	IDataFormat.Type getDataFormat();
}
