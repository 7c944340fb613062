/*
 * At process start, sets up ACRA crash reports: it posts them to a path under the server address
 * saved in preferences and adds the device id and the phone's line-1 number. It then starts and
 * binds the taxi service through the shared client and logs the names of the running processes.
 */
package com.tordera.taxi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class TaxiTerminalApplication extends Application {
	private final static String TAG = "TaxiTerminalApplication";
	
	ActivityManager am;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		StringBuffer sb = new StringBuffer();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		ACRA.getConfig().setFormUri(pref.getString("server_name", "http://dispatch.example/") + "taxi/remoteStacktrace.php");
		
		// The array is one slot longer than the defaults so that DEVICE_ID fits in the last index.
		ReportField[] fields = new ReportField[ACRA.DEFAULT_REPORT_FIELDS.length + 1];
		// Include default ACRA fields.
		for (int i = 0, l=ACRA.DEFAULT_REPORT_FIELDS.length; i < l; ++i) {
			fields[i] = ACRA.DEFAULT_REPORT_FIELDS[i];
		}
		// Append a custom field.
		fields[ACRA.DEFAULT_REPORT_FIELDS.length] = ReportField.DEVICE_ID;
		ACRA.getConfig().setCustomReportContent(fields);
		ACRA.init(this);
		
		TelephonyManager tMgr =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		ACRA.getErrorReporter().putCustomData("PHONE_NUMBER", tMgr.getLine1Number());
		
		// Passing the Application keeps one client for the process as long as other callers pass
		// this same object.
		TaxiServiceClient serviceClient = TaxiServiceClient.getInstance(this);
		serviceClient.startService();
		// Binding goes ahead because startService has just set the client's state to Running.
		serviceClient.bindService();

		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		for 
		(ActivityManager.RunningAppProcessInfo p: am.getRunningAppProcesses()) {
			sb.append(p.processName + "\n");
		}
		Log.i(TAG, sb.toString());
	}
}
