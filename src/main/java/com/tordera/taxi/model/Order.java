/*
 * A taxi order stored in the TaxiOrder table through ORMLite, passed between components as a
 * Parcelable, and built from the server's thrift order. setStatusId moves the order between
 * statuses and stamps the pull-up, trip and wait dates that belong to each transition.
 * getCurrentWaitTime and getPrice read those dates together with the linked Tariff to give the
 * running wait and the fare. The free-wait minutes and the surcharge prices are static, so every
 * order shares them.
 */
package com.tordera.taxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordera.taxi.util.DateUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Заявка
 */
@DatabaseTable(tableName = "TaxiOrder")
public class Order implements Parcelable {
	private static final String TAG = "com.tordera.model.Order";
	
	/**
	 * getPrice compares luggageType against these two values; any other value adds no surcharge.
	 */
	public static final int LUGGAGE_TYPE_STANDART = 2;
	public static final int LUGGAGE_TYPE_BULKY = 3;
	
	/**
	 * These are public, mutable and static, so a change applies to every order. freeWaitMinutes is
	 * the unpaid wait after pull-up, and the three prices are added in getPrice only for tariffs
	 * priced by distance.
	 */
	public static int freeWaitMinutes = 10;
	public static float standartLuggagePrice = 50;
	public static float bulkyLuggagePrice = 100;
	public static float businessTripPrice = 200;

	@DatabaseField(id = true)
	private int id;
	/**
	 * Stored as the tariffId column. getPrice dereferences it, so a tariff must be set before
	 * pricing.
	 */
	@DatabaseField(columnName = "tariffId", foreign = true)
	private Tariff tariff;
	@DatabaseField
	private double latitude;
	@DatabaseField
	private double longitude;
	@DatabaseField
	private String address;
	@DatabaseField
	private String destination;
	@DatabaseField
	private Date timestamp;
	@DatabaseField
	private int luggageType;
	@DatabaseField
	private boolean tripBusiness;
	@DatabaseField
	private Date pulledUp;
	@DatabaseField
	private Date tripStart;
	@DatabaseField
	private Date tripEnd;
	@DatabaseField
	private double distance;
	/**
	 * Held in seconds. In Waiting and Downtime it covers only time already closed off;
	 * getCurrentWaitTime adds the running part.
	 */
	@DatabaseField
	private int waitTime;
	@DatabaseField
	private int driveUp;
	@DatabaseField
	private int tripTime;
	@DatabaseField
	private int statusId;
	/**
	 * offline and waitStart are not database columns. Only statusId is stored, and getStatus
	 * derives the status from it, so an order read from a parcel or the database has the status
	 * of its id.
	 */
	private boolean offline;

	/**
	 * In Waiting, this is pulledUp plus the free minutes when set by setStatusId, or pulledUp
	 * itself when built from the server. In Downtime, it is when the current downtime began.
	 */
	private Date waitStart;
	
	public Order() {
		super();
	}

	private Order(Parcel parcel) {
		super();
		this.readFromParcel(parcel);
	}
	
	/**
	 * Server times are whole seconds since the epoch, with 0 meaning unset, and are scaled to
	 * milliseconds. tripBusiness is true only for 1. An unknown statusId makes statusForId throw
	 * an Error, so construction fails.
	 */
	public Order(thrift.taxi.Order reference) {
		super();
		this.id = reference.id;
		
		this.latitude = reference.latitude;
		this.longitude = reference.longitude;
		this.address = reference.address;
		this.destination = reference.destination;
		if (reference.timestamp != 0) {
			try { this.timestamp = new Date(reference.timestamp*DateUtils.MILLIS_IN_SECOND); } catch (Exception e) { this.timestamp = new Date(); }
		}
		
		this.luggageType = reference.luggageType;
		this.tripBusiness = reference.tripBusiness == 1;
		if (reference.pulledUp != 0) {
			try { this.pulledUp = new Date(reference.pulledUp*DateUtils.MILLIS_IN_SECOND); } catch (Exception e) {}
		}
		if (reference.tripStart != 0) {
			try { this.tripStart = new Date(reference.tripStart*DateUtils.MILLIS_IN_SECOND); } catch (Exception e) {}
		}
		if (reference.tripEnd != 0) {
			try { this.tripEnd = new Date(reference.tripEnd*DateUtils.MILLIS_IN_SECOND); } catch (Exception e) {}
		}
		this.driveUp = reference.driveUp;
		this.tripTime = reference.tripTime;
		this.statusId = reference.statusId;
		OrderStatus status = OrderStatus.statusForId(this.statusId);
		
		// The server's waitTime is in minutes and is converted to seconds, whatever the status.
		// In Waiting, the wait clock runs from pull-up. In Downtime, the clock restarts now.
		this.waitTime = reference.waitTime * DateUtils.SECONDS_IN_MINUTE;
		if (status == OrderStatus.Waiting && this.pulledUp != null) {
			this.waitStart = this.pulledUp;
		}
		else if (status == OrderStatus.Downtime) {
			this.waitStart = new Date();
		}
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Tariff getTariff() {
		return tariff;
	}

	public void setTariff(Tariff tariff) {
		this.tariff = tariff;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getLuggageType() {
		return luggageType;
	}

	public void setLuggageType(int luggageType) {
		this.luggageType = luggageType;
	}

	public boolean isTripBusiness() {
		return tripBusiness;
	}

	public void setTripBusiness(boolean tripBusiness) {
		this.tripBusiness = tripBusiness;
	}

	public Date getPulledUp() {
		return pulledUp;
	}

	public void setPulledUp(Date pulledUp) {
		this.pulledUp = pulledUp;
	}

	public Date getTripStart() {
		return tripStart;
	}

	public void setTripStart(Date tripStart) {
		this.tripStart = tripStart;
	}

	public Date getTripEnd() {
		return tripEnd;
	}

	public void setTripEnd(Date tripEnd) {
		this.tripEnd = tripEnd;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * @return Общее время ожидания с момента подачи, в секундах
	 */
	public int getWaitTime() {
		return waitTime;
	}
	
	/**
	 * Adds the running wait to the stored total. For example, in Waiting, if DateUtils gives 13
	 * minutes and 780 seconds since pull-up with 10 free minutes, 780 − 600 = 180 seconds are
	 * added. In Downtime, all seconds since waitStart are added. In any other status, the stored
	 * total is returned.
	 */
	public int getCurrentWaitTime() {
		int waitTime = this.waitTime;
		Date now = new Date();
		if (this.statusId == OrderStatus.Waiting.getId() && DateUtils.getPeriodTotalMinutes(pulledUp, now) > freeWaitMinutes) {
			waitTime += (int)(DateUtils.getPeriodTotalSeconds(pulledUp, now) - freeWaitMinutes*DateUtils.SECONDS_IN_MINUTE);
		}
		else if (this.statusId == OrderStatus.Downtime.getId()) {
			waitTime += (int)DateUtils.getPeriodTotalSeconds(waitStart, now);
		}
		
		return waitTime;
	}

	/**
	 * @param waitTime Общее время ожидания, в секундах
	 */
	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * Adds to the stored total without changing status or waitStart.
	 */
	public void addWaitTime(int seconds) {
		this.waitTime += seconds;
	}
	
	/**
	 * @return Расстояние подачи, в метрах
	 */
	public int getDriveUp() {
		return driveUp;
	}

	/**
	 * @param driveUp Расстояние подачи, в метрах
	 */
	public void setDriveUp(int driveUp) {
		this.driveUp = driveUp;
	}

	/**
	 * @return Время движения
	 */
	public int getTripTime() {
		return tripTime;
	}

	public void setTripTime(int tripTime) {
		this.tripTime = tripTime;
	}

	public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}
	
		public Order[] newArray(int size) {
			return new Order[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match readFromParcel exactly. A tariff id of -1 marks no tariff;
		// otherwise the tariff's own fields follow. Dates are written as epoch milliseconds with 0
		// for null, so a date of exactly 0 reads back as null.
		dest.writeInt(this.id);
		dest.writeInt(this.tariff != null ? this.tariff.getId() : -1);
		if (this.tariff != null) {
			this.tariff.writeToParcel(dest, flags);
		}
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(address);
		dest.writeString(destination);
		dest.writeLong(timestamp != null ? timestamp.getTime() : 0);
		dest.writeInt(luggageType);
		dest.writeByte((byte)(tripBusiness ? 1 : 0));
		dest.writeLong(pulledUp != null ? pulledUp.getTime() : 0);
		dest.writeLong(tripStart != null ? tripStart.getTime() : 0);
		dest.writeLong(tripEnd != null ? tripEnd.getTime() : 0);
		dest.writeDouble(distance);
		dest.writeInt(waitTime);
		dest.writeInt(driveUp);
		dest.writeInt(tripTime);
		dest.writeInt(statusId);
		dest.writeLong(waitStart != null ? waitStart.getTime() : 0);
		dest.writeByte((byte)(offline ? 1 : 0));
	}

	/**
	 * Reads every field in the order writeToParcel wrote them and replaces any existing values,
	 * the tariff included.
	 */
	public void readFromParcel(Parcel in) {
		id = in.readInt();
		int tariffId = in.readInt();
		this.tariff = null;
		if (tariffId != -1) {
			this.tariff = Tariff.CREATOR.createFromParcel(in);
		}
		latitude = in.readDouble();
		longitude = in.readDouble();
		address = in.readString();
		destination = in.readString();
		long time = in.readLong();
		timestamp = time != 0 ? new Date(time) : null;
		luggageType = in.readInt();
		tripBusiness = in.readByte() == 1;
		time = in.readLong();
		pulledUp = time != 0 ? new Date(time) : null;
		time = in.readLong();
		tripStart = time != 0 ? new Date(time) : null;
		time = in.readLong();
		tripEnd = time != 0 ? new Date(time) : null;
		distance = in.readDouble();
		waitTime = in.readInt();
		driveUp = in.readInt();
		tripTime = in.readInt();
		this.statusId = in.readInt();
		time = in.readLong();
		waitStart = time != 0 ? new Date(time) : null;
		offline = in.readByte() == 1;
	}
	
	/**
	 * The ids match the statusId values copied from the thrift order. There are no statuses for 4,
	 * 7, 8 or 9.
	 */
	public enum OrderStatus {
		New(0),
		Accepted(1),
		OnRoute(2),
		Done(3),
		Waiting(5),
		Downtime(6),
		Declined(10);

		private int id;
		
		OrderStatus(int id) {
			this.id = id;
		}
		
		public int getId() {
			return this.id;
		}
		
		/**
		 * Throws an Error rather than an Exception for an unknown id, so a catch of Exception does
		 * not stop it.
		 */
		public static OrderStatus statusForId(int id) {
			switch (id) {
			case 0: return New;
			case 1: return Accepted;
			case 2: return OnRoute;
			case 3: return Done;
			case 5: return Waiting;
			case 6: return Downtime;
			case 10: return Declined;
			default:
				throw new Error("No such id " + id + " for OrderStatus");
			}
		}
	}
	
	public OrderStatus getStatus() {
		return OrderStatus.statusForId(this.statusId);
	}

	public void setStatus(OrderStatus status) {
		this.setStatusId(status.getId());
	}

	public boolean isOffline() {
		return this.offline;
	}
	
	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/**
	 * The first of these that applies sets the fare: a non-zero fixed price, then a non-zero
	 * hourly price, then distance pricing.
	 */
	public double getPrice() {
		double price = 0;
		if (this.tariff.getFixedPrice() != 0) {
			price = this.tariff.getFixedPrice();
		}
		else if (this.tariff.getHourPrice() != 0) {
			// With an hourly price, the fare is 0 until the trip is under way, that is in New,
			// Accepted, Waiting and Declined.
			switch (this.getStatus()) {
			case New:
			case Accepted:
			case Waiting:
			case Declined:
				break;
			default:
				// Offline orders are charged no call price.
				if (!offline) {
					price = this.tariff.getCallPrice();
				}
				// Hours run from tripStart to tripEnd once Done, or to now before that, and are
				// rounded up. For example, if the period comes to 1.2 hours, 2 hours are charged.
				price += Math.ceil(DateUtils.getPeriodTotalHours(this.tripStart, this.statusId == OrderStatus.Done.getId() ? this.tripEnd : new Date())) * this.tariff.getHourPrice();
			}
		}
		else {
			if (!offline) {
				price = this.tariff.getCallPrice();
			}
			// Distance is rounded up before multiplying, so 3.1 is charged as 4.
			price += Math.ceil(this.distance) * this.tariff.getDistancePrice();
			// Only whole minutes of wait are charged; for example, 150 seconds counts as 2
			// minutes.
			price += Math.floor((float)this.getCurrentWaitTime()/DateUtils.SECONDS_IN_MINUTE) * this.tariff.getTimePrice();
			if (this.isTripBusiness()) {
				price += businessTripPrice;
			}
			if (this.luggageType == LUGGAGE_TYPE_STANDART) {
				price += standartLuggagePrice;
			}
			if (this.luggageType == LUGGAGE_TYPE_BULKY) {
				price += bulkyLuggagePrice;
			}
		}
		
		return price;
	}

	/**
	 * Applies the side effects of a transition based on the old and new ids. Accepted to Waiting
	 * stamps the pull-up and starts paid waiting after the free minutes. Any move to OnRoute
	 * clears waitStart. OnRoute to Done stamps tripEnd, and OnRoute to Downtime starts a downtime.
	 */
	public void setStatusId(int newStatusId) {
		int oldStatus = this.statusId;
		this.statusId = newStatusId;
		
		if (oldStatus == OrderStatus.Accepted.getId() && statusId == OrderStatus.Waiting.getId()) {
			this.pulledUp = new Date();
			this.waitStart = new Date(this.pulledUp.getTime()+freeWaitMinutes*DateUtils.MILLIS_IN_MINUTE);
		}
		else if (statusId == OrderStatus.OnRoute.getId()) {
			if (oldStatus == OrderStatus.Waiting.getId()) {
				this.tripStart = new Date();
				if (DateUtils.getPeriodTotalMinutes(pulledUp, tripStart) > freeWaitMinutes) {
					// This replaces the stored total. For example, if 14 minutes pass from pull-up
					// to trip start with 10 free, waitTime becomes 4 × 60 = 240 seconds.
					this.waitTime = (int)(Math.floor(DateUtils.getPeriodTotalMinutes(pulledUp, tripStart)-freeWaitMinutes)*DateUtils.SECONDS_IN_MINUTE);
				}
			}
			else if (oldStatus == OrderStatus.Downtime.getId()) {
				// Downtime adds only its whole minutes to the stored total; for example, 2.5
				// minutes adds 120 seconds.
				this.waitTime += (int)(Math.floor(DateUtils.getPeriodTotalMinutes(waitStart, new Date()))*DateUtils.SECONDS_IN_MINUTE);
			}
			this.waitStart = null;
		}
		else if (oldStatus == OrderStatus.OnRoute.getId() && statusId == OrderStatus.Done.getId()) {
			this.tripEnd = new Date();
		}
		else if (oldStatus == OrderStatus.OnRoute.getId() && statusId == OrderStatus.Downtime.getId()) {
			this.waitStart = new Date();
		}
		// Throws an Error for an unknown id, but only after statusId and any dates above have
		// already been changed.
		OrderStatus.statusForId(newStatusId);
	}

	public Date getWaitStart() {
		return waitStart;
	}
}
