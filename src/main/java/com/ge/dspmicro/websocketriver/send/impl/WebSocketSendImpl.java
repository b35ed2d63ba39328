/*
 * Sends data to one configured WebSocket destination as an OSGi component created per factory
 * configuration. On activation it builds the river configuration from the component properties and
 * applies its timeout to the injected WebSocket container. It then joins or creates the shared
 * ping route and creates a request manager from the config, callbacks, container and token
 * requester. Data arriving through transfer or the deprecated send is wrapped in a request, given
 * an absolute deadline and queued on the manager under a new random transfer id, which is returned
 * at once. Outcomes reach callers later through the registered status callbacks, and deactivation
 * stops the manager and leaves the ping route.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.machinegateway.api.IDataFormat;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.websocket.WebSocketContainer;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a class for aggregating all messages to be sent over a WebSocket connection.
 *
 * This contains a single IWebSocketRiverConfig which holds a single
 * destination URL and preferences for the data to be sent there.
 * This version only supports sending telemetry to Predix Time Series.
 */
@Component(immediate = true, name = "com.ge.dspmicro.websocketriver.send", provide = {
        IWebsocketSend.class, IRiverSend.class }, designateFactory = WebSocketSendImpl.WebSocketRiverConfiguration.class, configurationPolicy = ConfigurationPolicy.require)
public class WebSocketSendImpl implements IWebsocketSend, IRiverSend {
    private ISecurityUtils securityUtils;
    private IWebSocketRiverConfig wsRiverConfig;
    // Handed to the manager at activation. Adding and removing callbacks synchronize on the set
    // itself.
    private Set<IRiverStatusCallback> callbacks = new HashSet<>();
    private WebSocketRiverRequestManager manager;
    private WebSocketContainer clientContainer;
    private IValidateRoute validateRoute;
    private ITokenRequester tokenRequester;
    // Static, so the lookup-then-register in registerPingService runs one instance at a time. A
    // second river activating concurrently therefore finds the route the first one registered
    // instead of creating another.
    private static Object validateRouteLock = new Object();
    // Filled by setClientIdentity and copied into the configuration during activate. It stays null
    // when no identity, or an identity without an id, was bound.
    private String deviceId;

    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(WebSocketSendImpl.class);
    // Property key read by transfer: a value equal to the PING type name turns the request into a
    // ping.
    protected static final String PROPKEY_SEND_TYPE = "sendType";

    @Activate
    public void activate(ComponentContext ctx) {
        // Null properties mean there is no configuration, and activation then fails through the
        // RiverException in the else branch.
        Dictionary<String, Object> origDictionary = ctx.getProperties();
        if (origDictionary != null) {
            final String servicePid = (String)origDictionary.get("service.pid");
            // Binds the configuration PID to this bundle's location through the security utilities
            // before the configuration is parsed, so securityUtils must already be bound.
            this.securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation()); // service.pid is the ConfigurationAdmin PID
            try {
                // A ConfigurationException from parsing is wrapped, so the component fails to
                // activate instead of running without a config.
                this.wsRiverConfig = new WebSocketRiverConfigImpl(origDictionary);
            } catch (ConfigurationException ce) {
                throw new RiverException(ce);
            }
            // The configured timeout is in milliseconds, as the WebSocket API expects, and the
            // container must be set before this point. The same container is then passed to the
            // manager.
            this.clientContainer.setAsyncSendTimeout(this.wsRiverConfig.getTimeout());
            // Register with the shared ping service
            registerPingService(ctx);
            // Manager handles requests and responses
            this.manager = new WebSocketRiverRequestManager(wsRiverConfig, callbacks, new PredixTimeSeriesServiceRequestFormatter(), clientContainer, tokenRequester);            

            // The device id is applied after the manager is constructed and may be null.
            wsRiverConfig.setDeviceId(this.deviceId);
        } else {
            throw new RiverException(_resources.getString("WebSocketSendImpl.config.read.fail"));
        }
    }

    private void registerPingService(ComponentContext ctx) {
        synchronized (validateRouteLock) {
        boolean pingServiceAvailable = false;
        try {
            @SuppressWarnings("unchecked")
			ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
            if (pingServices != null) {
            for (ServiceReference<IValidateRoute> route : pingServices) {
                IValidateRoute service = ctx.getBundleContext().getService(route);
                if (service != null) {
                    // Matches the shared route by its name. The cast assumes that any service
                    // carrying this route name is a WebSocketRiverPing.
                    if("WebSocket River Route".equals(service.getRouteName())) {
                        /*
                         * The River Route already exists. This River just adds itself to it.
                         */
                        ((WebSocketRiverPing)service).addIWebsocketSend(this);
                        pingServiceAvailable = true;
                        // Each service obtained from the registry is released with ungetService on
                        // both the match and no-match paths, keeping usage counts balanced.
                        ctx.getBundleContext().ungetService(route);
                        break;
                    }
                    ctx.getBundleContext().ungetService(route);
                }
            }
            }
            // When no route was found, a new one is created with this river added. It is published
            // both as a route validator and as a status callback.
            if(!pingServiceAvailable) {
                WebSocketRiverPing pingService = new WebSocketRiverPing();
                pingService.addIWebsocketSend(this);
                ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
                ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
            }
        }
        catch (InvalidSyntaxException e) {
            // ctx.getBundleContext().getAllServiceReferences above
            // Should not error based on filter input
        }
        }
    }





    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Stopping the manager comes first, before the river leaves the ping route.
        if (this.manager != null) {
            this.manager.stop();
        }
        try {
            // Unregister from ping.
			@SuppressWarnings("unchecked")
			ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
            if (pingServices != null) {
            for (ServiceReference<IValidateRoute> route : pingServices) {
                IValidateRoute service = ctx.getBundleContext().getService(route);
                if (service != null) {
                    // Only the first route with this name is updated, and return ends the search
                    // after the service has been released.
                    if("WebSocket River Route".equals(service.getRouteName())) {
                        ((WebSocketRiverPing)service).removeIWebsocketSend(this);
                        ctx.getBundleContext().ungetService(route);
                        return; // We can stop now
                    }
                    ctx.getBundleContext().ungetService(route);
                }
            }
            }
        }
        catch (InvalidSyntaxException e) {
            // ctx.getBundleContext().getAllServiceReferences above
            // Should not error based on filter input
        }
    }


    // The '*' type makes this an optional, multiple, dynamic reference, so every status callback
    // service is collected into the shared set.
    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback.added"));
        }
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback_removed"));
        }
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    @Reference(type = '*')
    public void addValidateRoute(IValidateRoute validateRoute) {
        // Only the route named for WebSocket rivers is kept and others are ignored. A later match
        // replaces an earlier one.
        if("WebSocket River Route".equals(validateRoute.getRouteName())) {
            this.validateRoute = validateRoute;
        }
    }

    public void removeValidateRoute(IValidateRoute validateRoute) {
        // Clears the field for any route with this name, even if the route being removed is not
        // the one stored.
        if("WebSocket River Route".equals(validateRoute.getRouteName())) {
            this.validateRoute = null;
        }
    }

    public UUID getRiverId() {
        // Not relevant for this River
        return null;
    }

    @Override
    public String getRiverName() {
        return this.wsRiverConfig.getName();
    }

    public IValidateRoute getValidateRoute() {
        return this.validateRoute;
    }

    // A null map, or a missing or different sendType, yields a normal data request. The returned
    // transfer id means only that the request was queued, and success or failure arrives later
    // through the callbacks.
    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        WebSocketRiverRequest request;
        // If sendType is set and it equals PING, create a PING request. Otherwise just create a WebSocketRiverRequest.
        if (properties != null && WebSocketRiverRequest.WebSocketSendType.PING.name().equals(properties.get(PROPKEY_SEND_TYPE))) {
            request = new WebSocketRiverRequest(WebSocketRiverRequest.WebSocketSendType.PING);
        } else {
            request = new WebSocketRiverRequest();
        }
        // Fill it in
        request.setRiverName(this.getRiverName());
        request.setData(data);
        // Send it out
        return send(request);
    }

    @Override
    @Deprecated
    public UUID send(com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest request) {
        // Converts the public API request into this package's request type, keeping only the
        // ping-or-normal type and the data. The river name always comes from this river's config.
        WebSocketRiverRequest newRequest;
        // If the request type is PING, create a PING request. Otherwise just create a WebSocketRiverRequest.
        if (com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType.PING.equals(request.getType())) {
            newRequest = new WebSocketRiverRequest(WebSocketRiverRequest.WebSocketSendType.PING);
        } else {
            newRequest = new WebSocketRiverRequest();
        }
        // Fill it in
        newRequest.setRiverName(this.getRiverName());
        newRequest.setData(request.getData());
        // Send it out
        return send(newRequest);
    }

    // The deadline is absolute epoch milliseconds: at a current time of 1,700,000 ms with the
    // default 10000 ms timeout, the request expires at 1,710,000.
    private UUID send(WebSocketRiverRequest request) {
        // Make sure a destinationUrl is configured
        if (this.wsRiverConfig.getDestinationUrl() == null || this.wsRiverConfig.getDestinationUrl().isEmpty()) {
            throw new RiverException(_resources.getString("WebSocketRiverSendImpl.no_url_configured", this.wsRiverConfig.getName()));
        } else {
            // Create a transferId
            UUID transferId = UUID.randomUUID();

            // Set the timeout
            request.setTimeout(new Date().getTime() + wsRiverConfig.getTimeout());
            
            // Add it to the manager
            this.manager.addRequest(transferId, request);
            
            // Return a transferId, but the caller needs to be told these failed later via callback
            return transferId;
        }
    }

    // Mandatory reference, bound before activate applies the configured timeout to the container
    // and hands it to the manager.
    @Reference
    /**
     * Set WebSocketContainer to use for sending WebSocket requests.
     *
     * @param container
     */
    public void setWebSocketContainer(WebSocketContainer container) {
        this.clientContainer = container;
    }

    // Clears the field whatever container is passed.
    public void unsetWebSocketContainer(WebSocketContainer container) {
        this.clientContainer = null;
    }

    // Mandatory reference whose requester is handed to the manager at activation.
    @Reference
    /**
     * Set the token requester which will retrieve tokens for our session
     *
     * @param getter
     */
    public void setTokenRequester(ITokenRequester getter) {
        this.tokenRequester = getter;
    }

    public void unsetTokenRequester(ITokenRequester getter) {
        this.tokenRequester = null;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = null;
    }

    @Reference
	public void setClientIdentity (IClientIdentity clientIdentity ) {
		// A null identity leaves any earlier device id unchanged.
		if (clientIdentity != null) {
		    this.deviceId = clientIdentity.getDeviceId();
	    }
	}

	public void unsetClientIdentity (IClientIdentity clientIdentity ) {
		this.deviceId = null;
	}

    /**
     * Configuration for this WebSocket River
     *
     */
    @Meta.OCD(name = "%websocketRiverSend.name", localization = "OSGI-INF/l10n/bundle")
    static interface WebSocketRiverConfiguration {
        /**
         * Name of this River (so that modules can attach to it by name)
         *
         * @return friendly river name
         */
        @Meta.AD(name = "%riverName.name", description = "%riverName.description", id = "com.ge.dspmicro.websocketriver.send.river.name", required = true, deflt = "")
        String riverName();

        /**
         * Optional with an empty default; send rejects every request while the URL is empty.
         */
        @Meta.AD(name = "%destinationUrl.name", description = "%destinationUrl.description", id = "com.ge.dspmicro.websocketriver.send.destination.url", required = false, deflt = "")
        String destinationUrl();

        @Meta.AD(name = "%zoneHeaderName.name", description = "%zoneHeaderName.description", id = "com.ge.dspmicro.websocketriver.send.header.zone.name", required = false, deflt = "Predix-Zone-Id")
        String zoneHeaderName();

        @Meta.AD(name = "%zoneHeaderValue.name", description = "%zoneHeaderValue.description", id = "com.ge.dspmicro.websocketriver.send.header.zone.value", required = false, deflt = "")
        String zoneHeaderValue();

        /**
         * Milliseconds, used both as the container's async send timeout and as each request's
         * deadline offset.
         */
        @Meta.AD(name = "%timeout.name", description = "%timeout.description", id = "com.ge.dspmicro.websocketriver.send.timeout", required = false, deflt = "10000")
        int timeout();

        @Meta.AD(name = "%compressed.name", description = "%compressed.description", id = "com.ge.dspmicro.websocketriver.send.compressed", required = false, deflt = "false")
        boolean compressed();

        @Meta.AD(name = "%memLimit.name", description = "%memLimit.description", id = "com.ge.dspmicro.websocketriver.send.memory.limit", required = false, deflt = "0")
        long memoryLimit();

        @Meta.AD(name = "%augmentTag.name", description = "%augmentTag.description", id = "com.ge.dspmicro.websocketriver.send.tag.augment", required = false, deflt = "false")
        boolean augmentTag();

        @Meta.AD(name = "%augmentTagPattern.name", description = "%augmentTagPattern.description", id = "com.ge.dspmicro.websocketriver.send.tag.pattern", required = false, deflt = "${tagname}")
        String augmentTagPattern();

        /**
         * Enum-valued attribute whose default names the PDATAVALUE constant of IDataFormat.Type.
         */
        @Meta.AD(name = "%dataFormat.name", description = "%dataFormat.description", id = "com.ge.dspmicro.websocketriver.send.data.format", required = false, deflt = "PDATAVALUE")
        IDataFormat.Type dataFormat();
    }
}
