/*
 * Stand-in for the gateway host that loads the river: it starts an embedded OSGi framework for its
 * service registry, creates WebSocketSendImpl, binds its references, activates it with a factory
 * configuration read from a properties file, binds the services that activation registered, and
 * then hands the river data, pings and route validations as other parts of the gateway would.
 *
 * Usage: GatewayHost <config file> <item>..., each item a file whose bytes are transferred, "ping"
 * or "validate". The client identity's device id is the system property gateway.deviceId.
 */
package standin;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.impl.WebSocketSendImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.websocket.ContainerProvider;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.ComponentContext;

public class GatewayHost {

	public static Framework startFramework() throws Exception {
		Map<String, String> settings = new HashMap<>();
		settings.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		settings.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new Felix(settings);
		framework.start();
		return framework;
	}

	/**
	 * A component context handing the properties and the bundle context; it has no other member.
	 */
	public static ComponentContext context(BundleContext bundleContext, Dictionary<String, Object> properties) {
		return (ComponentContext) Proxy.newProxyInstance(GatewayHost.class.getClassLoader(), new Class<?>[] { ComponentContext.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getProperties":
						return properties;
					case "getBundleContext":
						return bundleContext;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * Creates the river, binds its references, activates it with the configuration and binds the
	 * status callbacks and routes registered in the framework, as a component runtime would.
	 */
	public static WebSocketSendImpl join(BundleContext bundleContext, Properties config, IRiverStatusCallback callback) throws Exception {
		WebSocketSendImpl river = new WebSocketSendImpl();
		river.setWebSocketContainer(ContainerProvider.getWebSocketContainer());
		river.setTokenRequester(new SignInStandIn());
		river.setSecurityUtils((pid, location) -> {
		});
		river.setClientIdentity(() -> System.getProperty("gateway.deviceId", "gateway-standin"));
		river.addRiverStatusCallback(callback);
		Dictionary<String, Object> properties = new Hashtable<>();
		for (String key : config.stringPropertyNames()) {
			properties.put(key, config.getProperty(key));
		}
		river.activate(context(bundleContext, properties));
		for (ServiceReference<IRiverStatusCallback> reference : bundleContext.getServiceReferences(IRiverStatusCallback.class, null)) {
			river.addRiverStatusCallback(bundleContext.getService(reference));
		}
		for (ServiceReference<IValidateRoute> reference : bundleContext.getServiceReferences(IValidateRoute.class, null)) {
			river.addValidateRoute(bundleContext.getService(reference));
		}
		return river;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: GatewayHost <config file> <data file | ping | validate>...");
			System.exit(2);
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			config.load(in);
		}
		Framework framework = startFramework();
		BundleContext bundleContext = framework.getBundleContext();
		Map<UUID, TransferStatus> statuses = new HashMap<>();
		WebSocketSendImpl river = join(bundleContext, config, status -> {
			System.out.println("transfer " + status.getTransferUuid() + " of " + status.getRiverName() + " " + status.getState() + " " + status.getStatusCode() + " "
					+ status.getMessage());
			synchronized (statuses) {
				statuses.put(status.getTransferUuid(), status);
				statuses.notifyAll();
			}
		});
		List<UUID> transfers = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			try {
				if ("validate".equals(args[i])) {
					IValidateRoute route = river.getValidateRoute();
					System.out.println("route " + route.getRouteName() + " valid: " + route.validateRoute());
				} else {
					transfers.add("ping".equals(args[i]) ? river.transfer(null, Collections.singletonMap("sendType", "PING"))
							: river.transfer(new FileInputStream(args[i]), null));
					System.out.println(args[i] + " handed to river " + river.getRiverName() + " as transfer " + transfers.get(transfers.size() - 1));
				}
			} catch (RiverException e) {
				System.out.println(args[i] + " failed: " + e.getMessage());
			}
		}
		synchronized (statuses) {
			while (!statuses.keySet().containsAll(transfers)) {
				statuses.wait();
			}
		}
		river.deactivate(context(bundleContext, null));
		framework.stop();
		System.exit(0);
	}
}
