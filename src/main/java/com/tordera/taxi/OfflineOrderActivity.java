/*
 * Runs an offline taxi order on the device. A background Loader fetches the offline tariff from
 * TaxiServiceClient, builds a local order with id -1, then shows the order panel and wires the two
 * buttons. Button clicks move the order through its statuses and call updateDynamicPropsUI, which
 * redraws the fields and starts or cancels the wait-time and route-time timer tasks. Those tasks
 * run on the shared Timer thread and post Runnables to uiHandler, so views change on the main
 * thread. Distance arrives from the service through an OnChangeListener registered after loading,
 * and onDestroy unregisters it and cancels the timer.
 */
package com.tordera.taxi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.model.Tariff;
import com.tordera.taxi.util.DateUtils;
import com.nullwire.trace.ExceptionHandler;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OfflineOrderActivity extends Activity {
	/**
	 * Loads the offline tariff off the main thread. The result is true only when the tariff was
	 * fetched and is non-null, and onPostExecute then either shows the order or closes the screen.
	 */
	private class Loader extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean result = true;
			// The order lives only on the device. Id -1 is the key the listener below matches in
			// distanceChanged, and the offline flag hides the call price in updateOrderPropsUI.
			order = new Order();
			order.setId(-1);
			order.setOffline(true);
			try {
				tariff = TaxiServiceClient.getInstance().getOfflineTariff();			
			} 
			catch (RemoteException e) {
				// A failed remote call ends the load with false, and onPostExecute then shows the
				// connection error.
				finish();
				return false;
			}
			
			if (tariff == null) {
				finish();
				result = false;
			}
			else {
				// A successful load starts the order as Accepted, stamped with the current time
				// that the time field shows.
				order.setTariff(tariff);
				order.setTimestamp(new Date());
				order.setStatus(Order.OrderStatus.Accepted);
			}
			return result;
		}

		/**
		 * Runs on the main thread before doInBackground, so only the wait panel is visible while
		 * loading. The title-bar spinner works because onCreate requested
		 * FEATURE_INDETERMINATE_PROGRESS before setContentView.
		 */
		@Override
	    protected void onPreExecute() {
			orderPanel.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.GONE);
			waitPanel.setVisibility(View.VISIBLE);

			OfflineOrderActivity.this.setProgressBarIndeterminate(true);
			OfflineOrderActivity.this.setProgressBarIndeterminateVisibility(true);
			OfflineOrderActivity.this.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, 1);
		}

		@Override
	    protected void onPostExecute(Boolean result) {
			// False covers both a RemoteException and a null tariff.
			if (!result) {
				Toast.makeText(OfflineOrderActivity.this, getResources().getString(R.string.error) + "\n" + getResources().getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();				
				OfflineOrderActivity.this.finish();
			}
			else {
		        orderPanel.setVisibility(View.VISIBLE);
		        bottomPanel.setVisibility(View.VISIBLE);
		        waitPanel.setVisibility(View.GONE);
		        
		        // Click listeners are attached only here, after order and tariff exist, since both
		        // click handlers read them.
		        mainButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			OfflineOrderActivity.this.onMainButtonClick(v);
		    		}
		        });
		        
		        secondButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			OfflineOrderActivity.this.onSecondButtonClick(v);
		    		}
		        });
		        
		        // Static fields (start time, tariff price, wait row) are drawn once here; the
		        // status-driven fields are redrawn after each button click.
		        OfflineOrderActivity.this.updateOrderPropsUI();
		        OfflineOrderActivity.this.updateDynamicPropsUI();
		        
		        onChangeListener = new TaxiServiceClient.OnChangeListener() {			
					@Override
					public void ordersDeleted(int[] ordernums) {
					}
					
					@Override
					public void ordersAdded(List<Order> orders) {
					}
					
					@Override
					public void statusChanged(Order order) {
					}
					
					@Override
					public void distanceChanged(Order order) {										
					}

					@Override
					public void distanceChanged(int orderId, double distance) {
						// Only distances reported for the local order id -1 are taken.
						// updateDistance posts the redraw through uiHandler, so the views change
						// on the main thread.
						if (orderId == -1) {
							OfflineOrderActivity.this.order.setDistance(distance);
							updateDistance();
						}						
					}
				};
				
				// Registered only after a successful load; onDestroy removes it, and cancels a load
				// that is still running, so no listener comes after it.
				TaxiServiceClient.getInstance().addOnChangeListener(onChangeListener);

		        OfflineOrderActivity.this.setProgressBarVisibility(false);
		        OfflineOrderActivity.this.setProgressBarIndeterminateVisibility(false);		        
			}
		}
	}

	/**
	 * Formats money with up to two decimals and none forced, e.g. 150.0 shows as 150 and 12.5 as
	 * 12.5.
	 */
	private NumberFormat df;
	/**
	 * Formats kilometres with exactly three decimals, e.g. 1.2 shows as 1.200 with the locale's
	 * separators.
	 */
	private NumberFormat df3;
	/**
	 * Clock time in the device's 12- or 24-hour setting, assigned in onCreate.
	 */
	private DateFormat dt;
	static final int DIALOG_PROGRESS = 0;
	private static final String TAG = "com.tordera.OfflineOrderActivity";

	/**
	 * One background thread runs both the wait-time and the route-time tasks. Once cancelled, it
	 * accepts no more tasks.
	 */
	private Timer timer = new Timer("orderTimer");

	/**
	 * Created in onCreate on the main thread, so Runnables posted to it run there and may touch
	 * views.
	 */
	private Handler uiHandler;

	private TextView waitPanel;
	private ScrollView orderPanel;
	private LinearLayout bottomPanel;

	private TextView timeText;
	private TextView distanceText;
	private TextView priceText;
	private TextView routeTimeText;
	private TextView waitTimeText;
	private LinearLayout waitTimeRow;
	private TextView summaryText;
	private Button mainButton;
	private Button secondButton;

	private TaxiServiceClient.OnChangeListener onChangeListener;

	private Loader loader;

	/**
	 * Written by the Loader's background thread and read afterwards by the click handlers and
	 * timer runnables.
	 */
	private Order order;

	private Tariff tariff;

	private TaxiServiceClient.ServiceStatusListener serviceStatusListener;
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Creating activity");
		super.onCreate(savedInstanceState);
		// Installs the library's handler that sends stack traces of uncaught exceptions to a
		// remote script.
		ExceptionHandler.register(this, "http://stacktrace.example/remoteStacktrace.php");

		this.uiHandler = new Handler();
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws an exception.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Log.i(TAG, "Set content view");
		setContentView(R.layout.offline_order);
		Log.i(TAG, "Content view set");

		this.dt = android.text.format.DateFormat.getTimeFormat(this);
		this.df = DecimalFormat.getNumberInstance();
		this.df.setMaximumFractionDigits(2);
		this.df.setMinimumFractionDigits(0);
		this.df3 = DecimalFormat.getNumberInstance();
		this.df3.setMaximumFractionDigits(3);
		this.df3.setMinimumFractionDigits(3);

		this.orderPanel = (ScrollView) this.findViewById(R.id.orderPanel);
		this.bottomPanel = (LinearLayout) this.findViewById(R.id.bottomPanel);		
		this.waitPanel = (TextView) this.findViewById(R.id.wait);

		this.waitTimeRow = (LinearLayout) this.findViewById(R.id.waitTimeRow);
		this.timeText = (TextView) this.findViewById(R.id.timeValue);
		this.priceText = (TextView) this.findViewById(R.id.priceValue);
		this.distanceText = (TextView) this.findViewById(R.id.distanceValue);
		this.routeTimeText = (TextView) this.findViewById(R.id.routeTimeValue);
		this.waitTimeText = (TextView) this.findViewById(R.id.waitTimeValue);
		this.summaryText = (TextView) this.findViewById(R.id.summaryValue);		

		this.mainButton = (Button) this.findViewById(R.id.mainButton);
		this.secondButton = (Button) this.findViewById(R.id.secondButton);

        // The loader is kept in a field so onDestroy can cancel it.
        loader = new Loader();
        loader.execute();
	}
	
	@SuppressWarnings("deprecation")
	private void updateOrderPropsUI() {
		Log.i(TAG, "Start updating static values");
		this.timeText.setText(dt.format(order.getTimestamp()));		
		
		Resources r = getResources();
		// A non-zero fixed price wins. Otherwise an hourly rate is shown, e.g. 300 per hour
		// becomes 300 plus the currency and hour strings. Otherwise the per-kilometre rate is
		// shown.
		if (tariff.getFixedPrice() != 0) {
			priceText.setText(df.format(tariff.getFixedPrice()) + r.getString(R.string.currency));			
		}		
		else {
			if (order.getTariff().getHourPrice() != 0) {
				Formatter f = new Formatter();
				// The call-price prefix is added only for orders not marked offline, and the
				// loader always marks this activity's order offline.
				if ((tariff.getCallPrice() != 0) && !order.isOffline()) {
					f.format("%s%s/%s ", df.format(tariff.getCallPrice()), r.getString(R.string.currency), r.getString(R.string.call));
				}			
				f.format("%s%s/%s", df.format(tariff.getHourPrice()), r.getString(R.string.currency), r.getString(R.string.hour));
				priceText.setText(f.toString());
			}
			else {
				Formatter f = new Formatter();
				if ((tariff.getCallPrice() != 0) && !order.isOffline()) {
					f.format("%s%s/%s ", df.format(tariff.getCallPrice()), r.getString(R.string.currency), r.getString(R.string.call));
				}			
				f.format("%s%s/%s", df.format(tariff.getDistancePrice()), r.getString(R.string.currency), r.getString(R.string.km));
				priceText.setText(f.toString());
			}			
		}
		
		// Tariffs with no time price never show the wait row.
		if (tariff.getTimePrice() == 0) {
			waitTimeRow.setVisibility(View.GONE);			
		}
		
		Log.i(TAG, "Static values updated");
	}

	// Обновление изменяемых свойств пользовательского интерфейса
	@SuppressWarnings("deprecation")
	private void updateDynamicPropsUI() {
		Resources r = getResources();
		Formatter f = new Formatter();
		
		// Each status sets the field texts, the labels and visibility of the two buttons, and
		// which timer task runs.
		switch (order.getStatus()) {
			case Accepted:
				// Before the trip starts, the distance and the total both read zero.
				distanceText.setText(new Formatter().format("%s%s", this.df3.format(0.0), r.getString(R.string.km)).toString());				
				waitTimeRow.setVisibility(View.GONE);
				summaryText.setText(f.format("%s%s", df.format(0.0), r.getString(R.string.currency)).toString());			
				
				mainButton.setText(r.getString(R.string.on_route));
				secondButton.setText(r.getString(R.string.decline));			
				secondButton.setVisibility(View.VISIBLE);
				break;
			case OnRoute:
				distanceText.setText(new Formatter().format("%s%s", this.df3.format(order.getDistance()), r.getString(R.string.km)).toString());
				// Fixed-price tariffs, and tariffs with no hourly rate, offer the wait button;
				// hourly tariffs hide both the button and the wait row.
				if (tariff.getFixedPrice() != 0 || tariff.getHourPrice() == 0) {
					if (tariff.getTimePrice() != 0) {
						waitTimeRow.setVisibility(View.VISIBLE);
						waitTimeText.setText(DateUtils.timeSpanToString(order.getWaitTime()));
					}
					else {
						waitTimeRow.setVisibility(View.GONE);
					}	
					secondButton.setText(r.getString(R.string.wait));
					secondButton.setVisibility(View.VISIBLE);
				}
				else {
					waitTimeRow.setVisibility(View.GONE);
					secondButton.setVisibility(View.GONE);					
				}
				summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
				mainButton.setText(r.getString(R.string.done));
				// Leaving a wait stops the wait ticker. The route ticker is created only once and
				// refreshes the trip time every second until Done or Declined cancels it.
				if (updateWaitTimeTask != null) {
					updateWaitTimeTask.cancel();
					updateWaitTimeTask = null;
				}
				if (updateRouteTimeTask == null) {
					updateRouteTimeTask = new UpdateRouteTimeTask();
					timer.schedule(updateRouteTimeTask, 0, DateUtils.MILLIS_IN_SECOND);
				}
				break;
			case Done:
				// Done draws the final distance, the wait, the trip duration from trip start to
				// end and the price. It then falls through into Declined to share the close button
				// and the timer shutdown.
				distanceText.setText(new Formatter().format("%s%s", this.df3.format(order.getDistance()), r.getString(R.string.km)).toString());
				waitTimeText.setText(DateUtils.timeSpanToString(order.getWaitTime()));
				routeTimeText.setText(DateUtils.timeSpanToString((int)DateUtils.getPeriodTotalSeconds(order.getTripStart(), order.getTripEnd())));
				summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
			case Declined:
				mainButton.setText(r.getString(R.string.close));
				secondButton.setVisibility(View.GONE);
				if (updateWaitTimeTask != null) {
					updateWaitTimeTask.cancel();
					updateWaitTimeTask = null;
				}
				if (updateRouteTimeTask != null) {
					updateRouteTimeTask.cancel();
					updateRouteTimeTask = null;
				}
				// Cancelling the Timer ends its thread, and no task can be scheduled on it
				// afterwards.
				timer.cancel();
				break;
			case Waiting:
				distanceText.setText(new Formatter().format("%s%s", this.df3.format(0.0), r.getString(R.string.km)).toString());
				waitTimeRow.setVisibility(View.GONE);
				summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
				
				mainButton.setText(r.getString(R.string.on_route));
				secondButton.setText(r.getString(R.string.decline));			
				secondButton.setVisibility(View.VISIBLE);				
				// Any earlier wait ticker is cancelled first, so only one updates the wait field.
				if (updateWaitTimeTask != null) {
					updateWaitTimeTask.cancel();
				}
				updateWaitTimeTask = new UpdateWaitTimeTask();
				
				// Delay is the time until the wait begins, e.g. a wait that begins in 5 s gives a
				// first run after 5000 ms; a wait that already began gives 0.
				long delay = order.getWaitStart().getTime() - (new Date()).getTime(); 				
				timer.schedule(updateWaitTimeTask, (delay > 0 ? delay : 0), DateUtils.MILLIS_IN_SECOND);				
				
				break;
			case Downtime:
				// Downtime shows the wait row and starts the wait ticker at once with a one-second
				// period; the route ticker is left running.
				waitTimeRow.setVisibility(View.VISIBLE);
				distanceText.setText(new Formatter().format("%s%s", this.df3.format(order.getDistance()), r.getString(R.string.km)).toString());				
				waitTimeText.setText(DateUtils.timeSpanToString(order.getWaitTime()));
				summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());

				mainButton.setText(r.getString(R.string.lets_go));				
				secondButton.setVisibility(View.GONE);
				
				if (updateWaitTimeTask != null) {
					updateWaitTimeTask.cancel();
				}
				updateWaitTimeTask = new UpdateWaitTimeTask();				
				timer.schedule(updateWaitTimeTask, 0, DateUtils.MILLIS_IN_SECOND);
				break;				
			default:
				break;
		}
	}	

	private void onMainButtonClick(View v) {
		Order.OrderStatus status = order.getStatus();
		// For Done and Declined, the main button only closes the screen.
		boolean close = (status == Order.OrderStatus.Done) || (status == Order.OrderStatus.Declined); 

		if (!close) {
			Order.OrderStatus newStatus = null;
			switch (status) {
				// Accepted has no break: it sets Waiting, then falls into Waiting. One click
				// therefore moves the order straight to OnRoute and starts distance measuring for
				// id -1 from zero.
				case Accepted:
					newStatus = Order.OrderStatus.Waiting;
					order.setStatus(newStatus);
				case Waiting:
					newStatus = Order.OrderStatus.OnRoute;
					try {
						TaxiServiceClient.getInstance().startMeasuringDistance(order.getId(), 0);
					} 
					catch (RemoteException e) {
						// If the start fails, the status stays unchanged and the error text is
						// shown.
						Toast.makeText(this, getResources().getString(R.string.error) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
						return;
					}					
					break;
				case OnRoute:
					newStatus = Order.OrderStatus.Done;
					break;
				case Downtime:
					// Leaving downtime resumes the trip.
					newStatus = Order.OrderStatus.OnRoute;
					break;
			default:
				this.finish();
				break;
			}	
			
			order.setStatus(newStatus);
			this.updateDynamicPropsUI();
		}
		else {
			this.finish();
		}
	}

	private void onSecondButtonClick(View v) {
		// Declines before the trip and starts downtime during it. Other statuses keep their value
		// but still redraw the UI.
		Order.OrderStatus status = order.getStatus();
		
		switch (status) {
			case New:
				this.finish();
				break;
			case Accepted:
				status = Order.OrderStatus.Declined;
				break;
			case OnRoute:
				status = Order.OrderStatus.Downtime;
				break;
			case Waiting:
				status = Order.OrderStatus.Declined;
				break;
			default:
				break;
		}
		
		order.setStatus(status);
		updateDynamicPropsUI();
	}
	
	private Runnable updateWaitTimeRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread via uiHandler; without a wait start nothing changes. The
			// wait is counted in whole seconds from start to now, e.g. a start 90 s ago passes 90
			// to timeSpanToString. The total is redrawn as well.
			Date start = order.getWaitStart();
			
			if (start != null) {				
				Resources r = getResources();
				Formatter f = new Formatter();
				
				int waitTime = (int)DateUtils.getPeriodTotalSeconds(start, new Date());

				waitTimeText.setText(DateUtils.timeSpanToString(waitTime));
				summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
			}
		}
	};

	private TimerTask updateWaitTimeTask;
	
	/**
	 * Runs on the Timer thread and only posts the redraw, because views may be changed only on the
	 * main thread.
	 */
	class UpdateWaitTimeTask extends TimerTask {
		@Override
		public void run() {
			updateWaitTime();
		}
	}

	private TimerTask updateRouteTimeTask;
	
	/**
	 * Follows the same pattern for the trip-duration field.
	 */
	class UpdateRouteTimeTask extends TimerTask {
		@Override
		public void run() {
			updateRouteTime();
		}
	}
	
	private Runnable updateRouteTimeRunnable = new Runnable() {
		@Override
		public void run() {
			// Elapsed trip time from trip start to now, in whole seconds.
			routeTimeText.setText(DateUtils.timeSpanToString((int)DateUtils.getPeriodTotalSeconds(order.getTripStart(), new Date())));
		}
	};

	private Runnable updateDistanceRunnable = new Runnable() {
		@Override
		public void run() {
			Resources r = getResources();
			// Redraws the distance and the total together as each new distance report arrives.
			distanceText.setText(new Formatter().format("%s%s", df3.format(order.getDistance()), r.getString(R.string.km)).toString());
			summaryText.setText(new Formatter().format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
		}
	};

	private void updateWaitTime() {
	    uiHandler.post(updateWaitTimeRunnable);
	}

	private void updateRouteTime() {
	    uiHandler.post(updateRouteTimeRunnable);
	}

	private void updateDistance() {
	    uiHandler.post(updateDistanceRunnable);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Resources r = this.getResources();
		
		switch(id) {
			case DIALOG_PROGRESS: {
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setTitle(R.string.wait_for_while);
					progressDialog.setMessage(r.getString(R.string.waiting_for_server_response));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					dialog = progressDialog; 
				}
				break;
		}
		
		return dialog;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "pausing activity");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "stopping activity");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "destroying activity");
		// Unregistering stops the service from calling back into this destroyed activity.
		// Cancelled, the loader skips onPostExecute, which would register the listener.
		loader.cancel(false);
		TaxiServiceClient.getInstance().removeOnChangeListener(onChangeListener);
		if (serviceStatusListener != null) {
			TaxiServiceClient.getInstance().removeServiceStatusListener(serviceStatusListener);
		}
		// Stops whichever ticker is still scheduled, so no task posts to the destroyed activity's
		// views.
		timer.cancel();
		super.onDestroy();
	}
}
