/*
 * Detects emoji-like characters by fixed code ranges and reduces strings to an allowed set of
 * chars, scanning one UTF-16 char at a time.
 */
package com.brasavel.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiFilter {

	/**
	 * 检测是否有emoji表情
	 */
	public static boolean containsEmoji(String source) {
	int len = source.length();
	for (int i = 0; i < len; i++) {
		char codePoint = source.charAt(i); 
		
		if (codePoint >= 0xD800 && codePoint <= 0xDBFF) {
			if (i < len - 1) {
			
				int uc = 0x10000 + (codePoint - 0xD800) * 0x400
						+ (source.charAt(i + 1) - 0xDC00);
				if (uc >= 0x1D000 && uc <= 0x1F77F) {
					return true;
				}
			}
		} else {
			
			if (codePoint >= 0x2100 && codePoint <= 0x27FF
					&& codePoint != 0x263b) {
				return true;
			}
			
			if (codePoint >= 0x2B05 && codePoint <= 0x2B07) {
				return true;
			}
			
			if (codePoint >= 0x2934 && codePoint <= 0x2935) {
				return true;
			}
			
			if (codePoint >= 0x3297 && codePoint <= 0x3299) {
				return true;
			}
			// 其他特殊字符
			if (codePoint == 0xa9 || codePoint == 0xae || codePoint == 0x303d
					|| codePoint == 0x3030 || codePoint == 0x2b55
					|| codePoint == 0x2b1c || codePoint == 0x2b1b
					|| codePoint == 0x2b50 || codePoint == 0x231a) {
				return true;
			}
			
			if (source.length() > 1) {
				// Any char followed by 0x20E3 counts too, whatever the char itself is.
				if (i < source.length() - 1 && source.charAt(i + 1) == ((char) 0x20e3))
					return true;
			}

		}
	}
	return false;
}
	
	public static boolean isWherecomEmoji(String source) {
		// Matches only a full run of three-digit groups starting with 10 or 11, each ending in a
		// comma. "101,112," matches, but "101" does not.
		Pattern p = Pattern.compile("^(1(0|1)\\d,)+$");
		Matcher m = p.matcher(source);
		return m.matches();
	} 
	
	/**
	 * 过滤emoji 或者 其他非文字类型的字符
	 */
	public static String filterEmoji(String source) {

		if(StringUtil.isEmpty(source)){
			return source;
		}
		
		// The builder is created on the first kept char. If no char is kept the result is "", and
		// if all are kept the original string is returned.
		StringBuilder buf = null;
		int len = source.length();

		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);

			if (isEmojiCharacter(codePoint)) {
				if (buf == null) {
					buf = new StringBuilder(source.length());
				}
				buf.append(codePoint);
			}
		}

		if (buf == null) {
			return "";
		} else {
			if (buf.length() == len) {
				return source;
			}
		return buf.toString();	
		}
	}
	
	/**
	 * Despite the name, this returns true for chars to keep. Surrogate halves, 0xFFFE, 0xFFFF and
	 * control chars other than 0, tab, LF and CR are dropped, so "hi" followed by a surrogate pair
	 * becomes "hi".
	 */
	private static boolean isEmojiCharacter(char codePoint) {
		return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA)
				|| (codePoint == 0xD)
				|| ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
				|| ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
				|| ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
	}

}
