package com.tordera.taxi.service;

import android.location.Location;
import com.tordera.taxi.model.Order;
import com.tordera.taxi.service.UserException;

/**
 * События службы TaxiService
 */
interface ITaxiServiceCallback {
	void ordersAdded(in List<Order> ol);
	void ordersDeleted(in int[] ids);
	void orderStatusChanged(int orderId, int statusId);
	void distanceChanged(int orderId, double distance);
	void locationChanged(in Location location);
	void authExpired();
	void exceptionThrown(in UserException exception);
	void networkConnectionLost();
	void networkConnectionEstablished();
	void locationProviderEnabled();
	void locationProviderDisabled();
	void locationProviderStatusChanged(String provider, int status);
	void updateAvailable(String version);
}
