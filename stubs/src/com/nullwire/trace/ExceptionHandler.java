/*
 * Stand-in for com.nullwire.trace's ExceptionHandler, which no package registry serves: written
 * from its one caller (OfflineOrderActivity). register() installs an uncaught-exception handler
 * that posts the stack trace to the given URL, then hands the exception on to the handler that
 * was installed before.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {
	private static final String TAG = "com.nullwire.trace.ExceptionHandler";

	public static void register(Context context, final String url) {
		final String packageName = context.getPackageName();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(("package_name=" + URLEncoder.encode(packageName, "UTF-8")
							+ "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8")).getBytes("UTF-8"));
					out.close();
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					Log.e(TAG, "couldn't send the stack trace", e);
				}
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}
