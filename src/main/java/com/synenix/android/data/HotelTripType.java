/*
 * Trip subtype for a hotel stay. It adds a destination name, coordinates, city and hotel name to
 * the base trip, each starting as an empty string. The extra fields travel two ways: through a
 * Parcel, after the base trip's data, and through one delimited string built by getAppendData and
 * split back by createAppendData. The two paths use different field orders (parcel: longitude,
 * name; string: name, longitude), so each pair of writer and reader must be kept in step
 * separately.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 类描述: Trip Detail类
 * */

public class HotelTripType extends BaseTrip{

	String address_to_longitude = "";
	String address_to_name = "";
	String address_to_latitude = "";
	String address_to_city = "";
	String hotel_name = "";

	
	public String getAddress_to_longitude() {
		return address_to_longitude;
	}

	public void setAddress_to_longitude(String address_to_longitude) {
		this.address_to_longitude = address_to_longitude;
	}

	public String getAddress_to_name() {
		return address_to_name;
	}

	public void setAddress_to_name(String address_to_name) {
		this.address_to_name = address_to_name;
	}

	public String getAddress_to_latitude() {
		return address_to_latitude;
	}

	public void setAddress_to_latitude(String address_to_latitude) {
		this.address_to_latitude = address_to_latitude;
	}

	public String getAddress_to_city() {
		return address_to_city;
	}

	public void setAddress_to_city(String address_to_city) {
		this.address_to_city = address_to_city;
	}

	public String getHotel_name() {
		return hotel_name;
	}

	public void setHotel_name(String hotel_name) {
		this.hotel_name = hotel_name;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Base fields go first so CREATOR can read them before the hotel fields; the five writes
		// below must stay in the order CREATOR reads them.
		super.writeToParcel(dest, flags);
		dest.writeString(address_to_longitude);
		dest.writeString(address_to_name);
		dest.writeString(address_to_latitude);
		dest.writeString(address_to_city);
		dest.writeString(hotel_name);
	}

	public static final Parcelable.Creator<HotelTripType> CREATOR = new Parcelable.Creator<HotelTripType>()
	{
		@Override
		public HotelTripType[] newArray(int size)
		{
			return new HotelTripType[size];
		}

		@Override
		public HotelTripType createFromParcel(Parcel source)
		{
			// Reads base fields in the order super.writeToParcel writes them, with members
			// restored through readSerializable as a raw ArrayList, then the five hotel fields. A
			// change to the base write order must be repeated here and in the other trip types'
			// creators.
			HotelTripType c = new HotelTripType();
			c.setName(source.readString());
			c.setType(source.readString());
			c.setEvent_id(source.readString());
			c.setTime_start(source.readString());
			c.setTime_end(source.readString());
			c.setUpdate_time(source.readString());
			c.setIs_delete(source.readString());
			c.members = (ArrayList) source.readSerializable();
			c.setParent_id(source.readString());
			c.setHas_accepted(source.readString());
			c.setHas_read(source.readString());
			c.setRemark(source.readString());
			c.setInviter_image(source.readString());
			c.setInviter_name(source.readString());
			c.setIs_cancel(source.readString());
			c.setInviter_id(source.readString());
			c.setInviter_title(source.readString());
			c.setInviter_phone(source.readString());
			c.setInviter_company(source.readString());
			c.setLast_msg_date(source.readString());
			c.setAddress_to_longitude(source.readString());
			c.setAddress_to_name(source.readString());
			c.setAddress_to_latitude(source.readString());
			c.setAddress_to_city(source.readString());
			c.setHotel_name(source.readString());
			return c;
		}
	};	
	
	
	@Override
	public void createAppendData(String data)
	{

		// Splits on "()" and trims each piece; fewer than five pieces throws
		// ArrayIndexOutOfBoundsException, and a value that itself contains "()" shifts every later
		// field.
		String[] dat = data.split("\\(\\)");
		this.setAddress_to_name(dat[0].trim());
		this.setAddress_to_longitude(dat[1].trim());
		this.setAddress_to_latitude(dat[2].trim());
		this.setAddress_to_city(dat[3].trim());
		this.setHotel_name(dat[4].trim());
	}

	@Override
	public String getAppendData()
	{

		// Each field is followed by " ()". The space keeps every piece non-empty, so split's
		// removal of trailing empty strings drops only the final one: "Inn ()116.4 ()39.9 ()City
		// ()Hotel ()" gives five pieces, and an empty field comes back as " ", which trims to "".
		StringBuffer appendData = new StringBuffer();
		appendData.append(address_to_name);
		appendData.append(" ()");
		appendData.append(address_to_longitude);
		appendData.append(" ()");
		appendData.append(address_to_latitude);
		appendData.append(" ()");
		appendData.append(address_to_city);
		appendData.append(" ()");
		appendData.append(hotel_name);
		appendData.append(" ()");

		return appendData.toString();
	}
}
