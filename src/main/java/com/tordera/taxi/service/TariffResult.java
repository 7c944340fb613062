/*
 * Result of a tariff lookup that is rebuilt from a Parcel through CREATOR. readFromParcel expects
 * a presence byte, then the Tariff body when that byte is 1. After that it reads the exception
 * section through the inherited readExceptionFromParcel.
 */
package com.tordera.taxi.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordera.taxi.model.Tariff;

public class TariffResult extends EntityResult<Tariff> {
	public TariffResult() {
		
	}
	
	public TariffResult(Tariff entity, ServiceException e) {
		this.entity = entity;
		this.exception = e;
	}
	
	public TariffResult(Parcel src) {
		this.readFromParcel(src);
	}
	
    public static final Parcelable.Creator<TariffResult> CREATOR
            = new Parcelable.Creator<TariffResult>() {
        public TariffResult createFromParcel(Parcel in) {
            return new TariffResult(in);
        }

        public TariffResult[] newArray(int size) {
            return new TariffResult[size];
        }
    };

	@Override
	public void readFromParcel(Parcel src) {
		// A byte other than 1 means no Tariff bytes come before the exception section.
		boolean hasEntity = src.readByte() == 1;

		if (hasEntity) {
			this.entity = Tariff.CREATOR.createFromParcel(src);
		} else {
			this.entity = null;
		}
		
		this.readExceptionFromParcel(src);
	}
}
