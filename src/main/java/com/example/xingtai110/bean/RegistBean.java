/*
 * Builds a RegistBean from JSON: the "code" string goes through MathUtils.parseToInteger, and
 * result is optional, defaulting to an empty string. Null input or any exception, including a
 * missing code, returns null.
 */
package com.example.xingtai110.bean;

import com.example.xingtai110.utils.MathUtils;

import org.json.JSONObject;

public class RegistBean extends BaseBean {

	private static final long serialVersionUID = 8116972736180307164L;
	
	public String result;
	public int code;
	
	public static RegistBean parseRegistBean(String jsonString) {
		try {
			if (jsonString == null) {
				return null;
			}
			JSONObject jsonObject = new JSONObject(jsonString);
			RegistBean reg = new RegistBean();
			reg.code=MathUtils.parseToInteger(jsonObject.getString("code"));
			reg.result = jsonObject.optString("result");
				return reg;
		}  catch (Exception e) {
			return null;
		} 
	}
}
