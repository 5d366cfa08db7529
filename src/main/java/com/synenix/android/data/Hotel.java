/*
 * Parcelable result row of the hotel search. All five values are strings, including latitude and
 * longitude, and they are written and read in the order name, pic, addresss, latitude, longitude.
 * pic has a setter but no getter, so outside code can set it and parcel it but cannot read it back
 * through this class.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hotel found by the hotel search: name, picture, address and position.
 */
public class Hotel implements Parcelable {
	String name;
	String pic;
	String addresss;
	String latitude;
	String longitude;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getAddresss() {
		return addresss;
	}

	public void setAddresss(String addresss) {
		this.addresss = addresss;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(pic);
		dest.writeString(addresss);
		dest.writeString(latitude);
		dest.writeString(longitude);
	}

	public static final Parcelable.Creator<Hotel> CREATOR = new Parcelable.Creator<Hotel>() {
		@Override
		public Hotel[] newArray(int size) {
			return new Hotel[size];
		}

		@Override
		public Hotel createFromParcel(Parcel source) {
			Hotel h = new Hotel();
			h.setName(source.readString());
			// pic is read second to match writeToParcel, even though nothing here exposes it
			// afterwards.
			h.setPic(source.readString());
			h.setAddresss(source.readString());
			h.setLatitude(source.readString());
			h.setLongitude(source.readString());
			return h;
		}
	};
}
