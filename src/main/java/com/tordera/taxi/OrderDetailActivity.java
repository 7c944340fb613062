/*
 * Shows one taxi order, loaded by the id passed in the launching intent, and lets the driver move
 * it through its statuses. Fixed tariff facts are rendered once by updateOrderPropsUI, and
 * updateDynamicPropsUI re-renders the rows and buttons for the current status. Button clicks open
 * a progress dialog and post the service call to a background HandlerThread. Errors return to the
 * main thread through uiHandler, and status and distance changes arrive through a listener on the
 * shared TaxiServiceClient. A single Timer drives the once-a-second wait and route clocks; each
 * tick posts a prebuilt Runnable to the main thread, and onDestroy tears down the listener, thread
 * and timer.
 */
package com.tordera.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.model.Order.OrderStatus;
import com.tordera.taxi.model.Tariff;
import com.tordera.taxi.service.NotFoundException;
import com.tordera.taxi.service.Result;
import com.tordera.taxi.service.ServiceException;
import com.tordera.taxi.service.UserException;
import com.tordera.taxi.util.DateUtils;
import com.tordera.taxi.view.ExpandableScrollView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OrderDetailActivity extends Activity
{
	private static final String TAG = "com.tordera.OrderDetailActivity";
	/**
	 * Kept so onDestroy can unregister the same instance that onCreate added to the shared client.
	 */
	private TaxiServiceClient.OnChangeListener onChangeListener;
	private TaxiServiceClient.ServiceStatusListener serviceStatusListener;
	/**
	 * Runs on serviceThread, so the blocking setStatus calls never run on the main thread.
	 */
	private Handler serviceHandler;
	private HandlerThread serviceThread;
	/**
	 * Created in onCreate without a Looper argument, so it is bound to the main thread and is the
	 * only route by which background and timer code touches views.
	 */
	private Handler uiHandler;
	private DateFormat dt;
	/**
	 * Up to two fraction digits with trailing zeros dropped, used for money: 12.5 renders as
	 * "12.5" and 12 as "12", with the locale's separators.
	 */
	private NumberFormat df;
	/**
	 * Exactly three fraction digits, used for distance: 2.5 renders as "2.500".
	 */
	private NumberFormat df3;
	private static final int DIALOG_PROGRESS = 0;
	private Order order;
	private Tariff tariff;
	private ExpandableScrollView orderPropsSection;
	private RelativeLayout addressRow;
	private TextView addressText;
	private RelativeLayout destinationRow;
	private TextView destinationText;
	private RelativeLayout timeRow;
	private TextView timeText;
	private RelativeLayout luggageRow;
	private TextView luggageText;
	private RelativeLayout priceRow;
	private TextView priceText;
	private RelativeLayout distanceRow;
	private TextView distanceText;
	private RelativeLayout routeTimeRow;
	private TextView routeTimeText;
	private RelativeLayout waitTimeRow;
	private TextView waitTimeText;
	private LinearLayout summaryRow;
	private TextView summaryText;
	private Button mainButton;
	private Button secondButton;
	/**
	 * Shared by both clocks; once cancel() has run (Done, Declined or onDestroy), java.util.Timer
	 * rejects any further schedule call with IllegalStateException.
	 */
	private Timer timer = new Timer("orderTimer");
	/**
	 * Null means no wait clock is scheduled; the code keeps at most one live task per field by
	 * cancelling or checking before it schedules.
	 */
	private TimerTask updateWaitTimeTask;
	private TimerTask updateRouteTimeTask;
	
	/**
	 * Runs on the main thread once a second while a wait is counted; it shows whole seconds since
	 * the wait start and re-reads the order's price into the summary row.
	 */
	private Runnable updateWaitTimeRunnable = new Runnable() {
		public void run() {
			Date start = order.getWaitStart();
			if (start != null) {
				Date now = new Date();
				Resources r = getResources();
				// A new Formatter each tick, because Formatter appends to its buffer and a reused
				// one would keep concatenating earlier prices.
				Formatter f = new Formatter();
				// Elapsed time is measured from the stored start, not counted up, so a late or
				// skipped tick still shows the true span; a start 90 s ago gives 90.
				int seconds = (int)DateUtils.getPeriodTotalSeconds(start, now);
				waitTimeText.setText(DateUtils.timeSpanToString(seconds));
				summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
			}
		}
	};
	private Runnable updateRouteTimeRunnable = new Runnable() {
		public void run() {
			// Until the service reports a trip start there is nothing to measure, and the row
			// keeps its last text.
			if (order.getTripStart() != null) {
				Date now = new Date();
				int seconds = (int)DateUtils.getPeriodTotalSeconds(order.getTripStart(), now);
				routeTimeText.setText(DateUtils.timeSpanToString(seconds));
			}
		}
	};
	/**
	 * Posted by the change listener, so the distance and the price summary refresh together.
	 */
	private Runnable updateDistanceRunnable = new Runnable() {
		public void run() {
			Resources r = getResources();
			Formatter f = new Formatter();
			distanceText.setText(df3.format(order.getDistance()));
			summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Creating activity");
        super.onCreate(savedInstanceState);
        // The thread is started before getLooper, because its Looper exists only once the thread
        // runs.
        serviceThread = new HandlerThread("serviceThread");
        serviceThread.start();
        serviceHandler = new Handler(serviceThread.getLooper());
        uiHandler = new Handler();
        Log.i(TAG, "Set content view");
        setContentView(R.layout.order_detail);
        Log.i(TAG, "Content view set");
        dt = android.text.format.DateFormat.getTimeFormat(this);
        df = DecimalFormat.getNumberInstance();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(0);
		df3 = DecimalFormat.getNumberInstance();
		df3.setMaximumFractionDigits(3);
		df3.setMinimumFractionDigits(3);
        Log.i(TAG, "Start finding items");
        orderPropsSection = (ExpandableScrollView) findViewById(R.id.orderPropsSection);
        addressRow = (RelativeLayout) findViewById(R.id.addressRow);
        destinationRow = (RelativeLayout) findViewById(R.id.destinationRow);
        timeRow = (RelativeLayout) findViewById(R.id.timeRow);
        luggageRow = (RelativeLayout) findViewById(R.id.luggageRow);
        priceRow = (RelativeLayout) findViewById(R.id.priceRow);
        distanceRow = (RelativeLayout) findViewById(R.id.distanceRow);
        routeTimeRow = (RelativeLayout) findViewById(R.id.routeTimeRow);
        waitTimeRow = (RelativeLayout) findViewById(R.id.waitTimeRow);
        summaryRow = (LinearLayout) findViewById(R.id.summaryRow);
        addressText = (TextView) findViewById(R.id.addressValue);
        destinationText = (TextView) findViewById(R.id.destinationValue);
        timeText = (TextView) findViewById(R.id.timeValue);
        luggageText = (TextView) findViewById(R.id.luggageValue);
        priceText = (TextView) findViewById(R.id.priceValue);
        distanceText = (TextView) findViewById(R.id.distanceValue);
        routeTimeText = (TextView) findViewById(R.id.routeTimeValue);
        waitTimeText = (TextView) findViewById(R.id.waitTimeValue);
        summaryText = (TextView) findViewById(R.id.summaryValue);
        mainButton = (Button) findViewById(R.id.mainButton);
        secondButton = (Button) findViewById(R.id.secondButton);
        Log.i(TAG, "Items found");
        mainButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onMainButtonClick(v);
			}
        });
        secondButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onSecondButtonClick(v);
			}
        });
        // -1 marks a missing extra; then, as when the client knows no such order, no rows are
        // filled and the layout's defaults stay on screen.
        long id = getIntent().getLongExtra("com.tordera.taxi.OrderId", -1);
        
        if (id != -1) {
        	Log.i(TAG, "Start getting order");
        	// The long extra is narrowed to int for the client's lookup.
        	order = TaxiServiceClient.getInstance().getOrderById((int) id);
        	Log.i(TAG, "Got the order");
            if (order != null) {
            	tariff = order.getTariff();
	            // Static rows come first, because the OnRoute layout chooses its collapsed row
	            // from the destination row's visibility, which updateOrderPropsUI sets.
	            updateOrderPropsUI();
	        	updateDynamicPropsUI();
            }
        }

        //listening to order changes
        TaxiServiceClient.getInstance().addOnChangeListener(onChangeListener = new TaxiServiceClient.OnChangeListener() {
			public void ordersDeleted(int[] orderIds) { }
			public void ordersAdded(List<Order> orders) { }
			public void distanceChanged(int orderId, double newDistance) {}
			// The listener matches on object identity, so only the very Order instance fetched
			// above refreshes the distance.
			public void distanceChanged(Order order) {
				if (order == OrderDetailActivity.this.order) updateDistance();
			}
			// Reacts to every status change it is told about, whichever order it names, by
			// re-rendering this screen's order.
			public void statusChanged(Order changedOrder) {
				// The progress dialog is closed here as well as after the service call; a change
				// that no click of this screen started finds none, which is no failure. View
				// changes are then posted to the main thread.
				try { dismissDialog(DIALOG_PROGRESS); } catch (IllegalArgumentException ignored) { }
				updateDynamicPropsUIOnUIThread();
			}
        });
    }
	
	/**
	 * Only DIALOG_PROGRESS builds a dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Resources r = getResources();
		ProgressDialog dialog = null;
		switch(id) {
		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.wait_for_while);
			dialog.setMessage(r.getString(R.string.waiting_for_server_response));
			dialog.setIndeterminate(true);
			// Not cancelable, so the driver cannot leave the dialog while a status request is
			// still pending.
			dialog.setCancelable(false);
			break;
		}
		return dialog;
	}
	
	/**
	 * Builds the price text for one of three tariff kinds: fixed price, hourly, or per call plus
	 * per kilometre with extras. It also sets the rows that depend only on the tariff.
	 */
	private void updateOrderPropsUI() {
		Log.i(TAG, "Start updating static values");
    	addressText.setText(order.getAddress());
        destinationText.setText(order.getDestination());
        timeText.setText(order.getTimestamp() != null ? dt.format(order.getTimestamp()) : "");
        Resources r = getResources();
        // A nonzero fixed price wins over every other tariff field.
        if (tariff.getFixedPrice() != 0) {
        	priceText.setText(df.format(tariff.getFixedPrice()) + r.getString(R.string.currency));
        }
        else if (order.getTariff().getHourPrice() != 0) {
        	Formatter f = new Formatter();
        	// The call fee is prefixed only when nonzero; for example call 100 and hour 300 give
        	// "100<cur>/<call> 300<cur>/<hour>".
        	if (tariff.getCallPrice() != 0) f.format("%s%s/%s ", df.format(tariff.getCallPrice()), r.getString(R.string.currency), r.getString(R.string.call));
        	f.format("%s%s/%s", df.format(tariff.getHourPrice()), r.getString(R.string.currency), r.getString(R.string.hour));
        	priceText.setText(f.toString());
        }
        else {
        	Formatter f = new Formatter();
        	// %2$s reuses the currency argument for the per-km part; call 50 and km 10 give
        	// "50<cur>/<call> 10<cur>/<km>".
        	f.format("%s%s/%s %s%2$s/%s", df.format(tariff.getCallPrice()), r.getString(R.string.currency), r.getString(R.string.call), df.format(tariff.getDistancePrice()), r.getString(R.string.km));
        	// Any other luggage type hides the luggage row.
        	switch (order.getLuggageType()) {
        	case Order.LUGGAGE_TYPE_STANDART:
        		f.format(" %s%s/%s", df.format(Order.standartLuggagePrice), r.getString(R.string.currency), r.getString(R.string.luggage));
	        	luggageRow.setVisibility(View.VISIBLE);
	        	luggageText.setText(r.getString(R.string.standart_luggage));
        		break;
        	case Order.LUGGAGE_TYPE_BULKY:
        		f.format(" %s%s/%s", df.format(Order.bulkyLuggagePrice), r.getString(R.string.currency), r.getString(R.string.luggage));
	        	luggageRow.setVisibility(View.VISIBLE);
	        	luggageText.setText(r.getString(R.string.bulky_luggage));
        		break;
        	default:
        		luggageRow.setVisibility(View.GONE);
        		break;
        	}
        	// The business surcharge is appended after any luggage surcharge, so the order of the
        	// price parts is fixed.
        	if (order.isTripBusiness()) {
        		f.format(" %s%s/%s", df.format(Order.businessTripPrice), r.getString(R.string.currency), r.getString(R.string.business));
        	}
        	priceText.setText(f.toString());
        }
        // Hourly tariffs have no destination; only they hide its row, and OnRoute then collapses
        // onto the price row instead.
        if (tariff.getFixedPrice() == 0 && tariff.getHourPrice() != 0) {
        	destinationRow.setVisibility(View.GONE);
        }
        else {
        	destinationRow.setVisibility(View.VISIBLE);
        }
        // Only hidden here and never shown; the status layouts below decide when the wait row
        // appears.
        if (tariff.getTimePrice() == 0) {
        	waitTimeRow.setVisibility(View.GONE);
        }
		Log.i(TAG, "Static values updated");
	}
	
	/**
	 * Sets the rows, expansion, button labels and clocks for the order's current status. It may
	 * run many times for the same status, so each case sets every view it depends on rather than
	 * relying on an earlier call.
	 */
	private void updateDynamicPropsUI() {
		Resources r = getResources();
		Formatter f = new Formatter();
		switch (order.getStatus()) {
		case New:
			// Before the trip the full property list is shown and locked open.
			orderPropsSection.expand();
			orderPropsSection.setCollapseExpandOnClick(false);
			distanceRow.setVisibility(View.GONE);
			waitTimeRow.setVisibility(View.GONE);
			routeTimeRow.setVisibility(View.GONE);
			summaryRow.setVisibility(View.GONE);
			mainButton.setText(r.getString(R.string.accept));
			secondButton.setText(r.getString(R.string.close));
			secondButton.setVisibility(View.VISIBLE);
			break;
		case Accepted:
			orderPropsSection.expand();
			orderPropsSection.setCollapseExpandOnClick(false);
			distanceRow.setVisibility(View.GONE);
			summaryRow.setVisibility(View.GONE);
			waitTimeRow.setVisibility(View.GONE);
			routeTimeRow.setVisibility(View.GONE);
			summaryRow.setVisibility(View.GONE);
			mainButton.setText(r.getString(R.string.waiting));
			secondButton.setText(r.getString(R.string.decline));
			secondButton.setVisibility(View.VISIBLE);
			break;
		case OnRoute:
			// The collapsed section shows the destination, or the price when an hourly tariff hid
			// the destination row.
			orderPropsSection.setCurrentChild(destinationRow.getVisibility() != View.GONE ? destinationRow : priceRow);
			orderPropsSection.collapse();
			orderPropsSection.setCollapseExpandOnClick(true);
			routeTimeRow.setVisibility(View.VISIBLE);
			distanceRow.setVisibility(View.VISIBLE);
			summaryRow.setVisibility(View.VISIBLE);
			distanceText.setText(df3.format(order.getDistance()));
			
			// Hourly tariffs have no wait pause: the wait row and the Wait button are hidden.
			if (tariff.getFixedPrice() == 0 && tariff.getHourPrice() != 0) {
				waitTimeRow.setVisibility(View.GONE);
				secondButton.setVisibility(View.GONE);
			}
			else {
				if (tariff.getTimePrice() != 0) {
					waitTimeRow.setVisibility(View.VISIBLE);
					waitTimeText.setText(DateUtils.timeSpanToString(order.getWaitTime()));
				} else {
					waitTimeRow.setVisibility(View.GONE);
				}
				secondButton.setText(r.getString(R.string.wait));
				secondButton.setVisibility(View.VISIBLE);
			}
			summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
			mainButton.setText(r.getString(R.string.done));
			// Leaving a wait stops its clock so only the route clock keeps ticking.
			if (updateWaitTimeTask != null) {
				updateWaitTimeTask.cancel();
				updateWaitTimeTask = null;
			}
			// The null check keeps repeated OnRoute events from stacking a second route clock.
			if (updateRouteTimeTask == null) {
				updateRouteTimeTask = new UpdateRouteTimeTask();
				timer.schedule(updateRouteTimeTask, 0, DateUtils.MILLIS_IN_SECOND);
			}
			break;
		// Done has no break and falls into Declined. It fills the final distance, wait, trip span
		// and price first, then shares the closing layout.
		case Done:
			distanceText.setText(df3.format(order.getDistance()));
			waitTimeText.setText(DateUtils.timeSpanToString(order.getWaitTime()));
			// The trip span is fixed from start to end, so the route time no longer grows.
			routeTimeText.setText(DateUtils.timeSpanToString((int) DateUtils.getPeriodTotalSeconds(order.getTripStart(), order.getTripEnd())));
			summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
		case Declined:
			orderPropsSection.setCurrentChild(priceRow);
			orderPropsSection.collapse();
			orderPropsSection.setCollapseExpandOnClick(true);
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
			// The timer is finished for this screen; after this no status can schedule a clock on
			// it again.
			timer.cancel();
			break;
		case Waiting:
			orderPropsSection.expand();
			orderPropsSection.setCollapseExpandOnClick(false);
			distanceRow.setVisibility(View.GONE);
			waitTimeRow.setVisibility(View.GONE);
			routeTimeRow.setVisibility(View.GONE);
        	// The summary is shown while waiting only when waiting time is charged.
        	summaryRow.setVisibility(tariff.getTimePrice() != 0 ? View.VISIBLE : View.GONE);
			summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
			mainButton.setText(r.getString(R.string.on_route));
			secondButton.setText(r.getString(R.string.decline));
			secondButton.setVisibility(View.VISIBLE);
			// Any older wait clock is cancelled before a new one replaces it.
			if (updateWaitTimeTask != null) updateWaitTimeTask.cancel();
			updateWaitTimeTask = new UpdateWaitTimeTask();
			// The ticker starts when the wait starts, or now if it already has. The Waiting state
			// requires a non-null wait start, otherwise this throws.
			long diff = order.getWaitStart().getTime() - (new Date().getTime());
			timer.schedule(updateWaitTimeTask, diff > 0 ? diff : 0, DateUtils.MILLIS_IN_SECOND);
			break;
		// A pause during the trip: all trip rows are shown, the wait clock starts at once, and the
		// only action is to go on.
		case Downtime:
			orderPropsSection.setCurrentChild(destinationRow);
			orderPropsSection.collapse();
			orderPropsSection.setCollapseExpandOnClick(true);
			distanceRow.setVisibility(View.VISIBLE);
			waitTimeRow.setVisibility(View.VISIBLE);
			routeTimeRow.setVisibility(View.VISIBLE);
			summaryRow.setVisibility(View.VISIBLE);
			distanceText.setText(df3.format(order.getDistance()));
			waitTimeText.setText(DateUtils.timeSpanToString(order.getWaitTime()));
			summaryText.setText(f.format("%s%s", df.format(order.getPrice()), r.getString(R.string.currency)).toString());
			mainButton.setText(r.getString(R.string.lets_go));
			secondButton.setVisibility(View.GONE);
			if (updateWaitTimeTask != null) updateWaitTimeTask.cancel();
			updateWaitTimeTask = new UpdateWaitTimeTask();
			timer.schedule(updateWaitTimeTask, 0, DateUtils.MILLIS_IN_SECOND);
			
			break;
		}
	}

	/**
	 * Lets callers on other threads, such as the change listener, trigger a full re-render on the
	 * main thread.
	 */
	private void updateDynamicPropsUIOnUIThread() {
		uiHandler.post(new Runnable() {
			public void run() {
				updateDynamicPropsUI();
			}
		});
 	}
	
	/**
	 * Offers the drive-up choices with the first item preselected; the listener receives the
	 * chosen index.
	 */
	private void selectDriveUp(final DialogInterface.OnClickListener onClickListener) {
		Resources r = getResources();
        (new AlertDialog.Builder(this))
        	.setSingleChoiceItems(r.getStringArray(R.array.drive_up_list), 0, onClickListener)
        	.setTitle(R.string.drive_up)
        	.show();
	}
	
	/**
	 * Runs on the timer's own thread, so it only hands off to the main thread.
	 */
	class UpdateWaitTimeTask extends TimerTask {
		public void run() {
			updateWaitTime();
		}
	}
	
	class UpdateRouteTimeTask extends TimerTask {
		public void run() {
			updateRouteTime();
		}
	}
	
	/**
	 * Either closes the screen or asks the service for the next status. Accepted goes to Waiting,
	 * Waiting and Downtime go to OnRoute, and OnRoute goes to Done; a New order first asks how
	 * soon the driver can arrive.
	 */
	private void onMainButtonClick(View v) {
		Order.OrderStatus status = order.getStatus();
		Log.i(TAG, "TaxiServiceClient.getInstance(): " + TaxiServiceClient.getInstance());
		Log.i(TAG, "TaxiServiceClient.getInstance().getAcceptedOrder(): " + (TaxiServiceClient.getInstance() != null ? TaxiServiceClient.getInstance().getAcceptedOrder() : "TaxiServiceClient.getInstance() is null"));
		// The screen closes when the order is finished or declined, or when the driver already
		// holds a different accepted order.
		boolean shouldClose = (status == OrderStatus.Done || status == OrderStatus.Declined) || (TaxiServiceClient.getInstance().getAcceptedOrder() != null && TaxiServiceClient.getInstance().getAcceptedOrder().getId() != order.getId()); 
		if (shouldClose) {
			finish();
			return;
		}
		
		if (status != OrderStatus.New) {
			OrderStatus newStatus = null;
			switch(status) {
			case Accepted:
				newStatus = OrderStatus.Waiting;
				break;
			case Waiting:
				newStatus = OrderStatus.OnRoute;
				break;
			case OnRoute:
				newStatus = OrderStatus.Done;
				break;
			case Downtime:
				newStatus = OrderStatus.OnRoute;
				break;
			}
			// The dialog opens before the call is posted, so the driver cannot send a second
			// request while one is pending.
			showDialog(DIALOG_PROGRESS);
			final OrderStatus requestedStatus = newStatus;
			serviceHandler.post(new Runnable() {
				public void run() {
					try {
						// The order's accumulated wait time goes along with the new status as the
						// third argument.
						Result res = TaxiServiceClient.getInstance().setStatus(order, requestedStatus, order.getWaitTime());
						if (res.getException() != null) showError(res.getException().getMessage());
					} catch (RemoteException e) {
						showError(getResources().getString(R.string.check_internet_connection));
					}
					finally {
						// Closing may fail when the status listener already closed the dialog;
						// that is ignored.
						try { dismissDialog(DIALOG_PROGRESS); } catch (Exception ignored) { }
					}
				}
			});
		}
		else {
			selectDriveUp(new DialogInterface.OnClickListener() {
				private int driveUp;
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The chosen index is turned into a drive-up value in steps of five: the first
					// item (0) gives 5 and the third (2) gives 10 + 5 = 15.
					driveUp = (which + 1) * 5;
					showDialog(DIALOG_PROGRESS);
					serviceHandler.post(new Runnable() {
						public void run() {
							try {
								Result res = TaxiServiceClient.getInstance().setStatus(order, OrderStatus.Accepted, driveUp);
								ServiceException e = res.getException();
								if (e != null) {
									// A UserException is shown with its code name and message
									// rather than through showError.
									if (e instanceof UserException) {
										final UserException ue = (UserException)e;
										uiHandler.post(new Runnable() {
											public void run() {
												Toast.makeText(OrderDetailActivity.this, "UserException " + ue.getCode().name() + " " + ue.getMessage(), Toast.LENGTH_LONG).show();
											}
										});
										
									} else if (e instanceof NotFoundException) {
										final NotFoundException nfe = (NotFoundException)e;
										uiHandler.post(new Runnable() {
											public void run() {
												Resources r = getResources();
												// An unknown order gets the localized message; any
												// other missing entity is shown as identifier#key.
												if ("Order".equals(nfe.getIdentifier())) {
													Toast.makeText(OrderDetailActivity.this, r.getString(R.string.order_not_found), Toast.LENGTH_LONG).show();
												}
												else {
													Toast.makeText(OrderDetailActivity.this, nfe.getIdentifier() + "#" + nfe.getKey() + " not found", Toast.LENGTH_LONG).show();
												}
												
											}
										});
									} else {
										showError(e.getMessage());
									}
								}
							} catch (RemoteException e) {
								showError(getResources().getString(R.string.check_internet_connection));
							}
							dismissDialog(DIALOG_PROGRESS);
						}
					});
				}
			});
		}
		
	}
	
	/**
	 * Maps the second button to a status change. OnRoute pauses to Downtime, Accepted and Waiting
	 * decline, and New just closes the screen.
	 */
	private void onSecondButtonClick(View view) {
		Order.OrderStatus status = order.getStatus();
		switch (status) {
		case Downtime:
			break;
		case OnRoute:
			status = OrderStatus.Downtime;
			break;
		case Accepted:
			status = OrderStatus.Declined;
			break;
		case Waiting:
			status = OrderStatus.Declined;
			break;
		case New:
			finish();
			return;
		default:
			break;
		}
		
		// Statuses with no second-button transition, such as Downtime, leave status unchanged, so
		// no request is sent.
		if (order.getStatus() != status) {
			showDialog(DIALOG_PROGRESS);
			final OrderStatus requestedStatus = status;
			serviceHandler.post(new Runnable() {
				public void run() {
					try {
						// Passes 0 as the third argument, unlike the main button, which sends the
						// wait time.
						Result res = TaxiServiceClient.getInstance().setStatus(order, requestedStatus, 0);
						if (res.getException() != null) showError(res.getException().getMessage());
					} catch (RemoteException e) {
						showError(getResources().getString(R.string.check_internet_connection));
					}
					dismissDialog(DIALOG_PROGRESS);
				}
			});
		}
	}
	
	/**
	 * Tells the driver, on the UI thread, that the service did not take a status change.
	 */
	private void showError(final String message) {
		// Callers run on serviceThread, so the Toast is posted to the main thread.
		uiHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(OrderDetailActivity.this, getResources().getString(R.string.error) + "\n" + message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Called from timer threads and the listener; each reuses its prebuilt Runnable and only posts
	 * it to the main thread.
	 */
	private void updateWaitTime() {
		uiHandler.post(updateWaitTimeRunnable);
	}
	
	private void updateRouteTime() {
		uiHandler.post(updateRouteTimeRunnable);
	}
	
	private void updateDistance() {
		uiHandler.post(updateDistanceRunnable);
	}
	
	public void onPause() {
		Log.i(TAG, "pausing activity");
		super.onPause();
	}

	public void onStop() {
		Log.i(TAG, "stopping activity");
		super.onStop();
	}

	
	/**
	 * The listener is removed first so the shared client stops calling into this screen. The
	 * service thread is stopped and the timer cancelled so no request or tick posts work after
	 * destruction.
	 */
	public void onDestroy() {
		Log.i(TAG, "destroying activity");
		TaxiServiceClient.getInstance().removeOnChangeListener(onChangeListener);
		// The status listener is removed only if one was set.
		if (serviceStatusListener != null) TaxiServiceClient.getInstance().removeServiceStatusListener(serviceStatusListener);
		serviceThread.quit();
        timer.cancel();
		super.onDestroy();
	}
	
}
