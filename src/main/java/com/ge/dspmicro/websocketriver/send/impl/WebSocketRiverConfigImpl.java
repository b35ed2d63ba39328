package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.machinegateway.api.IDataFormat;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Dictionary;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocketRiverConfigImpl POJO to encapsulate the properties set in the WebSocketRiverConfiguration
 * OSGI meta type.
 * 
 * Also validates the data based on business rules
 * 		destination URL must have ws:// or wss:// as the protocol
 * 
 */
public class WebSocketRiverConfigImpl implements IWebSocketRiverConfig  {
	// logger
	protected static Logger _logger = LoggerFactory.getLogger(WebSocketRiverConfigImpl.class);
	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	private static final String WEBSOCKET_URI_PREFIX = "ws://";
	private static final String SECURE_WEBSOCKET_URI_PREFIX = "wss://";

	//properties from OSGI configurable interface
	private String riverName;
	private String destinationUrl;
	private String zoneHeaderName;
	private String zoneHeaderValue;
	private int timeout;
	private boolean sendCompressed;
	private long memoryLimit;
	private boolean augmentTag;
	private String augmentTagPattern;
	private String deviceId;
	private IDataFormat.Type dataFormat;

	// valid tagname pattern 
    // a tag name can be composed of alphanumeric, 	special characters '-./_', spaces, and any of the following keywords [${tagName} and ${deviceId}]
    private String validTagCharacters = "[-a-zA-Z0-9./_ ]*";	// valid tag name pattern after the keywords are taken out
    /**
     * This is the regex-escaped form used for matching; TAGNAME_LITERAL is the plain text that is
     * appended to patterns.
     */
    private String TAGNAME_PATTERN = "\\$\\{tagName}";			// ${tagName}: that marks the point in the expression where data will be inserted
    private String TAGNAME_LITERAL = "${tagName}";			    // additional ${tagName} literal that needs to be added if not present in pattern
    private String TAGNAME_PATTERN_MATCHER = ".*" + TAGNAME_PATTERN + ".*";

    private String DEVICEID_PATTERN = "\\$\\{deviceId}";	// ${deviceId}: that marks the point in the expression where data will be inserted

	// keywords loaded into a regular expression
    private String patternKeywords = "(" + DEVICEID_PATTERN + ")|(" + TAGNAME_PATTERN + ")";

	public WebSocketRiverConfigImpl(Dictionary<String,Object> props) throws ConfigurationException {
		
		// From description OSGI resources
		WebSocketSendImpl.WebSocketRiverConfiguration config =
				Configurable.createConfigurable(WebSocketSendImpl.WebSocketRiverConfiguration.class, props);
		
		// validate config values
		setSendCompressed(config.compressed());
		setRiverName(config.riverName()); 
		setDestinationUrl(config.destinationUrl());
		setZoneHeaderName(config.zoneHeaderName());
		setZoneHeaderValue(config.zoneHeaderValue());
		setTimeout(config.timeout());
		setMemoryLimit(config.memoryLimit());
		setAugmentTag(config.augmentTag());
		setAugmentTagPattern(config.augmentTagPattern());
		setDataFormat(config.dataFormat());

		// Validating augmentTag configuration
		if (augmentTag){
			// A missing or empty pattern turns tag augmentation off rather than failing the
			// configuration.
			if (augmentTagPattern == null || augmentTagPattern.equals("")){
				setAugmentTag(false);
			}else{
	    
				// Both keywords are stripped first, and only the remaining text must match
				// validTagCharacters. For example, "${deviceId}/line 1" reduces to "/line 1",
				// which passes, while "a#b" fails and augmentation is turned off.
				Pattern p = Pattern.compile(patternKeywords); 
	        	Matcher m = p.matcher(augmentTagPattern);
	 			if (!m.replaceAll("").matches(validTagCharacters)) {
	 		    	String message = _resources.getString("WebSocketRiverConfigImpl.config.invalid.pattern", augmentTagPattern);
	 		    	_logger.error(message);
	 		    	setAugmentTag(false);
		    	}else{	//augmentTags is valid
		    		// A valid pattern without ${tagName} gets "-${tagName}" appended. For example,
		    		// "${deviceId}" becomes "${deviceId}-${tagName}", so the tag name always ends
		    		// up in the result.
		    		if (augmentTagPattern.matches(TAGNAME_PATTERN_MATCHER) == false) {
		    			augmentTagPattern +='-'+TAGNAME_LITERAL;
		    		}
	        		String message = _resources.getString("WebSocketRiverConfigImpl.config.using.pattern", augmentTagPattern);
	        		_logger.info(message);
			    }
			}
		}

		if (_logger.isDebugEnabled())  {
			_logger.debug(this.toString());
		}
	}
	
	/**
	 * Method setDestinationUrl validates and sets the destination Url
	 * 
	 * @param dest
	 */
	private void setDestinationUrl(String dest) throws ConfigurationException {
		if ((dest == null) || (dest.length() == 0)) {
			String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", "com.ge.dspmicro.websocketriver.send.destination.url");
			_logger.warn(message);
		}else if (!dest.startsWith(WEBSOCKET_URI_PREFIX) && !dest.startsWith(SECURE_WEBSOCKET_URI_PREFIX)) {
			throw (new ConfigurationException("com.ge.dspmicro.websocketriver.send.destination.url", _resources.getString("WebSocketRiverConfigImpl.config.url.invalid")));
		}else {
			destinationUrl = dest.trim();
		}
	}

	private void setRiverName(String name) throws ConfigurationException {
		if ((name == null) || (name.length() == 0)) {
			String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", "com.ge.dspmicro.websocketriver.send.river.name");
			throw (new ConfigurationException("com.ge.dspmicro.websocketriver.send.river.name", message));
		}
		riverName = name.trim();
	}
	public void setZoneHeaderName(String headerName) { zoneHeaderName = headerName; }

	public void setZoneHeaderValue(String headerValue) { zoneHeaderValue = headerValue; }
	public String getZoneHeaderValue() { return zoneHeaderValue; }

	public String getName() {
		return riverName;
	}

	public String getDestinationUrl() {
		return this.destinationUrl;
	}
	
	public String getZoneHeaderName() {
		return this.zoneHeaderName;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeOut) {
		this.timeout = timeOut;
	}

	public boolean isSendCompressed() {
		return this.sendCompressed;
	}

	public void setSendCompressed(boolean sendCompressed) {
		this.sendCompressed = sendCompressed;
	}

	@Override
	public long getMemoryLimit() {
		// A zero or negative limit is reported as 0, which the request manager treats as no limit.
		return (memoryLimit > 0) ? memoryLimit : 0;
	}

	public void setMemoryLimit(long limit) {
		this.memoryLimit = limit;
	}

	@Override
	public boolean shouldAugmentTag(){
		return augmentTag;
	}

	public String getAugmentTagPattern(){
		return augmentTagPattern;
	}

	public void setAugmentTag(boolean augmentTag){
		this.augmentTag = augmentTag;
	}

	public void setAugmentTagPattern(String pattern){
		this.augmentTagPattern = pattern;
	}

	@Override
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getDeviceId() {
		return this.deviceId;
	}

	public String getTagNamePattern() {
		return this.TAGNAME_PATTERN;
	}

	public String getDeviceIdPattern() {
		return this.DEVICEID_PATTERN;
	}

	@Override
	public IDataFormat.Type getDataFormat() { return this.dataFormat; }

	public void setDataFormat(IDataFormat.Type dataFormat) { this.dataFormat = dataFormat; }
}
