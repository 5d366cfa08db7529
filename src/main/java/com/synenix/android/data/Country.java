/*
 * A plain country record that holds the English name, Chinese name, code and main flag, all as
 * strings, plus string key constants for the same attributes.
 */
package com.synenix.android.data;

/**
 * Country数据模型
 */

public class Country {
	public static final String COUNTRY="country";
	public static final String COUNTRY_CN="country_cn";
	public static final String CODE="code";
	/**
	 * This key has no matching field in the class.
	 */
	public static final String FIRST_ALPHALET="first_alphalet";
	public static final String IS_MAIN="is_main";
	
	String country;
	String isMain;
	String countryCn;
	String code;
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getIsMain() {
		return isMain;
	}
	public void setIsMain(String isMain) {
		this.isMain = isMain;
	}
	public String getCountryCn() {
		return countryCn;
	}
	public void setCountryCn(String countryCn) {
		this.countryCn = countryCn;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	
	
}
