/*
 * Checks the application's first start. The tab host opens on the order list, the list asks for
 * login, and its status title changes from offline to online once the service logs in. A second
 * test checks that a crash report sent through ACRA reaches the server's report address.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends TerminalTest {
	@Test
	public void listAsksForLoginAndTitleFollowsConnection() throws Exception {
		startApplication();
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals("orderList", tabs.getTabHost().getCurrentTabTag());
		// Robolectric runs no activity inside a tab: the host's part is to start the tab's one
		OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		idle();
		// idle runs the list's posted work, after which the latest dialog must be the login one.
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertNotNull(login.findViewById(R.id.loginButton));
		TextView status = (TextView) list.getWindow().findViewById(R.id.status_text);
		assertEquals(app.getString(R.string.status_offline), status.getText().toString());

		// The login goes through the service directly, not through the dialog. The title then
		// changes on the main looper, hence the await.
		service.login("101", "secret");
		await(() -> app.getString(R.string.status_online).equals(status.getText().toString()));
	}

	@Test
	public void crashReportReachesServer() throws Exception {
		startApplication();
		assertEquals(server.getServerName() + "taxi/remoteStacktrace.php", ACRA.getConfig().formUri());

		// handleSilentException sends a report without ending the process. The server splits the
		// form body into a map keyed by field name, such as STACK_TRACE.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash on the road"));
		await(() -> !server.getReports().isEmpty());
		assertTrue(server.getReports().get(0).get("STACK_TRACE").contains("crash on the road"));
	}
}
