/*
 * Holds a contact's profile strings, email and tag lists, and three flag strings, all private with
 * no accessors in this class.
 */
package com.synenix.android.data;

import java.util.ArrayList;

public class Friends {

	private String avatar_url;
	
	private String name;
	
	private String company;
	
	private String phone;
	
	private String remark;

	private String id;

	private ArrayList<String> emails;
	
	private ArrayList<String> tags;
	
	private String isCollect;
	
	private String isFriend;
	
	private String isInBlackList;
}
