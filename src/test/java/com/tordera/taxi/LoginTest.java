/*
 * Covers the login dialog that the order list shows at start: right and wrong credentials, a
 * server that is down, cancelling, and several screens asking the service at once. Each test opens
 * the list, lets the looper run so the dialog appears, and works the dialog through its fields and
 * its button.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.tordera.taxi.service.TaxiService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends TerminalTest {
	private OrderListActivity list;

	private Dialog openList() throws Exception {
		startApplication();
		list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		// Lets the posted work run so that the login dialog is showing before it is fetched.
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
		// crash reports name the driver and carry no session token
		assertEquals("101", ACRA.getErrorReporter().getCustomData("DRIVER"));
		assertNull(ACRA.getErrorReporter().getCustomData("AUTH_TOKEN"));

		service.logout();
		assertFalse(service.isLoggedIn());
	}

	@Test
	public void screensAskingTheServiceAtOnceAllGetTheirAnswers() throws Exception {
		startApplication();
		login();
		// the info dialog's balance and the offline screen's tariff id, from two threads, while
		// the service polls
		ExecutorService screens = Executors.newFixedThreadPool(2);
		// Forty futures, with balance at even indices and the property at odd ones, as the loop
		// below reads them in pairs.
		List<Future<?>> answers = new ArrayList<Future<?>>();
		for (int i = 0; i < 20; i++) {
			answers.add(screens.submit(() -> service.getBalance()));
			answers.add(screens.submit(() -> service.getProperty("offline_tariff_id")));
		}
		for (int i = 0; i < answers.size(); i += 2) {
			// 1250.50 and 9 are the seed's balance and offline tariff id; an answer swapped
			// between threads would fail here.
			assertEquals(1250.50, (Double) answers.get(i).get(), 0.001);
			assertEquals("9", answers.get(i + 1).get());
		}
		screens.shutdown();
	}

	@Test
	public void wrongCredentialsShowInvalidAuthAndTheDialogAgain() throws Exception {
		Dialog dialog = openList();
		logIn(dialog, "101", "wrong");
		await(() -> app.getString(R.string.invalid_auth).equals(ShadowToast.getTextOfLatestToast()));
		// The same dialog object is shown again, not a new one.
		await(() -> ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
		assertFalse(service.isLoggedIn());
	}

	@Test
	public void serverDownShowsTheErrorAndTheDialogAgain() throws Exception {
		Dialog dialog = openList();
		server.stop();
		logIn(dialog, "101", "secret");
		// The toast shows the message of NetworkConnectionLostException.
		await(() -> "network connection lost".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
		server.start(server.getPort());
	}

	@Test
	public void cancellingTheDialogStopsTheServiceAndClosesTheList() throws Exception {
		// Cancelling without logging in stops the service and finishes the list.
		openList().cancel();
		await(() -> list.isFinishing());
		assertEquals(TaxiServiceClient.State.Stopped, TaxiServiceClient.getInstance().getState());
		assertEquals(TaxiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
