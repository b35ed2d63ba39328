/*
 * Tests PredixTimeSeriesServiceRequestFormatter by feeding it bytes and parsing its output as
 * JSON: every case checks that messageId equals the transfer id and then inspects only the body
 * array. The cases cover JSON data values with quality codes, protobuf EdgeData lists with JSON
 * fallback, input already in time series entry form, rejection of input with no usable value, and
 * tag name augmentation from the config.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static com.ge.dspmicro.websocketriver.send.impl.WebSocketRiverConfigImplTest.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.predixmachine.datamodel.datacomm.Data;
import com.ge.predixmachine.datamodel.datacomm.DataQuality;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;
import com.google.protobuf.util.Timestamps;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class PredixTimeSeriesServiceRequestFormatterTest {

	private static final UUID ID = UUID.randomUUID();
	private static final String NAME = IWebSocketRiverConfig.PROPKEY_RIVER_NAME;
	private static final String FORMAT = IWebSocketRiverConfig.PROPKEY_DATA_FORMAT;

	/**
	 * Builds one data value in its JSON bean form, and a null quality leaves the quality field
	 * out. The address and category contain ':', ';', '=' and '%20' so that the tests can check
	 * how the formatter rewrites them.
	 */
	static String value(String name, String value, String quality) {
		return "{\"nodeName\":\"" + name + "\",\"address\":\"com.ge.dspmicro.machineadapter.modbus://h:502/a=b;c%20d\",\"category\":\"REAL:x\","
				+ "\"value\":{\"value\":" + value + "},\"timestamp\":{\"timeMilliseconds\":1000}"
				+ (quality == null ? "" : ",\"quality\":{\"qualityEnum\":\"" + quality + "\"}") + "}";
	}

	/**
	 * Configures a fresh formatter, formats, parses the output, asserts the message id and hands
	 * back only the body.
	 */
	private static JsonNode format(WebSocketRiverConfigImpl config, byte[] data) throws Exception {
		PredixTimeSeriesServiceRequestFormatter formatter = new PredixTimeSeriesServiceRequestFormatter();
		formatter.setConfiguration(config);
		JsonNode message = new ObjectMapper().readTree(formatter.generateRequest(ID, new ByteArrayInputStream(data)));
		assertEquals(ID.toString(), message.get("messageId").asText());
		return message.get("body");
	}

	private static JsonNode format(WebSocketRiverConfigImpl config, String data) throws Exception {
		return format(config, data.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void dataValuesBecomeEntriesWithQualityCodes() throws Exception {
		// Six values go in; the one whose value is the array [1] is dropped, so five entries come
		// out.
		JsonNode body = format(config(NAME, "r"), "[" + value("bad", "1.5", "BAD") + "," + value("uncertain", "2", "UNCERTAIN") + ","
				+ value("unsupported", "2", "NOT_SUPPORTED") + "," + value("good", "true", "GOOD") + "," + value("none", "\"s\"", null)
				+ "," + value("skipped", "[1]", "GOOD") + "]");
		assertEquals(5, body.size());
		JsonNode bad = body.get(0);
		assertEquals("bad", bad.get("name").asText());
		// Each datapoint is [timestamp, value, quality]: by the asserts below, BAD gives 0,
		// UNCERTAIN 1, NOT_SUPPORTED 2 and GOOD 3.
		assertEquals("[[1000,1.5,0]]", bad.get("datapoints").toString());
		// Everything before "modbus" is removed, and ':', '=', ';' and '%20' each become '-'.
		assertEquals("modbus-//h-502/a-b-c-d", bad.get("attributes").get("address").asText());
		assertEquals("REAL-x", bad.get("attributes").get("category").asText());
		assertEquals("DOUBLE", bad.get("attributes").get("datatype").asText());
		assertEquals("[[1000,2,1]]", body.get(1).get("datapoints").toString());
		assertEquals("[[1000,2,2]]", body.get(2).get("datapoints").toString());
		assertEquals("[[1000,true,3]]", body.get(3).get("datapoints").toString());
		// A value with no quality yields a datapoint of only two elements.
		assertEquals("[[1000,\"s\"]]", body.get(4).get("datapoints").toString());
	}

	@Test
	void dataWithNoValidValueIsRejected() {
		// An object value has no usable type and plain text is not JSON, so both throw instead of
		// sending an empty body.
		assertThrows(RiverException.class, () -> format(config(NAME, "r"), "[" + value("skipped", "{}", "GOOD") + "]"));
		assertThrows(RiverException.class, () -> format(config(NAME, "r"), "no data"));
	}

	@Test
	void edgeDataBecomesEntriesAndOtherDataFallsThrough() throws Exception {
		// Timestamp 2000 ms, UNCERTAIN and a double body give [[2000,21.5,1]]; the custom entries
		// become attributes beside datatype and category, four in all.
		EdgeData point = EdgeData.newBuilder().setNodeName("temp").setTimestamp(Timestamps.fromMillis(2000))
				.setQuality(DataQuality.UNCERTAIN).setCategory("REAL").addBody(Data.newBuilder().setDoubleData(21.5))
				.putCustom("address", "opcua:ns=2").putCustom("unit", "C").build();
		// Has only a name, and the formatter yields no entry for it, hence a body of size 1.
		EdgeData blank = EdgeData.newBuilder().setNodeName("blank").build();
		byte[] data = EdgeDataList.newBuilder().addEdgeData(point).addEdgeData(blank).build().toByteArray();
		JsonNode body = format(config(NAME, "r", FORMAT, "EDGEDATA"), data);
		assertEquals(1, body.size());
		assertEquals("temp", body.get(0).get("name").asText());
		assertEquals("[[2000,21.5,1]]", body.get(0).get("datapoints").toString());
		JsonNode attributes = body.get(0).get("attributes");
		assertEquals(4, attributes.size());
		assertEquals("opcua-ns-2", attributes.get("address").asText());
		assertEquals("C", attributes.get("unit").asText());
		assertEquals("DOUBLE", attributes.get("datatype").asText());
		assertEquals("REAL", attributes.get("category").asText());

		// With the EDGEDATA format set, JSON data values that fail protobuf parsing are still
		// formatted as data values.
		assertEquals("good", format(config(NAME, "r", FORMAT, "EDGEDATA"), "[" + value("good", "1", null) + "]").get(0).get("name").asText());
		// data whose protobuf parsing reads past the stream buffer still falls through
		String padded = String.join("", Collections.nCopies(10000, " ")) + "[" + value("padded", "1", null) + "]";
		// The padding is JSON whitespace, so only the JSON fallback can succeed, and it needs the
		// stream from its first byte after the protobuf attempt has already read from it.
		assertEquals("padded", format(config(NAME, "r", FORMAT, "EDGEDATA"), padded).get(0).get("name").asText());
	}

	@Test
	void timeSeriesEntriesArePassedOn() throws Exception {
		String entry = "{\"name\":\"t\",\"datapoints\":[[1000,5,3]],\"attributes\":{\"site\":\"a\"}}";
		// A single entry object is wrapped in a one-element array, while an array of entries
		// passes through unchanged.
		assertEquals("[" + entry + "]", format(config(NAME, "r"), entry).toString());
		assertEquals("[" + entry + "," + entry + "]", format(config(NAME, "r"), "[" + entry + "," + entry + "]").toString());
	}

	@Test
	void tagNamesAreAugmented() throws Exception {
		// The pattern joins the device id and the tag name, so with device id dev1 the node temp
		// becomes dev1.temp.
		WebSocketRiverConfigImpl config = config(NAME, "r", IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG, "true",
				IWebSocketRiverConfig.PROPKEY_AUGMENT_TAG_PATTERN, "${deviceId}.${tagName}");
		config.setDeviceId("dev1");
		assertEquals("dev1.temp", format(config, "[" + value("temp", "1", null) + "]").get(0).get("name").asText());
	}
}
