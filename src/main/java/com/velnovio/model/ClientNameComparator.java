/*
 * Orders Client objects by name using String.compareTo, which is case-sensitive, so "Zed" sorts
 * before "alpha". A null name throws during sorting.
 */
package com.velnovio.model;

import java.util.Comparator;

class ClientNameComparator implements Comparator {

    final Clients clients;

    ClientNameComparator(Clients clients) {
        this.clients = clients;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareByName((Client) obj1, (Client) obj2);
    }

    public int compareByName(Client client1, Client client2) {
        return client1.getName().compareTo(client2.getName());
    }
}
