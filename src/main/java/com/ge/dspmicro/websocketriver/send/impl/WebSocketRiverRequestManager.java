/*
 * Sends river transfers over a WebSocket and reports each one's final status to the registered
 * callbacks. addRequest starts the background timeout loop once, opens a session when none is open
 * (a token request, then a connect bounded by the configured timeout), checks the memory limit,
 * records the transfer id with its deadline and sends asynchronously. The id leaves the requests
 * map through finalizeRequest, which is reached from a server response (handleResponse), a pong
 * (handlePong) or the run loop once the deadline has passed. The requests map, memUsage (guarded
 * by memCheckLock) and session are shared between caller threads, send callbacks and the timeout
 * thread.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.PongMessage;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.http.HttpException;
import org.eclipse.jetty.websocket.common.WebSocketSession;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class WebSocketRiverRequestManager
 * Provides support for requesting and timing request and transfer status and providing the updated status to the River Manager
 */
public class WebSocketRiverRequestManager implements Runnable {

	/**
	 * The scope suffixes and prefix are joined around the zone header value; for zone "abc" the
	 * scopes are "timeseries.zones.abc.ingest" and "timeseries.zones.abc.user".
	 */
	private static final String TIMESERIES_USER_TOKEN_SCOPE_SUFFIX = ".user";

	private static final String TIMESERIES_INGEST_TOKEN_SCOPE_SUFFIX = ".ingest";

	private static final String TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX = "timeseries.zones.";

	/**
	 * The run loop aims for one pass every 100 ms but always sleeps at least 25 ms.
	 */
	private static final int THREAD_SLEEP_INTERVAL = 100;
	private static final int MIN_THREAD_SLEEP_INTERVAL = 25;
	private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverRequestManager.class);
	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
	/**
	 * Maps transfer id to its deadline in epoch milliseconds, compared with Date.getTime() in run,
	 * or to -1 for a request refused by the memory limit. It is concurrent because callers add ids
	 * while the timeout thread iterates and removes them.
	 */
	private Map<UUID, Long> requests;
	/**
	 * Bytes of asynchronous sends that have not finished yet: they are added before a send and
	 * subtracted again by SizeBasedSendHandler.
	 */
	private Long memUsage = 0L;
	private final Object memCheckLock = new Object();
	/**
	 * Volatile so the timeout thread sees a stop() made on another thread.
	 */
	private volatile boolean stop;
	private Set<IRiverStatusCallback> callbacks;
	private String riverName;
	private IWebSocketResponseHandler responseHandler;
	private IWebSocketRiverConfig config;
	private WebSocketContainer clientContainer;
	private Session session;
	/**
	 * Guards the check-and-open of session in addRequest and its reset in invalidateSession.
	 */
	private Object sessionLock;
	private IRiverRequestFormatter formatter;
	private Thread timeoutThread;
	private ITokenRequester tokenGetter;

	// Used to determine if the container is a Jetty JSR356 implementation, where closed session
	// beans can be removed from the Jetty client
	private boolean isJSR356 = false;


	/**
	 * Constructor
	 *
	 * @param config
	 * @param callbacks
	 * @param formatter
	 * @param container
	 * @param tokenGetter
	 */
	public WebSocketRiverRequestManager(IWebSocketRiverConfig config, Set<IRiverStatusCallback> callbacks, IRiverRequestFormatter formatter, WebSocketContainer container, ITokenRequester tokenGetter) {
		riverName = config.getName();
		requests = new ConcurrentHashMap<UUID, Long>();
		this.callbacks = callbacks;
		responseHandler = new PredixTimeSeriesServiceResponseHandler();
		this.config = config;
		this.sessionLock = new Object();
		this.formatter = formatter;
		// The formatter gets the same configuration object, so it sees later changes such as
		// setDeviceId.
		this.formatter.setConfiguration(config);
		this.clientContainer = container;
		// Only a Jetty ClientContainer allows closed session beans to be removed, see
		// removeSessionBeanFromContainer.
		this.isJSR356 = this.clientContainer instanceof ClientContainer;
		this.tokenGetter = tokenGetter;
	}

	/**
	 * @param transferId
	 * @param request
	 * @throws RiverException     on problems with Setting up the Session
	 */
	public void addRequest(final UUID transferId, final WebSocketRiverRequest request) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("WebSocketRiverRequestManager.adding_request", transferId));
		}
		// WebSocketRiverConfigImpl only logs a warning for an empty URL and leaves it null, so the
		// check happens here, on each request.
		if (config.getDestinationUrl() == null || config.getDestinationUrl().isEmpty()) {
			throw new RiverException(_resources.getString("WebSocketRiverConfigImpl.config.emptyUrl"));
		}
		// The timeout thread is started before anything is recorded, so entries refused with -1
		// are still reported.
		start();
		synchronized (sessionLock) {
			if ((session == null) || (!session.isOpen())) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("WebSocketRiverRequestManager.opening_session", transferId));
				}
				// When opening fails, session is set back to null and the exception is thrown
				// before the id is recorded, so the caller gets no status callback for this
				// transfer.
				try {
					establishSession();
				} catch (TimeoutException e) {
					session = null;
					throw new RiverException(_resources.getString("WebSocketRiverRequestManager.unable_to_connect"), e);
				} catch (InterruptedException e) {
					session = null;
					throw new RiverException(_resources.getString("WebSocketRiverRequestManager.connect_interrupted"), e);
				} catch (ExecutionException e) {
					session = null;
					throw new RiverException(_resources.getString("WebSocketRiverRequestManager.execution_exception", e.getMessage(), e));
				}
				// Covers a connect that completed without setting a session.
				if (session == null) {
					throw new RiverException(_resources.getString("WebSocketRiverRequestManager.error_connecting"));
				}
		    }
		}
		// For DATA, the memory check uses the size actually sent: the gzip length when compressed,
		// otherwise the character length of the formatted body.
		if (WebSocketRiverRequest.WebSocketSendType.DATA.equals(request.getType())) {
			String requestBody = formatter.generateRequest(transferId, request.getData());
			if (config.isSendCompressed()) {
				byte[] msg = compress(requestBody);
				if (wouldSurpassMemoryLimit (msg.length) ) {
					// A -1 deadline is always in the past, so the next pass of the run loop fails
					// this id with code -1200 while a session exists.
					requests.put(transferId, -1L);
					return;
				}
				updateMemUsage(msg.length);
				// The id is recorded before the send, so a response that arrives at once still
				// finds its entry.
				requests.put(transferId, request.getTimeout());
				session.getAsyncRemote().sendBinary(ByteBuffer.wrap(msg), new SizeBasedSendHandler(msg.length));
			} else {
				if (wouldSurpassMemoryLimit (requestBody.length()) ) {
					requests.put(transferId, -1L);
					return;
				}
				updateMemUsage(requestBody.length());
				requests.put(transferId, request.getTimeout());
				session.getAsyncRemote().sendObject(requestBody, new SizeBasedSendHandler(requestBody.length()));
			}
		} else if (WebSocketRiverRequest.WebSocketSendType.PING.equals(request.getType())) {
			try {
				if (wouldSurpassMemoryLimit (transferId.toString().length()) ) {
					requests.put(transferId, -1L);
					return;
				}
				// UUID text is ASCII, so its UTF-8 byte count equals its character length and the
				// wrap covers the whole array.
				ByteBuffer pingContents = ByteBuffer.wrap(transferId.toString().getBytes(StandardCharsets.UTF_8), 0, transferId.toString().length());
				// Recorded before sending so that a fast pong can finalize it; in the reverse
				// order the pong would find no entry and the id would later time out.
				requests.put(transferId, request.getTimeout());
				session.getAsyncRemote().sendPing(pingContents);
			} catch (IllegalArgumentException | IOException e) {
				throw new RiverException(_resources.getString("WebSocketRiverRequestManager.could_not_send_ping"));
			}
		}
    }

  /**
   * Compress data with GZIP
   * 
   * @param data
   * @return compressed data, or the uncompressed data if compression failed
   */
	private byte[] compress(String data) {
		 // The string is encoded with the platform default charset. If compression fails, the raw
		 // bytes are returned and the caller still sends them as a binary frame.
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 try {
			 GZIPOutputStream compressed = new GZIPOutputStream(baos);
			 compressed.write(data.getBytes());
			 // Closing finishes the gzip stream and writes its trailer, so toByteArray must come
			 // after close to get a complete archive.
			 compressed.close();
			 return baos.toByteArray();
		 } catch (IOException e) {
			 _logger.error(_resources.getString("WebSocketRiverRequestManager.error_during_compression", data), e);
			 // just return the data uncompressed
			 return data.getBytes();
		 } finally {
			 try {
				baos.close();
			} catch (IOException e) {
				// nothing to do here but suppress warning
			}
		 }
	}

    /**
     * Runs openConnection on a fresh single-thread executor so the connect can be bounded by
     * config.getTimeout() milliseconds. A RiverException thrown inside arrives as
     * ExecutionException, and when the time runs out, future.get throws TimeoutException.
     */
    private void establishSession() throws InterruptedException, ExecutionException, TimeoutException {
    	final ExecutorService executor = Executors.newSingleThreadExecutor();
    	Future<Object> future = executor.submit( new Callable<Object>() {
    		@Override
    		public Object call() throws Exception {
                openConnection();
    			return null;
    		}
    	});
        try {
        	future.get(config.getTimeout(), TimeUnit.MILLISECONDS);
        } finally {
        	// Interrupts a connect that is still running after a timeout and frees the worker
        	// thread on every call.
        	executor.shutdownNow();
        }
    }

	/**
	 * Negative values release bytes; SizeBasedSendHandler passes the size negated.
	 */
	void updateMemUsage(long bytesUsed) {
		// because this can be called from a background thread, need a safe way to increment memUsage
		synchronized (memCheckLock) {
			memUsage += bytesUsed;
		}
	}

	/**
	 * A limit of 0 turns the check off, and getMemoryLimit reports any non-positive setting as 0.
	 * Because the test uses >=, reaching the limit exactly is refused: with a limit of 1000, usage
	 * of 900 and 100 new bytes, 900 + 100 >= 1000 refuses the request.
	 */
	private boolean wouldSurpassMemoryLimit (long bytes) {
		if (config.getMemoryLimit() > 0) {
			boolean surpassed;
			synchronized (memCheckLock) {
				surpassed = ((memUsage + bytes) >= config.getMemoryLimit());
			}
			return surpassed;
		} else
			return false; // not enforcing memory usage
	}
    
    /**
     * Runs on timeoutThread until stop() is called. The map's key-set iterator is weakly
     * consistent, so ids added or removed during a pass do not cause
     * ConcurrentModificationException.
     */
    @Override
    public void run() {
        while (requests != null && (!stop)) {
        	Date iterationStart = new Date();
            Set<UUID> currentRequests = requests.keySet();
            Iterator<UUID> currentRequestsIterator = currentRequests.iterator();
            while (currentRequestsIterator.hasNext()) {
                Date now = new Date();
                UUID requestId = currentRequestsIterator.next();
                Long requestTimeout = requests.get(requestId);
                // An id finalized since the iterator returned it has no entry, and is skipped.
                // A null session is checked first, so even a -1 entry reports -1100 when there is
                // no connection. Code -1200 is used only for memory refusals with a session
                // present.
                if (requestTimeout != null && requestTimeout < now.getTime()) {
                    // -1100 covers both a missing connection and a plain timeout.
                    int statusCode = -1100;
                    String message;
                	if (session == null) {
                		message = _resources.getString("WebSocketRiverRequestManager.unable_to_connect");
                	}
                	else if (requestTimeout < 0) {	// requestTimeout negative value indicates out of memory
                		statusCode = -1200;
                		message = _resources.getString("WebSocketRiverRequestManager.insufficient_resources",requestId);
                	}
                	else {
                		message = _resources.getString("WebSocketRiverRequestManager.timed_out", requestId);
                	}
                	TransferStatus status = new WebSocketRiverTransferStatus(requestId, riverName, statusCode, message, TransferStatus.State.FAILED);
                    finalizeRequest(status);
                }
            }

            // Sleep is 100 ms minus the time the pass took. For example, a 30 ms pass sleeps 70
            // ms, while a 90 ms pass would leave 10 ms, less than 25, so elapsedTime becomes 75
            // and the sleep is 25 ms.
            Date iterationEnd = new Date();
            long elapsedTime = iterationEnd.getTime() - iterationStart.getTime();
            if ((THREAD_SLEEP_INTERVAL - elapsedTime) < MIN_THREAD_SLEEP_INTERVAL) {
            	// sleep at least 25 ms
            	elapsedTime = THREAD_SLEEP_INTERVAL - MIN_THREAD_SLEEP_INTERVAL;
            }
            try {
                Thread.sleep(THREAD_SLEEP_INTERVAL - elapsedTime);
            } catch (InterruptedException e) {
                _logger.warn(_resources.getString("WebSocketRiverRequestManager.interrupted"));
            }
        }
    }
    
    /**
     * Establishes a connection to the configured destination URL
     * 
     * @throws RiverException if the configured URL is not a valid URI
     */
    private void openConnection() {
		// Both the zone header name and value are needed, because the value goes into the token
		// scopes and both go to the handshake configurator.
		if( config.getZoneHeaderName() == null || config.getZoneHeaderName().isEmpty() ||
				config.getZoneHeaderValue() == null || config.getZoneHeaderValue().isEmpty() )	{
			throw new RiverException("WebSocketRiverRequestManager.timeseries_zone_not_configured");
		}
		// Request the Timeseries Access Token to connect to the zone
		String accessToken;
		try {
			List<String> scopes = Arrays.asList( TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX + config.getZoneHeaderValue() + TIMESERIES_INGEST_TOKEN_SCOPE_SUFFIX,
					TIMESERIES_ZONES_TOKEN_SCOPE_PREFIX + config.getZoneHeaderValue() + TIMESERIES_USER_TOKEN_SCOPE_SUFFIX);
			// A new access token is requested on every connect, and HTTP failures are wrapped as
			// RiverException.
			OAuthSuccessResponse response = tokenGetter.requestAccessToken(scopes);
			accessToken = response.getAccess_token();
		} catch (HttpException e) {
			throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_retrieve_token"), e);
		}
    	// A configurator is built for each connection with the fresh token, the URL and the zone
    	// header.
    	final ClientEndpointConfig cec = ClientEndpointConfig.Builder.create()
    			.configurator(new PredixTimeSeriesServiceClientConfigurator(config.getDestinationUrl(), config.getZoneHeaderName(), config.getZoneHeaderValue(), accessToken))
    			.build();
    	try {
    		if (_logger.isDebugEnabled()) {
    			_logger.debug("Opening WebSocket connection to " + config.getDestinationUrl());
    		}
    		final URI uri = new URI(config.getDestinationUrl());
    		// connect as a privileged action, using the permissions of this code
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
    			@Override
                public Void run() {
    				try {
    					// Assigned from the executor thread that establishSession waits on. The
    					// endpoint is given this manager as a back-reference.
    					session = clientContainer.connectToServer(new WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager.this), cec, uri);
    					return null;
    				} catch (IOException | DeploymentException e) {
    			    	if (_logger.isDebugEnabled()) {
    			    		_logger.debug("Exception Opening WebSocket connection to " + config.getDestinationUrl(), e);
    			    	}
    					// RiverException is unchecked, so it leaves doPrivileged unwrapped and
    					// reaches establishSession as an ExecutionException.
    					throw new RiverException(e);
    				}
                }
            });
		}
    	catch (PrivilegedActionException exc) {
			throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_open"), exc.getCause());
		}
    	catch (URISyntaxException uri_exc) {
    		throw new RiverException(_resources.getString("WebSocketSendImpl.invalid_url", config.getDestinationUrl()), uri_exc);
    	}
    }

	/**
	 *  Removes the bean of a closed session from the Jetty client container.
	 *
	 * @param sessionToRemove
	 * @return true if the bean was removed
	 */
	private boolean removeSessionBeanFromContainer(Session sessionToRemove) {
		// Returns false for a null or still-open session, for a container that is not Jetty's, or
		// when removal throws; the failure is only logged.
		boolean removed = false;

		if (sessionToRemove == null || sessionToRemove.isOpen()) {
			// If the session is null or Open, no beans should be removed
			return removed;
		}

		if (isJSR356) {
			try {
				((ClientContainer)clientContainer).getClient().removeBean(sessionToRemove);
				removed = true;
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("WebSocketRiverRequestManager.removed_bean", sessionToRemove.getId()));
				}
			} catch (Exception e) {
				_logger.error( _resources.getString("WebSocketRiverRequestManager.removebean_exception", sessionToRemove.getId()) );
			}
		} else if ( _logger.isInfoEnabled() ) {
			_logger.info(_resources.getString("WebSocketRiverRequestManager.removebean_not_available"));
		}
		return removed;
	}

	/**
	 * The id is removed before callbacks are notified, and only the call that removes it notifies,
	 * so a transfer that is no longer pending gets no second status.
	 */
	private void finalizeRequest(TransferStatus status) {
		if (_logger.isDebugEnabled()) {
			String statusMsg = _resources.getString("WebSocketRiverRequestManager.transfer_complete", status.getTransferUuid().toString());
			_logger.debug(statusMsg);
		}
		// When the run loop and a response race for the same id, remove returns the entry to only
		// one of them.
		if (requests.remove(status.getTransferUuid()) != null) {
			notifyCallbacks(status);
		}
    }
    
	/**
	 * An exception from a callback skips the remaining callbacks and propagates to the caller,
	 * which may be the run loop.
	 */
	private void notifyCallbacks(TransferStatus status) {
		for (IRiverStatusCallback callback : callbacks) {
			callback.transferStatusChange(status);
		}
	}
    
    public void handleResponse(String message) {
    	if (_logger.isDebugEnabled()) {
    		_logger.debug(_resources.getString("WebSocketRiverRequestManager.response_received", message));
    	}
    	// Only a WebSocketRiverTransferStatus result is acted on, and any other result, including
    	// null, is ignored.
    	TransferStatus status = responseHandler.handleResponse(message, riverName);
    	if (status instanceof WebSocketRiverTransferStatus) {
            // A response for an id that already timed out or was finalized is only logged as
            // unknown.
            if (requests.containsKey(status.getTransferUuid())) {
                finalizeRequest(status);
            } else {
            	_logger.warn(_resources.getString("WebSocketRiverRequestManager.unknown_id", status.getTransferUuid().toString(), status.getStatusCode()));
            }
    	}
    }
    
    /**
     * Closes with GOING_AWAY and then sets the flag, so the run loop ends after its current sleep.
     */
    public void stop() {
		if (session != null) {
			try {
		    	if (_logger.isDebugEnabled()) {
		    		_logger.debug(_resources.getString("WebSocketSendImpl.shutting_down"));
		    	}
				session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, _resources.getString("WebSocketSendImpl.close.bundle_stopped")));
			} catch (IOException e) {
				_logger.error(_resources.getString("WebSocketSendImpl.unable_to_close"));
			}
    	}
    	stop = true;
    }
    
    /**
     * Synchronized so that concurrent first calls to addRequest create only one timeout thread.
     */
    private synchronized void start() {
    	if (timeoutThread == null) {
			timeoutThread = new Thread(this);
			timeoutThread.start();
    	}
    }
    
    /**
     * The payload must be the UUID text sent by the ping, or UUID.fromString throws. The pong is
     * finalized as success with code 200 if the id is still pending.
     */
    public void handlePong(PongMessage pongMessage) {
    	byte[] bytes = new byte[pongMessage.getApplicationData().remaining()];
    	pongMessage.getApplicationData().get(bytes);
    	String id = new String(bytes, StandardCharsets.UTF_8);
    	WebSocketRiverTransferStatus status = new WebSocketRiverTransferStatus(
    			UUID.fromString(id), riverName, 200, null, TransferStatus.State.SUCCESSFUL);
        finalizeRequest(status);
    }

	/**
	 * Holding sessionLock keeps addRequest from using the session during the reset, and the next
	 * addRequest opens a new one.
	 */
	public void invalidateSession(){
		synchronized (sessionLock) {
			// clean up closed session beans before dropping the current session
			removeClosedSessions();
			session = null;
		}
	}

	/**
	 * Removes the beans of closed sessions from the Jetty client in one go.
	 */
	public void removeClosedSessions() {
		//remove closed sessions from Jetty storage cache
		if (isJSR356) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("WebSocketRiverRequestManager.session_count",((ClientContainer)clientContainer).getClient().getOpenSessions().size()));
			}
			int removedCount = 0;
			// The client's session list is walked, and the helper skips any session that is still
			// open, so only beans of closed sessions are removed.
			for (WebSocketSession sess : ((ClientContainer)clientContainer).getClient().getOpenSessions()) {
				if (removeSessionBeanFromContainer((Session) sess)) {
					removedCount++;
				}
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("WebSocketRiverRequestManager.session_count_removed", removedCount));
			}
		}
	}

	/**
	 * Releases the bytes reserved for one asynchronous send when it finishes; onResult does not
	 * check the result, so success and failure both release them.
	 */
	private class SizeBasedSendHandler implements SendHandler {
		private long size;
		public SizeBasedSendHandler (long size) {
			this.size = size;
		}
		@Override
		public void onResult(SendResult result) {
			updateMemUsage(-1 * size);
		}
	}
}
