/*
 * Turns a stream of sensor data into one JSON time-series request by trying up to three input
 * formats in order. When the configured data format is EDGEDATA the stream is first parsed as a
 * protobuf EdgeDataList. If that gives no entries, the stream is rewound and read as a JSON
 * string, which is tried as a PDataValue list and then as raw entry JSON. The entries are wrapped
 * with the transfer id as message id and serialized by the shared Jackson mapper; setConfiguration
 * has to run before generateRequest, which reads the config.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.api.IDataFormat;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.impl.PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredixTimeSeriesServiceRequestFormatter implements IRiverRequestFormatter {

	static final ObjectMapper _mapper = new ObjectMapper();
	private IWebSocketRiverConfig config;
	private static Logger _logger = LoggerFactory.getLogger(PredixTimeSeriesServiceRequestFormatter.class);
	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	@Override
	public String generateRequest(UUID transferId, InputStream data) {
		String payloadData = null;
		List<PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry> entries = new ArrayList<PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry>();
		//Parse the stream as EdgeData, PDataValues or TSDB JSON and generate a TSDB string payload
		try (BufferedInputStream buffStream = new BufferedInputStream(data)) {
			// Marks the start, with no read limit, so the whole stream can be re-read as JSON when
			// EdgeData parsing yields nothing.
			buffStream.mark(Integer.MAX_VALUE);
			// For any other data format the EdgeData attempt is skipped and entries stays empty,
			// sending control straight to the JSON path.
			if(config.getDataFormat() == IDataFormat.Type.EDGEDATA) {
				entries = timeSeriesFromEdgeDataListStream(buffStream);
			} 
	
			if(entries.isEmpty()) {
				// Rewinds to the mark because the protobuf parse may have consumed the stream.
				buffStream.reset();
				payloadData = PDataUtil.jsonStringFromStream(buffStream);
				entries = timeSeriesFromPDataValues(payloadData);
				// A null payload skips the raw JSON attempt and ends in the invalid-format
				// exception below.
				if(entries.isEmpty() && payloadData != null) {
					entries = timeSeriesFromTSJSON(payloadData);
				}
			}
		} catch (IOException ioex) {
			throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
		}
		
		// Reached when every parser produced nothing, for example when the JSON is an empty array
		// "[]".
		if(entries.isEmpty()) {
			throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
		} 
		
		PredixTimeSeriesServiceRequestBody request = new PredixTimeSeriesServiceRequestBody();
		request.setMessageId(transferId.toString());
		request.setBody(entries);
		
		try {
			String retval = _mapper.writeValueAsString(request);
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("TSDB value is "+retval);
			}
			
			return retval;
		} catch (IOException e) {
			throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
		}
	}

	/**
	 * Each EdgeData message is converted separately; a failing message is logged and dropped so
	 * the rest are still sent. A stream that cannot be parsed as EdgeDataList gives an empty list
	 * rather than an error.
	 */
	private List<PredixTimeSeriesServiceEntry> timeSeriesFromEdgeDataListStream(InputStream buffStream) {
		try {
			EdgeDataList edgeDataList = EdgeDataList.parseFrom(buffStream);
			List<PredixTimeSeriesServiceEntry> edgeDataValEntries = new ArrayList<PredixTimeSeriesServiceEntry>();
			for (EdgeData edgeDataEntry : edgeDataList.getEdgeDataList()) {
				try {
					PredixTimeSeriesServiceEntry entry = PredixTimeSeriesServiceEntry.fromEdgeData(edgeDataEntry,
							config);
					edgeDataValEntries.add(entry);
				} catch (Exception ex) {
					_logger.warn(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_point",
							edgeDataEntry.toString()), ex);
				}
			}
			return edgeDataValEntries;
		} catch (IOException ioex) {
			//Failed to parse the stream as edge data. No need to break here, going to fall through later
			_logger.warn(_resources
					.getString("PredixTimeSeriesServiceRequestFormatter.failed.parsing.stream.as.edgedata"), ioex);
			return new ArrayList<>();
		}
	}

	/**
	 * The first non-blank character selects the target: "{" means one entry, "[" an array of
	 * entries, and anything else throws RiverException. Jackson's checked exceptions arrive
	 * wrapped in PrivilegedActionException and are rethrown as RiverException, so malformed JSON
	 * ends the request instead of falling through.
	 */
	private List<PredixTimeSeriesServiceEntry> timeSeriesFromTSJSON(String payloadData) {
		List<PredixTimeSeriesServiceEntry> entries = new ArrayList<>();
		try {
			String checkStartString = payloadData.trim();
			if (checkStartString.startsWith("{")) {
				PredixTimeSeriesServiceEntry entry = AccessController.doPrivileged(new PrivilegedExceptionAction<PredixTimeSeriesServiceEntry>() {
					@Override
					public PredixTimeSeriesServiceEntry run() throws Exception {
						return _mapper.readValue(checkStartString, PredixTimeSeriesServiceEntry.class);
					}
				});
				entries.add(entry);
			} else if (checkStartString.startsWith("[")) {
				PredixTimeSeriesServiceEntry[] entryArray = AccessController.doPrivileged(
						new PrivilegedExceptionAction<PredixTimeSeriesServiceEntry[]>() {
							@Override
							public PredixTimeSeriesServiceEntry[] run() throws Exception {
								return _mapper.readValue(checkStartString, PredixTimeSeriesServiceEntry[].class);
							}
						});
				entries.addAll(Arrays.asList(entryArray));
			} else {
				throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
			}
			return entries;
		} catch (PrivilegedActionException e) {
			throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"),e);
		}
	}

	/**
	 * Returns the converted entries, or an empty list when the payload is not a PDataValue list.
	 * The RiverException raised when every item fails is caught by this method's own catch, so
	 * that case also returns an empty list and lets the caller try raw entry JSON.
	 */
	private List<PredixTimeSeriesServiceEntry> timeSeriesFromPDataValues(String payloadData) {
		try {
			List<PDataValue> pDataList = PDataUtil.deserializePDataValuesFromJson(payloadData);
			if (pDataList != null) {
				List<PredixTimeSeriesServiceEntry> pDataValEntries = new ArrayList<PredixTimeSeriesServiceEntry>();
				
				for (PDataValue pDataEntry : pDataList) {
					
					try {
						PredixTimeSeriesServiceEntry entry = PredixTimeSeriesServiceEntry.fromPDataValue(pDataEntry,config);
						pDataValEntries.add(entry);
					} catch (Exception ex) {
						_logger.warn(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_point",pDataEntry.toString()),ex);
					}
				}
				
				if(pDataValEntries.isEmpty()) {
					throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.all_pdata_values_invalid"));
				}
				return pDataValEntries;
			}
		} catch (Exception e) {
			//Failed to parse the payload as PDataValues. No need to break here, going to fall through later
		}
		return new ArrayList<>();
	}

	/**
	 * Stores the config used for the data format choice and for tag augmentation of every
	 * converted entry.
	 */
	@Override
	public void setConfiguration(IWebSocketRiverConfig config) {
		this.config = config;

	}

}
