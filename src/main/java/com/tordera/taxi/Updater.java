/*
 * Checks on a background thread, once per period, whether a newer version of the app exists, then
 * downloads and installs it on request. startWorker runs checkUpdateLoop, which passes the version
 * parts parsed in the constructor to callback.checkForUpdate. The first non-null UpdateInfo is
 * stored, reported through updateAvailable, and ends the loop. downloadUpdate then fetches the
 * package named by that stored result to external storage with a progress notification, checks
 * that it is signed like the installed app, and opens the system installer. The updateInfo field
 * is written on the worker thread and read by whichever thread calls downloadUpdate.
 */
package com.tordera.taxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import com.tordera.taxi.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashSet;

import thrift.taxi.UpdateInfo;

public class Updater {
	/**
	 * The same id is used for notify and cancel, so each progress update replaces one notification
	 * instead of stacking new ones.
	 */
	private static final int NOTIFICATION_ID = 2;
	private static final String TAG = "com.tordera.taxi.Updater";
	/**
	 * The pause between checks, passed straight to Thread.sleep and so read as milliseconds.
	 */
	private static final int UPDATE_PERIOD = DateUtils.MILLIS_IN_HOUR;
	private String version;
	private short versionMajor;
	private short versionMinor;
	private Context context;
	private UpdateCallback callback;
	private Thread worker;
	/**
	 * Written by stopWorker on any thread and read by the loop on the worker; volatile makes the
	 * write visible to the worker.
	 */
	private volatile boolean stop = false;
	/**
	 * The last non-null check result; it is never cleared once set.
	 */
	private UpdateInfo updateInfo;

	public Updater(Context ctx, UpdateCallback callback) {
		context = ctx;
		this.callback = callback;
		
		PackageInfo info;
		// For example, "1.4.2" gives major 1 and minor 4, and "3" gives major 3 and minor 0. If
		// the package lookup or a number parse fails, the exception is swallowed and the parts not
		// yet parsed stay 0.
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
			String[] versionInfo = version.split("\\.");
			if (versionInfo.length >= 1) {
				versionMajor = Short.parseShort(versionInfo[0]);
				if (versionInfo.length >= 2) {
					versionMinor = Short.parseShort(versionInfo[1]);
				}
			}
		}
		catch(PackageManager.NameNotFoundException e) {}
		catch(NumberFormatException e) {}
	}
	
	/**
	 * Streams the package at url into the app's download folder, updating the notification after
	 * every read of up to 1024 bytes. It returns a file Uri only if the signature check passes;
	 * otherwise it deletes the file and throws.
	 */
	private Uri download(String url, String apkVersion) throws IOException {
		// prepare notification
		Notification notification = new Notification(android.R.drawable.stat_sys_download, context.getText(R.string.start_downloading_update), System.currentTimeMillis());
		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
		notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, OrderListActivity.class), 0);
		NotificationManager nmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nmanager.notify(NOTIFICATION_ID, notification);
		
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("GET");
		connection.setDoInput(true);
		connection.connect();
		
		// The value is -1 when the server sends no length, and the bar is then shown as
		// indeterminate.
		int length  = connection.getContentLength();
		
		if (length == -1) {
			// not possible to determine file length, just show loading icon
			notification.contentView.setProgressBar(R.id.progressBar, 100, 0, true);
		}
		else {
			notification.contentView.setProgressBar(R.id.progressBar, length, 0, false);
		}
		Resources res = context.getResources();
		String folder = Environment.getExternalStorageDirectory() + "/" + res.getString(R.string.app_name) + "/download/";
		String fileName = res.getString(R.string.app_name) + apkVersion + ".apk";
		File folderDir = new File(folder);
		folderDir.mkdirs();
		File file = new File(folderDir, fileName);
		// A file with the same name from an earlier download is overwritten.
		FileOutputStream fos = new FileOutputStream(file);
		InputStream is = connection.getInputStream();

		byte[] buffer = new byte[1024];
		int count = 0;
		int total = 0;
		try {
			while ((count = is.read(buffer)) != -1) {
				total += count;
				if (length != -1) {
					notification.contentView.setProgressBar(R.id.progressBar, length, total, false);
					// The long cast keeps total*100 from overflowing int on large files. For
					// example, 512 of 2048 bytes gives 25%.
					notification.contentView.setTextViewText(R.id.description, new Formatter().format("%d%% - %s из %s", (int)((long)total*100/length), android.text.format.Formatter.formatShortFileSize(context, total), android.text.format.Formatter.formatShortFileSize(context, length)).toString());
				}
				nmanager.notify(NOTIFICATION_ID, notification);
				fos.write(buffer, 0, count);
			}
		} finally {
			// Cancelled before the signature check, and after a failed read or write too, so the
			// notification disappears whether or not the download and the check pass.
			nmanager.cancel(NOTIFICATION_ID);
			fos.close();
			is.close();
		}
		
		// Runs only after both streams are closed, so the archive reader sees the whole file.
		if (!hasOwnSignature(file)) {
			file.delete();
			throw new IOException("downloaded package is not signed like the installed application");
		}
		
		return Uri.fromFile(new File(folder + fileName));
	}

	/**
	 * True only if the archive parses, has the same package name as this app, and carries the same
	 * set of signatures as the installed package. Set comparison ignores order, and any read
	 * failure counts as a mismatch.
	 */
	private boolean hasOwnSignature(File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void install(Uri apk) {
		// Uris with the market scheme are passed over. The file Uri from download always goes to
		// the installer, in a new task because the context may not be an activity.
		if (!"market".equals(apk.getScheme())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apk, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Does the same download, signature check and installer launch as download followed by
	 * install, but shows no notification.
	 */
	private void update(String url, String apkVersion) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();

    	Resources res = context.getResources();
    	String folder = Environment.getExternalStorageDirectory() + "/" + res.getString(R.string.app_name) + "/download/";
    	String fileName = res.getString(R.string.app_name) + apkVersion + ".apk";

    	File folderDir = new File(folder);
    	folderDir.mkdirs();
    	File file = new File(folderDir, fileName);
    	FileOutputStream fos = new FileOutputStream(file);

    	InputStream is = connection.getInputStream();

    	byte[] buffer = new byte[1024];
    	int count = 0;
    	try {
    		while ((count = is.read(buffer)) != -1) {
    			fos.write(buffer, 0, count);
    		}
    	} finally {
    		fos.close();
    		is.close();
    	}

    	if (!hasOwnSignature(file)) {
    		file.delete();
    		throw new IOException("downloaded package is not signed like the installed application");
    	}

    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.fromFile(new File(folder + fileName)), "application/vnd.android.package-archive");
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
	}
	
	public void close() {
		stopWorker();
	}
	
	public void startWorker() {
		// Resetting the flag lets the worker start again after stopWorker.
		stop = false;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				checkUpdateLoop();
				
			}
		});
		worker.start();
	}
	
	/**
	 * The worker is woken from its sleep, so the join waits only for a check in progress.
	 */
	public void stopWorker() {
		stop = true;
		// the worker itself may call this; it must not wait for its own end
		if (worker != null && worker.isAlive() && worker != Thread.currentThread()) {
			worker.interrupt();
			try { worker.join(); } catch (InterruptedException e) { Log.e(TAG, "worker thread interrupted", e); }
		}
	}
	
	private void checkUpdateLoop() {
		while (!stop) {
			checkUpdate();
			// An interrupt from stopWorker cuts the sleep short, and the loop condition then sees
			// stop.
			try { Thread.sleep(UPDATE_PERIOD); } catch (InterruptedException e) { Log.e(TAG, "thread interrupted", e); }
		}
	}
	
	/**
	 * Runs on the worker. When an update is found, stopWorker runs on the worker itself, so it
	 * neither interrupts nor joins, and the loop ends after its current sleep.
	 */
	private void checkUpdate() {
		updateInfo = callback.checkForUpdate(versionMajor, versionMinor);
		if (updateInfo != null) {
			callback.updateAvailable(updateInfo.version);
			stopWorker();
		}
	}

	/**
	 * Downloads the package that the last check named and hands it to the installer.
	 */
	public void downloadUpdate() throws IOException {
		// Needs a check that found an update first, because updateInfo is only set by the worker.
		install(download(updateInfo.url, updateInfo.version));
	}
	
	/**
	 * checkForUpdate is called on the worker thread and returns null when there is no newer
	 * version. updateAvailable is also called on that thread.
	 */
	public interface UpdateCallback {
		void updateAvailable(String version);
		UpdateInfo checkForUpdate(short major, short minor);
	}
}
