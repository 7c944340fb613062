/*
 * Checks the order list's menu. The info item shows the description, version and balance, and the
 * exit item ends the session, unbinds and stops the service. openList logs in first and returns
 * the session token, so a test can check that token on the server.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.tordera.taxi.service.TaxiService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends TerminalTest {
	private OrderListActivity list;

	private String openList() throws Exception {
		startApplication();
		String token = loginAndWaitForOrders();
		list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		return token;
	}

	@Test
	public void infoShowsDescriptionVersionAndBalance() throws Exception {
		openList();
		shadowOf(list).clickMenuItem(R.id.info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.app_description) + "\n" + app.getString(R.string.version) + ": 1.0",
				((TextView) info.findViewById(R.id.infoText)).getText().toString());
		// The balance is the seed's 1250.50 with two decimals in the default locale, followed by
		// the currency.
		assertEquals(String.format("%.2f %s", 1250.50, app.getString(R.string.currency)),
				((TextView) info.findViewById(R.id.balanceText)).getText().toString());
	}

	@Test
	public void exitLogsOutUnbindsAndStopsTheService() throws Exception {
		String token = openList();
		shadowOf(list).clickMenuItem(R.id.exit);
		await(() -> list.isFinishing());
		assertEquals(TaxiServiceClient.State.Stopped, TaxiServiceClient.getInstance().getState());
		assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
		assertEquals(TaxiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The old token must be refused with AUTH_EXPIRED, which shows that the logout reached the
		// server.
		try {
			server.getChanges(token);
			fail("the session goes on");
		} catch (thrift.taxi.UserException e) {
			assertEquals(thrift.taxi.ErrorCode.AUTH_EXPIRED, e.code);
		}
	}
}
