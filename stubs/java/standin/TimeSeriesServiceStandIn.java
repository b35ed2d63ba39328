/*
 * Stand-in for the time series service's WebSocket ingest, on 127.0.0.1: it refuses the upgrade
 * with 401 without a bearer token, takes ingest messages as text or as gzip-compressed binary
 * frames, prints and holds every datapoint it takes, and acknowledges each message with
 * {"messageId": "<id>", "statusCode": 202}, or 400 for a message it cannot take. Jetty answers
 * WebSocket pings with pongs.
 */
package standin;

import com.ge.dspmicro.machinegateway.types.PDataUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class TimeSeriesServiceStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final Server server = new Server();
	private final List<String> points = new CopyOnWriteArrayList<>();

	/**
	 * @param port the port to listen on, 0 for a free one
	 */
	public TimeSeriesServiceStandIn(int port) {
		ServerConnector connector = new ServerConnector(this.server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		this.server.addConnector(connector);
		this.server.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.setCreator((request, response) -> {
					String authorization = request.getHeader("Authorization");
					if (authorization == null || !authorization.startsWith("Bearer ")) {
						try {
							response.sendError(401, "A bearer token is required");
						} catch (Exception e) {
							// the upgrade is refused all the same
						}
						return null;
					}
					return new IngestSocket();
				});
			}
		});
	}

	/**
	 * @return the port it listens on
	 */
	public int start() throws Exception {
		this.server.start();
		return ((ServerConnector) this.server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		this.server.stop();
	}

	/**
	 * @return every datapoint taken, as "name [datapoint] {attributes}"
	 */
	public List<String> getPoints() {
		return this.points;
	}

	private class IngestSocket extends WebSocketAdapter {
		@Override
		public void onWebSocketText(String message) {
			take(message);
		}

		@Override
		public void onWebSocketBinary(byte[] payload, int offset, int length) {
			try {
				take(PDataUtil.jsonStringFromStream(new GZIPInputStream(new ByteArrayInputStream(payload, offset, length))));
			} catch (Exception e) {
				take("");
			}
		}

		private void take(String message) {
			String messageId = null;
			int statusCode = 400;
			try {
				JsonNode ingest = MAPPER.readTree(message);
				messageId = ingest.path("messageId").getTextValue();
				List<String> taken = new ArrayList<>();
				for (JsonNode entry : ingest.get("body")) {
					String name = entry.get("name").getTextValue();
					for (JsonNode datapoint : entry.get("datapoints")) {
						taken.add(name + " " + datapoint + " " + entry.path("attributes"));
					}
				}
				if (messageId != null && !taken.isEmpty()) {
					for (String point : taken) {
						System.out.println("time series stand-in took " + point);
					}
					TimeSeriesServiceStandIn.this.points.addAll(taken);
					statusCode = 202;
				}
			} catch (Exception e) {
				// a message it cannot take, answered with 400
			}
			ObjectNode ack = MAPPER.createObjectNode();
			ack.put("messageId", messageId);
			ack.put("statusCode", statusCode);
			getRemote().sendStringByFuture(ack.toString());
		}
	}

	public static void main(String[] args) throws Exception {
		TimeSeriesServiceStandIn service = new TimeSeriesServiceStandIn(Integer.parseInt(args[0]));
		System.out.println("time series stand-in listening on ws://127.0.0.1:" + service.start() + "/");
		service.server.join();
	}
}
