/*
 * Plain bean for a hotel-search area that can pass between screens as a Parcelable. writeToParcel
 * and CREATOR must keep the same field order, area_id, name, initial, because a parcel stores
 * values by position, not by name.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An area of a city in the hotel search, as stored in the areas table.
 */
public class Area implements Parcelable {
	String area_id;
	String name;
	String initial;

	public String getArea_id() {
		return area_id;
	}

	public void setArea_id(String area_id) {
		this.area_id = area_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(area_id);
		dest.writeString(name);
		dest.writeString(initial);
	}

	public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
		@Override
		public Area[] newArray(int size) {
			return new Area[size];
		}

		@Override
		public Area createFromParcel(Parcel source) {
			// Reads happen in exactly the write order, so adding a field means adding it at the
			// same position in both methods.
			Area a = new Area();
			a.setArea_id(source.readString());
			a.setName(source.readString());
			a.setInitial(source.readString());
			return a;
		}
	};
}
