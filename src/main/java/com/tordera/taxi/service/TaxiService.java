/*
 * Runs a foreground Android service that keeps a driver session with a taxi server over four
 * Thrift HTTP clients and serves bound clients through an AIDL binder. After login, a worker
 * thread polls the server for order changes every five seconds and hands each change set to a
 * broadcast thread. That thread updates the shared order list and map, notifies the registered
 * callbacks, and then confirms the change set. GPS fixes arrive on handlerThread, which filters
 * them, adds to per-order distance measurements and passes them to sendLocationThread for batched
 * upload. Status changes that fail on a transport error are queued and replayed after each
 * successful poll. Calls on a shared client are made inside a synchronized block on that client,
 * and connection state is broadcast only when it changes.
 */
package com.tordera.taxi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tordera.taxi.OrderListActivity;
import com.tordera.taxi.R;
import com.tordera.taxi.Updater;
import com.tordera.taxi.model.Order;
import com.tordera.taxi.util.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import thrift.taxi.Changes;
import thrift.taxi.ErrorCode;
import thrift.taxi.GpsTrackerService;
import thrift.taxi.Info;
import thrift.taxi.OrderStorage;
import thrift.taxi.Tariff;
import thrift.taxi.TariffStorage;
import thrift.taxi.UpdateInfo;

public class TaxiService extends Service {
	NotificationManager notificationManager;

	public static final int SERVICE_RUNNING_NOTIFICATION = 1;
	private Notification notification;

	/**
	 * Multiplies a speed in metres per second to give kilometres per hour, for example 10 m/s
	 * times 3.6 gives 36 km/h.
	 */
	static final private float KM_PER_HOUR_IN_M_PER_SECOND = 3.6f;

	private static final String TAG = "com.tordera.taxi.service.TaxiService";

	/**
	 * Holds the bound clients' callbacks; every broadcast goes through beginBroadcast and
	 * finishBroadcast on broadcastThread.
	 */
	private RemoteCallbackList<ITaxiServiceCallback> callbacks = new RemoteCallbackList<ITaxiServiceCallback>();

	/**
	 * Runs on handlerThread, whose looper also receives the GPS updates.
	 */
	private Handler handler;
	private Handler sendLocationHandler;

	private HandlerThread handlerThread;
	private HandlerThread sendLocationThread;

	private Thread worker;
	/**
	 * Read by the worker loop on each pass; the volatile keyword lets a flag set on another thread
	 * end the loop at its next check.
	 */
	private volatile boolean stop = false;

	/**
	 * Caches tariffs by id for building orders; only getTariffById uses it, and it runs on
	 * broadcastThread.
	 */
	private HashMap<Integer, com.tordera.taxi.model.Tariff> tariffs = new HashMap<Integer, com.tordera.taxi.model.Tariff>();

	/**
	 * The last fix accepted by onLocationChanged, used to filter the next one.
	 */
	private Location lastLocation = null;

	/**
	 * Buffers converted fixes for upload; only SendLocationRunnable reads or changes it, and it
	 * runs on sendLocationThread alone.
	 */
	private LinkedList<thrift.taxi.Location> locationList =
		new LinkedList<thrift.taxi.Location>();
	
	/**
	 * GPS fixes walk the measurements on handlerThread while binder calls and broadcasts add and
	 * remove them, as they do with the orders; the collections are safe for that.
	 */
	private Map<Integer, DistanceInformation> distances =
		new ConcurrentHashMap<Integer, DistanceInformation>();

	/**
	 * The list keeps arrival order for getOrders, and the map finds an order by id; both are
	 * updated together when orders are added or deleted.
	 */
	private List<Order> orders = new CopyOnWriteArrayList<Order>();
	private Map<Integer, Order> ordersMap = new ConcurrentHashMap<Integer, Order>();

	private HandlerThread broadcastThread;
	private Handler broadcastHandler;

	/**
	 * Holds status updates that failed on a transport error until the worker replays them.
	 */
	private PendingActionList pendingActionList = new PendingActionList();

	/**
	 * Gives the last known reachability of the server, so each state change is broadcast once and
	 * not on every call.
	 */
	private volatile boolean connectionEstablished = false;

	/**
	 * The scheme and authority of the configured server followed by "/taxi/"; each endpoint name
	 * is appended to it.
	 */
	private String serviceUri;

	private TTransport taxiServiceTransport;
	private thrift.taxi.TaxiService.Client taxiServiceClient;

	private TTransport orderStorageTransport;
	private OrderStorage.Client orderStorageClient;

	private TTransport tariffStorageTransport;
	private TariffStorage.Client tariffStorageClient;

	private TTransport gpsTrackerServiceTransport;
	private GpsTrackerService.Client gpsTrackerServiceClient;

	/**
	 * Adds up the kilometres travelled between consecutive fixes, for one order or, with a null
	 * order, for a measurement that has none.
	 */
	class DistanceInformation {
		double distance;
		Location lastFix = null;
		Order order;

		/**
		 * Starts from the order's stored distance, so a measurement recreated for an order
		 * continues its total; without an order it starts at zero.
		 */
		DistanceInformation(Order order, Location startLocation) {
			this.order = order;
			this.distance = order != null ? order.getDistance() : 0;
			this.lastFix = startLocation;
		}

		/**
		 * With no previous fix, the first location is only stored. After that, the metres from
		 * distanceTo are added as kilometres, so a step of 250 m adds 0.25. The total is written
		 * into the order and broadcast, with -1 as the id when there is no order.
		 */
		void locationChanged(Location location) {
			if (this.lastFix != null) {
				this.distance = distance + lastFix.distanceTo(location) / 1000.0;
				if (this.order != null) {
					this.order.setDistance(this.distance);
					broadcastDistanceChanged(this.order.getId(), this.distance);
				} else {
					broadcastDistanceChanged(-1, this.distance);
				}
			}
			this.lastFix = location;
		}
	}

	/**
	 * Replays a failed status update later from PendingActionList.
	 */
	class OrderSetStatusAction implements Runnable {
		private int orderId;
		private int statusId;
		private long timestamp;
		private int driveUp;
		private double distance;

		OrderSetStatusAction(int orderId, int statusId, long timestamp,
				int driveUp, double distance) {
			this.orderId = orderId;
			this.statusId = statusId;
			this.timestamp = timestamp;
			this.driveUp = driveUp;
			this.distance = distance;
		}

		@Override
		public void run() {
			// The order is looked up and its wait time and price are read when the action runs,
			// not when it was queued.
			try {
				Order order = ordersMap.get(this.orderId);
				synchronized (orderStorageClient) {
					orderStorageClient.setStatus(authToken, this.orderId,
							this.statusId, this.timestamp, this.driveUp,
							this.distance, order.getCurrentWaitTime(),
							order.getPrice());
				}
			} catch (Exception e) {
				// Any failure, including a transport error, is rethrown so that
				// PendingActionList's catch sees it and keeps the action for the next replay.
				throw new Error(e);
			}
		}
	}

	/**
	 * Actions to replay while the server is reachable. Adding, copying and removing are guarded by
	 * monitor.
	 */
	class PendingActionList {
		private Object monitor = new Object();

		private ArrayList<Runnable> actions = new ArrayList<Runnable>();

		void addPendingAction(Runnable action) {
			synchronized (monitor) {
				actions.add(action);
			}
		}

		void run() {
			// A copy is run, so a binder thread may queue an action meanwhile. New actions go to
			// the end, so the copy's indexes are the list's.
			ArrayList<Runnable> queued;
			synchronized (monitor) {
				queued = new ArrayList<Runnable>(actions);
			}
			// Records the copy's indexes of the actions that succeeded, in ascending order.
			int[] delete = new int[queued.size()];
			int i = 0;
			int count = 0;
			for (Runnable action : queued) {
				try {
					action.run();
					delete[count++] = i;
				} catch (Throwable th) {
				}
				++i;
			}

			synchronized (monitor) {
				// Removes from the highest index down, so each removal leaves the lower indexes
				// still pointing at the same actions. For example, with successes at 0 and 2,
				// index 2 goes first and index 0 stays valid.
				for (i = count - 1; i >= 0; --i) {
					actions.remove(delete[i]);
				}
			}
		}
	}

	/**
	 * Converts one fix for the GPS tracker and sends buffered fixes in batches.
	 */
	class SendLocationRunnable implements Runnable {
		private Location location;
		private double distance;

		SendLocationRunnable(Location location, double distance) {
			this.location = location;
			this.distance = distance;
		}

		@Override
		public void run() {
			// Altitude, speed and bearing are sent as -1 when the fix lacks them. Speed is
			// converted to km/h and time to seconds through DateUtils.MILLIS_IN_SECOND.
			thrift.taxi.Location loc = new thrift.taxi.Location(location
					.getLatitude(), location.getLongitude(), location
					.hasAltitude() ? location.getAltitude() : -1, location
					.hasSpeed() ? location.getSpeed() * KM_PER_HOUR_IN_M_PER_SECOND : -1f, location
					.getAccuracy(), location.hasBearing() ? location
					.getBearing() : -1, distance, location.getTime() / DateUtils.MILLIS_IN_SECOND);
			int size = locationList.size();
			locationList.add(loc);
			// A batch goes out only once ten fixes were buffered before this one; the batch is
			// those older entries, and the newest stays buffered for the next batch. For example,
			// with 10 buffered, adding an 11th sends the first 10.
			if (size >= 10) {
				ArrayList<thrift.taxi.Location> locations = new ArrayList<thrift.taxi.Location>(size);
				for (int i = 0; i < size; ++i) {
					locations.add(locationList.get(i));
				}
				try {
					gpsTrackerServiceClient.sendLocationList(authToken, locations);
					broadcastNetworkConnectionEstablished();
					// Only after a successful send are the sent fixes taken off the head; on any
					// failure they stay for the next attempt.
					for (int i = 0; i < size; ++i) {
						locationList.remove();
					}
				} catch (thrift.taxi.UserException e) {
					broadcastUserException(e);
				} catch (TException e) {
					if (e instanceof TTransportException)
						broadcastNetworkConnectionLost();
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Couldnt send location", e);
				} finally {
					locations.clear();
					
					// Keeps at most the 20 newest fixes, dropping from the head, so repeated
					// failures cannot grow the buffer without limit; 21 entries lose the oldest
					// one.
					size = locationList.size();
					if (size > 20) {
						for (int i = 0; i < size - 20; ++i) {
							locationList.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the clients, threads and foreground notification, then registers for GPS updates,
	 * selects the new-order ringtone, watches the ringtone preference and starts the Updater.
	 */
	public void onCreate() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		Uri serverUri = Uri.parse(preferences.getString("server_name",
				"http://taxi.example/"));
		this.serviceUri = serverUri.getScheme() + "://" + serverUri.getEncodedAuthority()
				+ "/taxi/";

		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		try {
			this.taxiServiceTransport = new THttpClient(this.serviceUri
					+ "taxiService.php");
			TProtocol protocol = new TBinaryProtocol(this.taxiServiceTransport);
			this.taxiServiceClient = new thrift.taxi.TaxiService.Client(
					protocol);

			this.orderStorageTransport = new THttpClient(this.serviceUri
					+ "orderStorage.php");
			protocol = new TBinaryProtocol(this.orderStorageTransport);
			this.orderStorageClient = new OrderStorage.Client(protocol);

			this.tariffStorageTransport = new THttpClient(this.serviceUri
					+ "tariffStorage.php");
			protocol = new TBinaryProtocol(this.tariffStorageTransport);
			this.tariffStorageClient = new TariffStorage.Client(protocol);

			this.gpsTrackerServiceTransport = new THttpClient(this.serviceUri
					+ "gpsTrackerService.php");
			protocol = new TBinaryProtocol(this.gpsTrackerServiceTransport);
			this.gpsTrackerServiceClient = new GpsTrackerService.Client(
					protocol);

			// Location callbacks run on this thread because its looper is passed to
			// requestLocationUpdates below.
			this.handlerThread = new HandlerThread("taxiServiceHandlerThread");
			this.handlerThread.start();
			this.handler = new Handler(this.handlerThread.getLooper());

			// Callback broadcasts and change-set handling run here one at a time, in posting
			// order.
			this.broadcastThread = new HandlerThread("taxiServiceBroadcastThread");
			this.broadcastThread.start();
			this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

			// Uploads run on their own thread so network calls never delay the handling of GPS
			// fixes.
			this.sendLocationThread = new HandlerThread("taxiServiceSendLocation");
			this.sendLocationThread.start();
			this.sendLocationHandler = new Handler(this.sendLocationThread.getLooper());

			this.notification = new Notification(R.drawable.icon,
					getText(R.string.ticker_text), System.currentTimeMillis());

			Intent notificationIntent = new Intent(this, OrderListActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(this,
					getText(R.string.notification_title),
					getText(R.string.notification_message),
					pendingIntent);

			// Keeps the service in the foreground with an ongoing notification that opens
			// OrderListActivity.
			startForeground(SERVICE_RUNNING_NOTIFICATION, notification);
		} catch (TTransportException e) {
			Log.e(TAG, "Couldn't create transport", e);
		}

		this.locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				TaxiService.this.onLocationChanged(location);
			}

			public void onProviderDisabled(String provider) {
				TaxiService.this.onProviderDisabled(provider);
			}

			public void onProviderEnabled(String provider) {
				TaxiService.this.onProviderEnabled(provider);
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				TaxiService.this.onStatusChanged(provider, status, extras);
			}
		};

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A minimum time and distance of zero ask for every GPS fix; filtering is left to
		// onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0, this.locationListener, this.handlerThread.getLooper());

		Uri ringtoneUri = Uri.parse(preferences.getString("new_order_notification_ringtone", ""));

		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		int index;
		// Uses the stored ringtone when RingtoneManager can find its position in the notification
		// ringtones, otherwise the first notification ringtone.
		if (!"".equals(ringtoneUri)
				&& (index = manager.getRingtonePosition(ringtoneUri)) != -1) {
			this.ringtone = manager.getRingtone(index);
		} else {
			this.ringtone = manager.getRingtone(0);
		}

		// Reselects the ringtone whenever its preference changes, by the same rule as at creation.
		this.preferenceChangeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
			private static final String KEY_PREF_NEW_ORDER_NOTIFICATION_RINGTONE =
				"new_order_notification_ringtone";

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				if (key.equals(KEY_PREF_NEW_ORDER_NOTIFICATION_RINGTONE)) {
					Uri ringtoneUri = Uri.parse(sp.getString(key, ""));

					RingtoneManager manager = new RingtoneManager(TaxiService.this);
					manager.setType(RingtoneManager.TYPE_NOTIFICATION);
					int index;
					if (!"".equals(ringtoneUri)
							&& (index = manager.getRingtonePosition(ringtoneUri)) != -1) {
						ringtone = manager.getRingtone(index);
					} else {
						ringtone = manager.getRingtone(0);
					}
				}
			}
		};
		preferences.registerOnSharedPreferenceChangeListener(this.preferenceChangeListener);

		// The Updater calls checkForUpdate on its own thread; a transport failure there is
		// reported as a lost connection, and null is returned.
		this.updater = new Updater(this, new Updater.UpdateCallback() {
			@Override
			public UpdateInfo checkForUpdate(short major, short minor) {
				try {
					// The Updater's thread gets a client of its own: a Thrift client serves one call
					// at a time, and the poll worker uses taxiServiceClient meanwhile.
					return new thrift.taxi.TaxiService.Client(new TBinaryProtocol(new THttpClient(serviceUri
							+ "taxiService.php"))).checkClientUpdate("Android", major, minor, (short) 0, (short) 0);
				} catch (TException e) {
					if (e instanceof TTransportException)
						broadcastNetworkConnectionLost();
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Couldnt send location", e);
				}
				return null;
			}

			@Override
			public void updateAvailable(String newVersion) {
				broadcastUpdateAvailable(newVersion);
			}
		});
		this.updater.startWorker();
	}

	/**
	 * Clears the stop flag before starting the thread, so a worker started after stopWorker keeps
	 * polling.
	 */
	private void startWorker() {
		this.stop = false;
		this.worker = new Thread(new Runnable() {
			public void run() {
				waitChanges();
			}
		});
		this.worker.start();
	}

	/**
	 * Sets the flag and waits for the worker to leave its loop, which can take a poll in progress
	 * plus up to the five-second sleep.
	 */
	private void stopWorker() {
		this.stop = true;
		if (this.worker != null && this.worker.isAlive()) {
			try {
				this.worker.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "worker thread interrupted", e);
			}
		}
	}

	/**
	 * Stops the poll worker and Updater before quitting the threads and closing the transports
	 * they use, then removes the GPS listener.
	 */
	public void onDestroy() {
		stopForeground(true);

		stopWorker();

		this.updater.stopWorker();

		this.handlerThread.quit();
		this.broadcastThread.quit();
		this.sendLocationThread.quit();

		this.taxiServiceTransport.close();
		this.orderStorageTransport.close();
		this.tariffStorageTransport.close();
		this.gpsTrackerServiceTransport.close();

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.removeUpdates(this.locationListener);

		Log.i(TAG, "service stopped");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		// START_STICKY makes the system recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind called");

		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns a cached tariff or fetches it through the binder's getTariff in-process. Only
	 * non-null results are cached, so a tariff that failed to load is requested again on the next
	 * call; null is returned on failure.
	 */
	private com.tordera.taxi.model.Tariff getTariffById(int id) {
		com.tordera.taxi.model.Tariff tariff = null;

		if (this.tariffs.containsKey(id)) {
			tariff = this.tariffs.get(id);
		} else {
			try {
				TariffResult result = this.binder.getTariff(id);
				tariff = result.getEntity();

				if (tariff != null) {
					this.tariffs.put(tariff.getId(), tariff);
				}
			} catch (RemoteException e) {
				Log.e(TAG,	"RemoteException thrown while getting tariff", e);
			}
		}

		return tariff;
	}

	private void broadcastOrderStatusChanged(final int orderId,
			final int newStatusId) {
		// Each broadcast pairs beginBroadcast with finishBroadcast in finally; a RemoteException
		// from one callback ends the loop for the rest.
		broadcastHandler.post(new Runnable() {
			public void run() {
				final int N = callbacks.beginBroadcast();
				try {
					for (int i = 0; i < N; i++) {
						callbacks.getBroadcastItem(i).orderStatusChanged(orderId, newStatusId);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "couldn't broadcast UserException", e);
				} finally {
					callbacks.finishBroadcast();
				}
			}
		});
	}

	private void broadcastUserException(final thrift.taxi.UserException ue) {
		broadcastHandler.post(new Runnable() {
			public void run() {
				final int N = callbacks.beginBroadcast();
				try {
					// An expired session stops polling and clears the token, and clients get
					// authExpired in place of exceptionThrown; finishBroadcast still runs after
					// the return.
					if (ue.code == ErrorCode.AUTH_EXPIRED) {
						stopWorker();
						authToken = null;
						for (int i = 0; i < N; i++)
							callbacks.getBroadcastItem(i).authExpired();
						return;
					}

					for (int i = 0; i < N; i++)
						callbacks.getBroadcastItem(i).exceptionThrown(
								new UserException(ue.code, ue.message));
				} catch (RemoteException e) {
					Log.e(TAG, "couldn't broadcast UserException", e);
				} finally {
					callbacks.finishBroadcast();
				}
			}
		});
	}

	private void broadcastNetworkConnectionLost() {
		Log.i(TAG, "broadcastNetworkConnectionLost("
				+ (this.connectionEstablished ? "will broadcast" : "wont broadcast") + ")");
		// The flag is changed on the calling thread before posting, so repeated failures post a
		// single notice until the connection is seen again.
		if (this.connectionEstablished) {
			this.connectionEstablished = false;

			broadcastHandler.post(new Runnable() {
				public void run() {
					final int N = callbacks.beginBroadcast();
					try {
						for (int i = 0; i < N; i++) {
							callbacks.getBroadcastItem(i).networkConnectionLost();
						}
					} catch (RemoteException e) {
						Log.e(TAG, "couldn't broadcast NetworkConnectionLost", e);
					} finally {
						callbacks.finishBroadcast();
					}
				}
			});
		}
	}

	private void broadcastNetworkConnectionEstablished() {
		Log.i(TAG, "broadcastNetworkConnectionEstablished("
				+ (!this.connectionEstablished ? "will broadcast" : "wont broadcast") + ")");
		// Mirrors broadcastNetworkConnectionLost: only the change from lost to established is
		// broadcast.
		if (!this.connectionEstablished) {
			this.connectionEstablished = true;

			broadcastHandler.post(new Runnable() {
				public void run() {
					final int N = callbacks.beginBroadcast();
					try {
						for (int i = 0; i < N; i++) {
							callbacks.getBroadcastItem(i).networkConnectionEstablished();
						}
					} catch (RemoteException e) {
						Log.e(TAG, "couldn't broadcast NetworkConnectionEstablished", e);
					} finally {
						callbacks.finishBroadcast();
					}
				}
			});
		}
	}

	private void broadcastDistanceChanged(final int orderId,
			final double distance) {
		// Reports a measured distance in kilometres; -1 as orderId marks a measurement without an
		// order.
		broadcastHandler.post(new Runnable() {
			public void run() {
				final int N = callbacks.beginBroadcast();
				try {
					for (int i = 0; i < N; i++) {
						callbacks.getBroadcastItem(i).distanceChanged(orderId, distance);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "couldn't broadcast distanceChanged", e);
				} finally {
					callbacks.finishBroadcast();
				}
			}
		});
	}

	private void broadcastLocationChanged(final Location location) {
		broadcastHandler.post(new Runnable() {
			public void run() {
				final int N = callbacks.beginBroadcast();
				try {
					for (int i = 0; i < N; i++) {
						callbacks.getBroadcastItem(i).locationChanged(location);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "couldn't broadcast locationChanged", e);
				} finally {
					callbacks.finishBroadcast();
				}
			}
		});
	}

	/**
	 * Applies one server change set on broadcastThread: new orders are added and announced,
	 * deleted ones removed and announced, and the set is then confirmed so the server can drop it.
	 */
	private void broadcastOrderListChanged(final Changes changes) {
		broadcastHandler.post(new Runnable() {
			public void run() {
				int N = callbacks.beginBroadcast();
				try {
					int size = changes.addedOrders.size();
					if (size > 0) {
						int newOrders = 0;

						ArrayList<Order> orders = new ArrayList<Order>(size);
						for (int i = 0; i < size; ++i) {
							// An added order whose tariff cannot be loaded is not added or
							// announced.
							com.tordera.taxi.model.Tariff tariff = getTariffById(changes.addedOrders.get(i).tariffId);
							// An unconfirmed change set comes again with the next poll: the orders
							// that it already added are not added twice.
							if (tariff != null && !TaxiService.this.ordersMap.containsKey(changes.addedOrders.get(i).id)) {
								Order order = new Order(changes.addedOrders.get(i));
								order.setTariff(tariff);
								TaxiService.this.orders.add(order);
								TaxiService.this.ordersMap.put(order.getId(), order);
								// Orders already on route or in downtime get a measurement
								// continuing from their stored distance, starting with the next
								// fix.
								if (order.getStatus() == Order.OrderStatus.OnRoute
										|| order.getStatus() == Order.OrderStatus.Downtime) {
									TaxiService.this.distances.put
										(order.getId(),
												new DistanceInformation(order, null));
								}
								if (order.getStatus() == Order.OrderStatus.New)
									++newOrders;
								orders.add(order);
							}
						}

						for (int i = 0; i < N; i++) {
							callbacks.getBroadcastItem(i).ordersAdded(orders);
						}

						// One ring is played for the whole change set if it brought at least one
						// order with status New.
						if (ringtone != null && newOrders > 0)
							ringtone.play();
					}

					// Removes each deleted id from the list, map and any running measurement
					// before announcing the ids to the callbacks.
					size = changes.deletedOrders.size();
					if (size > 0) {
						int[] orderIds = new int[size];
						for (int i = 0; i < size; ++i) {
							orderIds[i] = changes.deletedOrders.get(i);
							orders.remove(ordersMap.get(orderIds[i]));
							ordersMap.remove(orderIds[i]);
							if (distances.containsKey(orderIds[i]))
								distances.remove(orderIds[i]);
						}
						for (int i = 0; i < N; ++i) {
							callbacks.getBroadcastItem(i).ordersDeleted(orderIds);
						}
					}

					// The change set is confirmed only after the added and deleted broadcasts went
					// out. A transport failure returns without confirming. A callback's
					// RemoteException also skips the confirmation. Each Thrift client serves one
					// thread's call at a time.
					synchronized (taxiServiceClient) {
						taxiServiceClient.confirmChanges(authToken, changes.changeId);
					}
				} catch (thrift.taxi.UserException e) {
					broadcastUserException(e);
					Log.e(TAG, "UserException thrown", e);
				} catch (TException e) {
					// A transport failure is reported as a lost connection.
					if (e instanceof TTransportException)
						broadcastNetworkConnectionLost();
					return;
				} catch (RemoteException e) {
				} finally {
					callbacks.finishBroadcast();
				}
			}
		});
	}

	private void broadcastUpdateAvailable(final String newVersion) {
		broadcastHandler.post(new Runnable() {
			public void run() {
				final int N = callbacks.beginBroadcast();
				try {
					for (int i = 0; i < N; i++) {
						callbacks.getBroadcastItem(i).updateAvailable(newVersion);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "couldn't broadcast update available", e);
				} finally {
					callbacks.finishBroadcast();
				}
			}
		});
	}

	/**
	 * Runs on the worker thread. Each pass fetches changes, marks the server reachable, hands any
	 * change set to broadcastThread and replays pending actions, then sleeps five seconds until
	 * stop is set.
	 */
	private void waitChanges() {
		while (!this.stop) {
			try {
				Changes changes;
				synchronized (this.taxiServiceClient) {
					changes = this.taxiServiceClient.getChanges(this.authToken);
				}
				
				broadcastNetworkConnectionEstablished();

				// A null changeId means the server has nothing new.
				if (changes.changeId != null) {
					broadcastOrderListChanged(changes);
				}

				// Pending actions are replayed only after getChanges succeeded, since any
				// exception skips this step.
				this.pendingActionList.run();
			} catch (thrift.taxi.UserException e) {
				broadcastUserException(e);
				Log.e(TAG, "UserException thrown", e);
			} catch (TException e) {
				if (e instanceof TTransportException)
					broadcastNetworkConnectionLost();
				Log.e(TAG, "Could't get changes", e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Could't get changes", e);
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Log.e(TAG, "thread interrupted", e);
			}
		}
	}

	/**
	 * Runs on handlerThread for each GPS fix.
	 */
	private void onLocationChanged(Location location) {
		// Fixes without accuracy or with accuracy worse than 10 m are dropped. A good fix is kept
		// if it is the first, moved farther than its own accuracy, or came more than 5 s after the
		// last kept fix; for example, a fix accurate to 8 m that moved 5 m after 2 s is dropped.
		if (!location.hasAccuracy() || location.getAccuracy() > 10) {
			return;
		} else if (this.lastLocation == null) {
			// first fix
		} else if (this.lastLocation.distanceTo(location) > location
				.getAccuracy()) {
			// moved further than the fix accuracy
		} else if (location.getTime() - this.lastLocation.getTime() > 5000) {
			// more than five seconds since the last fix
		} else {
			return;
		}

		broadcastLocationChanged(location);

		// A fix with a zero latitude or longitude is still broadcast but is not measured or
		// uploaded.
		if (location.getLatitude() == 0 || location.getLongitude() == 0)
			return;

		double distance = -1;
		// Distance is added unless both fixes report a speed and neither is above zero, so fixes
		// while standing still don't add jitter to the totals.
		if (this.lastLocation != null
				&& ((this.lastLocation.hasSpeed() && this.lastLocation
						.getSpeed() > 0)
						|| (!this.lastLocation.hasSpeed())
						|| (location.hasSpeed() && location.getSpeed() > 0) 
						|| (!location.hasSpeed()))) {
			// The value uploaded with the fix is the total of the first measurement met in the
			// map's iteration order, or -1 when nothing is being measured.
			for (DistanceInformation di : this.distances.values()) {
				di.locationChanged(location);
				if (distance == -1) distance = di.distance;
			}
		} else {
			// When standing still, the measurements are not advanced and keep their last fix, so
			// the next moving fix adds the whole distance from there.
			for (DistanceInformation di : this.distances.values()) {
				if (distance == -1) {
					distance = di.distance;
					break;
				}
			}
		}

		this.sendLocationHandler.post(new SendLocationRunnable(location, distance));

		// Only kept fixes become the reference for the next filter check.
		this.lastLocation = location;
	}

	private void onProviderDisabled(String provider) {

	}

	private void onProviderEnabled(String provider) {

	}

	private void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private void checkClientUpdate() {
	}

	/**
	 * The AIDL interface for bound clients; its methods run on binder threads, alongside the
	 * worker, broadcast and GPS threads.
	 */
	private final ITaxiService.Stub binder = new ITaxiService.Stub() {

		@Override
		public Result logout()
				throws RemoteException {
			Log.i(TAG, "logging out");
			try {
				// Polling stops before the server logout, and the token is cleared only if the
				// server call succeeds.
				stopWorker();
				synchronized (taxiServiceClient) {
					taxiServiceClient.logout(TaxiService.this.authToken);
				}
				TaxiService.this.authToken = null;
			} catch (TException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				return new Result(new UnknownServerResponseException());
			}
			return new Result();
		}

		@Override
		public LoginResult login(String refId, String password)
				throws RemoteException {
			try {
				getPackageManager().getPackageInfo(
						getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			// A live worker means a session is running, so a second login is refused.
			if (worker != null && worker.isAlive()) {
				Log.e(TAG, "trying to login while not logged out");
				return new LoginResult(null, new UserException(ErrorCode.UNKNOWN,
						"not logged out"));
			}
			
			LoginResult result;
			try {
				synchronized (taxiServiceClient) {
					// On success the token is stored for all later calls, and the poll worker is
					// started.
					authToken = taxiServiceClient.login(refId, password);
				}
				broadcastNetworkConnectionEstablished();
				startWorker();
				result = new LoginResult(authToken, null);
			} catch (thrift.taxi.UserException e) {
				result = new LoginResult(null, new UserException(e.code, e.message));
			} catch (TException e) {
				Log.e(TAG, "Couldn't login to the server", e);
				if (e instanceof TTransportException) {
					broadcastNetworkConnectionLost();
					result = new LoginResult(null, new NetworkConnectionLostException());
				} else {
					RemoteException rex = new RemoteException();
					rex.initCause(e);
					throw rex;
				}
			} catch (OutOfMemoryError e) {
				result = new LoginResult(null, new UnknownServerResponseException());
			}

			return result;
		}

		public void registerCallback(ITaxiServiceCallback cb)
				throws RemoteException {
			callbacks.register(cb);
		}

		public void unregisterCallback(ITaxiServiceCallback cb)
				throws RemoteException {
			callbacks.unregister(cb);
		}

		@Override
		public TariffResult getTariff(int id) throws RemoteException {
			TariffResult result;
			try {
				Tariff tariff;
				synchronized (tariffStorageClient) {
					tariff = tariffStorageClient.getTariff(authToken, id);
				}
				// Server failures are returned inside TariffResult; a protocol error other than
				// the declared exceptions is rethrown as a RemoteException with the cause
				// attached.
				result = new TariffResult(new com.tordera.taxi.model.Tariff(tariff), null);
			} catch (thrift.taxi.UserException e) {
				result = new TariffResult(null, new UserException(e.code, e.message));
			} catch (thrift.taxi.NotFoundException e) {
				result = new TariffResult(null, new NotFoundException(e.identifier, e.key));
			} catch (TException e) {
				Log.e(TAG, "Couldn't get tariff#" + id, e);
				RemoteException ex = new RemoteException();
				ex.initCause(e);
				throw ex;
			} catch (OutOfMemoryError e) {
				result = new TariffResult(null, new UnknownServerResponseException());
			}

			return result;
		}

		@Override
		public Order[] getOrders() throws RemoteException {
			// Returns a snapshot array, so later changes to the list do not reach the caller.
			Order[] ordersCopy = new Order[orders.size()];
			orders.toArray(ordersCopy);
			return ordersCopy;
		}

		@Override
		public Result setStatus(int orderId, int statusId, long timestamp, int driveUp, double distance)
				throws RemoteException {
			Result result = null;
			// An unknown order id is answered with a NotFoundException result, and nothing is
			// sent.
			Order order = ordersMap.get(orderId);
			if (order == null) {
				result = new Result(new NotFoundException("Order", Integer.toString(orderId)));
			} else {
				Order.OrderStatus newStatus = Order.OrderStatus.statusForId(statusId);
				Order.OrderStatus oldStatus = order.getStatus();

				try {
					// Statuses other than Accepted are applied and broadcast locally first, so the
					// driver sees them even if the server cannot be reached.
					if (newStatus != Order.OrderStatus.Accepted) {
						order.setStatus(newStatus);

						if (newStatus == Order.OrderStatus.OnRoute) {
							// Going on route starts a measurement for the order from its stored
							// distance, replacing any measurement already running for that id.
							startMeasuringDistance(order.getId(), 0.0);
						} else if (oldStatus == Order.OrderStatus.OnRoute
								&& (newStatus == Order.OrderStatus.Done || newStatus == Order.OrderStatus.Declined)) {
							// Leaving the route for Done or Declined ends the measurement and
							// stores its total in the order before it is sent.
							order.setDistance(stopMeasuringDistance(order.getId()));
						}
						broadcastOrderStatusChanged(order.getId(), newStatus.getId());
					}

					// The distance, wait time and price sent are read from the order after the
					// local changes above.
					synchronized (orderStorageClient) {
						orderStorageClient.setStatus(authToken, orderId, statusId, timestamp, driveUp, order
								.getDistance(), order.getCurrentWaitTime(), order.getPrice());
					}
					broadcastNetworkConnectionEstablished();

					/* Accepted is applied locally only after the server has taken it */
					if (newStatus == Order.OrderStatus.Accepted) {
						order.setStatus(newStatus);
						broadcastOrderStatusChanged(order.getId(), newStatus.getId());
					}
					result = new Result();
				} catch (thrift.taxi.UserException e) {
					result = new Result(new UserException(e.code, e.message));
				} catch (thrift.taxi.NotFoundException e) {
					result = new Result(new NotFoundException(e.identifier, e.key));
				} catch (TException e) {
					if (e instanceof TTransportException) {
						broadcastNetworkConnectionLost();
						// Only locally applied statuses are queued for replay; an Accepted that
						// failed is not applied and must be sent again by the caller.
						if (newStatus != Order.OrderStatus.Accepted) {
							pendingActionList.addPendingAction(new OrderSetStatusAction
									(orderId, statusId, timestamp, driveUp, order.getDistance()));
						}
						result = new Result(new NetworkConnectionLostException());
					} else {
						Log.e(TAG, "Couldn't set status of order", e);
						RemoteException ex = new RemoteException();
						ex.initCause(e);
						throw ex;
					}
				} catch (OutOfMemoryError e) {
					result = new Result(new UnknownServerResponseException());
				}
			}

			return result;
		}

		@Override
		public void startMeasuringDistance(int orderId, double initialDistance)
				throws RemoteException {
			// A negative id starts a measurement with no order, whose distance is broadcast with
			// id -1.
			if (orderId >= 0) {
				distances.put(orderId, new DistanceInformation
						(ordersMap.get(orderId), null));
			} else {
				distances.put(orderId, new DistanceInformation(null, null));
			}
		}

		@Override
		public double stopMeasuringDistance(int orderId)
				throws RemoteException {
			// Returns the total in kilometres and removes the measurement, so later fixes no
			// longer add to it.
			DistanceInformation di = distances.get(orderId);
			double distance = di.distance;
			distances.remove(orderId);
			return distance;
		}

		@Override
		public boolean isLoggedIn() throws RemoteException {
			return authToken != null;
		}

		@Override
		public void downloadUpdate() throws RemoteException {
			try {
				updater.downloadUpdate();
			} catch (IOException e) {
				Log.e(TAG, "Couldn't download update", e);
			}
		}
		
		@Override
		public String getProperty(String propertyName) throws RemoteException {
			try {
				synchronized (taxiServiceClient) {
					// Returns null if the server call fails.
					return taxiServiceClient.getProperty(authToken, propertyName);
				}
			} catch (thrift.taxi.UserException e) {
				e.printStackTrace();
			} catch (TException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public double getBalance() throws RemoteException {
			try {
				Info info;
				// Any failure, including a missing session, reaches the caller as a
				// RemoteException with the cause attached.
				synchronized (taxiServiceClient) {
					info = taxiServiceClient.getInfo(authToken);
				}
				return info.getBalance();
			} catch (Exception e) {
				RemoteException rex = new RemoteException(); 
				rex.initCause(e);
				throw rex;
			}
		}
		
		@Override
		public boolean isNetworkConnectionEstablished() throws RemoteException {
			Log.i(TAG, "isNetworkConnectionEstablished: " + connectionEstablished);
			return connectionEstablished;
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
	
	private Ringtone ringtone;

	private String authToken;

	private LocationListener locationListener;

	private Updater updater;
}
