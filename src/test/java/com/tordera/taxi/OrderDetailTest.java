/*
 * Walks an order through its detail screen: accepting it with a drive-up choice, each status
 * button, waiting time, changes made elsewhere or while the server is down, one accepted order
 * blocking another, and an order the server withdrew. Screens are opened by tapping a list row and
 * building the activity that the tap started. Each status change is checked both on the local
 * order and in the server's list of received changes, together with the price sent.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.model.Order.OrderStatus;
import com.tordera.taxi.view.ExpandableScrollView;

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
		// The list only asks for the activity and Robolectric does not start it, so the intent it
		// queued is taken and built here.
		return Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private DispatchServer.StatusChange lastChange() {
		List<DispatchServer.StatusChange> changes = server.getStatusChanges();
		// Returns null until the server has any change, so the awaits can test it before one
		// arrives.
		return changes.isEmpty() ? null : changes.get(changes.size() - 1);
	}

	/** Clicks the button and waits until the order and the server have the status. */
	private void click(OrderDetailActivity detail, int button, OrderStatus status) {
		detail.findViewById(button).performClick();
		Order order = TaxiServiceClient.getInstance().getOrderById(1);
		// Waits for all three conditions, a server change, its status and the local order's
		// status, since the phone and the server are updated apart.
		await(() -> lastChange() != null && lastChange().statusId == status.getId() && order.getStatus() == status);
		// The price the phone sent must equal what the order computes now.
		assertEquals(order.getPrice(), lastChange().price, 0.001);
	}

	private void accept(OrderDetailActivity detail, int driveUpItem) {
		detail.findViewById(R.id.mainButton).performClick();
		// The main button opens a list of drive-up choices, and the index picks one of them.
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
		// Item 2 of the choice list reaches the server as a drive-up of 15.
		assertEquals(15, lastChange().driveUp);
		assertEquals(order.getPrice(), lastChange().price, 0.001);

		click(detail, R.id.mainButton, OrderStatus.Waiting);
		click(detail, R.id.mainButton, OrderStatus.OnRoute);
		// The second button puts an order on route into Downtime, and the main button takes it
		// back.
		click(detail, R.id.secondButton, OrderStatus.Downtime);
		click(detail, R.id.mainButton, OrderStatus.OnRoute);
		click(detail, R.id.mainButton, OrderStatus.Done);
		assertEquals(app.getString(R.string.close), ((Button) detail.findViewById(R.id.mainButton)).getText().toString());
		// collapsed, the section goes back to its first row when no row is current
		((ExpandableScrollView) detail.findViewById(R.id.orderPropsSection)).setCurrentChild(null);
	}

	private static String text(OrderDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	@Test
	public void orderWaitingSinceItCameTicksAtOnce() throws Exception {
		// the server's order 1 has waited since its pull-up a quarter of an hour ago
		synchronized (server) {
			// Locked on the server so a poll served meanwhile never sees a half-changed order; the
			// pull-up time is in seconds.
			server.getOrder(1).setStatusId(OrderStatus.Waiting.getId());
			server.getOrder(1).setPulledUp(System.currentTimeMillis() / 1000 - 15 * 60);
		}
		openList();
		OrderDetailActivity detail = tap(0).get();
		// Waiting time shows as hours, minutes and seconds, so fifteen minutes reads 0:15:
		// followed by the seconds.
		await(() -> text(detail, R.id.waitTimeValue).startsWith("0:15:"));
	}

	@Test
	public void statusChangedElsewhereShowsOnTheOpenScreen() throws Exception {
		openList();
		OrderDetailActivity detail = tap(0).get();
		// another screen accepts the order; this one showed no progress dialog
		service.setStatus(1, OrderStatus.Accepted.getId(), System.currentTimeMillis(), 5, 0);
		// The screen learns of the change through the service alone and shows the label for the
		// next step.
		await(() -> app.getString(R.string.waiting).equals(text(detail, R.id.mainButton)));
	}

	/** Waits for the next toast, which tells that the server has not got the change. */
	private void awaitLostConnectionToast(int count) {
		// count is the running total of toasts, so each call waits for one more toast.
		await(() -> ShadowToast.shownToastCount() == count);
		assertEquals(app.getString(R.string.error) + "\nnetwork connection lost", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changesTheServerMissesAreReported() throws Exception {
		openList();
		OrderDetailActivity detail = tap(0).get();
		Order order = TaxiServiceClient.getInstance().getOrderById(1);
		accept(detail, 0);
		await(() -> order.getStatus() == OrderStatus.Accepted);
		server.stop();
		// applied on the phone, queued for the server, and reported
		detail.findViewById(R.id.mainButton).performClick();
		awaitLostConnectionToast(1);
		// The phone keeps the new status even though the server did not get it.
		assertEquals(OrderStatus.Waiting, order.getStatus());
		detail.findViewById(R.id.secondButton).performClick();
		awaitLostConnectionToast(2);
		assertEquals(OrderStatus.Declined, order.getStatus());
		server.start(server.getPort());
	}

	@Test
	public void acceptedOrderBlocksOthersUntilDeclined() throws Exception {
		openList();
		OrderDetailActivity first = tap(0).get();
		accept(first, 0);
		await(() -> TaxiServiceClient.getInstance().getAcceptedOrder() != null);

		ActivityController<OrderDetailActivity> other = tap(1);
		other.get().findViewById(R.id.mainButton).performClick();
		// While another order is accepted, the main button closes this screen instead of
		// accepting.
		assertTrue(other.get().isFinishing());
		other.destroy();

		click(first, R.id.mainButton, OrderStatus.Waiting);
		click(first, R.id.secondButton, OrderStatus.Declined);
		// Once the first order is declined, the second can be accepted.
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
		// The server forgets order 1 while its screen is open, so the accept is refused and the
		// screen shows order_not_found.
		server.withdrawOrder(1);
		accept(detail, 0);
		await(() -> app.getString(R.string.order_not_found).equals(ShadowToast.getTextOfLatestToast()));
	}
}
