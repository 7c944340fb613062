/*
 * Checks that when the server ends a logged-in driver's session, the app shows the login dialog
 * again and the service reports that it is logged out.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SessionExpiryTest extends TerminalTest {
	@Test
	public void endedSessionAsksForLoginAgain() throws Exception {
		startApplication();
		login();
		Robolectric.buildActivity(OrderListActivity.class).setup();
		idle();
		// There is no dialog before the session ends, so the one awaited below comes from the
		// expiry.
		assertNull(ShadowDialog.getLatestDialog());

		// This removes every token of driver 101, so the app's next call gets AUTH_EXPIRED.
		server.endSessions("101");
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.loginButton));
		assertFalse(service.isLoggedIn());
	}
}
