/*
 * Service error for an unrecognised server reply. It has no fields of its own, so after the class
 * name that ServiceException.writeExceptionToParcel puts first, it writes and reads nothing.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

public class UnknownServerResponseException extends ServiceException implements Parcelable {
	private static final long serialVersionUID = 5660042542158793837L;

	public UnknownServerResponseException() {
		super("unknown server response");
	}

	/**
	 * This constructor implicitly calls the no-argument super constructor, so an instance rebuilt
	 * from a Parcel has no detail message, unlike one built with the public constructor.
	 */
	public UnknownServerResponseException(Parcel src) {
		this.readFromParcel(src);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	
    }
    
    @Override
    public void readFromParcel(Parcel source) {
    	
    }
    
    public static final Parcelable.Creator<UnknownServerResponseException> CREATOR
            = new Parcelable.Creator<UnknownServerResponseException>() {
        public UnknownServerResponseException createFromParcel(Parcel in) {
            return new UnknownServerResponseException(in);
        }

        public UnknownServerResponseException[] newArray(int size) {
            return new UnknownServerResponseException[size];
        }
    };
}
