/*
 * Checks that both settings on the preferences screen take effect. A changed server_name moves the
 * next application start to a second server, for both the crash report address and the login. A
 * ringtone picked through the picker's result is the one that plays once orders arrive after
 * login. openPreferences starts the application with the base class's bound service and builds the
 * activity from the intent that the menu click started.
 */
package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.EditTextPreference;

import dispatch.DispatchServer;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PreferencesTest extends TerminalTest {
	/** Opens the preferences from the order list's menu. */
	private PreferencesActivity openPreferences() throws Exception {
		startApplication();
		OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Fails if the menu item starts some other activity. The same intent is then handed to the
		// new activity, so it is built from what the menu sent.
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	@Test
	public void serverNameIsTheServerOfTheNextStart() throws Exception {
		PreferencesActivity preferences = openPreferences();
		// A second server from the same seed on a free port, while the base class's server keeps
		// running on its own port.
		DispatchServer other = new DispatchServer(seed());
		other.start(0);
		try {
			((EditTextPreference) preferences.findPreference("server_name")).setText(other.getServerName());
			// The old service is destroyed so that the restart below begins without it.
			serviceController.destroy();
			startApplication();
			assertEquals(other.getServerName() + "taxi/remoteStacktrace.php", ACRA.getConfig().formUri());
			String token = login();
			// getChanges throws AUTH_EXPIRED for a token it has no session for. A non-null result
			// therefore shows that the login reached the other server and not the base class's
			// one.
			assertNotNull(other.getChanges(token));
		} finally {
			// Stopped in finally so that a failed assertion does not leave its port listening.
			other.stop();
		}
	}

	@Test
	public void pickedRingtoneIsTheOneThatSoundsForNewOrders() throws Exception {
		PreferencesActivity preferences = openPreferences();
		// the ringtone preference is the second row; the host's picker answers with the second sound
		shadowOf(preferences.getListView()).performItemClick(1);
		// Clicking the row must start the ringtone picker for a result. The test plays the
		// picker's part by answering RESULT_OK with the URI of sound 2.
		ShadowActivity.IntentForResult picker = shadowOf(preferences).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		shadowOf(preferences).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound(2)));

		login();
		// Playback starts on the app's own threads, hence the await. Sound 1 must not be playing
		// as well.
		await(() -> playing(2));
		assertFalse(playing(1));
	}
}
