/*
 * Holds one tariff's prices, both as a row of the Tariff table through the ORMLite annotations and
 * as a Parcelable that crosses the binder. A tariff is built field by field from the server's
 * thrift tariff or rebuilt from a parcel, and after that the getters only read it. The parcel
 * constructor and writeToParcel must keep one field order.
 */
package com.tordera.taxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Тариф
 */
@DatabaseTable(tableName = "Tariff")
public class Tariff implements Parcelable {
	/**
	 * The primary key is the server's own tariff id; no id is generated here.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private double fixedPrice;
	@DatabaseField
	private double hourPrice;
	@DatabaseField
	private double callPrice;
	@DatabaseField
	private double distancePrice;
	@DatabaseField
	private double timePrice;

	public Tariff(thrift.taxi.Tariff reference) {
		super();
		this.id = reference.id;
		this.fixedPrice = reference.fixedPrice;
		this.hourPrice = reference.hourPrice;
		this.callPrice = reference.callPrice;
		this.distancePrice = reference.distancePrice;
		this.timePrice = reference.timePrice;
	}

	/**
	 * Reads id, then the fixed, hour, call, distance and time prices, the order writeToParcel
	 * writes them in, so a field added to one must go to the same place in the other.
	 */
	private Tariff(Parcel parcel) {
		super();
		this.id = parcel.readInt();
		this.fixedPrice = parcel.readDouble();
		this.hourPrice = parcel.readDouble();
		this.callPrice = parcel.readDouble();
		this.distancePrice = parcel.readDouble();
		this.timePrice = parcel.readDouble();
	}

	public int getId() {
		return id;
	}

	/**
	 * @return Фиксированная цена поездки, 0 если нет
	 */
	public double getFixedPrice() {
		return fixedPrice;
	}

	/**
	 * @return Цена часа, 0 если тариф не почасовой
	 */
	public double getHourPrice() {
		return hourPrice;
	}

	/**
	 * @return Цена подачи
	 */
	public double getCallPrice() {
		return callPrice;
	}

	/**
	 * @return Цена километра
	 */
	public double getDistancePrice() {
		return distancePrice;
	}

	/**
	 * @return Цена минуты ожидания
	 */
	public double getTimePrice() {
		return timePrice;
	}

	/**
	 * Lets the binder rebuild a tariff through the private parcel constructor.
	 */
	public static final Parcelable.Creator<Tariff> CREATOR = new Parcelable.Creator<Tariff>() {
		public Tariff createFromParcel(Parcel in) {
			return new Tariff(in);
		}

		public Tariff[] newArray(int size) {
			return new Tariff[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeDouble(fixedPrice);
		dest.writeDouble(hourPrice);
		dest.writeDouble(callPrice);
		dest.writeDouble(distancePrice);
		dest.writeDouble(timePrice);
	}
}
