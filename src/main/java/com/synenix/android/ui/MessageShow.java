/*
 * Shows short Toast messages behind two static flags: show() only while DEBUG is true, which it is
 * not by default, and showToast() only while ISSHOW is true.
 */
package com.synenix.android.ui;

import android.content.Context;
import android.widget.Toast;

public class MessageShow {

	static boolean ISSHOW = true;
	static boolean DEBUG = false;
	
	
	public static void show(String msg,Context cont){
		if(DEBUG){
			Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void showToast(String msg,Context cont){
		if(ISSHOW){
			Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
