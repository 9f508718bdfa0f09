/*
 * Holds one peer's identity (name, uid, platform letter, version), its network addresses and port,
 * a progress value and a list of content URIs. It is passed between components as a Parcel through
 * ClientCreator. Only name, uid, addresses, port and URIs are written to and read back from the
 * parcel, so a rebuilt instance has null platform and version and progress 0. Two clients are
 * equal when their uids match.
 */
package com.velnovio.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnovio.R;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;

public class Client implements Parcelable, Serializable {

	private String uid, name, platform, version;
	private InetAddress[] addresses;
	private int port, progress;
	private ArrayList uris;

	public Client(String name, String platform, String uid, String version, InetAddress[] addresses, int port) {
		this.name = name;
		this.platform = platform;
		this.uid = uid;
		this.addresses = addresses;
		this.port = port;
		// Progress starts at -1 only on this path; the parcel constructor leaves it at the int
		// default of 0.
		progress = -1;
		this.version = version;
		uris = new ArrayList();
	}

	public Client(Parcel parcel) {
		name = parcel.readString();
		uid = parcel.readString();
		// The address array is carried as a Java-serialized object. It must be read in the same
		// position that writeToParcel writes it: name, uid, addresses, port, then URIs.
		addresses = (InetAddress[]) parcel.readSerializable();
		port = parcel.readInt();
		uris = new ArrayList();
		parcel.readTypedList(uris, Uri.CREATOR);
	}

	public String getUid() {
		return uid;
	}

	public InetAddress[] getAddresses() {
		return addresses;
	}

	public int getPort() {
		return port;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Uri getFirstUri() {
		return uris.size() > 0 ? (Uri) uris.get(0) : null;
	}

	/**
	 * Replaces the whole list with one entry, so getFirstUri then returns exactly this URI.
	 */
	public void setUri(Uri uri) {
		uris.clear();
		uris.add(uri);
	}

	public ArrayList getUris() {
		return uris;
	}

	public void setUris(ArrayList newUris) {
		uris.clear();
		uris.addAll(newUris);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public static final Parcelable.Creator CREATOR = new ClientCreator();

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(uid);
		dest.writeSerializable(addresses);
		dest.writeInt(port);
		dest.writeTypedList(uris);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (o instanceof Client) {
			// Only uid is compared, so the same peer with a changed name or addresses still counts
			// as equal. A null uid on the other client throws.
			return ((Client) o).getUid().equals(uid);
		}

		return false;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The parts are appended with no separators, for example "Name PCUid x1Version ...".
		sb.append("Name ").append(name);
		sb.append("Uid ").append(uid);
		sb.append("Version ").append(version);
		sb.append("Port ").append(port);
		sb.append("Progress ").append(progress);
		sb.append("Hash ").append(hashCode());

		return sb.toString();
	}

	public boolean isAndroid() {
		return "A".equals(platform);
	}

	public boolean isWindows() {
		return "W".equals(platform);
	}

	public boolean isMac() {
		return "M".equals(platform);
	}

	public boolean isLinux() {
		return "L".equals(platform);
	}

	/**
	 * Returns 0 when the platform letter is none of A, W, M or L, including when it is null.
	 */
	public int getIconResource() {
		int ret = 0;
		if (isAndroid()) {
			ret = R.drawable.android_icon_large;
		} else if (isWindows()) {
			ret = R.drawable.windows_icon_large;
		} else if (isMac()) {
			ret = R.drawable.apple_icon_large;
		} else if (isLinux()) {
			ret = R.drawable.linux_icon_large;
		}
		return ret;
	}
}
