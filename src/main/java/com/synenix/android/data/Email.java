/*
 * String key constants for an email value and its type.
 */
package com.synenix.android.data;

/**
 * Email数据结构
 */
public class Email {
	public static final String EMAIL="email";
	public static final String TYPE="type";
}
