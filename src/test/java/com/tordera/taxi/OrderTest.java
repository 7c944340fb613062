/*
 * Checks how an order prices itself and how it crosses the binder. order builds an order on tariff
 * 7 with the given fixed, hourly, call, per-km and per-minute prices, which are the thrift
 * tariff's constructor arguments in that order. The cases trace the rules by numbers: km rounded
 * up, the call price dropped offline, a fixed price first, hours counted from the trip start, and
 * free waiting minutes.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.model.Order.OrderStatus;
import com.tordera.taxi.model.Tariff;
import com.tordera.taxi.service.NotFoundException;
import com.tordera.taxi.service.TariffResult;
import com.tordera.taxi.util.DateUtils;

import java.util.Date;

import org.junit.Test;

public class OrderTest extends TerminalTest {
	private static Order order(double fixed, double hour, double call, double km, double minute) {
		Order order = new Order();
		order.setTariff(new Tariff(new thrift.taxi.Tariff(7, fixed, hour, call, km, minute)));
		return order;
	}

	@Test
	public void pricePerKilometreRoundsUpAndAddsCallLuggageAndBusiness() {
		Order order = order(0, 0, 50, 12, 5);
		order.setDistance(3.2);
		order.setLuggageType(Order.LUGGAGE_TYPE_BULKY);
		order.setTripBusiness(true);
		// 3.2 km is billed as 4: the 50 call price plus 4 times 12, plus the bulky luggage and
		// business surcharges.
		assertEquals(50 + 4 * 12 + Order.bulkyLuggagePrice + Order.businessTripPrice, order.getPrice(), 0.001);
		order.setOffline(true);
		// Offline, the 50 call price goes and the rest stays.
		assertEquals(4 * 12 + Order.bulkyLuggagePrice + Order.businessTripPrice, order.getPrice(), 0.001);
	}

	@Test
	public void fixedPriceWinsAndHoursStartWithTheTrip() {
		Order fixed = order(400, 300, 50, 12, 5);
		fixed.setDistance(10);
		assertEquals(400, fixed.getPrice(), 0.001);

		Order hourly = order(0, 300, 50, 0, 0);
		hourly.setStatus(OrderStatus.Accepted);
		// An hourly order not yet on route costs 0, not even the call price.
		assertEquals(0, hourly.getPrice(), 0.001);
		hourly.setStatus(OrderStatus.Waiting);
		hourly.setStatus(OrderStatus.OnRoute);
		// one hour and ten minutes on route bill two hours
		hourly.setTripStart(new Date(System.currentTimeMillis() - 70 * 60000));
		// 50 plus 600 is 650.
		assertEquals(50 + 2 * 300, hourly.getPrice(), 0.001);
	}

	@Test
	public void waitingPastTheFreeMinutesIsBilled() {
		Order order = order(0, 0, 50, 12, 5);
		order.setStatus(OrderStatus.Accepted);
		order.setStatus(OrderStatus.Waiting);
		// pulled up 14 minutes ago, 10 of them free
		order.setPulledUp(new Date(System.currentTimeMillis() - 14 * 60000 - 1000));
		order.setStatus(OrderStatus.OnRoute);
		// 14 minutes and a second past pull-up, less 10 free, gives 240 seconds, which at 5 a
		// minute adds 20 to the call price: 70.
		assertEquals(240, order.getWaitTime());
		assertEquals(50 + 4 * 5, order.getPrice(), 0.001);

		// half a minute past the free ones counts while the order still waits
		thrift.taxi.Order waiting = new thrift.taxi.Order();
		waiting.setStatusId(OrderStatus.Waiting.getId());
		waiting.setPulledUp(System.currentTimeMillis() / 1000 - 10 * 60 - 30);
		// Pulled up 630 seconds ago with 600 of them free, so 30 seconds, within a one-second
		// margin.
		assertEquals(30, new Order(waiting).getCurrentWaitTime(), 1);
		// The period helper keeps fractions: 1500 ms is 1.5 s.
		assertEquals(1.5, DateUtils.getPeriodTotalSeconds(new Date(0), new Date(1500)), 0.001);
	}

	@Test
	public void orderFromTheServerKeepsItsWaitTime() {
		thrift.taxi.Order reference = new thrift.taxi.Order();
		reference.setStatusId(OrderStatus.OnRoute.getId());
		// minutes of waiting that the order had before it came
		reference.setWaitTime(3);
		Order order = new Order(reference);
		order.setTariff(new Tariff(new thrift.taxi.Tariff(7, 0, 0, 50, 12, 5)));
		// 3 minutes from the server become 180 seconds, billed 3 times 5 on top of the 50 call
		// price: 65.
		assertEquals(180, order.getWaitTime());
		assertEquals(50 + 3 * 5, order.getPrice(), 0.001);
	}

	@Test
	public void orderAndResultsCrossTheBinderWhole() {
		Order order = order(0, 300, 50, 0, 0);
		order.setId(3);
		order.setAddress("Ленина 10");
		order.setOffline(true);
		order.setStatus(OrderStatus.Accepted);
		order.setStatus(OrderStatus.Waiting);
		order.setStatus(OrderStatus.OnRoute);
		Parcel parcel = Parcel.obtain();
		order.writeToParcel(parcel, 0);
		// Rewinds the parcel so that the copy is read from where the writer began.
		parcel.setDataPosition(0);
		Order copy = Order.CREATOR.createFromParcel(parcel);
		assertEquals(3, copy.getId());
		assertEquals("Ленина 10", copy.getAddress());
		assertEquals(300, copy.getTariff().getHourPrice(), 0.001);
		// on route an offline order bills its hour, with no call price
		assertEquals(OrderStatus.OnRoute, copy.getStatus());
		assertTrue(copy.isOffline());
		// 300 is one hour's price, so the offline flag and the status both survived the parcel.
		assertEquals(300, copy.getPrice(), 0.001);

		parcel = Parcel.obtain();
		new TariffResult(null, new NotFoundException("Tariff", "9")).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		TariffResult result = TariffResult.CREATOR.createFromParcel(parcel);
		// A null entity and the NotFoundException with its key both survive the parcel.
		assertNull(result.getEntity());
		assertEquals("9", ((NotFoundException) result.getException()).getKey());
	}
}
