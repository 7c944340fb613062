package com.tordera.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends TerminalTest {
	/** The seed, with a client newer than the manifest's 1.0. */
	@Override
	protected String seed() {
		try {
			Path seed = Files.createTempFile("seed", ".properties");
			Files.writeString(seed, Files.readString(Paths.get(super.seed())).replace("client.version=1.0", "client.version=1.1"));
			return seed.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void newerVersionIsOfferedAndAnUnsignedDownloadIsNotInstalled() throws Exception {
		OrderListActivity list;
		// holding the stand-in's monitor delays its answer to the check, as a real network does,
		// until the order list listens
		synchronized (server) {
			startApplication();
			list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		}
		String title = app.getString(R.string.update_available) + ", " + app.getString(R.string.download) + "?";
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// waits for the download that the button hands to the list's service thread
		Handler serviceHandler = ReflectionHelpers.getField(list, "serviceHandler");
		shadowOf(serviceHandler.getLooper()).idle();

		File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/download");
		assertTrue(folder.isDirectory());
		assertEquals(0, folder.list().length);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
