/*
 * Stand-in for the dispatch server, which can't be had: the Thrift services of
 * src/main/thrift/taxi.thrift (binary protocol over HTTP POST) at /taxi/taxiService.php,
 * orderStorage.php, tariffStorage.php and gpsTrackerService.php, ACRA's crash reports at
 * /taxi/remoteStacktrace.php and the client update at /taxi/client.apk, on a loopback port.
 * Drivers, tariffs, properties and orders come from a seed file (stubs/seed.properties); the
 * dispatcher's part (addOrder, withdrawOrder, endSessions) is plain methods.
 *
 * java dispatch.DispatchServer [seed] [port] prints the server_name to give the app.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

import thrift.taxi.Changes;
import thrift.taxi.ErrorCode;
import thrift.taxi.GpsTrackerService;
import thrift.taxi.Info;
import thrift.taxi.Location;
import thrift.taxi.NotFoundException;
import thrift.taxi.Order;
import thrift.taxi.OrderStorage;
import thrift.taxi.Tariff;
import thrift.taxi.TariffStorage;
import thrift.taxi.TaxiService;
import thrift.taxi.UpdateInfo;
import thrift.taxi.UserException;

public class DispatchServer implements TaxiService.Iface, OrderStorage.Iface, TariffStorage.Iface,
		GpsTrackerService.Iface {

	/** One status change as the server took it. */
	public static class StatusChange {
		public final int orderId, statusId, driveUp, waitTime;
		public final long timestamp;
		public final double distance, price;

		StatusChange(int orderId, int statusId, long timestamp, int driveUp, double distance, int waitTime, double price) {
			this.orderId = orderId;
			this.statusId = statusId;
			this.timestamp = timestamp;
			this.driveUp = driveUp;
			this.distance = distance;
			this.waitTime = waitTime;
			this.price = price;
		}
	}

	/** What one driver has been sent, and the change set that waits for confirmChanges. */
	private static class Driver {
		final String password;
		final double balance;
		final Set<Integer> delivered = new HashSet<Integer>();
		Changes pending;
		final List<Location> locations = new ArrayList<Location>();

		Driver(String password, double balance) {
			this.password = password;
			this.balance = balance;
		}
	}

	private final Map<String, Driver> drivers = new HashMap<String, Driver>();
	private final Map<Integer, Tariff> tariffs = new HashMap<Integer, Tariff>();
	private final Map<String, String> properties = new HashMap<String, String>();
	private final Map<Integer, Order> orders = new TreeMap<Integer, Order>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final String clientVersion;
	private final String clientApk;
	private final List<StatusChange> statusChanges = new ArrayList<StatusChange>();
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private int port;
	private HttpServer http;

	public DispatchServer(String seedFile) throws IOException {
		Properties seed = new Properties();
		try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(seedFile)), StandardCharsets.UTF_8)) {
			seed.load(reader);
		}
		for (String key : seed.stringPropertyNames()) {
			String[] v = seed.getProperty(key).split(",");
			String name = key.substring(key.indexOf('.') + 1);
			if (key.startsWith("driver.")) {
				drivers.put(name, new Driver(v[0], Double.parseDouble(v[1])));
			} else if (key.startsWith("tariff.")) {
				int id = Integer.parseInt(name);
				tariffs.put(id, new Tariff(id, Double.parseDouble(v[0]), Double.parseDouble(v[1]),
						Double.parseDouble(v[2]), Double.parseDouble(v[3]), Double.parseDouble(v[4])));
			} else if (key.startsWith("property.")) {
				properties.put(name, seed.getProperty(key));
			} else if (key.startsWith("order.")) {
				putOrder(Integer.parseInt(name), Integer.parseInt(v[0]), v[1], v[2], Integer.parseInt(v[3]), Integer.parseInt(v[4]));
			}
		}
		clientVersion = seed.getProperty("client.version");
		clientApk = seed.getProperty("client.apk");
	}

	/** Listens on 127.0.0.1 at the given port (0: any free one), or at the port it had before. */
	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/taxi/taxiService.php", thrift(new TaxiService.Processor<DispatchServer>(this)));
		http.createContext("/taxi/orderStorage.php", thrift(new OrderStorage.Processor<DispatchServer>(this)));
		http.createContext("/taxi/tariffStorage.php", thrift(new TariffStorage.Processor<DispatchServer>(this)));
		http.createContext("/taxi/gpsTrackerService.php", thrift(new GpsTrackerService.Processor<DispatchServer>(this)));
		http.createContext("/taxi/remoteStacktrace.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> report = new LinkedHashMap<String, String>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						report.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				synchronized (DispatchServer.this) {
					reports.add(report);
				}
				respond(exchange, "text/plain", new byte[0]);
			}
		});
		http.createContext("/taxi/client.apk", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(clientApk)));
			}
		});
		http.start();
		this.port = http.getAddress().getPort();
	}

	/** The server goes down; start(getPort()) brings it back with the same state. */
	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return port;
	}

	/** What the app's server_name preference must hold to reach this server. */
	public String getServerName() {
		return "http://127.0.0.1:" + port + "/";
	}

	private HttpHandler thrift(final TProcessor processor) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					TBinaryProtocol protocol = new TBinaryProtocol(new TIOStreamTransport(exchange.getRequestBody(), out));
					processor.process(protocol, protocol);
				} catch (TException e) {
					exchange.sendResponseHeaders(500, -1);
					exchange.close();
					return;
				}
				respond(exchange, "application/x-thrift", out.toByteArray());
			}
		};
	}

	private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Driver driver(String authToken) throws UserException {
		String login = authToken == null ? null : sessions.get(authToken);
		if (login == null) {
			throw new UserException(ErrorCode.AUTH_EXPIRED, "session expired");
		}
		return drivers.get(login);
	}

	private void putOrder(int id, int tariffId, String address, String destination, int luggageType, int tripBusiness) {
		Order order = new Order();
		order.setId(id);
		order.setTariffId(tariffId);
		order.setAddress(address);
		order.setDestination(destination);
		order.setLuggageType(luggageType);
		order.setTripBusiness(tripBusiness);
		order.setTimestamp(System.currentTimeMillis() / 1000);
		order.setStatusId(0);
		orders.put(id, order);
	}

	// The dispatcher's part

	/** A new order for every driver; returns its id. */
	public synchronized int addOrder(int tariffId, String address, String destination, int luggageType, int tripBusiness) {
		int id = orders.isEmpty() ? 1 : ((TreeMap<Integer, Order>) orders).lastKey() + 1;
		putOrder(id, tariffId, address, destination, luggageType, tripBusiness);
		return id;
	}

	public synchronized void withdrawOrder(int id) {
		orders.remove(id);
	}

	/** Ends every session of the driver, as when the session expires on the server. */
	public synchronized void endSessions(String login) {
		sessions.values().removeIf(login::equals);
	}

	public synchronized Order getOrder(int id) {
		return orders.get(id);
	}

	public synchronized List<StatusChange> getStatusChanges() {
		return new ArrayList<StatusChange>(statusChanges);
	}

	public synchronized List<Location> getLocations(String login) {
		return new ArrayList<Location>(drivers.get(login).locations);
	}

	public synchronized List<Map<String, String>> getReports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	// TaxiService

	@Override
	public synchronized String login(String refId, String password) throws UserException {
		Driver driver = drivers.get(refId);
		if (driver == null || !driver.password.equals(password)) {
			throw new UserException(ErrorCode.INVALID_AUTH, "invalid login or password");
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, refId);
		return token;
	}

	@Override
	public synchronized void logout(String authToken) throws UserException {
		driver(authToken);
		sessions.remove(authToken);
	}

	@Override
	public synchronized Changes getChanges(String authToken) throws UserException {
		Driver driver = driver(authToken);
		if (driver.pending == null) {
			Changes changes = new Changes(null, new ArrayList<Order>(), new ArrayList<Integer>());
			for (Order order : orders.values()) {
				if (!driver.delivered.contains(order.id)) {
					changes.addedOrders.add(new Order(order));
				}
			}
			for (int id : driver.delivered) {
				if (!orders.containsKey(id)) {
					changes.deletedOrders.add(id);
				}
			}
			if (changes.addedOrders.isEmpty() && changes.deletedOrders.isEmpty()) {
				return changes;
			}
			changes.changeId = UUID.randomUUID().toString();
			driver.pending = changes;
		}
		return driver.pending;
	}

	@Override
	public synchronized void confirmChanges(String authToken, String changeId) throws UserException {
		Driver driver = driver(authToken);
		if (driver.pending != null && driver.pending.changeId.equals(changeId)) {
			for (Order order : driver.pending.addedOrders) {
				driver.delivered.add(order.id);
			}
			driver.delivered.removeAll(driver.pending.deletedOrders);
			driver.pending = null;
		}
	}

	@Override
	public synchronized UpdateInfo checkClientUpdate(String platform, short major, short minor, short build, short revision) {
		String[] v = clientVersion.split("\\.");
		short newMajor = Short.parseShort(v[0]), newMinor = Short.parseShort(v[1]);
		if (newMajor > major || (newMajor == major && newMinor > minor)) {
			return new UpdateInfo(clientVersion, getServerName() + "taxi/client.apk");
		}
		return null;
	}

	@Override
	public synchronized String getProperty(String authToken, String name) throws UserException {
		driver(authToken);
		return properties.get(name);
	}

	@Override
	public synchronized Info getInfo(String authToken) throws UserException {
		return new Info(driver(authToken).balance);
	}

	// OrderStorage

	@Override
	public synchronized void setStatus(String authToken, int orderId, int statusId, long timestamp, int driveUp,
			double distance, int waitTime, double price) throws UserException, NotFoundException {
		driver(authToken);
		Order order = orders.get(orderId);
		if (order == null) {
			throw new NotFoundException("Order", Integer.toString(orderId));
		}
		order.setStatusId(statusId);
		order.setDriveUp(driveUp);
		order.setWaitTime(waitTime);
		statusChanges.add(new StatusChange(orderId, statusId, timestamp, driveUp, distance, waitTime, price));
	}

	// TariffStorage

	@Override
	public synchronized Tariff getTariff(String authToken, int id) throws UserException, NotFoundException {
		driver(authToken);
		Tariff tariff = tariffs.get(id);
		if (tariff == null) {
			throw new NotFoundException("Tariff", Integer.toString(id));
		}
		return tariff;
	}

	// GpsTrackerService

	@Override
	public synchronized void sendLocationList(String authToken, List<Location> locations) throws UserException {
		driver(authToken).locations.addAll(locations);
	}

	public static void main(String[] args) throws IOException {
		DispatchServer server = new DispatchServer(args.length > 0 ? args[0] : "stubs/seed.properties");
		server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
		System.out.println("server_name=" + server.getServerName());
	}
}
