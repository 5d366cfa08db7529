/*
 * Trip subtype that adds a destination latitude, longitude, name and city to the base trip, each
 * starting as an empty string. After the base trip's data, these four are written to the Parcel
 * and restored by CREATOR at the same position. getAppendData joins them into one " ()"-delimited
 * string, which createAppendData splits back. Both use the order latitude, longitude, name, city.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 类描述: Trip Detail类
 * */

public class TourTripType extends BaseTrip implements Parcelable{

	String addressToLat = "";
	String addressToLng = "";
	String addressName = "";
	String addressCity = "";

	public String getAddressToLat()
	{
		return addressToLat;
	}

	public void setAddressToLat(String addressToLat)
	{
		this.addressToLat = addressToLat;
	}

	public String getAddressToLng()
	{
		return addressToLng;
	}

	public void setAddressToLng(String addressToLng)
	{
		this.addressToLng = addressToLng;
	}

	public String getAddressName()
	{
		return addressName;
	}

	public void setAddressName(String addressName)
	{
		this.addressName = addressName;
	}

	public String getAddressCity()
	{
		return addressCity;
	}

	public void setAddressCity(String addressCity)
	{
		this.addressCity = addressCity;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Base data is written first, so CREATOR must read base fields before these four, in this
		// exact order.
		super.writeToParcel(dest, flags);
		dest.writeString(addressToLat);
		dest.writeString(addressToLng);
		dest.writeString(addressName);
		dest.writeString(addressCity);
		
	}

	public static final Parcelable.Creator<TourTripType> CREATOR = new Creator<TourTripType>()
	{
		@Override
		public TourTripType[] newArray(int size)
		{
			return new TourTripType[size];
		}

		@Override
		public TourTripType createFromParcel(Parcel source)
		{
			// Reads base fields in the base class's write order (members through readSerializable
			// as a raw ArrayList), then the four address fields. Reordering either side misassigns
			// every later value.
			TourTripType c = new TourTripType();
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
			c.setAddressToLat(source.readString());
			c.setAddressToLng(source.readString());
			c.setAddressName(source.readString());
			c.setAddressCity(source.readString());
			return c;
		}
	};	

	@Override
	public String getAppendData()
	{

		// Each field ends with " ()", including the last. The space keeps empty values as
		// non-empty pieces, so "10.0 ()20.0 ()Hall ()City ()" splits into four pieces plus a
		// trailing "" that split removes.
		StringBuffer appendData = new StringBuffer();
		appendData.append(addressToLat);
		appendData.append(" ()");
		appendData.append(addressToLng);
		appendData.append(" ()");
		appendData.append(addressName);
		appendData.append(" ()");
		appendData.append(addressCity);
		appendData.append(" ()");

		return appendData.toString();
	}

	@Override
	public void createAppendData(String data)
	{

		// Needs at least four "()"-separated pieces, or ArrayIndexOutOfBoundsException is thrown.
		// Pieces are trimmed, and a value containing "()" pushes later fields out of place.
		String[] dat = data.split("\\(\\)");
		this.setAddressToLat(dat[0].trim());
		this.setAddressToLng(dat[1].trim());
		this.setAddressName(dat[2].trim());
		this.setAddressCity(dat[3].trim());

	}



}
