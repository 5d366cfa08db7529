/*
 * Holds the train part of a trip on top of the shared trip fields and moves it the same way as the
 * flight type. writeToParcel writes the superclass fields and then twelve train fields, and
 * CREATOR reads them back in that same order. getAppendData and createAppendData turn the twelve
 * fields into one string separated by " ()" and back again.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FireTripType extends BaseTrip {

	/**
	 * Every field starts as an empty string, so getAppendData on a fresh object writes empty
	 * values, not "null".
	 */
	String train = "";
	String station_from = "";
	String station_to = "";
	String desc = "";
	String from_city = "";
	String from_latitude = "";
	String from_longitude = "";
	String from_name = "";
	String to_city = "";
	String to_latitude = "";
	String to_longitude = "";
	String to_name = "";

	public String getTrain() {
		return train;
	}

	public void setTrain(String train) {
		this.train = train;
	}

	public String getStation_from() {
		return station_from;
	}

	public void setStation_from(String station_from) {
		this.station_from = station_from;
	}

	public String getStation_to() {
		return station_to;
	}

	public void setStation_to(String station_to) {
		this.station_to = station_to;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFrom_city() {
		return from_city;
	}

	public void setFrom_city(String from_city) {
		this.from_city = from_city;
	}

	public String getFrom_latitude() {
		return from_latitude;
	}

	public void setFrom_latitude(String from_latitude) {
		this.from_latitude = from_latitude;
	}

	public String getFrom_longitude() {
		return from_longitude;
	}

	public void setFrom_longitude(String from_longitude) {
		this.from_longitude = from_longitude;
	}

	public String getFrom_name() {
		return from_name;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public String getTo_city() {
		return to_city;
	}

	public void setTo_city(String to_city) {
		this.to_city = to_city;
	}

	public String getTo_latitude() {
		return to_latitude;
	}

	public void setTo_latitude(String to_latitude) {
		this.to_latitude = to_latitude;
	}

	public String getTo_longitude() {
		return to_longitude;
	}

	public void setTo_longitude(String to_longitude) {
		this.to_longitude = to_longitude;
	}

	public String getTo_name() {
		return to_name;
	}

	public void setTo_name(String to_name) {
		this.to_name = to_name;
	}

	/**
	 * No file descriptors are written, so the flags are 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android rebuilds instances from a parcel through this public static field.
	 */
	public static final Parcelable.Creator<FireTripType> CREATOR = new Parcelable.Creator<FireTripType>() {

		public FireTripType[] newArray(int size) {
			return new FireTripType[size];
		}

		public FireTripType createFromParcel(Parcel source) {
			FireTripType c = new FireTripType();
			// Reads must match the write order exactly, with the base fields first. members comes
			// between is_delete and parent_id as a serialized ArrayList.
			c.setName(source.readString());
			
			c.setType(source.readString());
			c.setEvent_id(source.readString());
			c.setTime_start(source.readString());
			c.setTime_end(source.readString());
			c.setUpdate_time(source.readString());
			c.setIs_delete(source.readString());
			c.members = (ArrayList) source
					.readSerializable();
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

			// The twelve train fields, in the order writeToParcel writes them after the superclass
			// fields.
			c.setTrain(source.readString());
			c.setStation_from(source.readString());
			c.setStation_to(source.readString());
			c.setDesc(source.readString());
			c.setFrom_city(source.readString());
			c.setFrom_latitude(source.readString());
			c.setFrom_longitude(source.readString());
			c.setFrom_name(source.readString());
			c.setTo_city(source.readString());
			c.setTo_latitude(source.readString());
			c.setTo_longitude(source.readString());
			c.setTo_name(source.readString());

			return c;
		}
	};

	public void writeToParcel(Parcel dest, int flag) {
		// The superclass fields go first so that CREATOR can read the base fields before these.
		super.writeToParcel(dest, flag);
		dest.writeString(train);
		dest.writeString(station_from);
		dest.writeString(station_to);
		dest.writeString(desc);
		dest.writeString(from_city);
		dest.writeString(from_latitude);
		dest.writeString(from_longitude);
		dest.writeString(from_name);
		dest.writeString(to_city);
		dest.writeString(to_latitude);
		dest.writeString(to_longitude);
		dest.writeString(to_name);

	}
	
	/**
	 * For example, a train of "G1" with every other field empty gives "G1 ()" followed by eleven "
	 * ()" pieces.
	 */
	public String getAppendData(){
		StringBuffer appendData=new StringBuffer();
		appendData.append(train).append(" ()");
		appendData.append(station_from).append(" ()");
		appendData.append(station_to).append(" ()");
		appendData.append(desc).append(" ()");
		appendData.append(from_city).append(" ()");
		appendData.append(from_latitude).append(" ()");
		appendData.append(from_longitude).append(" ()");
		appendData.append(from_name).append(" ()");
		appendData.append(to_city).append(" ()");
		appendData.append(to_latitude).append(" ()");
		appendData.append(to_longitude).append(" ()");
		appendData.append(to_name).append(" ()");
		
		return appendData.toString();
	}
	
	public void createAppendData(String data){
		// Each of the twelve fields yields one token, because split drops only the trailing empty
		// piece. For the example this gives "G1 " and eleven single spaces, which trim turns into
		// "G1" and empty strings. All twelve tokens are required; fewer throws
		// ArrayIndexOutOfBoundsException.
		String []dat=data.split("\\(\\)");
		setTrain(dat[0].trim());
		setStation_from(dat[1].trim());
		setStation_to(dat[2].trim());
		setDesc(dat[3].trim());
		setFrom_city(dat[4].trim());
		setFrom_latitude(dat[5].trim());
		setFrom_longitude(dat[6].trim());
		setFrom_name(dat[7].trim());
		setTo_city(dat[8].trim());
		setTo_latitude(dat[9].trim());
		setTo_longitude(dat[10].trim());
		setTo_name(dat[11].trim());
		
	}
	
}
