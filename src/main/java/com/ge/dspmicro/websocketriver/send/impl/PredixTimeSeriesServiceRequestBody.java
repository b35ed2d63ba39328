/*
 * Converts gateway data points, either PDataValue objects or EdgeData protobuf messages, into
 * time-series entries, each made of a name, a datapoint list and a string attribute map. Both
 * converters check the value's type against the static supported sets and build one datapoint of
 * timestamp millis, value and an optional quality code. They clean the address with the shared
 * pattern, add category and datatype, and can rebuild the name from the configured augment
 * pattern. The outer class holds a message id and the entry list so the formatter can serialize
 * them as one request; unsupported or empty input raises RiverException.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.predixmachine.datamodel.datacomm.Data;
import com.ge.predixmachine.datamodel.datacomm.DataQuality;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.google.protobuf.util.Timestamps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredixTimeSeriesServiceRequestBody {
	

	static final Logger _logger = LoggerFactory.getLogger(PredixTimeSeriesServiceRequestBody.class);
	
	private String messageId;
	private List<PredixTimeSeriesServiceEntry> body;
	static final WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
	
	/**
	 * Filled once in the static block; fromEdgeData requires the value's data case to be in this
	 * set and its datatype name to be in typesSupportedByTSDB.
	 */
	static final EnumSet<Data.DataCase> dataCaseSupportedByTSDB = EnumSet.noneOf(Data.DataCase.class);
	
	static final EnumSet<PDataType> typesSupportedByTSDB = EnumSet.noneOf(PDataType.class);
	static final Pattern notAcceptedByTSDB = Pattern.compile("(%\\p{XDigit}{2})|([%:;=\\\\]+)");
	static final String acceptedByTSDB = "-";

	/**
	 * Quality codes written as the third datapoint element: BAD 0, UNCERTAIN 1, NOT_SUPPORTED 2,
	 * GOOD 3.
	 */
	private static final int TIME_SERIES_QUALITY_BAD = 0;
	private static final int TIME_SERIES_QUALITY_UNCERTAIN = 1;
	private static final int TIME_SERIES_QUALITY_NOT_SUPPORTED = 2;
	private static final int TIME_SERIES_QUALITY_GOOD = 3;
	private static final int TIME_SERIES_QUALITY_DEFAULT = TIME_SERIES_QUALITY_GOOD;

	

	static {
		typesSupportedByTSDB.addAll(Arrays.asList(PDataType.BIGINTEGER, PDataType.BOOLEAN, PDataType.BYTE, PDataType.DOUBLE, 
				PDataType.FLOAT, PDataType.INTEGER, PDataType.LONG, PDataType.SHORT, PDataType.STRING));
		dataCaseSupportedByTSDB.addAll(Arrays.asList(Data.DataCase.BOOLEAN_DATA,Data.DataCase.INT_DATA,Data.DataCase.LONG_DATA,
				Data.DataCase.FLOAT_DATA,Data.DataCase.DOUBLE_DATA, Data.DataCase.STRING_DATA));
	}
	
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public List<PredixTimeSeriesServiceEntry> getBody() {
		return body;
	}
	public void setBody(List<PredixTimeSeriesServiceEntry> body) {
		this.body = body;
	}
	
	public static class PredixTimeSeriesServiceEntry {
		private String name;
		/**
		 * Each element is [timestamp millis, value] or [timestamp millis, value, quality code];
		 * both converters here add exactly one element.
		 */
		private List<Object[]> datapoints;
		private Map<String,String> attributes;
		
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public List<Object[]> getDatapoints() {
			return datapoints;
		}
		public void setDatapoints(List<Object[]> datapoints) {
			this.datapoints = datapoints;
		}
		public Map<String, String> getAttributes() {
			return attributes;
		}
		public void setAttributes(Map<String, String> attributes) {
			this.attributes = attributes;
		}
		
		/**
		 * The type is taken from the envelope value; an unsupported type throws RiverException
		 * carrying the value text. A null config or a false augment flag keeps the node name
		 * unchanged.
		 */
		public static PredixTimeSeriesServiceEntry fromPDataValue(PDataValue pData, IWebSocketRiverConfig config) {
			PredixTimeSeriesServiceEntry pDataTimeSeriesEntry = new PredixTimeSeriesServiceEntry();
			
			List<Object[]> dataPoints = new ArrayList<>();
			Map<String,String> attributes = new HashMap<>();
			
			PDataType type = PDataType.typeOf(pData.getEnvelope().getValue());
			if(typesSupportedByTSDB.contains(type)) {
				
				Object value = pData.getValue().getValue();
				// A missing quality gives a two-element datapoint; any quality other than BAD,
				// UNCERTAIN and NOT_SUPPORTED maps to GOOD (3).
				if(pData.getQuality()!= null) {
					int quality = TIME_SERIES_QUALITY_DEFAULT;
					switch(pData.getQuality().getQualityEnum()) {
					case BAD:
						quality = TIME_SERIES_QUALITY_BAD;
						break;
					case UNCERTAIN:
						quality = TIME_SERIES_QUALITY_UNCERTAIN;
						break;
					case NOT_SUPPORTED:
						quality = TIME_SERIES_QUALITY_NOT_SUPPORTED;
						break;
					default:
						quality = TIME_SERIES_QUALITY_GOOD;
						break;
					}
					dataPoints.add(new Object[] {pData.getTimestamp().getTimeMilliseconds(),value,quality});
				} else {
					dataPoints.add(new Object[] {pData.getTimestamp().getTimeMilliseconds(),value});
				}
				
				// The address is skipped when null or when its text is the literal "null";
				// otherwise disallowed characters become "-" and the adapter package prefix is
				// removed, that prefix being read as a regex by replaceAll.
				if(pData.getAddress() != null && !pData.getAddress().toString().equals("null")) {
					String addr = notAcceptedByTSDB
							.matcher(pData.getAddress().toString())
							.replaceAll(acceptedByTSDB)
							.replaceAll("com.ge.dspmicro.machineadapter.", "");
					attributes.put("address", addr);
				} 
				
				attributes.put("category", pData.getCategory().toString().replaceAll("[:=]", "-") );
				attributes.put("datatype", PDataType.typeOf(pData.getEnvelope().getValue()).toString());

				String nodeName = pData.getNodeName();
				
				//Augment tag name
				if (config != null && config.shouldAugmentTag()) {
					// Example: augment pattern "{dev}.{tag}", device id pattern \{dev\}, device id
					// "gw1", tag name pattern \{tag\} and node "temp" give "gw1.temp". Both
					// patterns are regexes, and the device id and node name act as replaceAll
					// replacement strings, where $ and backslash are special.
					try {
						nodeName = config.getAugmentTagPattern()
								.replaceAll(config.getDeviceIdPattern(), config.getDeviceId());

						//replace the tag name only if augment tag is not null
						if(null!= nodeName) {
							nodeName = nodeName.replaceAll(config.getTagNamePattern(), pData.getNodeName());
						}
						

					} catch (Exception e) {
						// On any failure, such as a null or invalid pattern, the entry keeps the
						// unmodified node name and the error is logged; conversion continues.
						nodeName = pData.getNodeName();

						String message = _resources.getString("PredixTimeSeriesServiceRequestBody.tagname.error",
								nodeName, e.getMessage());

						if (_logger.isDebugEnabled()) {
							_logger.debug(message, e);
						}

						_logger.error(message);

					}
				} 
				
				pDataTimeSeriesEntry.setName(nodeName);
				pDataTimeSeriesEntry.setDatapoints(dataPoints);
				pDataTimeSeriesEntry.setAttributes(attributes);
				
			} else {
				throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestBody.unsupported_data",pData.getValue().toString()));
			}
			
			return pDataTimeSeriesEntry;
		}


		/**
		 * Reads only the first body element, boxed by its data case; fromEdgeData checks
		 * beforehand that the body is non-empty and its case is set.
		 */
		private static Object dataObjectFromEdgeData(EdgeData edgeData) {
			switch (edgeData.getBody(0).getDataCase()) {
			case BOOLEAN_DATA:
				return edgeData.getBody(0).getBooleanData();
			case INT_DATA:
				return edgeData.getBody(0).getIntData();
			case LONG_DATA:
				return edgeData.getBody(0).getLongData();
			case FLOAT_DATA:
				return edgeData.getBody(0).getFloatData();
			case DOUBLE_DATA:
				return edgeData.getBody(0).getDoubleData();
			case STRING_DATA:
				return edgeData.getBody(0).getStringData();
			default:
				return edgeData.getBody(0).getIntData();
			}
		}

		/**
		 * An empty body or an unset data case throws RiverException naming the node name and id.
		 * The datatype comes from the custom "datatype" property, or else from the data case; a
		 * null name or one that is no PDataType constant makes PDataType.valueOf throw, and that
		 * exception reaches the caller.
		 */
		public static PredixTimeSeriesServiceEntry fromEdgeData(EdgeData edgeData, IWebSocketRiverConfig config) {
			if (edgeData.getBodyCount() >= 1 && edgeData.getBody(0).getDataCase() != Data.DataCase.DATA_NOT_SET) {
				Object value = dataObjectFromEdgeData(edgeData);
				String dataType = edgeData.getCustomOrDefault("datatype", pDataTypeNameForDataCase(edgeData.getBody(0).getDataCase()));
				if(typesSupportedByTSDB.contains(PDataType.valueOf(dataType)) && dataCaseSupportedByTSDB.contains(edgeData.getBody(0).getDataCase())) {
					PredixTimeSeriesServiceEntry timeSeriesEntry = new PredixTimeSeriesServiceEntry();

					List<Object[]> dataPoints = new ArrayList<>();
					long timeStampMillis = Timestamps.toMillis(edgeData.getTimestamp());
					
					// UNRECOGNIZED quality gives a two-element datapoint; any quality not listed
					// below keeps the default code 3.
					if(edgeData.getQuality() != DataQuality.UNRECOGNIZED) {
						int dataQuality = TIME_SERIES_QUALITY_DEFAULT;
						switch (edgeData.getQuality()) {
						case BAD:
							dataQuality = TIME_SERIES_QUALITY_BAD;
							break;
						case UNCERTAIN:
							dataQuality = TIME_SERIES_QUALITY_UNCERTAIN;
							break;
						case NOT_SUPPORTED:
							dataQuality = TIME_SERIES_QUALITY_NOT_SUPPORTED;
							break;
						case GOOD:
							dataQuality = TIME_SERIES_QUALITY_GOOD;
							break;
						default:
							break;
						}
						dataPoints.add(new Object[] { timeStampMillis, value, dataQuality});
					} else {
						dataPoints.add(new Object[] { timeStampMillis, value});
					}
					
					Map<String,String> attributes = new HashMap<>();
					
					// The address comes from the custom property map and gets the same cleanup as
					// in fromPDataValue.
					String address = edgeData.getCustomOrDefault("address", null);
					if(address != null && !address.equals("null")) {
						String addr = notAcceptedByTSDB
								.matcher(address)
								.replaceAll(acceptedByTSDB)
								.replaceAll("com.ge.dspmicro.machineadapter.", "");
						attributes.put("address", addr);
					} 
					
					attributes.put("category", edgeData.getCategory().toString().replaceAll("[:=]", "-") );
					
					if(null != dataType) {
						attributes.put("datatype", dataType);
					}
					// Runs after category is set, so a custom "category" key overrides the
					// computed value.
					addUserPropsToAttributes(edgeData.getCustomMap(),attributes);
					String nodeName = edgeData.getNodeName();
					//Augment tag name. 
					//Note: Here we doing a replaceAll expecting same string pattern matching
					//as pdataval while forming tag name. Each (pattern,replacement) pair 
					//will be replaced one by one.
					if (config != null && config.shouldAugmentTag()) {
						// The name is assigned only at the last step, so on an exception nodeName
						// still holds the original name; a null node name stays null.
						try {
						
							String newNodeName = config.getAugmentTagPattern()
								.replaceAll(config.getDeviceIdPattern(), config.getDeviceId());
							//replace the tag name only if the node name is not null
							if(null!= nodeName) {
								
								nodeName = newNodeName.replaceAll(config.getTagNamePattern(), nodeName);
							}
						} catch (Exception ex) {
							String message = _resources.getString("PredixTimeSeriesServiceRequestBody.tagname.error",
									nodeName, ex.getMessage());

							if (_logger.isDebugEnabled()) {
								_logger.debug(message, ex);
							}

							_logger.error(message);

						}
					} 
					
					timeSeriesEntry.setName(nodeName);
					timeSeriesEntry.setDatapoints(dataPoints);
					timeSeriesEntry.setAttributes(attributes);
					return timeSeriesEntry;
				} else {
					throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestBody.unsupported_data",value.toString()));
				}
				
			} else {
				throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestBody.blank_data",
						"" + edgeData.getNodeName() + ":" + edgeData.getNodeId()));
			}

		}
		
		/**
		 * A null or empty map adds nothing. Keys are copied into a list first, so removing
		 * datatype and address leaves the source map untouched.
		 */
		private static void addUserPropsToAttributes(Map<String,String> props, Map<String,String> attributes) {
			if(null != props && !props.isEmpty()) {
				List<String> propKeys =new ArrayList<String>(props.keySet()) ;
//				remove the data type from the custom properties. This is already taken care in the property data type 
				propKeys.remove("datatype");
//				remove the address if user has set address. This is already taken care of while building datapoint.
				propKeys.remove("address");
				for (String propKey : propKeys) {
					attributes.put(propKey, props.get(propKey));
				}
			}
		}


		/**
		 * Gives the PDataType constant name for each supported data case, or null for any other
		 * case.
		 */
		private static String pDataTypeNameForDataCase(Data.DataCase dataCase) {
			switch (dataCase) {
				case BOOLEAN_DATA:return PDataType.BOOLEAN.name();
				case INT_DATA:return PDataType.INTEGER.name();
				case LONG_DATA:return PDataType.LONG.name();
				case FLOAT_DATA:return PDataType.FLOAT.name();
				case DOUBLE_DATA:return PDataType.DOUBLE.name();
				case STRING_DATA:return PDataType.STRING.name();
				default: break;
			}
			return null;
		}
	}
	
	
}
