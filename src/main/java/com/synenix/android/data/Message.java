/*
 * Mutable holder for one comment row, filled field by field through setters. Only content, sender
 * name, avatar, type and time can be read back; id and personId are write-only here. creatTime is
 * a long, so second counts beyond int range still fit.
 */
package com.synenix.android.data;

/**
 * One comment in a trip's message list. messageType 1 is a system row, 2 a user's row;
 * creatTime is in seconds.
 */
public class Message {
	String id;
	String content;
	String personName;
	String personId;
	String personAvatar;
	/**
	 * Defaults to 0, which matches neither 1 nor 2 until it is set.
	 */
	int messageType;
	long creatTime;

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getPersonAvatar() {
		return personAvatar;
	}

	public void setPersonAvatar(String personAvatar) {
		this.personAvatar = personAvatar;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public long getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(long creatTime) {
		this.creatTime = creatTime;
	}
}
