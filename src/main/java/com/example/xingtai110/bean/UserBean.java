/*
 * Parses a user JSON object, filling only username, mobile and bumenurl, each through optString so
 * missing keys become empty strings. Every other field stays at its default, null or 0 for code.
 * Null input or unparsable JSON returns null.
 */
package com.example.xingtai110.bean;

import org.json.JSONObject;

public class UserBean extends BaseBean {

	private static final long serialVersionUID = 8116972736180307164L;
	
	public String result;
	
	public String bumenurl;
	
	public String mobile;
	public String username;
	public String sbid;
	public String identify;
	public String realname;
	public String sex;
	public String email;
	public String sessionid;
	public String password;
	public int code;
	
	public static UserBean parseUserBean(String jsonString) {
		try {
			if (jsonString == null) {
				return null;
			}
			JSONObject jsonObject = new JSONObject(jsonString);
			UserBean rs = new UserBean();
			rs.username = jsonObject.optString("username");
			rs.mobile = jsonObject.optString("mobile");
			rs.bumenurl = jsonObject.optString("bumenurl");
				return rs;
		}  catch (Exception e) {
			return null;
		} 
	}
}
