/*
 * Tests the street order screen, which prices a trip with the offline tariff and measures its
 * distance from GPS fixes. openLoaded logs in and waits for the order panel, which shows once the
 * screen has its data, and fix feeds one fix with a given time. Without a session or a reachable
 * server, the screen shows an error and closes.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OfflineOrderTest extends TerminalTest {
	private OfflineOrderActivity offline;

	private String text(int id) {
		return ((TextView) offline.findViewById(id)).getText().toString();
	}

	private void open() {
		offline = Robolectric.buildActivity(OfflineOrderActivity.class).setup().get();
	}

	private void openLoaded() throws Exception {
		startApplication();
		loginAndWaitForOrders();
		open();
		await(() -> offline.findViewById(R.id.orderPanel).getVisibility() == View.VISIBLE);
	}

	/**
	 * The caller picks each time, so its fixes are spaced one second apart.
	 */
	private Location fix(double lat, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(37.6);
		location.setAccuracy(5);
		location.setTime(time);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		return location;
	}

	@Test
	public void streetOrderIsPricedWithTheOfflineTariff() throws Exception {
		openLoaded();
		// offline tariff 9 of the seed: 15 a km, its call price left out
		assertEquals("15р/км", text(R.id.priceValue));
		offline.findViewById(R.id.mainButton).performClick();
		assertEquals(app.getString(R.string.done), text(R.id.mainButton));

		fix(55.75, 1000);
		Location from = fix(55.751, 2000);
		Location to = fix(55.753, 3000);
		// From 55.751 to 55.753 is about 0.222 km. At 15 a km, rounded up to one whole km, it
		// costs 15, as the summary shows.
		String km = String.format("%.3f", from.distanceTo(to) / 1000.0) + "км";
		await(() -> km.equals(text(R.id.distanceValue)));
		assertEquals("15р", text(R.id.summaryValue));

		// After the second button the main one reads lets_go, and two more taps end the trip on
		// close, keeping the distance and price measured before.
		offline.findViewById(R.id.secondButton).performClick();
		assertEquals(app.getString(R.string.lets_go), text(R.id.mainButton));
		offline.findViewById(R.id.mainButton).performClick();
		offline.findViewById(R.id.mainButton).performClick();
		assertEquals(app.getString(R.string.close), text(R.id.mainButton));
		assertEquals(km, text(R.id.distanceValue));
		assertEquals("15р", text(R.id.summaryValue));
	}

	@Test
	public void streetOrderCanBeDeclined() throws Exception {
		openLoaded();
		offline.findViewById(R.id.secondButton).performClick();
		assertEquals(app.getString(R.string.close), text(R.id.mainButton));
		assertEquals(View.GONE, ((Button) offline.findViewById(R.id.secondButton)).getVisibility());
	}

	@Test
	public void withoutSessionOrServerTheErrorShowsAndTheScreenCloses() throws Exception {
		String error = app.getString(R.string.error) + "\n" + app.getString(R.string.check_internet_connection);
		startApplication();
		open();
		await(() -> offline.isFinishing() && error.equals(ShadowToast.getTextOfLatestToast()));

		loginAndWaitForOrders();
		server.stop();
		// Clears the first toast so that the await sees the one from this opening.
		ShadowToast.reset();
		open();
		await(() -> offline.isFinishing() && error.equals(ShadowToast.getTextOfLatestToast()));
		server.start(server.getPort());
	}
}
