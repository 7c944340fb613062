/*
 * Carries the outcome of a service call through a Parcel, holding only an optional
 * ServiceException. writeToParcel puts a one-byte presence flag before the exception, and
 * readFromParcel reads that flag back. The exception body itself is written and restored by
 * ServiceException's class-name dispatch.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

public class Result implements Parcelable {

	private ServiceException exception = null;
	
	public Result() {
		
	}
	
	public Result(ServiceException e) {
		this.exception = e;
	}
	
	private Result(Parcel src) {
		this.readFromParcel(src);
	}
	
	public ServiceException getException() {
		return exception;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (exception != null) {
			dest.writeByte((byte) 1);
			ServiceException.writeExceptionToParcel(exception, dest, flags);
		} else {
			dest.writeByte((byte) 0);
		}
	}

	public void readFromParcel(Parcel src) {
		// Only a byte of exactly 1 counts as present; any other value leaves the exception null.
		boolean hasException = src.readByte() == 1;
		
		if (hasException) {
			this.exception = ServiceException.readExceptionFromParcel(src);
		} else {
			this.exception = null;
		}
	}
	
    public static final Parcelable.Creator<Result> CREATOR
            = new Parcelable.Creator<Result>() {
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
