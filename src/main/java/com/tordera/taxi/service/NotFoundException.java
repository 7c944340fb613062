/*
 * Reports that the server has no entity of a given kind under a given key, and carries both
 * strings across the binder. OrderTest sends one inside a TariffResult and reads the key back.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server knows no entity of this kind (identifier) under this key
 */
public class NotFoundException extends ServiceException {
	private static final long serialVersionUID = 2915394460262733437L;

	private String identifier;
	private String key;

	public NotFoundException(String identifier, String key) {
		this.identifier = identifier;
		this.key = key;
	}

	private NotFoundException(Parcel src) {
		this.readFromParcel(src);
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Writes identifier before key, and readFromParcel reads them back in that order; either may
	 * be null, since Parcel.writeString accepts null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.identifier);
		dest.writeString(this.key);
	}

	@Override
	public void readFromParcel(Parcel source) {
		this.identifier = source.readString();
		this.key = source.readString();
	}

    public static final Parcelable.Creator<NotFoundException> CREATOR
            = new Parcelable.Creator<NotFoundException>() {
        public NotFoundException createFromParcel(Parcel in) {
            return new NotFoundException(in);
        }

        public NotFoundException[] newArray(int size) {
            return new NotFoundException[size];
        }
    };
}
