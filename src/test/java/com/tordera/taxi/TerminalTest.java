package com.tordera.taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tordera.taxi.service.ITaxiService;
import com.tordera.taxi.service.TaxiService;

import dispatch.DispatchServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.util.DataSource;

/**
 * The stand-in on loopback and the host's part that Robolectric leaves out: the application
 * starts as on a device whose server_name points at the stand-in, and its bind call gets the
 * binder of a TaxiService that the test creates.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTest {
	protected Application app;
	protected DispatchServer server;
	protected ServiceController<TaxiService> serviceController;
	protected ITaxiService service;

	/** The media players that the app creates, on any of its threads. */
	protected final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new DispatchServer(seed());
		server.start(0);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_name", server.getServerName()).commit();

		// the device's notification sounds: two in the media provider, playable and audible
		Robolectric.setupContentProvider(Sounds.class, "media");
		for (int id = 1; id <= 2; id++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound(id)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// as on Android, unbinding does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	public static class Sounds extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// RingtoneManager asks for _id, title, the uri column and title_key
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.toString().contains("internal")) {
				cursor.addRow(new Object[] { 1, "Гудок", uri.toString(), "a" });
				cursor.addRow(new Object[] { 2, "Звонок", uri.toString(), "b" });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	protected static Uri sound(int id) {
		return Uri.parse("content://media/internal/audio/media/" + id);
	}

	protected boolean playing(int id) {
		DataSource source = DataSource.toDataSource(app, sound(id));
		return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED && source.equals(p.getDataSource()));
	}

	/** Logs the seed's driver in through the service and returns the token. */
	protected String login() throws Exception {
		return service.login("101", "secret").getAuthToken();
	}

	/**
	 * Logs in and waits until the first change set is confirmed: the orders are in place and the
	 * server has nothing more to send.
	 */
	protected String loginAndWaitForOrders() throws Exception {
		String token = login();
		await(() -> {
			try {
				return server.getChanges(token).changeId == null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return token;
	}

	protected String seed() {
		return "stubs/seed.properties";
	}

	/**
	 * Starts the application again, now that the preferences name the stand-in; Robolectric's
	 * first start had no service to bind to, and its bind is dropped.
	 */
	protected void startApplication() throws Exception {
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		resetAcra();
		serviceController = Robolectric.buildService(TaxiService.class);
		service = ITaxiService.Stub.asInterface(serviceController.get().onBind(new Intent(app, TaxiService.class)));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaxiService.class), service.asBinder());
		serviceController.create();
		app.onCreate();
		await(() -> TaxiServiceClient.getInstance().getState() == TaxiServiceClient.State.Bound);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Background threads are real: idles the main looper until the condition holds. */
	protected void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** ACRA's state is static and its init refuses a second call, as in a process that goes on. */
	private static void resetAcra() throws Exception {
		for (String name : new String[] { "mApplication", "mReportsCrashes", "errorReporterSingleton", "configProxy" }) {
			Field field = ACRA.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@After
	public void stopAll() throws Exception {
		if (serviceController != null) {
			serviceController.destroy();
		}
		server.stop();
		resetAcra();
	}
}
