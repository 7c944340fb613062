/*
 * Drives the GPS path end to end against the test dispatch server. Fixes are fed to Robolectric's
 * location manager, and the tests check which fixes reach the server, the distance on an order's
 * screen, and a status change sent while the server is down. The shared time field gives each fix
 * a later timestamp than the one before.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.model.Order.OrderStatus;
import com.tordera.taxi.service.NetworkConnectionLostException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GpsTest extends TerminalTest {
	private static final double LAT = 55.75, LON = 37.6;
	/**
	 * JUnit makes a fresh instance for each test, so every test starts its clock here; fix adds
	 * 1000 ms before each use.
	 */
	private long time = 1000000;

	/** The host's part: a GPS fix for the location manager, one second after the last. */
	private Location fix(double lat, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(LON);
		location.setAccuracy(accuracy);
		location.setTime(time += 1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		return location;
	}

	/**
	 * Logs in, waits for the two seed orders and moves order 1 through Accepted to Waiting, from
	 * where a test can put it on route.
	 */
	private Order onRoute() throws Exception {
		startApplication();
		login();
		await(() -> TaxiServiceClient.getInstance().getOrders().size() == 2);
		Order order = TaxiServiceClient.getInstance().getOrderById(1);
		TaxiServiceClient.getInstance().setStatus(order, OrderStatus.Accepted, 5);
		TaxiServiceClient.getInstance().setStatus(order, OrderStatus.Waiting, 0);
		return order;
	}

	@Test
	public void filteredFixesAreSentInBatchesOfTen() throws Exception {
		startApplication();
		login();
		fix(LAT, 5);
		fix(LAT + 0.01, 50); // too inaccurate
		fix(LAT + 0.00001, 5); // nearer than its accuracy and soon after
		// Eleven fixes are kept: the first one at LAT and these ten. The server gets the first
		// ten, LAT plus i times 0.001 for i from 0 to 9, while the last of these waits for the
		// next batch.
		for (int i = 1; i <= 10; ++i) {
			fix(LAT + i * 0.001, 5);
		}
		await(() -> server.getLocations("101").size() == 10);
		List<thrift.taxi.Location> sent = server.getLocations("101");
		for (int i = 0; i < 10; ++i) {
			assertEquals(LAT + i * 0.001, sent.get(i).latitude, 1e-9);
		}
	}

	@Test
	public void distanceOfAnOrderOnRouteShowsOnItsScreen() throws Exception {
		Order order = onRoute();
		TaxiServiceClient.getInstance().setStatus(order, OrderStatus.OnRoute, 0);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(app, OrderDetailActivity.class).putExtra("com.tordera.taxi.OrderId", 1L)).setup().get();
		fix(LAT, 5);
		Location from = fix(LAT + 0.001, 5); // the measurement starts here
		Location to = fix(LAT + 0.003, 5);
		// The distance in kilometres from the second fix to the third, formatted with three
		// decimals in the default locale, as the screen shows it.
		double distance = from.distanceTo(to) / 1000.0;
		NumberFormat df3 = DecimalFormat.getNumberInstance();
		df3.setMinimumFractionDigits(3);
		df3.setMaximumFractionDigits(3);
		TextView distanceText = (TextView) detail.findViewById(R.id.distanceValue);
		await(() -> df3.format(distance).equals(distanceText.getText().toString()));
		assertEquals(distance, order.getDistance(), 1e-9);
	}

	@Test
	public void statusChangedWhileTheServerIsDownReachesItWhenBack() throws Exception {
		Order order = onRoute();
		server.stop();
		// setStatus reports the lost connection, yet the change is still sent once the server
		// listens again on the same port.
		assertTrue(TaxiServiceClient.getInstance().setStatus(order, OrderStatus.OnRoute, 0).getException() instanceof NetworkConnectionLostException);
		server.start(server.getPort());
		await(() -> server.getOrder(1).statusId == OrderStatus.OnRoute.getId());
	}
}
