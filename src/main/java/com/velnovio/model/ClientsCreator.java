/*
 * Rebuilds Clients collections from a Parcel for Clients.CREATOR. The untyped Creator methods
 * delegate to the typed fromParcel and newClientsArray.
 */
package com.velnovio.model;

import android.os.Parcel;
import android.os.Parcelable;

class ClientsCreator implements Parcelable.Creator {
	ClientsCreator() {
	}

	public Clients fromParcel(Parcel parcel) {
		return new Clients(parcel);
	}

	public Clients[] newClientsArray(int size) {
		return new Clients[size];
	}

	@Override
	public Object createFromParcel(Parcel parcel) {
		return fromParcel(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return newClientsArray(size);
	}
}
