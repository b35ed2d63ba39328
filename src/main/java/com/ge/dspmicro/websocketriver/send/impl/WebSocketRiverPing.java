package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The route shared by every WebSocket river. Validating it pings each river that joined it; as the
 * status callback that every river binds, it collects the statuses of those pings.
 */
public class WebSocketRiverPing implements IValidateRoute, IRiverStatusCallback {

	private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverPing.class);
	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
	private static final Map<String, String> PING_PROPERTIES = Collections.singletonMap(WebSocketSendImpl.PROPKEY_SEND_TYPE,
			WebSocketRiverRequest.WebSocketSendType.PING.name());

	private final Set<IWebsocketSend> rivers = new CopyOnWriteArraySet<>();
	private final Object validationLock = new Object();
	/** Statuses received while a validation runs, null otherwise. Guarded by this. */
	private Map<UUID, TransferStatus> statuses;

	@Override
	public String getRouteName() {
		return "WebSocket River Route";
	}

	public void addIWebsocketSend(IWebsocketSend river) {
		this.rivers.add(river);
	}

	public void removeIWebsocketSend(IWebsocketSend river) {
		this.rivers.remove(river);
	}

	/**
	 * Pings every river and waits until each ping has its status, which the rivers' timeouts
	 * guarantee.
	 *
	 * @return true when every river answered its ping
	 */
	@Override
	public boolean validateRoute() {
		synchronized (this.validationLock) {
			synchronized (this) {
				this.statuses = new HashMap<>();
			}
			boolean answered = true;
			List<UUID> pings = new ArrayList<>();
			for (IWebsocketSend river : this.rivers) {
				try {
					pings.add(river.transfer(null, PING_PROPERTIES));
				} catch (RiverException e) {
					_logger.warn(_resources.getString("WebSocketRiverPing.ping_failed", river.getRiverName(), e.getMessage()));
					answered = false;
				}
			}
			synchronized (this) {
				try {
					while (!this.statuses.keySet().containsAll(pings)) {
						wait();
					}
					for (UUID ping : pings) {
						answered &= this.statuses.get(ping).getState() == TransferStatus.State.SUCCESSFUL;
					}
					return answered;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				} finally {
					this.statuses = null;
				}
			}
		}
	}

	@Override
	public synchronized void transferStatusChange(TransferStatus status) {
		if (this.statuses != null) {
			this.statuses.put(status.getTransferUuid(), status);
			notifyAll();
		}
	}
}
