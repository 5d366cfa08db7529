/*
 * Holds the flight part of a trip on top of the shared trip fields and moves it in two ways. For
 * parcels, writeToParcel writes the superclass fields first and then the twelve flight fields, and
 * CREATOR reads them back in that same order, so a new field must go in the same place on both
 * sides. For storage as one string, getAppendData joins the twelve fields with " ()" and
 * createAppendData splits and trims them back.
 */
package com.synenix.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AirTripType extends BaseTrip implements Parcelable{
	/**
	 * These fields have no initial values, so an unset field is null and getAppendData writes it
	 * as the text "null".
	 */
	String airport_from;
	String airport_to;
	String flight;
	String from_latitude;
	String from_longitude;
	String from_name;
	String to_latitude;
	String to_longitude;
	String to_name;
	String airport_from_lite;
	String airport_to_lite;
	String company_name;
	
	
	
	public String getAirport_from() {
		return airport_from;
	}



	public void setAirport_from(String airport_from) {
		this.airport_from = airport_from;
	}



	public String getAirport_to() {
		return airport_to;
	}



	public void setAirport_to(String airport_to) {
		this.airport_to = airport_to;
	}



	public String getFlight() {
		return flight;
	}



	public void setFlight(String flight) {
		this.flight = flight;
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



	public String getAirport_from_lite() {
		return airport_from_lite;
	}



	public void setAirport_from_lite(String airport_from_lite) {
		this.airport_from_lite = airport_from_lite;
	}



	public String getAirport_to_lite() {
		return airport_to_lite;
	}



	public void setAirport_to_lite(String airport_to_lite) {
		this.airport_to_lite = airport_to_lite;
	}



	public String getCompany_name() {
		return company_name;
	}



	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Android looks up this public static field by name to rebuild instances from a parcel.
	 */
	public static final Creator<AirTripType> CREATOR = new Creator<AirTripType>() {

		public AirTripType[] newArray(int size) {
			return new AirTripType[size];
		}

		public AirTripType createFromParcel(Parcel source) {
			AirTripType c = new AirTripType();
			// Reads must follow the write order exactly. One missing or extra read shifts every
			// later value into the wrong field.
			c.setName(source.readString());
			
			c.setType(source.readString());
			c.setEvent_id(source.readString());
			c.setTime_start(source.readString());
			c.setTime_end(source.readString());
			c.setUpdate_time(source.readString());
			c.setIs_delete(source.readString());
			// members sits between is_delete and parent_id in the stream and comes back from its
			// serialized form as a raw ArrayList.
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
			c.setAirport_from(source.readString());
			c.setAirport_to(source.readString());
			c.setFlight(source.readString());
			c.setFrom_latitude(source.readString());
			c.setFrom_longitude(source.readString());
			c.setFrom_name(source.readString());
			c.setTo_latitude(source.readString());
			c.setTo_longitude(source.readString());
			c.setTo_name(source.readString());
			c.setAirport_from_lite(source.readString());
			c.setAirport_to_lite(source.readString());
			c.setCompany_name(source.readString());

			return c;
		}
	};
	
	public void writeToParcel(Parcel dest,int flag){
		super.writeToParcel(dest, flag);
		// The flight fields follow the superclass fields, matching the reads that come after
		// last_msg_date in CREATOR.
		dest.writeString(airport_from);
		dest.writeString(airport_to);
		dest.writeString(flight);
		dest.writeString(from_latitude);
		dest.writeString(from_longitude);
		dest.writeString(from_name);
		dest.writeString(to_latitude);
		dest.writeString(to_longitude);
		dest.writeString(to_name);
		dest.writeString(airport_from_lite);
		dest.writeString(airport_to_lite);
		dest.writeString(company_name);
		
	}
	
	/**
	 * Each field is followed by " ()". For example, an airport_from of "PEK" and an airport_to of
	 * "SHA" start the result as "PEK ()SHA ()".
	 */
	public String getAppendData(){
		StringBuffer appendData=new StringBuffer();
		appendData.append(airport_from).append(" ()");
		appendData.append(airport_to).append(" ()");
		appendData.append(flight).append(" ()");
		appendData.append(from_latitude).append(" ()");
		appendData.append(from_longitude).append(" ()");
		appendData.append(from_name).append(" ()");
		appendData.append(to_latitude).append(" ()");
		appendData.append(to_longitude).append(" ()");
		appendData.append(to_name).append(" ()");
		appendData.append(airport_from_lite).append(" ()");
		appendData.append(airport_to_lite).append(" ()");
		appendData.append(company_name).append(" ()");
		return appendData.toString();
	}
	
	public void createAppendData(String data){
		// Splitting on "()" gives one token per field, since split drops the trailing empty piece.
		// "PEK ()SHA ()" yields "PEK " and "SHA ", which trim turns back into "PEK" and "SHA".
		// Fewer than eleven tokens throws ArrayIndexOutOfBoundsException.
		String []dat=data.split("\\(\\)");
		setAirport_from(dat[0].trim());
		setAirport_to(dat[1].trim());
		setFlight(dat[2].trim());
		setFrom_latitude(dat[3].trim());
		setFrom_longitude(dat[4].trim());
		setFrom_name(dat[5].trim());
		setTo_latitude(dat[6].trim());
		setTo_longitude(dat[7].trim());
		setTo_name(dat[8].trim());
		setAirport_from_lite(dat[9].trim());
		setAirport_to_lite(dat[10].trim());
		// older data has no company name
		if(dat.length>11){
			setCompany_name(dat[11].trim());
		}
	}

}
