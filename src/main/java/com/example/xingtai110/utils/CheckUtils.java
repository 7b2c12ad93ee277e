package com.example.xingtai110.utils;

/**
 * @ClassName: CheckUtils
 * @Description: 输入校验
 */
public class CheckUtils {

	// 11位大陆手机号
	public static boolean checkPhone(String phone) {
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}
}
