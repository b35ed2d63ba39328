package com.ge.dspmicro.websocketriver.send.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of this river, read from the properties resource messages.properties beside this class.
 */
public class WebSocketRiverResources {

	private static final WebSocketRiverResources INSTANCE = new WebSocketRiverResources();

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.websocketriver.send.impl.messages");

	public static WebSocketRiverResources getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the message of the key, with its {0}-style arguments filled in
	 */
	public String getString(String key, Object... args) {
		return MessageFormat.format(this.bundle.getString(key), args);
	}
}
