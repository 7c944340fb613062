/*
 * Base for service errors that can be sent in a Parcel. writeExceptionToParcel writes the concrete
 * class name and then lets the subclass write its own fields. readExceptionFromParcel reads that
 * name back and hands the rest of the parcel to the matching subclass CREATOR, so each subclass
 * must read its fields in the order it wrote them.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ServiceException extends Exception implements Parcelable {
	
	public ServiceException() {
		
	}
	
	public ServiceException(String detailMessage) {
		super(detailMessage);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public abstract void writeToParcel(Parcel dest, int flags);

	public abstract void readFromParcel(Parcel source);
	
	public static void writeExceptionToParcel(ServiceException exception, Parcel dest, int flags) {
		dest.writeString(exception.getClass().getName());
		exception.writeToParcel(dest, flags);
	}
	
	public static ServiceException readExceptionFromParcel(Parcel source) {
		String className = source.readString();
		
		ServiceException exception = null;
		// Only these four class names are matched; for any other name the method returns null.
		if (UserException.class.getName().equals(className)) {
			exception = UserException.CREATOR.createFromParcel(source);
		} else if (NotFoundException.class.getName().equals(className)) {
			exception = NotFoundException.CREATOR.createFromParcel(source);
		} else if (UnknownServerResponseException.class.getName().equals(className)) {
			exception = UnknownServerResponseException.CREATOR.createFromParcel(source);
		} else if (NetworkConnectionLostException.class.getName().equals(className)) {
			exception = NetworkConnectionLostException.CREATOR.createFromParcel(source);
		}
		
		return exception;
	}

}
