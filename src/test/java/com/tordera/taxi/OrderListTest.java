/*
 * Tests the order list against the dispatch server. Orders arrive as rows, ring, go when withdrawn
 * and show their time or none; a closed list stops hearing of changes while an open one does; and
 * a change set resent after a failed confirmation adds no order twice. The last test swaps in a
 * server whose first confirmation throws.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import dispatch.DispatchServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import thrift.taxi.UserException;

public class OrderListTest extends TerminalTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void ordersArriveAsRowsRingAndGoWhenWithdrawn() throws Exception {
		startApplication();
		// waits until the change set is confirmed: the server has nothing more to send
		loginAndWaitForOrders();
		OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		ListAdapter adapter = list.getListAdapter();
		// After the confirmed change set, both seed orders are rows as soon as the list is built.
		assertEquals(2, adapter.getCount());
		// the batch held New orders: the notification sound plays
		assertTrue(playing(1));

		server.withdrawOrder(1);
		int id = server.addOrder(1, "Садовая 3", "Рынок", 0, 0);
		// The new order takes row 1, and the remaining seed order 2 moves to row 0.
		await(() -> adapter.getCount() == 2 && adapter.getItemId(1) == id);
		assertEquals(2, adapter.getItemId(0));
		View row = adapter.getView(1, null, list.getListView());
		assertEquals("Садовая 3", text(row, R.id.address));
		assertEquals("Рынок", text(row, R.id.destination));
		// The server's timestamp is in seconds, so it is multiplied by 1000 before it is formatted
		// as HH:mm.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(server.getOrder(id).timestamp * 1000)), text(row, R.id.time));

		// an order that comes with no time shows none, in its row and on its screen
		int untimed;
		// Locked so that a poll cannot send the order before its timestamp is zeroed.
		synchronized (server) {
			untimed = server.addOrder(1, "Лесная 1", "Парк", 0, 0);
			server.getOrder(untimed).setTimestamp(0);
		}
		await(() -> adapter.getCount() == 3);
		assertEquals("", text(adapter.getView(2, null, list.getListView()), R.id.time));
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(app, OrderDetailActivity.class).putExtra("com.tordera.taxi.OrderId", (long) untimed)).setup().get();
		assertEquals("", ((TextView) detail.findViewById(R.id.timeValue)).getText().toString());
	}

	/**
	 * Counts each onChanged call, which is each time the adapter's data is refreshed.
	 */
	private static DataSetObserver counter(AtomicInteger refreshes) {
		return new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes.incrementAndGet();
			}
		};
	}

	@Test
	public void bindingAgainAndClosingTheListKeepOneCopyOfEachOrder() throws Exception {
		startApplication();
		loginAndWaitForOrders();
		TaxiServiceClient client = TaxiServiceClient.getInstance();
		// Unbinding and binding again must not add the orders a second time.
		client.unbindService();
		client.bindService();
		await(() -> client.getState() == TaxiServiceClient.State.Bound);
		assertEquals(2, client.getOrders().size());

		// a closed list hears of no more orders; an open one does
		ActivityController<OrderListActivity> closed = Robolectric.buildActivity(OrderListActivity.class).setup();
		AtomicInteger closedRefreshes = new AtomicInteger();
		closed.get().getListAdapter().registerDataSetObserver(counter(closedRefreshes));
		// Its observer is registered first, so a refresh after destroy would show in
		// closedRefreshes.
		closed.pause().stop().destroy();
		AtomicInteger openRefreshes = new AtomicInteger();
		Robolectric.buildActivity(OrderListActivity.class).setup().get().getListAdapter().registerDataSetObserver(counter(openRefreshes));
		server.addOrder(1, "Садовая 3", "Рынок", 0, 0);
		await(() -> openRefreshes.get() > 0);
		// Checked only after the open list's refresh, so the change has been delivered by then.
		assertEquals(0, closedRefreshes.get());
	}

	@Test
	public void orderSetSentAgainAfterAFailedConfirmationAddsNoOrderTwice() throws Exception {
		int port = server.getPort();
		server.stop();
		// Replaces the server on the same port before the app starts, so the app connects to this
		// one.
		server = new DispatchServer(seed()) {
			private boolean failed;

			@Override
			public synchronized void confirmChanges(String authToken, String changeId) throws UserException {
				// the first confirmation fails; the next poll brings the same change set
				if (!failed) {
					failed = true;
					throw new IllegalStateException("confirmation lost");
				}
				super.confirmChanges(authToken, changeId);
			}
		};
		server.start(port);
		startApplication();
		loginAndWaitForOrders();
		// Both the service and the client hold two orders, although the change set came twice.
		assertEquals(2, service.getOrders().length);
		assertEquals(2, TaxiServiceClient.getInstance().getOrders().size());
	}
}
