/*
 * Signals that the server could not be reached. It carries no fields of its own, so its parcel
 * form is empty, and the Parcel constructor and CREATOR restore only its type.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkConnectionLostException extends ServiceException {
	private static final long serialVersionUID = -3203565829714212086L;

	public NetworkConnectionLostException() {
		super("network connection lost");
	}

	/**
	 * Only the class name is parcelled, as with UnknownServerResponseException.
	 */
	public NetworkConnectionLostException(Parcel src) {
		this.readFromParcel(src);
	}

    /**
     * Writes nothing, so readFromParcel must read nothing; a field added here needs its read
     * there, in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public void readFromParcel(Parcel source) {

    }

    public static final Parcelable.Creator<NetworkConnectionLostException> CREATOR
            = new Parcelable.Creator<NetworkConnectionLostException>() {
        public NetworkConnectionLostException createFromParcel(Parcel in) {
            return new NetworkConnectionLostException(in);
        }

        public NetworkConnectionLostException[] newArray(int size) {
            return new NetworkConnectionLostException[size];
        }
    };
}
