package com.tordera.taxi.service;

import com.tordera.taxi.model.Order;
import com.tordera.taxi.service.ITaxiServiceCallback;
import com.tordera.taxi.service.LoginResult;
import com.tordera.taxi.service.Result;
import com.tordera.taxi.service.TariffResult;

/**
 * Интерфейс службы TaxiService для активностей (через TaxiServiceClient)
 */
interface ITaxiService {
	LoginResult login(String refId, String password);
	Result logout();
	boolean isLoggedIn();
	boolean isNetworkConnectionEstablished();
	void registerCallback(ITaxiServiceCallback cb);
	void unregisterCallback(ITaxiServiceCallback cb);
	Order[] getOrders();
	TariffResult getTariff(int id);
	Result setStatus(int orderId, int statusId, long timestamp, int driveUp, double distance);
	void startMeasuringDistance(int orderId, double initialDistance);
	double stopMeasuringDistance(int orderId);
	String getProperty(String propertyName);
	double getBalance();
	void downloadUpdate();
}
