package com.tordera.taxi;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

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
		assertEquals(2, adapter.getCount());
		// the batch held New orders: the notification sound plays
		assertTrue(playing(1));

		server.withdrawOrder(1);
		int id = server.addOrder(1, "Садовая 3", "Рынок", 0, 0);
		await(() -> adapter.getCount() == 2 && adapter.getItemId(1) == id);
		assertEquals(2, adapter.getItemId(0));
		View row = adapter.getView(1, null, list.getListView());
		assertEquals("Садовая 3", text(row, R.id.address));
		assertEquals("Рынок", text(row, R.id.destination));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(server.getOrder(id).timestamp * 1000)), text(row, R.id.time));
	}
}
