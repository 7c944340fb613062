/*
 * Runs the screen that lists taxi orders and keeps the driver connected to the shared
 * TaxiServiceClient. It shows an online or offline status in a custom title bar, and asks for a
 * login whenever the service reports no session. Blocking service calls (login, logout, update
 * download) run on a private HandlerThread. Their results come back to the UI thread through
 * uiHandler or runOnUiThread. A screen wake lock is held while the screen is in the foreground.
 * The menu offers preferences, an info dialog with the balance, and an exit that logs out and
 * stops the service.
 */
package com.tordera.taxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.taxi.adapter.OrderListAdapter;
import com.tordera.taxi.service.LoginResult;
import com.tordera.taxi.service.ServiceException;
import com.tordera.taxi.service.UserException;

import org.acra.ACRA;

import thrift.taxi.ErrorCode;

public class OrderListActivity extends ListActivity {

	/**
	 * Also used as the wake lock's tag.
	 */
	private static final String TAG = "com.tordera.OrderListActivity";

	/**
	 * Rebuilt each time the login dialog is created; processLogin reads the login and password
	 * fields from it, so it must not be null when the login button is pressed.
	 */
	private LinearLayout loginView = null;
	
	private Intent detailIntent;

	private LayoutInflater inflater;

	/**
	 * Serializes the slow remote calls so they never block the UI thread; serviceHandler posts
	 * onto its looper.
	 */
	private HandlerThread serviceThread;
	
	private PowerManager.WakeLock screenWakeLock;
	
	/**
	 * Created in onCreate on the main thread, so anything posted to it runs on the UI thread.
	 */
	private Handler uiHandler;
	
	private Handler serviceHandler;

	private String serviceUri;
	
	private TaxiServiceClient serviceClient;
	
	private TextView titleView;
	private TextView statusView;
	private ImageView statusIconView;	
	private TaxiServiceClient.ServiceStatusListener serviceStatusListener;
	
	
	/**
	 * Ids passed to showDialog, dismissDialog and removeDialog, and switched on in onCreateDialog.
	 */
	static final int DIALOG_LOGIN = 0;
	static final int DIALOG_PROGRESS = 1;
	static final int DIALOG_INFO = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.order_list);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		titleView = (TextView) findViewById(R.id.title);
		statusView = (TextView) findViewById(R.id.status_text);
		statusIconView = (ImageView) findViewById(R.id.status_icon);
		
		titleView.setText(getTitle());
		
		final Uri serverUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(
				"server_name", "http://server.example/"));
		serviceUri = serverUri.getScheme() + "://" + serverUri.getHost() + "/taxi/";

		uiHandler = new Handler();
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		serviceClient = TaxiServiceClient.getInstance();
		TaxiServiceClient.OnConnectedListener onConnectedListener = new TaxiServiceClient.OnConnectedListener() {

			@Override
			public void onConnected() {
				try {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							statusView.setTextColor(Color.RED);
							statusView.setText(R.string.status_offline);
							statusIconView.setImageResource(android.R.drawable.presence_offline);
							try {
								if (serviceClient.getService().isNetworkConnectionEstablished()) {
									statusView.setTextColor(Color.GREEN);
									statusView.setText(R.string.status_online);
									statusIconView.setImageResource(android.R.drawable.presence_online);									
								}
							} catch (RemoteException e) { }							
						}
					});					
					if (!serviceClient.getService().isLoggedIn()) {
						showLoginDialogOnUIThread();
					}
				} catch (RemoteException e) {
					Log.e(getClass().getName(), "Couldn't relogin", e);
				}
			}
		};
		serviceClient.addOnConnectedListener(onConnectedListener);
		
		serviceStatusListener = new ServiceStatusListenerImpl();
		serviceClient.addServiceStatusListener(serviceStatusListener);

		ListAdapter adapter = new OrderListAdapter(this);
		
		setListAdapter(adapter);
		
		serviceThread = new HandlerThread("serviceThread");
		serviceThread.start();
		// getLooper waits until the started thread has prepared its looper, so the handler is
		// bound to serviceThread.
		serviceHandler = new Handler(serviceThread.getLooper());

		detailIntent = new Intent(this, OrderDetailActivity.class);
		
		// Keep the screen on while the order list is shown. The lock is not counted: onPause
		// lets it go and onResume takes it again.
		screenWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		screenWakeLock.setReferenceCounted(false);
		screenWakeLock.acquire();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onCreate and then onResume both acquire the lock, but since it is not counted the single
		// release in onPause is enough to free it.
		screenWakeLock.acquire();
	}
	
	@Override
	public void onPause() {
		screenWakeLock.release();
		super.onPause();
	}
		
	private OnClickListener loginButtonOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissDialog(DIALOG_LOGIN);
			showDialog(DIALOG_PROGRESS);
			serviceHandler.post(new Runnable() {

				@Override
				public void run() {
					processLogin();
				}
			});
			Log.i(TAG, "exit from loginButtonOnClickListener.onClick");
		}
	};
	
	/**
	 * Runs on the service thread. When the result carries an exception, the driver sees a
	 * localized message for INVALID_AUTH or the exception's own text otherwise, and the login
	 * dialog is shown again. A RemoteException also shows the login dialog again. The progress
	 * dialog is dismissed in finally on every path.
	 */
	private void processLogin()
	{
        try {
			LoginResult result = serviceClient.getService().login(
					((TextView) loginView.findViewById(R.id.login)).getText().toString(), 
					((TextView) loginView.findViewById(R.id.password)).getText().toString());
			ServiceException exception = result.getException();
			if (exception != null) {
				dismissDialog(DIALOG_PROGRESS);
				if (exception instanceof UserException && ((UserException)exception).getCode() == ErrorCode.INVALID_AUTH) {
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(OrderListActivity.this, getResources().getString(R.string.invalid_auth), Toast.LENGTH_LONG).show();
						} 
						
					});
				} else {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OrderListActivity.this, exception.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
				}
				// The login dialog is cached after its first creation and never removed, so it
				// reappears with the text the driver last typed.
				showLoginDialogOnUIThread();
			} else {
				// Crash reports name the driver, not the session's token.
				ACRA.getErrorReporter().putCustomData("DRIVER", ((TextView) loginView.findViewById(R.id.login)).getText().toString());
			}
		} catch (RemoteException e) {
			Log.e(TAG, "coludnt login", e);
			showLoginDialogOnUIThread();
		} finally {
			dismissDialog(DIALOG_PROGRESS);
		}
	}
	
	private void showLoginDialogOnUIThread() {
		// Posting lets this be called from any thread, including the service thread and service
		// callbacks.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				showDialog(DIALOG_LOGIN);
			}

		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		Resources r = getResources();
		switch (id) {
		case DIALOG_LOGIN:
            loginView = (LinearLayout) inflater.inflate(R.layout.authentication, null);
            loginView.findViewById(R.id.loginButton).setOnClickListener(loginButtonOnClickListener);
            
			dialog = new Dialog(this);
			dialog.setTitle(R.string.authentication);
			dialog.setContentView(loginView);
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Backing out of the login dialog logs out, stops the service and closes the
					// activity.
					stopService(true);
				}
			});
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.wait_for_while);
			progressDialog.setMessage(r.getString(R.string.waiting_for_server_response));
			progressDialog.setIndeterminate(true);
			// The progress dialog cannot be dismissed by the user; it closes only when the
			// background work ends.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;			
		case DIALOG_INFO:
			LinearLayout content = (LinearLayout) inflater.inflate(R.layout.info, null);
			TextView infoText = (TextView) content.findViewById(R.id.infoText);
			TextView balanceText = (TextView) content.findViewById(R.id.balanceText);
			
			PackageInfo packageInfo = null;
			try {
				// If the package lookup fails, packageInfo stays null and the version part is left
				// out of the text.
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				//Should never happened
			}
			infoText.setText(r.getString(R.string.app_description) + "\n"
					+ (packageInfo != null ? r.getString(R.string.version) + ": " + packageInfo.versionName : ""));
			try {
				// Any failure, including a missing service, shows the "unknown" text. A balance of
				// 12.5 shows as "12.50" followed by the currency string, with the decimal
				// separator taken from the default locale.
				balanceText.setText(String.format("%.2f %s", serviceClient.getService().getBalance(), r.getString(R.string.currency)));
			} catch (Exception e) {
				balanceText.setText(r.getString(R.string.unknown));
			}
			
			dialog = new Dialog(this);
			dialog.setTitle(R.string.info);
			dialog.setContentView(content);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The id is the one the adapter reports for the row. The same Intent is reused, so each
		// click overwrites the previous order id.
		detailIntent.putExtra("com.tordera.taxi.OrderId", id);
		startActivity(detailIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Does nothing, and does not finish the activity, unless the client is Bound. Logout runs only
	 * for a live session and must come before the unbind. The unbind, the stop, the dialog
	 * dismissal and the optional finish run in finally, so they happen even if logout fails.
	 */
	private void stopService(boolean finishActivity) {
		if (serviceClient.getState() == TaxiServiceClient.State.Bound) {
			showDialog(DIALOG_PROGRESS);
			serviceHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (serviceClient.getService().isLoggedIn()) {
							serviceClient.getService().logout();
						}
					} catch (RemoteException e) {
						Log.e(getClass().getName(), "Couldn't logout", e);
					} finally {
						serviceClient.unbindService();
						Log.i(TAG, "Disconnected from service, stopping service...");
						serviceClient.stopService();
						dismissDialog(DIALOG_PROGRESS);
						
						if (finishActivity) {
							finish();
						}
					}
				}
			});
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result = true; 
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PreferencesActivity.class));
			// The preferences screen is started and the item is then also passed to the
			// superclass, whose result is returned.
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.info:
			// Removing first forces onCreateDialog to rebuild the dialog, so the balance is
			// fetched again.
			removeDialog(DIALOG_INFO);
			showDialog(DIALOG_INFO);
			break;
		case R.id.exit:
			stopService(true);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	};
	
	@Override
	public void onDestroy() {
		// The client is a shared instance, so the listener is removed so that it no longer calls
		// into this finished activity.
		serviceClient.removeServiceStatusListener(serviceStatusListener);
		((OrderListAdapter) getListAdapter()).close();
		// Quitting the looper drops any work still queued on serviceHandler.
		serviceThread.quit();
		screenWakeLock.release();
		super.onDestroy();
	}
	
	/**
	 * Receives callbacks from the service client on whatever thread it calls them. Each callback
	 * that touches views or dialogs hands that work to the UI thread.
	 */
	class ServiceStatusListenerImpl implements TaxiServiceClient.ServiceStatusListener {
		
		@Override
		public void updateAvailable(String version) {

			// The dialog is only built here and is shown through uiHandler. Its download button
			// queues the remote downloadUpdate call on the service thread.
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OrderListActivity.this)
					.setTitle(getText(R.string.update_available) + ", " + getText(R.string.download) + "?")
					.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									serviceHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												serviceClient.getService().downloadUpdate();
											} catch (RemoteException e) {
												Log.e(TAG, "Couldn't download update", e);
											}
										}
									});
								}});
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						dialogBuilder.show();
					}
				});
		}

		@Override
		public void networkConnectionLost() {
			// Sets the same offline look that onConnected uses as its starting state.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusView.setTextColor(Color.RED);
					statusView.setText(R.string.status_offline);
					statusIconView.setImageResource(android.R.drawable.presence_offline);
				} 
			});	
			
		}

		@Override
		public void networkConnectionEstablished() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusView.setTextColor(Color.GREEN);
					statusView.setText(R.string.status_online);
					statusIconView.setImageResource(android.R.drawable.presence_online);
				} 
			});			
		}

		@Override
		public void locationProviderDisabled() {			
		}

		@Override
		public void locationProviderEnabled() {
		}

		@Override
		public void locationProviderStatusChanged(String provider, int status) {
		}

		@Override
		public void locationChanged(Location location) {			
		}

		@Override
		public void authExpired() {
			// An expired session brings back the login dialog, reusing the same path as a failed
			// login.
			showLoginDialogOnUIThread();
		}

		@Override
		public void exceptionThrown(UserException exception) {			
		}

	}
}
