package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A result that carries an entity or the exception that kept it from being got.
 */
public abstract class EntityResult<T extends Parcelable> implements Parcelable {
	protected T entity = null;
	protected ServiceException exception = null;

	public T getEntity() {
		return entity;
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
		// Layout: a presence byte with the entity, then a presence byte with the exception, as
		// subclasses' readFromParcel and readExceptionFromParcel read them.
		if (entity != null) {
			dest.writeByte((byte) 1);
			entity.writeToParcel(dest, flags);
		} else {
			dest.writeByte((byte) 0);
		}

		if (exception != null) {
			dest.writeByte((byte) 1);
			ServiceException.writeExceptionToParcel(exception, dest, flags);
		} else {
			dest.writeByte((byte) 0);
		}
	}

	public abstract void readFromParcel(Parcel src);

	protected void readExceptionFromParcel(Parcel src) {
		boolean hasException = src.readByte() == 1;

		if (hasException) {
			this.exception = ServiceException.readExceptionFromParcel(src);
		} else {
			this.exception = null;
		}
	}
}
