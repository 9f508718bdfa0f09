/*
 * Rebuilds Client objects from a Parcel for Client.CREATOR. The untyped Creator methods delegate
 * to the typed fromParcel and newClientArray.
 */
package com.velnovio.model;

import android.os.Parcel;
import android.os.Parcelable;

class ClientCreator implements Parcelable.Creator {
	ClientCreator() {
	}

	public Client fromParcel(Parcel parcel) {
		return new Client(parcel);
	}

	public Client[] newClientArray(int size) {
		return new Client[size];
	}

	@Override
	public Object createFromParcel(Parcel parcel) {
		return fromParcel(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return newClientArray(size);
	}
}
