/*
 * Carries a login's auth token, together with the exception kept by Result, across the binder. A
 * parcel holds Result's part first and the token after it; writeToParcel and readFromParcel keep
 * that order, so the two must change together.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The auth token of a started session, or the exception that kept the login from succeeding.
 */
public class LoginResult extends Result {
	private String authToken;

	public LoginResult(String authToken, ServiceException e) {
		super(e);
		this.authToken = authToken;
	}

	/**
	 * Rebuilds the result from a parcel that writeToParcel wrote.
	 */
	private LoginResult(Parcel src) {
		this.readFromParcel(src);
	}

	public String getAuthToken() {
		return authToken;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(authToken);
	}

	@Override
	public void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		this.authToken = src.readString();
	}

    public static final Parcelable.Creator<LoginResult> CREATOR
            = new Parcelable.Creator<LoginResult>() {
        public LoginResult createFromParcel(Parcel in) {
            return new LoginResult(in);
        }

        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };
}
