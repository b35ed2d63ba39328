/*
 * Integration tests that run rivers inside an OSGi framework started by GatewayHost and send to a
 * TimeSeriesServiceStandIn server whose port comes from start. Each river joins with one shared
 * collector that stores statuses by transfer id and notifies waiters, and await blocks on that map
 * until a given id arrives, so every assertion runs only after the river reports. Rivers created
 * in a test are deactivated after it, while the server and framework live for the whole class.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import standin.GatewayHost;
import standin.TimeSeriesServiceStandIn;

/**
 * Rivers joined and activated by the host stand-in, sending to the time series stand-in.
 */
class WebSocketSendImplTest {

	private static Framework framework;
	private static TimeSeriesServiceStandIn timeSeries;
	private static int port;
	/**
	 * Shared by every test and never cleared, so await also finds statuses reported in earlier
	 * tests.
	 */
	private static final Map<UUID, TransferStatus> statuses = new HashMap<>();
	private static final IRiverStatusCallback collector = status -> {
		synchronized (statuses) {
			statuses.put(status.getTransferUuid(), status);
			statuses.notifyAll();
		}
	};
	/**
	 * Rivers created by the current test, each deactivated after it.
	 */
	private final List<WebSocketSendImpl> rivers = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		framework = GatewayHost.startFramework();
		timeSeries = new TimeSeriesServiceStandIn(0);
		port = timeSeries.start();
	}

	@AfterAll
	static void stop() throws Exception {
		timeSeries.stop();
		framework.stop();
	}

	@AfterEach
	void deactivate() {
		for (WebSocketSendImpl river : this.rivers) {
			river.deactivate(GatewayHost.context(framework.getBundleContext(), null));
		}
	}

	private WebSocketSendImpl river(int toPort, String... keysAndValues) throws Exception {
		Properties config = new Properties();
		// The list size gives each river of a test its own pid and name, river0, river1 and so on.
		config.setProperty("service.pid", "river" + this.rivers.size());
		config.setProperty(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, "river" + this.rivers.size());
		config.setProperty(IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, "ws://127.0.0.1:" + toPort + "/v1/stream/messages");
		config.setProperty(IWebSocketRiverConfig.PROPKEY_ZONE_HEADER_VALUE, "zone");
		// The timeout is 2000, and the silent-server case relies on it to end with a FAILED
		// status.
		config.setProperty(IWebSocketRiverConfig.PROPKEY_TIMEOUT, "2000");
		// Extra pairs are applied after the defaults, so they can override the URL, the timeout or
		// any other key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		WebSocketSendImpl river = GatewayHost.join(framework.getBundleContext(), config, collector);
		this.rivers.add(river);
		return river;
	}

	/**
	 * Waits with no time limit, so a status that never arrives hangs the test instead of failing
	 * it.
	 */
	private static TransferStatus await(UUID transferId) throws InterruptedException {
		synchronized (statuses) {
			while (!statuses.containsKey(transferId)) {
				statuses.wait();
			}
			return statuses.get(transferId);
		}
	}

	private static void assertStatus(TransferStatus.State state, int statusCode, UUID transferId) throws InterruptedException {
		TransferStatus status = await(transferId);
		assertEquals(state, status.getState());
		assertEquals(statusCode, status.getStatusCode());
	}

	/**
	 * One GOOD value 7 at 1000 ms, which the server records as the point [1000,7,3].
	 */
	private static ByteArrayInputStream values(String nodeName) {
		return new ByteArrayInputStream(("[" + PredixTimeSeriesServiceRequestFormatterTest.value(nodeName, "7", "GOOD") + "]")
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void activationRegistersTheSharedRouteAndDeactivationLeavesIt() throws Exception {
		WebSocketSendImpl first = river(port);
		WebSocketSendImpl second = river(port);
		// Two rivers but only one IValidateRoute service, and both rivers hand out the same route
		// object.
		assertEquals(1, framework.getBundleContext().getServiceReferences(IValidateRoute.class, null).size());
		assertNotNull(first.getValidateRoute());
		assertSame(first.getValidateRoute(), second.getValidateRoute());
		second.deactivate(GatewayHost.context(framework.getBundleContext(), null));
		// After the second river is deactivated, the route stays registered while the first
		// remains active.
		assertEquals(1, framework.getBundleContext().getServiceReferences(IValidateRoute.class, null).size());

		// An http URL fails when the river joins, while an empty URL joins but makes the first
		// transfer throw.
		assertThrows(RiverException.class, () -> river(port, IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, "http://127.0.0.1/"));
		WebSocketSendImpl noUrl = river(port, IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, "");
		assertThrows(RiverException.class, () -> noUrl.transfer(values("t"), null));
	}

	@Test
	void dataValuesAreAcknowledged() throws Exception {
		assertStatus(TransferStatus.State.SUCCESSFUL, 202, river(port).transfer(values("plain"), null));
		// Each recorded point starts with the entry name and its datapoint, as in "plain
		// [1000,7,3]".
		assertTrue(timeSeries.getPoints().stream().anyMatch(point -> point.startsWith("plain [1000,7,3]")));
	}

	@Test
	void compressedDataIsAcknowledged() throws Exception {
		WebSocketSendImpl river = river(port, IWebSocketRiverConfig.PROPKEY_USE_COMPRESSION, "true");
		assertStatus(TransferStatus.State.SUCCESSFUL, 202, river.transfer(values("compressed"), null));
		assertTrue(timeSeries.getPoints().stream().anyMatch(point -> point.startsWith("compressed ")));
	}

	@Test
	void failuresAreReported() throws Exception {
		WebSocketSendImpl limited = river(port, IWebSocketRiverConfig.PROPKEY_MEMORY_LIMIT, "10");
		// With a memory limit of 10, the transfer still returns an id but reports FAILED with code
		// -1200.
		assertStatus(TransferStatus.State.FAILED, -1200, limited.transfer(values("t"), null));
		// Data with no valid value is refused by throwing, and no status is reported for it.
		assertThrows(RiverException.class, () -> limited.transfer(new ByteArrayInputStream("no data".getBytes()), null));

		Server silent = new Server(new InetSocketAddress("127.0.0.1", 0));
		// The plain WebSocketAdapter accepts the connection but never replies, so no
		// acknowledgement comes and the transfer ends FAILED with -1100.
		silent.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.register(WebSocketAdapter.class);
			}
		});
		silent.start();
		try {
			WebSocketSendImpl unanswered = river(((ServerConnector) silent.getConnectors()[0]).getLocalPort());
			assertStatus(TransferStatus.State.FAILED, -1100, unanswered.transfer(values("t"), null));
		} finally {
			silent.stop();
		}
	}

	@Test
	void pingIsAnswered() throws Exception {
		// A ping carries no data and is chosen by the sendType property; its answer has code 200,
		// where data gets 202.
		assertStatus(TransferStatus.State.SUCCESSFUL, 200, river(port).transfer(null, Collections.singletonMap("sendType", "PING")));
		// a pong whose ping is no longer pending, as after its timeout, reports nothing
		WebSocketRiverRequestManager manager = new WebSocketRiverRequestManager(WebSocketRiverConfigImplTest.config(
				IWebSocketRiverConfig.PROPKEY_RIVER_NAME, "r"), Collections.singleton(collector), new PredixTimeSeriesServiceRequestFormatter(), null, null);
		UUID late = UUID.randomUUID();
		// The pong payload is the id as UTF-8 text, and this manager has no pending ping with that
		// id.
		manager.handlePong(() -> ByteBuffer.wrap(late.toString().getBytes(StandardCharsets.UTF_8)));
		synchronized (statuses) {
			assertFalse(statuses.containsKey(late));
		}
	}

	@Test
	void routeValidationPingsEveryRiver() throws Exception {
		TimeSeriesServiceStandIn own = new TimeSeriesServiceStandIn(0);
		int ownPort = own.start();
		river(port);
		// Both rivers use the same route, so validating it pings the shared server and own alike.
		IValidateRoute route = river(ownPort).getValidateRoute();
		assertTrue(route.validateRoute());
		own.stop();
		// With own stopped, that river's ping fails, and one failure makes the whole validation
		// false.
		assertFalse(route.validateRoute());
		// a closed connection is dropped, and the next transfer opens a new one
		own = new TimeSeriesServiceStandIn(ownPort);
		own.start();
		try {
			// own runs again on the same port, and validation succeeds once more.
			assertTrue(route.validateRoute());
		} finally {
			own.stop();
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	void deprecatedSendDoesDataAndPing() throws Exception {
		WebSocketSendImpl river = river(port);
		com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest data = new com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest();
		data.setData(values("deprecated"));
		// The deprecated send turns a DATA request into a transfer acknowledged with 202 and a
		// PING request into a ping answered with 200.
		assertStatus(TransferStatus.State.SUCCESSFUL, 202, river.send(data));
		assertStatus(TransferStatus.State.SUCCESSFUL, 200, river.send(new com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest(
				com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType.PING)));
	}
}
