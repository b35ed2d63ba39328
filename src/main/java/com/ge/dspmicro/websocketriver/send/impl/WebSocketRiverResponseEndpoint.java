/*
 * Connects an open WebSocket river session to the request manager. Once the session opens, text
 * frames go to the manager as confirmation or error responses, and pong frames go to it as ping
 * replies. When a session closes or errors, the endpoint tells the manager to invalidate it so
 * that a new one is obtained for later sends. A failed HTTP upgrade is raised as a RiverException
 * instead.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.RiverException;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.api.UpgradeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket Client Endpoint for received messages.
 *
 */
public class WebSocketRiverResponseEndpoint extends Endpoint {
    /**
     * Every callback on this endpoint delegates to this manager, which is supplied once at
     * construction and never replaced.
     */
    private WebSocketRiverRequestManager manager;
    private final static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    private final static Logger _logger = LoggerFactory.getLogger(WebSocketRiverResponseEndpoint.class);

    public WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager manager) {
        this.manager = manager;
    }

    @Override
    public void onOpen(final Session session, EndpointConfig endpointConfig) {
        _logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_opened", session.getRequestURI().toString()));
        // Handle responses
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String message) {
                // Confirmation or error response
                manager.handleResponse(message);
            }
        });
        // Pongs get their own whole-message handler because the container dispatches PongMessage
        // separately from text frames, so text responses and pings never reach the wrong manager
        // method.
        session.addMessageHandler(new MessageHandler.Whole<PongMessage>() {
            @Override
            public void onMessage(PongMessage message) {
                // PONG
                manager.handlePong(message);
            }
        });
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        // Logs the request URI together with the close phrase and numeric close code before
        // dropping the session.
        _logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_closed",
                session.getRequestURI().toString(), closeReason.getReasonPhrase(), closeReason.getCloseCode().getCode()));
        // When a session closes we need to get a new one
        manager.invalidateSession();
    }

    @Override
    public void onError(final Session session, final Throwable thr) {
        // A failed handshake is rethrown with the HTTP status code from the upgrade response.
        // Because the throw leaves the method, invalidateSession and the warning below are not
        // reached in that case.
        if (thr instanceof UpgradeException) {
            final UpgradeException ue = (UpgradeException) thr;
            throw new RiverException(_resources.getString("WebSocketRiverResponseEndpoint.upgrade_error", ue.getResponseStatusCode()), ue);
        }
        // Don't depend on onClose to invalidate session. It is possible that onError is called without invoking onClose.
        manager.invalidateSession();
        _logger.warn(_resources.getString("WebSocketRiverResponseEndpoint.connection_error", thr));
    }
}
