package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.tordera.taxi.service.TaxiService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends TerminalTest {
	private OrderListActivity list;

	private Dialog openList() throws Exception {
		startApplication();
		list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private void logIn(Dialog dialog, String login, String password) {
		((TextView) dialog.findViewById(R.id.login)).setText(login);
		((TextView) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.loginButton).performClick();
	}

	@Test
	public void rightCredentialsStartSessionAndPolling() throws Exception {
		logIn(openList(), "101", "secret");
		// the two orders of the seed come with the first poll
		await(() -> list.getListAdapter().getCount() == 2);
		assertTrue(service.isLoggedIn());
	}

	@Test
	public void wrongCredentialsShowInvalidAuthAndTheDialogAgain() throws Exception {
		Dialog dialog = openList();
		logIn(dialog, "101", "wrong");
		await(() -> app.getString(R.string.invalid_auth).equals(ShadowToast.getTextOfLatestToast()));
		await(() -> ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
		assertFalse(service.isLoggedIn());
	}

	@Test
	public void serverDownShowsTheErrorAndTheDialogAgain() throws Exception {
		Dialog dialog = openList();
		server.stop();
		logIn(dialog, "101", "secret");
		await(() -> "network connection lost".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
		server.start(server.getPort());
	}

	@Test
	public void cancellingTheDialogStopsTheServiceAndClosesTheList() throws Exception {
		openList().cancel();
		await(() -> list.isFinishing());
		assertEquals(TaxiServiceClient.State.Stopped, TaxiServiceClient.getInstance().getState());
		assertEquals(TaxiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
