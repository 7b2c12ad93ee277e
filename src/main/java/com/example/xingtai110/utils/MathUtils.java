/*
 * Parses strings to numbers without throwing. Null or unparsable text gives -1, or the caller's
 * default in the two-argument overload.
 */
package com.example.xingtai110.utils;

/** @ClassName: MathUtils 
 *  @Description: 字符串转换为数值
 */
public class MathUtils {
	public static float parseToFloat(String value) {
		float f = -1;
		if (value != null) {
			try {
				f = Float.parseFloat(value);
			} catch (Exception e) {

			}
		}
		return f;
	}

	public static int parseToInteger(String value) {
		int i = -1;
		if (value != null) {
			try {
				// For example, "12" gives 12, while "12.5" or "abc" throw inside the try and leave
				// -1.
				i = Integer.parseInt(value);
			} catch (Exception e) {

			}
		}
		return i;
	}

	public static int parseToInteger(String value, int defaultUnknow) {
		int i = defaultUnknow;
		if (value != null) {
			try {
				i = Integer.parseInt(value);
			} catch (Exception e) {

			}
		}
		return i;
	}
}
