/*
 * Starts and binds the taxi background service through one shared client, keeps a local copy of
 * the service's orders, and passes the service's events on to registered listeners. The state
 * moves from Stopped to Running on startService, to Binding in bindService and to Bound in
 * onServiceConnected. It goes back to Running on unbind or disconnect, and each change is made
 * under monitor with notifyAll. On connecting, a logged-in service's orders fill both orders and
 * ordersMap, queued connect listeners run, and then innerCallback is registered so later
 * additions, deletions, status and distance changes keep both collections in step.
 */
package com.tordera.taxi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.model.Tariff;
import com.tordera.taxi.service.ITaxiService;
import com.tordera.taxi.service.ITaxiServiceCallback;
import com.tordera.taxi.service.Result;
import com.tordera.taxi.service.TariffResult;
import com.tordera.taxi.service.TaxiService;
import com.tordera.taxi.service.UserException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaxiServiceClient {
	private static final String TAG = "com.tordera.taxi.TaxiServiceClient";
	
	/**
	 * The Context this client was built with; getInstance compares it by reference to decide
	 * whether to keep this client.
	 */
	private Context context;
	private Intent intent;
	/**
	 * Null until onServiceConnected and again after unbind or disconnect; setStatus,
	 * getOfflineTariff and the measuring methods call it directly, so they need the Bound state.
	 */
	private ITaxiService service;
	private ArrayList<OnConnectedListener> onConnectedListeners = new ArrayList<OnConnectedListener>();
	private ArrayList<OnChangeListener> onChangeListeners = new ArrayList<OnChangeListener>();
	private ArrayList<ServiceStatusListener> serviceStatusListeners = new ArrayList<ServiceStatusListener>();
	/**
	 * Written under monitor by setState and by the connection callbacks; getState reads it without
	 * taking the lock.
	 */
	private State state = State.Stopped;
	private Object monitor = new Object();
	/**
	 * Both collections hold the same Order objects, the list in arrival order and the map by id;
	 * deletion finds the list entry through the map, so every change must touch both.
	 */
	private List<Order> orders = new CopyOnWriteArrayList<Order>();
	private Map<Integer, Order> ordersMap = new ConcurrentHashMap<Integer, Order>();
	/**
	 * Cache filled only by getTariffById; a missing or failed lookup is not stored, so it is tried
	 * again on the next call.
	 */
	private HashMap<Integer, Tariff> tariffs = new HashMap<Integer, Tariff>();
	/**
	 * Stays null until a lookup succeeds, so getOfflineTariff asks the service again on each call
	 * until then.
	 */
	private Tariff offlineTariff = null;
	
	private static TaxiServiceClient instance;
	
	/**
	 * Binder callback from the service. It mutates orders and ordersMap, which are safe to read
	 * from the UI thread meanwhile, then forwards each event to the matching listener list.
	 */
	private ITaxiServiceCallback innerCallback = new ITaxiServiceCallback.Stub() {
		@Override
		public void ordersAdded(List<Order> ol) throws RemoteException {
			Log.d(TAG, "ordersAdded");
			
			// A repeated id replaces the map entry but appends a second entry to the list.
			for (Order o: ol) {
				orders.add(o);
				ordersMap.put(o.getId(), o);
			}
			fireOrdersAdded(ol);
		}

		@Override
		public void ordersDeleted(int[] ids) throws RemoteException {
			// The object is taken from the map before the map entry goes, so the list can drop
			// that same object; for an unknown id the list is asked to remove null and nothing
			// changes. Listeners still receive the full id array.
			for (int i=0, l=ids.length; i<l; i++) {
				orders.remove(ordersMap.get(ids[i]));
				ordersMap.remove(ids[i]);
			}
			
			fireOrdersDeleted(ids);
		}

		@Override
		public void authExpired() throws RemoteException {
			fireAuthExpired();
		}

		@Override
		public void networkConnectionLost() throws RemoteException {
			fireNetworkConnectionLost();
		}

		@Override
		public void exceptionThrown(UserException exception) throws RemoteException {
			fireExceptionThrown(exception);
		}

		@Override
		public void locationProviderEnabled() throws RemoteException {
			fireLocationProviderEnabled();
		}

		@Override
		public void locationProviderDisabled() throws RemoteException {
			fireLocationProviderDisabled();
		}

		@Override
		public void locationProviderStatusChanged(String provider, int status) throws RemoteException {
			fireLocationProviderStatusChanged(provider, status);
		}

		@Override
		public void distanceChanged(int orderId, double distance) throws RemoteException {
			// A held order gets the new distance and listeners hear about it twice, once with the
			// Order and once with the raw id and value; for an unknown id only the raw call is
			// made.
			if (ordersMap.containsKey(orderId)) {
				Order order = ordersMap.get(orderId);
				order.setDistance(distance);
				fireDistanceChanged(order);
			}
			
			fireDistanceChanged(orderId, distance);
		}

		@Override
		public void locationChanged(Location location) throws RemoteException {
			fireLocationChanged(location);
		}

		@Override
		public void orderStatusChanged(int orderId, int statusId) {
			// As with distances, only an order that this client holds is updated and reported.
			Order order = ordersMap.get(orderId);
			if (order != null) {
				order.setStatus(Order.OrderStatus.statusForId(statusId));
				
				fireStatusChanged(order);
			}
		}

		@Override
		public void updateAvailable(String version) throws RemoteException {
			fireUpdateAvailable(version);
		}

		@Override
		public void networkConnectionEstablished() throws RemoteException {
			fireNetworkConnectionEstablished();
		}
	};

	public State getState() {
		return state;
	}
	
	/**
	 * notifyAll wakes any thread waiting on monitor so it can re-check the state.
	 */
	protected void setState(State s) {
		synchronized(monitor) {
			this.state = s;
			monitor.notifyAll();
		}
	}
	
	/**
	 * Returns the shared list itself; its iterators work on a snapshot, so reading it while
	 * callbacks change it does not fail.
	 */
	public List<Order> getOrders() {
		return orders;
	}
	
	public Order getOrderById(int id) {
		return ordersMap.containsKey(id) ? ordersMap.get(id) : null;
	}
	
	/**
	 * Получить заказ, который принят и не закрыт. Если такого заказа нет, вернется null.
	 */
	public Order getAcceptedOrder() {
		Order o = null;
		
		// Walks the list in order and returns the first order whose status is Accepted, OnRoute,
		// Waiting or Downtime; for example, with a Waiting order followed by an Accepted one, the
		// Waiting one is returned.
		for (Iterator<Order> i = orders.iterator(); i.hasNext();) {
			o = i.next();
			switch(o.getStatus()) {
				case Accepted:
				case OnRoute:
				case Waiting:
				case Downtime:
					break;
				default:
					continue;
			}
			
			return o;
		}
		
		return null;
	}

	/**
	 * Изменить статус заказа
	 * 
	 * @param order
	 * @param status
	 * @param driveUp
	 * @throws RemoteException
	 */
	public Result setStatus(Order order, Order.OrderStatus status, int driveUp) throws RemoteException {
		// Statuses cross to the service as numeric ids, with the current wall-clock time in
		// milliseconds and the distance tracked on the local order.
		return service.setStatus(order.getId(), status.getId(), new Date().getTime(), driveUp, order.getDistance());
	}

	public Tariff getTariffById(int id) {
		Tariff t = null;
		
		// A cached tariff avoids a remote call. On a miss, a found tariff is cached under its own
		// id, while a null entity or a RemoteException returns null.
		if (tariffs.containsKey(id)) {
			t = tariffs.get(id);
		} else {
			try {
				TariffResult result = service.getTariff(id);
				t = result.getEntity();
				
				if (t != null) {
					tariffs.put(t.getId(), t);
				}
			} catch (RemoteException re) {
				Log.e(TAG, "RemoteException thrown while getting tariff", re);
			}
		}
		
		return t;
	}

	public Tariff getOfflineTariff() throws RemoteException {
		if (offlineTariff == null) {
			// The property read sits outside the try, so its RemoteException reaches the caller. A
			// missing or non-numeric id, or any failure in the lookup, leaves offlineTariff null
			// and returns it; a tariff fetched here is not added to the tariffs cache.
			String offlineTariffId = service.getProperty("offline_tariff_id");
			
			try {
				int id = Integer.parseInt(offlineTariffId);
				
				if (tariffs.containsKey(id)) {
					offlineTariff = tariffs.get(id);
				} else {
					TariffResult result = service.getTariff(id);
					offlineTariff = result.getEntity();
				}
			} catch (Exception e) {
				return offlineTariff;
			}
		}
		
		return offlineTariff;
	}

	/**
	 * Начать измерять свои координаты
	 * @param orderId
	 * @param distance
	 */
	public void startMeasuringDistance(int orderId, double distance) throws RemoteException {
		service.startMeasuringDistance(orderId, distance);
	}

	/**
	 * Остановить измерение координат
	 * @param orderId
	 */
	public void stopMeasuringDistance(int orderId) throws RemoteException {
		service.stopMeasuringDistance(orderId);
	}
	
	private TaxiServiceClient(Context context) {
		this.context = context;
		init();
	}
	
	private void init() {
		// One explicit intent for TaxiService is used to start, bind and stop it.
		intent = new Intent(context, TaxiService.class);
	}
	
	public static TaxiServiceClient getInstance(Context context) {
		// The Context is compared by reference. Passing a different one releases the old client's
		// binding and replaces the singleton with a fresh client that is Stopped, with no orders
		// and no service.
		if ((instance == null) || (instance.context != context)) {
			if (instance != null) instance.unbindService();
			instance = new TaxiServiceClient(context);
		}
		return instance;
	}
	
	/**
	 * Only drops references; it neither unbinds nor stops the service. Afterwards getInstance()
	 * returns null and this object's start, bind and stop methods cannot run, since context and
	 * intent are null.
	 */
	public void close() {
		context = null;
		intent = null;
		instance = null;
	}
	
	/**
	 * Returns null until getInstance(Context) has run, and again after close.
	 */
	public static TaxiServiceClient getInstance() {
		return instance;
	}
	
	/**
	 * The state becomes Running as soon as the start is requested; the result of startService is
	 * not checked.
	 */
	public void startService() {
		context.startService(intent);
		setState(State.Running);
	}
	
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(TAG,"Connected to service");
			
			// The service reference, the order load, the Bound state and the connect listeners are
			// all set under monitor, so a thread woken by notifyAll sees them together.
			synchronized(monitor) {
				// получаем нашего сервиса
				service = ITaxiService.Stub.asInterface(binder);
				state = State.Bound;
				
				try {
					// If the service reports no login, the existing collections are left as they
					// are.
					if (service.isLoggedIn()) {
						Order[] ol = service.getOrders();
						if (ol != null) {
							// The service's orders replace what an earlier connection loaded.
							orders.clear();
							ordersMap.clear();
							for (Order o: ol) {
								orders.add(o);
								ordersMap.put(o.getId(), o);
							}
							
							// Listeners get the whole local list here, not only the newly arrived
							// orders.
							fireOrdersAdded(orders);
						}
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Couldn't load orders", e);
				}
				
				fireOnConnected();
				monitor.notifyAll();
			}

			// Registration comes after the first load and outside the lock; if it fails, the error
			// is only logged and the client stays Bound without live updates.
			try {
				service.registerCallback(innerCallback);
			} catch (RemoteException e) {
				Log.e(getClass().getName(), "Couldn't register inner callback", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Disconnected from service, notifying waiting threads...");

			synchronized(monitor) {
				service = null;
				state = State.Running;
				monitor.notifyAll();
			}
		}
	};
	
	
	/**
	 * Acts only from Running: when Stopped, Binding or Bound it does nothing. Binding is set
	 * before the request so a second call meanwhile is ignored.
	 */
	public void bindService() {
		if (getState() == State.Running) {
			setState(State.Binding);

			Log.i(TAG, "Binding service with connection " + connection.toString());
			
			boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			Log.i(TAG, bound ? "bounded to service" : "doesnt bound to service");
			// A refused bind leaves the client Running, so a later call may try again.
			if (!bound) setState(State.Running);
		}
	}
	
	/**
	 * Does nothing unless Bound with a service; a failed unregister is logged and the unbind still
	 * goes ahead.
	 */
	public void unbindService() {
		if (getState() == State.Bound && service != null) {
			try {
				service.unregisterCallback(innerCallback);
			} catch (RemoteException e) {
				Log.e(getClass().getName(), "Couldn't unregister inner callback", e);
			}
			
			Log.i(TAG, "Unbinding from service with connection " + connection.toString());
			
			context.unbindService(connection);
			// Android calls onServiceDisconnected only when the service dies, not on unbind.
			service = null;
			setState(State.Running);
		}
	}
	
	/**
	 * The state becomes Stopped whatever it was before; since unbindService acts only when Bound,
	 * unbind before calling this.
	 */
	public void stopService() {
		context.stopService(intent);
		setState(State.Stopped);
	}
	
	public ITaxiService getService() {
		return service;
	}
	
	public void addOnChangeListener(OnChangeListener listener) {
		onChangeListeners.add(listener);
	}
	
	public void removeOnChangeListener(OnChangeListener listener) {
		onChangeListeners.remove(listener);
	}
	
	/**
	 * Listeners run in the order they were added, on whichever thread delivers the event; a
	 * listener added twice is called twice.
	 */
	protected void fireOrdersAdded(List<Order> ol) {
		for (OnChangeListener listener: onChangeListeners) {
			listener.ordersAdded(ol);
		}
	}
	
	protected void fireOrdersDeleted(int[] ids) {
		for (OnChangeListener listener: onChangeListeners) {
			listener.ordersDeleted(ids);
		}
	}
	
	protected void fireDistanceChanged(Order order) {
		for (OnChangeListener listener: onChangeListeners) {
			listener.distanceChanged(order);
		}
	}
	
	protected void fireDistanceChanged(int orderId, double distance) {
		for (OnChangeListener listener: onChangeListeners) {
			listener.distanceChanged(orderId, distance);
		}
	}
	
	protected void fireStatusChanged(Order order) {
		for (OnChangeListener listener: onChangeListeners) {
			listener.statusChanged(order);
		}
	}
	
	/**
	 * Each state has a fixed numeric id, and stateForId maps it back.
	 */
	public static enum State {
		Stopped(0),
		Running(1),
		Binding(2),
		Bound(3),
		Unbinding(4)
		;
    	
    	private int id;
    	
    	private State(int id) {
    		this.id = id;
    	}
    	
    	public int getId() {
    		return id;
    	}    	
    	
    	/**
    	 * stateForId(3) gives Bound; an id outside 0 to 4 throws an Error, which a catch of
    	 * Exception does not stop.
    	 */
    	public static State stateForId(int id) {
    		final State state;
    		
			switch(id) {
				case 0:
					state = Stopped;
					break;
	
				case 1:
					state = Running;
					break;	
	
				case 2:
					state = Binding;
					break;	
	
				case 3:
					state = Bound;
					break;	
	
				case 4:
					state = Unbinding;
					break;	
	
				default:
					throw new Error("No such id " + id + " for TaxiServiceClient.State");
			}
    		
    		return state;
    	}
	}
	
	public interface OnConnectedListener {
		public void onConnected();
	}
	
	public interface OnChangeListener {
		public void ordersAdded(List<Order> ol);
		public void ordersDeleted(int[] ids);
		public void statusChanged(Order order);
		public void distanceChanged(int orderId, double distance);
		public void distanceChanged(Order order);
	}
	
	public interface ServiceStatusListener {
		public void authExpired();
		public void networkConnectionLost();
		public void networkConnectionEstablished();
		public void exceptionThrown(UserException exception);
		public void locationProviderEnabled();
		public void locationProviderDisabled();
		public void locationProviderStatusChanged(String provider, int status);
		public void locationChanged(Location location);
		public void updateAvailable(String version);
	}
	
	public void addOnConnectedListener(OnConnectedListener listener) {
		// Holding monitor keeps this from overlapping onServiceConnected: when already connected
		// the listener runs at once and is not queued.
		synchronized(monitor) {
			if (service == null) {
				onConnectedListeners.add(listener);
			} else {
				listener.onConnected();
			}
		}
	}
	
	public void removeOnConnectedListener(OnConnectedListener listener) {
		onConnectedListeners.remove(listener);
	}
	
	protected void fireOnConnected() {
		// Queued listeners stay registered and are called again on every connection. A copy is
		// walked, so a listener may remove itself meanwhile.
		for (OnConnectedListener listener: new ArrayList<OnConnectedListener>(onConnectedListeners)) {
			listener.onConnected();
		}
	}
	
	/**
	 * Status listeners only receive events relayed by innerCallback, so nothing reaches them
	 * before the callback is registered.
	 */
	public void addServiceStatusListener(ServiceStatusListener listener) {
		serviceStatusListeners.add(listener);
	}
	
	public void removeServiceStatusListener(ServiceStatusListener listener) {
		serviceStatusListeners.remove(listener);
	}

	protected void fireAuthExpired() {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.authExpired();
		}
	}
	
	protected void fireNetworkConnectionLost() {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.networkConnectionLost();
		}
	}
	
	protected void fireNetworkConnectionEstablished() {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.networkConnectionEstablished();
		}
	}
	
	protected void fireExceptionThrown(UserException exception) {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.exceptionThrown(exception);
		}
	}

	protected void fireLocationProviderEnabled() {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.locationProviderEnabled();
		}
	}
	
	protected void fireLocationProviderDisabled() {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.locationProviderDisabled();
		}
	}
	
	protected void fireLocationProviderStatusChanged(String provider, int status) {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.locationProviderStatusChanged(provider, status);
		}
	}
	
	protected void fireLocationChanged(Location location) {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.locationChanged(location);
		}
	}
	
	protected void fireUpdateAvailable(String version) {
		for (ServiceStatusListener listener: serviceStatusListeners) {
			listener.updateAvailable(version);
		}
	}
}
