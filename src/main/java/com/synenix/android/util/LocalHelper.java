/*
 * Wraps one private SharedPreferences file named withtrip. The SaveLocal overloads write strings
 * and commit them, getDataByKey reads them back with an empty-string default, and the array pair
 * stores a String[] as a single #-joined value. Every call opens the file again, so no state is
 * cached here.
 */
package com.synenix.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalHelper {

	// 保存单个key值
	public static void SaveLocal(Context cont, String key, String value) {
		SharedPreferences.Editor etor = cont.getSharedPreferences("withtrip", Context.MODE_PRIVATE).edit();
		etor.putString(key, value);
		etor.commit();
	}

	public static void SaveLocal(Context cont, String key, Object obj) {
		SharedPreferences.Editor etor = cont.getSharedPreferences("withtrip", Context.MODE_PRIVATE).edit();
		// obj must not be null, since its toString() result is what gets stored.
		String value = obj.toString();
		etor.putString(key, value);
		etor.commit();
	}

	// 保存多个key值
	public static void SaveLocal(Context cont, HashMap<String, String> data) {
		SharedPreferences.Editor etor = cont.getSharedPreferences("withtrip", Context.MODE_PRIVATE).edit();
		Iterator<Map.Entry<String, String>> entrySetIterator = data.entrySet()
				.iterator();
		while (entrySetIterator.hasNext()) {
			Map.Entry<String, String> entry = entrySetIterator.next();
			etor.putString(entry.getKey(), entry.getValue());
		}
		// All entries go through one editor, so a single commit writes the whole map together.
		etor.commit();
	}

	public static String getDataByKey(Context cont, String key) {
		return cont.getSharedPreferences("withtrip", Context.MODE_PRIVATE).getString(key, "");
	}

	public static String getCityCode(Context cont) {
		return getDataByKey(cont, "withtrip");
	}

	public static String getLBSCityCode(Context cont) {
		return getDataByKey(cont, "withtrip");
	}

	public static String[] getArrayData(Context cont, String key) {
		String values = getDataByKey(cont, key);
		String regularEx = "#";
		// A missing key reads as "" and returns null rather than an empty array; split drops
		// trailing empty pieces, so "600#3600#" gives {"600", "3600"}.
		return values.equals("") ? null : values.split(regularEx);

	}

	public static void setArrayData(Context cont, String key, String[] arrayData) {
		// 将数组转换到一起
		StringBuffer str = new StringBuffer();
		// A null or empty array writes nothing and leaves any earlier value in place; {"600",
		// "3600"} is stored as "600#3600#".
		if (arrayData != null && arrayData.length > 0) {
			for (String value : arrayData) {
				str.append(value);
				str.append("#");
			}
			LocalHelper.SaveLocal(cont, key, str.toString());
		} else {
			return;
		}

	}
}
