/*
 * Lists the smiley codes and finds one by exact, case-sensitive match, giving its index into CODES
 * or -1.
 */
package com.example.xingtai110.info;

/**
 * @ClassName: SmsHandler
 * @Description: 表情代码，顺序与SMSAdapter中的表情图片一致
 */
public class SmsHandler {

	public static final String[] CODES = { "/微笑", "/大笑", "/难过", "/生气",
			"/惊讶", "/害羞", "/再见", "/点赞" };

	// 是否为表情代码（完全匹配）
	public static boolean exist(String code) {
		return getIndex(code) != -1;
	}

	// 表情代码的位置，未知时返回-1
	public static int getIndex(String code) {
		for (int i = 0; i < CODES.length; i++) {
			// equals returns false for null, so a null code yields -1 rather than throwing.
			if (CODES[i].equals(code)) {
				return i;
			}
		}
		return -1;
	}
}
