/*
 * User-level service error that pairs an ErrorCode with a message. getMessage and
 * getLocalizedMessage return the message field rather than the one held by Exception, so values
 * restored from a Parcel show up in both. writeToParcel stores the code's integer value and then
 * the message; readFromParcel reads them in the same order and maps the integer back through
 * ErrorCode.findByValue.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

import thrift.taxi.ErrorCode;

/**
 * Simple user-level exception
 */
public class UserException extends ServiceException {
	private static final long serialVersionUID = -5676122147034790574L;

	private ErrorCode code;
	private String message;
	
	public UserException(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}
	
	private UserException(Parcel src) {
		this.readFromParcel(src);
	}
	
	public ErrorCode getCode() {
		return code;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		return message;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This line dereferences code, so code must be non-null before the exception is parcelled.
		dest.writeInt(this.code.getValue());
		dest.writeString(this.message);
	}
	
	@Override
	public void readFromParcel(Parcel source) {
		this.code = ErrorCode.findByValue(source.readInt());
		this.message = source.readString();
	}
	
    public static final Parcelable.Creator<UserException> CREATOR
            = new Parcelable.Creator<UserException>() {
        public UserException createFromParcel(Parcel in) {
            return new UserException(in);
        }

        public UserException[] newArray(int size) {
            return new UserException[size];
        }
    };
}
