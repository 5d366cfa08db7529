/*
 * Replacement doing the real work: Chinese characters to pinyin,
 * handed on to pinyin4j (lower case, no tone marks, ü written as v).
 */
package com.pinyin4android;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The first reading of a Chinese character; a Latin letter lower-cased; any other character
	 * as it is.
	 */
	public static String toPinyin(Context context, char c) {
		String reading = reading(c);
		if (reading != null) {
			return reading;
		}
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			return String.valueOf(Character.toLowerCase(c));
		}
		return String.valueOf(c);
	}

	/**
	 * The reading of each Chinese character as a word of its own; other characters stay together
	 * (Latin letters lower-cased). Words are joined by single spaces, and the result is trimmed.
	 */
	public static String toPinyin(Context context, String str) {
		StringBuilder pinyin = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String reading = reading(c);
			if (reading != null) {
				pinyin.append(' ').append(reading).append(' ');
			} else {
				pinyin.append(toPinyin(context, c));
			}
		}
		return pinyin.toString().trim().replaceAll("\\s+", " ");
	}

	/** The first pinyin reading of a Chinese character, or null for any other character. */
	private static String reading(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (readings != null && readings.length > 0) {
				return readings[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// The format above is a valid combination.
		}
		return null;
	}
}
