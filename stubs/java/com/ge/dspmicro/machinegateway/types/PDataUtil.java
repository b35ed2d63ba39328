// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.machinegateway.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads data values from their JSON form, an array of PDataValue beans.
 */
public final class PDataUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private PDataUtil() {
	}

	/**
	 * @return the whole stream as UTF-8 text
	 */
	public static String jsonStringFromStream(InputStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = stream.read(buffer); n >= 0; n = stream.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}

	public static List<PDataValue> deserializePDataValuesFromJson(String json) throws IOException {
		return MAPPER.readValue(json, new TypeReference<List<PDataValue>>() {
		});
	}
}
