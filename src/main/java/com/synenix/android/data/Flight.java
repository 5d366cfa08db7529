/*
 * Plain holder for one flight's details, all kept as strings: departure and arrival airport codes
 * and full airport names, flight number, take-off and landing times, airline name and logo, and an
 * id. The paired getters and setters store and return references with no checks, so any field may
 * be null. The public constants at the top are string keys that none of the methods here read.
 */
package com.synenix.android.data;

public class Flight {

	public static final String FLIGHTS = "flights";
	public static final String AFLIGHT = "aflight";
	public static final String DETAIL_FLIGHT_NUMBER = "detail_flight_number";
	public static final String DETAIL_START_TIME = "detail_start_time";
	public static final String DETAIL_END_TIME = "detail_end_time";
	/**
	 * Unlike the other DETAIL_ keys, these two values lack the "detail_" prefix, so they differ
	 * from the field names detail_address_from and detail_address_to.
	 */
	public static final String DETAIL_ADDRESS_FROM = "address_from";
	public static final String DETAIL_ADDRESS_TO = "address_to";
	public static final String FLIGHT_ID = "flight_id";

	/**
	 * "flight_time" matches no field in this class, while the four keys below it equal field names
	 * exactly.
	 */
	public static final String FLIGHT_TIME = "flight_time";
	public static final String AIRPORT_FROM = "airport_from";
	public static final String AIRPORT_TO = "airport_to";

	public static final String COMPANY_NAME = "company_name";
	public static final String LOGO = "logo";

	/**
	 * 详细港口中文表示，如：北京首都机场 （T2）
	 */
	String detail_address_from;
	/**
	 * 详细港口中文表示，如：北京首都机场 （T2）
	 */
	String detail_address_to;
	/**
	 * 出发港口，如：PEK
	 */
	String airport_from;
	/**
	 * 抵达港口，如：SFO
	 */
	String airport_to;
	/**
	 * 航班号，如：HU7006
	 */
	String detail_flight_number;
	/**
	 * 起飞时间
	 */
	String detail_start_time;
	/**
	 * 落地时间
	 */
	String detail_end_time;
	/**
	 * 航空公司名称
	 */
	String company_name;
	/**
	 * 航空公司logo
	 */
	String logo;

	/**
	 * Stored as a plain string like every other field and never parsed, so ids with leading zeros
	 * or non-digit characters keep their exact form.
	 */
	String flight_id;

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getDetail_start_time() {
		return detail_start_time;
	}

	public void setDetail_start_time(String detail_start_time) {
		this.detail_start_time = detail_start_time;
	}

	public String getDetail_end_time() {
		return detail_end_time;
	}

	public void setDetail_end_time(String detail_end_time) {
		this.detail_end_time = detail_end_time;
	}

	public String getDetail_address_to() {
		return detail_address_to;
	}

	public void setDetail_address_to(String detail_address_to) {
		this.detail_address_to = detail_address_to;
	}

	public String getDetail_address_from() {
		return detail_address_from;
	}

	public void setDetail_address_from(String detail_address_from) {
		this.detail_address_from = detail_address_from;
	}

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

	public String getCompany_name() {
		return company_name;
	}

	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}

	public String getDetail_flight_number() {
		return detail_flight_number;
	}

	public void setDetail_flight_number(String detail_flight_number) {
		this.detail_flight_number = detail_flight_number;
	}

	public String getFlight_id() {
		return flight_id;
	}

	public void setFlight_id(String flight_id) {
		this.flight_id = flight_id;
	}

}
