/*
 * Keeps a list of Client peers, re-sorted by name on each addClient, with lookup and removal by
 * uid. The list is written to and rebuilt from a Parcel, with ClientsCreator as its creator.
 */
package com.velnovio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Clients implements Parcelable {

	private List<Client> clients;

	public Clients() {
		clients = new ArrayList<Client>();
	}

	public Clients(List<Client> list) {
		clients = new ArrayList<Client>(list);
	}

	public Clients(Parcel parcel) {
		clients = new ArrayList<Client>();
		// Client's class loader lets readList find Client.CREATOR for each element that writeList
		// wrote.
		parcel.readList(clients, Client.class.getClassLoader());
	}

	public void addClient(Client client) {
		clients.add(client);

		// The whole list is sorted again on each add. getClients returns the live list, so items
		// added through it directly are not sorted.
		Collections.sort(clients, new ClientNameComparator(this));
	}

	public List<Client> getClients() {
		return clients;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new ClientsCreator();

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(clients);
	}

	public Client getClientByUid(String uid) {
		Client client = null;

		// The loop does not stop at a match, so with duplicate uids the last matching client is
		// returned. If no uid matches, the result is null.
		for (Client item : clients) {
			if (item.getUid().equals(uid)) {
				client = item;
			}
		}

		return client;
	}

	public boolean removeClient(Client client) {
		return removeClientByUid(client.getUid());
	}

	public void clear() {
		clients.clear();
	}

	/**
	 * Remove client from collection by uid
	 * 
	 * @param uid uid of the client to remove
	 * @return true if the client is removed or if the client was not found
	 */
	public boolean removeClientByUid(String uid) {
		boolean ret = true;
		for (Client item : clients) {
			if (item.getUid().equals(uid)) {
				ret = clients.remove(item);
				// Returning right after remove ends the iteration before the for-each iterator
				// sees the changed list, which would otherwise throw
				// ConcurrentModificationException.
				return ret;
			}
		}

		return ret;
	}

}
