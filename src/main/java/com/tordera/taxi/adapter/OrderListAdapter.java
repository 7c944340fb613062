package com.tordera.taxi.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.taxi.R;
import com.tordera.taxi.TaxiServiceClient;
import com.tordera.taxi.model.Order;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;

/**
 * Адаптер для вывода списка заявок
 */
public class OrderListAdapter implements ListAdapter {
	private static final String TAG = "com.tordera.taxi.adapter.OrderListAdapter";
	/**
	 * One Calendar is reused for every row to avoid allocating per row. getView must therefore
	 * stay on a single thread.
	 */
	private Calendar calendar = Calendar.getInstance();
	private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	/**
	 * Bound to the thread that builds the adapter, which needs a Looper. Change events are posted
	 * here so observers run on that thread.
	 */
	private Handler handler = new Handler();
	
	private TaxiServiceClient serviceClient;
	/**
	 * The client's orders as of the last change that reached the handler's thread: the client
	 * changes its list on the service's thread, and a ListView needs the count to change only
	 * with a notification.
	 */
	private List<Order> orders;
	private LayoutInflater inflater;
	private Activity context;

	/**
	 * Every query reads the copy of the client's order list, so positions are valid against it
	 * until the next change is fired.
	 */
	public OrderListAdapter(Activity context) {
		super();
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		serviceClient = TaxiServiceClient.getInstance();
		orders = new ArrayList<Order>(serviceClient.getOrders());
		serviceClient.addOnChangeListener(changeListener);
	}
	
	/**
	 * Stops listening to the client; the owning activity calls this when it is destroyed.
	 */
	public void close() {
		serviceClient.removeOnChangeListener(changeListener);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return orders.get(position).getId();
	}

	@Override
	public boolean hasStableIds() {
		// Holds only while order ids are unique within the list.
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rowLayout;
		// There is a single view type, so any recycled RelativeLayout is this row layout.
		if (convertView != null && convertView instanceof RelativeLayout) {
			rowLayout = (RelativeLayout)convertView;
		}
		else {
			rowLayout = (RelativeLayout)inflater.inflate(R.layout.order_list_item_new, null);
		}

		Order order = orders.get(position);
		TextView addressTextView = (TextView)rowLayout.findViewById(R.id.address);
		addressTextView.setText(order.getAddress());
		TextView destinationTextView = (TextView)rowLayout.findViewById(R.id.destination);
		destinationTextView.setText(order.getDestination());
		TextView timeTextView = (TextView)rowLayout.findViewById(R.id.time);
		// Shown as 24-hour HH:mm in the default time zone, for example 9:05 becomes "09:05". An
		// order that came with no timestamp shows none.
		if (order.getTimestamp() != null) {
			calendar.setTime(order.getTimestamp());
			Formatter formatter = new Formatter();
			timeTextView.setText(formatter.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)).toString());
		}
		else {
			timeTextView.setText("");
		}

		return rowLayout;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return orders.size() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
	
	private TaxiServiceClient.OnChangeListener changeListener = new TaxiServiceClient.OnChangeListener() {
		private Runnable handleDataChanged = new Runnable() {
			@Override
			public void run() {
				orders = new ArrayList<Order>(serviceClient.getOrders());
				fireDataChanged();
			}
		};
		
		private Runnable handleDataInvalidated = new Runnable() {
			@Override
			public void run() {
				fireDataInvalidated();
			}
		};
		
		// Only additions and deletions refresh the list; status and distance changes do not.
		@Override
		public void ordersDeleted(int[] ids) {
			handler.post(handleDataChanged);
		}
		
		@Override
		public void ordersAdded(List<Order> orders) {
			Log.d(TAG, "ordersAdded in OrderListAdapter");
			handler.post(handleDataChanged);
		}
		
		@Override
		public void statusChanged(Order order) {
		}

		@Override
		public void distanceChanged(int orderId, double distance) {
		}

		@Override
		public void distanceChanged(Order order) {
		}
	};
	
	/**
	 * The observer list is iterated directly, so an observer must not register or unregister
	 * inside onChanged.
	 */
	private void fireDataChanged() {
		for (DataSetObserver observer: observers) {
			observer.onChanged();
		}
	}
	
	private void fireDataInvalidated() {
		for (DataSetObserver observer: observers) {
			 observer.onInvalidated();
		}
	}

}
