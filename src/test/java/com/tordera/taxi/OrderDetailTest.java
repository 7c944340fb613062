package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.model.Order.OrderStatus;

import dispatch.DispatchServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderDetailTest extends TerminalTest {
	private OrderListActivity list;

	private void openList() throws Exception {
		startApplication();
		login();
		list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		await(() -> list.getListAdapter().getCount() == 2);
	}

	/** Taps the row and opens the screen that the tap starts. */
	private ActivityController<OrderDetailActivity> tap(int position) {
		shadowOf(list.getListView()).performItemClick(position);
		return Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private DispatchServer.StatusChange lastChange() {
		List<DispatchServer.StatusChange> changes = server.getStatusChanges();
		return changes.isEmpty() ? null : changes.get(changes.size() - 1);
	}

	/** Clicks the button and waits until the order and the server have the status. */
	private void click(OrderDetailActivity detail, int button, OrderStatus status) {
		detail.findViewById(button).performClick();
		Order order = TaxiServiceClient.getInstance().getOrderById(1);
		await(() -> lastChange() != null && lastChange().statusId == status.getId() && order.getStatus() == status);
		assertEquals(order.getPrice(), lastChange().price, 0.001);
	}

	private void accept(OrderDetailActivity detail, int driveUpItem) {
		detail.findViewById(R.id.mainButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(driveUpItem);
	}

	@Test
	public void newOrderGoesThroughItsStatuses() throws Exception {
		openList();
		OrderDetailActivity detail = tap(0).get();
		assertEquals("Ленина 10", ((TextView) detail.findViewById(R.id.addressValue)).getText().toString());

		accept(detail, 2);
		Order order = TaxiServiceClient.getInstance().getOrderById(1);
		await(() -> order.getStatus() == OrderStatus.Accepted);
		assertEquals(15, lastChange().driveUp);
		assertEquals(order.getPrice(), lastChange().price, 0.001);

		click(detail, R.id.mainButton, OrderStatus.Waiting);
		click(detail, R.id.mainButton, OrderStatus.OnRoute);
		click(detail, R.id.secondButton, OrderStatus.Downtime);
		click(detail, R.id.mainButton, OrderStatus.OnRoute);
		click(detail, R.id.mainButton, OrderStatus.Done);
		assertEquals(app.getString(R.string.close), ((Button) detail.findViewById(R.id.mainButton)).getText().toString());
	}

	@Test
	public void acceptedOrderBlocksOthersUntilDeclined() throws Exception {
		openList();
		OrderDetailActivity first = tap(0).get();
		accept(first, 0);
		await(() -> TaxiServiceClient.getInstance().getAcceptedOrder() != null);

		ActivityController<OrderDetailActivity> other = tap(1);
		other.get().findViewById(R.id.mainButton).performClick();
		assertTrue(other.get().isFinishing());
		other.destroy();

		click(first, R.id.mainButton, OrderStatus.Waiting);
		click(first, R.id.secondButton, OrderStatus.Declined);
		OrderDetailActivity second = tap(1).get();
		accept(second, 0);
		// the order takes Accepted once the server has it
		await(() -> TaxiServiceClient.getInstance().getOrderById(2).getStatus() == OrderStatus.Accepted);
		second.findViewById(R.id.secondButton).performClick();
		await(() -> server.getOrder(2).statusId == OrderStatus.Declined.getId());
	}

	@Test
	public void orderUnknownToTheServerShowsOrderNotFound() throws Exception {
		openList();
		OrderDetailActivity detail = tap(0).get();
		server.withdrawOrder(1);
		accept(detail, 0);
		await(() -> app.getString(R.string.order_not_found).equals(ShadowToast.getTextOfLatestToast()));
	}
}
