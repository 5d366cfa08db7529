/*
 * Parcelable bean for a hotel-search city. The four fields travel in the fixed order cityId, name,
 * selected, initial. writeToParcel and CREATOR must match position for position, or values land in
 * the wrong fields without any error.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city of the hotel search, as stored in the cities table.
 */
public class City implements Parcelable {
	String cityId;
	String name;
	/**
	 * Kept as a string, exactly as given; nothing in this class interprets it.
	 */
	String selected;
	String initial;

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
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
		dest.writeString(cityId);
		dest.writeString(name);
		dest.writeString(selected);
		dest.writeString(initial);
	}

	public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
		@Override
		public City[] newArray(int size) {
			return new City[size];
		}

		@Override
		public City createFromParcel(Parcel source) {
			// Starts from the default constructor, with every field null, then fills the fields by
			// reads in write order.
			City c = new City();
			c.setCityId(source.readString());
			c.setName(source.readString());
			c.setSelected(source.readString());
			c.setInitial(source.readString());
			return c;
		}
	};
}
